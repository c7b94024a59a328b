/*
 * Holds one error report in two parts. logId, errorMsg, errorFrom and remark are kept in
 * t_error_log. The device and app fields are filled in by ApiUtils.sendErrorLog before posting.
 * fastjson reads the report through its getters, so getter names set the JSON keys. Each of the
 * eleven fields has a plain getter and setter.
 */
package com.pelmebex.model;

/**
 * An error report: stored in t_error_log (logId, errorMsg, errorFrom, remark) and posted as JSON
 * with the device fields ApiUtils.sendErrorLog fills in. fastjson reads it through the getters.
 */
public class UserErrorLog {

    /**
     * logId is a String, so any id format the caller chooses is kept unchanged.
     */
    private String logId;
    private String errorMsg;
    private String errorFrom;
    private String remark;
    /**
     * From androidVersion on, the fields are not stored columns, so they must be filled in again
     * before each post of a stored report.
     */
    private String androidVersion;
    private String appVersion;
    /** bytes */
    private long availRomSize;
    private String deviceBrand;
    private String deviceModel;
    private String language;
    private String androidId;

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorFrom() {
        return errorFrom;
    }

    public void setErrorFrom(String errorFrom) {
        this.errorFrom = errorFrom;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getAndroidVersion() {
        return androidVersion;
    }

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * Returns a primitive long, so a report whose size was never set is posted with 0.
     */
    public long getAvailRomSize() {
        return availRomSize;
    }

    public void setAvailRomSize(long availRomSize) {
        this.availRomSize = availRomSize;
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

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getAndroidId() {
        return androidId;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }
}
