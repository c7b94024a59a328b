package com.pelmebex.model;

/**
 * One file to download (a video, an image or a ringtone) and its row in t_download_task.
 * sourceType is 1 for video, 2 for image and 3 for audio. A new item is a download task
 * (TASK_TYPE_DOWNLOAD), also when it is rebuilt from a database row, so the task list can tell
 * it from the ffmpeg tasks.
 */
public class DownloadItem extends TaskItem {

    private String url;
    private String urlTag;
    private String qualityLabel;
    private String bitrate;
    private String frequency;
    private int sourceType;

    public DownloadItem() {
        setTaskType(TASK_TYPE_DOWNLOAD);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }

    public String getUrlTag() {
        return urlTag;
    }

    public void setUrlTag(String urlTag) {
        this.urlTag = urlTag;
    }

    public String getQualityLabel() {
        return qualityLabel;
    }

    public void setQualityLabel(String qualityLabel) {
        this.qualityLabel = qualityLabel;
    }

    public String getBitrate() {
        return bitrate;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }
}
