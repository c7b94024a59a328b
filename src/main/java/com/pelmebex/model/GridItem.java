package com.pelmebex.model;

import java.io.Serializable;

/**
 * One video in the galleries. It carries the conversion task that the batch screens fill in,
 * and travels in Intents, so it and its task item are Serializable.
 */
public class GridItem implements Serializable {

    private String path;
    /** file name with its extension */
    private String displayName;
    /** milliseconds */
    private long duration;
    /** bytes */
    private Long size;
    /** readable size, e.g. "12.5 MB" */
    private String sizeString;
    /** seconds since the epoch (media store DATE_MODIFIED) */
    private Long lastModified;
    /** for display, e.g. "1250kb/s" */
    private String bitrate;
    /** selected in the batch gallery */
    private boolean checked;
    /** the task this video becomes; never null for listed videos */
    private FFmpegTaskItem fFmpegTaskItem;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getSizeString() {
        return sizeString;
    }

    public void setSizeString(String sizeString) {
        this.sizeString = sizeString;
    }

    public Long getLastModified() {
        return lastModified;
    }

    public void setLastModified(Long lastModified) {
        this.lastModified = lastModified;
    }

    public String getBitrate() {
        return bitrate;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public FFmpegTaskItem getfFmpegTaskItem() {
        return fFmpegTaskItem;
    }

    public void setfFmpegTaskItem(FFmpegTaskItem fFmpegTaskItem) {
        this.fFmpegTaskItem = fFmpegTaskItem;
    }
}
