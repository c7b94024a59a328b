package com.pelmebex.model;

/**
 * What FileUtil.getVideoItem reads from a video file. An empty bitrate or a zero duration means the
 * file's metadata could not be read.
 */
public class VideoItem {

    /** milliseconds */
    private int duration;
    /** bits per second, as read from the file */
    private String bitrate;

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getBitrate() {
        return bitrate;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }
}
