/*
 * Holds the facts of one conversion task for fastjson, which builds the posted JSON from its
 * getters. Each of the twenty-four fields has a getter and a setter, and each is a String. Unset
 * fields stay null rather than 0, and nothing here checks that numeric text really is a number. A
 * renamed getter renames its JSON key, for example getTargetFormat gives "targetFormat".
 */
package com.pelmebex.model;

/**
 * One conversion task as posted by ApiUtils.sendConvertLog. Every field is text; numbers arrive
 * already turned into strings. fastjson reads it through the getters.
 */
public class UserConvertLog {

    private String channel;
    private String appVersion;
    private String androidId;
    private String userId;
    /**
     * batchId and taskId are independent strings, so nothing here ties a task to its batch; the
     * caller must fill both consistently.
     */
    private String batchId;
    private String taskId;
    /**
     * Paths are kept exactly as given, including any null, which then stays null in the posted
     * object.
     */
    private String inputFilePath;
    private String outputFilePath;
    private String outputName;
    private String bitrate;
    private String targetFormat;
    private String artist;
    private String album;
    private String albumArtist;
    /**
     * bitrateType sits next to bitrate as a separate string; the two are not checked against each
     * other here.
     */
    private String bitrateType;
    private String fileSize;
    /**
     * startMs and endMs are text, so a rule such as "start before end" cannot be checked here. As
     * text "900" sorts after "1000", so they must be parsed before comparing.
     */
    private String startMs;
    private String endMs;
    private String originDuration;
    /**
     * progressStatus and convertStatus are separate fields, so a report can carry both a progress
     * state and a result state.
     */
    private String progressStatus;
    private String convertStatus;
    private String targetResolution;
    /**
     * The task type goes out as text, for example an int code turned into a String by the caller.
     */
    private String taskType;
    private String volume;

    /**
     * fastjson finds the properties through these getters; the setters are only how callers fill
     * the object before it is posted.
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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getInputFilePath() {
        return inputFilePath;
    }

    public void setInputFilePath(String inputFilePath) {
        this.inputFilePath = inputFilePath;
    }

    public String getOutputFilePath() {
        return outputFilePath;
    }

    public void setOutputFilePath(String outputFilePath) {
        this.outputFilePath = outputFilePath;
    }

    public String getOutputName() {
        return outputName;
    }

    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }

    public String getBitrate() {
        return bitrate;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }

    public String getTargetFormat() {
        return targetFormat;
    }

    public void setTargetFormat(String targetFormat) {
        this.targetFormat = targetFormat;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getAlbumArtist() {
        return albumArtist;
    }

    public void setAlbumArtist(String albumArtist) {
        this.albumArtist = albumArtist;
    }

    public String getBitrateType() {
        return bitrateType;
    }

    public void setBitrateType(String bitrateType) {
        this.bitrateType = bitrateType;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getStartMs() {
        return startMs;
    }

    public void setStartMs(String startMs) {
        this.startMs = startMs;
    }

    public String getEndMs() {
        return endMs;
    }

    public void setEndMs(String endMs) {
        this.endMs = endMs;
    }

    public String getOriginDuration() {
        return originDuration;
    }

    public void setOriginDuration(String originDuration) {
        this.originDuration = originDuration;
    }

    public String getProgressStatus() {
        return progressStatus;
    }

    public void setProgressStatus(String progressStatus) {
        this.progressStatus = progressStatus;
    }

    public String getConvertStatus() {
        return convertStatus;
    }

    public void setConvertStatus(String convertStatus) {
        this.convertStatus = convertStatus;
    }

    public String getTargetResolution() {
        return targetResolution;
    }

    public void setTargetResolution(String targetResolution) {
        this.targetResolution = targetResolution;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }
}
