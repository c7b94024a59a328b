/*
 * Holds one download report for fastjson, which builds the JSON keys from its getter names. Each
 * of the nine fields is a String with a plain getter and setter. Values typed as numbers elsewhere
 * must be converted first. DownloadItem keeps sourceType as an int (1 video, 2 image, 3 audio), so
 * an image download is sent here as "2".
 */
package com.pelmebex.model;

/**
 * One download as posted by ApiUtils.sendDownloadLog. Every field is text. fastjson reads it
 * through the getters.
 */
public class UserDownloadLog {

    /**
     * fromUrl and downloadUrl are stored separately, so a report keeps both addresses even when
     * they are equal.
     */
    private String fromUrl;
    private String downloadUrl;
    private String progressStatus;
    private String taskId;
    /**
     * fileSize is text, so it goes out exactly as the caller formatted it and no unit is implied
     * here.
     */
    private String fileSize;
    private String sourceType;
    private String appVersion;
    private String androidId;
    private String userId;

    /**
     * A getter that returns null leaves its field null in the object handed to fastjson; nothing
     * here substitutes an empty string.
     */
    public String getFromUrl() {
        return fromUrl;
    }

    public void setFromUrl(String fromUrl) {
        this.fromUrl = fromUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getProgressStatus() {
        return progressStatus;
    }

    public void setProgressStatus(String progressStatus) {
        this.progressStatus = progressStatus;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
