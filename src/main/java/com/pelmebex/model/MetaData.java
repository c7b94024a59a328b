package com.pelmebex.model;

/**
 * Tags and stream facts read from a media file by FileUtil.
 */
public class MetaData {

    private String mimeType;
    /** bits per second as a plain integer, e.g. "128000" */
    private String bitrate;
    /** for display, e.g. "03:25" */
    private String duration;
    private String albumArtist;

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getBitrate() {
        return bitrate;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getAlbumArtist() {
        return albumArtist;
    }

    public void setAlbumArtist(String albumArtist) {
        this.albumArtist = albumArtist;
    }
}
