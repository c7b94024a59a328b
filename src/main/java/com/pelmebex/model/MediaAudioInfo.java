package com.pelmebex.model;

import java.io.Serializable;

/**
 * One audio file as listed from the media store (or read from the file itself). It travels in
 * Intents, alone or in whole lists, so it is Serializable.
 */
public class MediaAudioInfo implements Serializable {

    private String path;
    /** file name with its extension */
    private String displayName;
    private String title;
    /** milliseconds */
    private long duration;
    /** extension without the dot, e.g. "mp3" */
    private String type;
    /** "yyyy-MM-dd HH:mm", so that it sorts by date as text */
    private String lastModified;
    /** "yyyy-MM-dd HH:mm" */
    private String dateAdd;
    /** bytes */
    private Long size;
    /** readable size, e.g. "3.2 MB" */
    private String sizeString;
    private String bitrate;
    private String artist;
    private String album;
    private String albumArtist;
    /** list row state: tools row open */
    private boolean toolsLayoutShow;
    /** list row state: selected */
    private boolean checked;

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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLastModified() {
        return lastModified;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public String getDateAdd() {
        return dateAdd;
    }

    public void setDateAdd(String dateAdd) {
        this.dateAdd = dateAdd;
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

    public String getBitrate() {
        return bitrate;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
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

    public boolean isToolsLayoutShow() {
        return toolsLayoutShow;
    }

    public void setToolsLayoutShow(boolean toolsLayoutShow) {
        this.toolsLayoutShow = toolsLayoutShow;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
