/*
 * Holds one entry of the ringtone list, filled through its setters. Getters exist only for
 * duration, fileSize, downloadUrl, title and flag, so the other fields are only written here. The
 * class declares no serialVersionUID, so Java derives one from its shape. This works for broadcast
 * extras because sender and receiver run the same class, but any change to the fields changes that
 * id. flag is a String, so it is compared as text: "1", not the number 1.
 */
package com.pelmebex.model;

import java.io.Serializable;

/**
 * One ringtone of the ringtone service list. Serializable because a tapped ringtone is sent to
 * the ringtone page as a broadcast extra. duration and fileSize are display strings; flag "1"
 * marks a hot and "2" a new ringtone.
 */
public class Ringtone implements Serializable {

    /**
     * id and downloadAmount are the only int fields; each of the others is a String, including
     * duration and fileSize, which are meant for display.
     */
    private int id;
    private String duration;
    private String createTime;
    private String fileSize;
    private String countryCode;
    private String downloadUrl;
    private String title;
    private String userId;
    private String fileType;
    private String status;
    private int downloadAmount;
    private String flag;

    public void setId(int id) {
        this.id = id;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * The address the ringtone file is fetched from; it is carried as given and not checked here.
     */
    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setDownloadAmount(int downloadAmount) {
        this.downloadAmount = downloadAmount;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }
}
