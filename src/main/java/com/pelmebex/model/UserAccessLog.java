/*
 * Holds one action report for fastjson, which reads a bean through its getters. Each JSON key
 * therefore comes from a getter name: getTotalRomSize produces the key "totalRomSize", and
 * renaming a getter renames the key the server receives. Each of the twelve fields has one getter
 * and one setter, with no checks. Unset String fields stay null. The two long sizes default to 0,
 * so a missing size cannot be told apart from a real 0.
 */
package com.pelmebex.model;

/**
 * One user action, posted as JSON by ApiUtils.sendAccessLog. fastjson reads it through the getters.
 */
public class UserAccessLog {

    private String channel;
    private String appVersion;
    private String androidId;
    /**
     * actionKey is set per report; the same device, app and user fields can repeat across many
     * reports.
     */
    private String actionKey;
    private String deviceBrand;
    private String deviceModel;
    /** bytes */
    private long totalRomSize;
    /** bytes */
    private long availRomSize;
    private String userId;
    private String language;
    private String androidVersion;
    private String remark;

    /**
     * Getters decide what is serialized, so a field with no getter would not appear in the posted
     * JSON.
     */
    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getAndroidId() {
        return androidId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public String getActionKey() {
        return actionKey;
    }

    public void setActionKey(String actionKey) {
        this.actionKey = actionKey;
    }

    public String getDeviceBrand() {
        return deviceBrand;
    }

    public void setDeviceBrand(String deviceBrand) {
        this.deviceBrand = deviceBrand;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    /**
     * Returns a primitive long, so an unset size goes out as 0 and is never left out the way a
     * null String can be.
     */
    public long getTotalRomSize() {
        return totalRomSize;
    }

    public void setTotalRomSize(long totalRomSize) {
        this.totalRomSize = totalRomSize;
    }

    public long getAvailRomSize() {
        return availRomSize;
    }

    public void setAvailRomSize(long availRomSize) {
        this.availRomSize = availRomSize;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getAndroidVersion() {
        return androidVersion;
    }

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
