/*
 * Extends TaskItem with the settings of one media conversion and turns them into ffmpeg argument
 * fragments. getBitrateCmdList and getDefaultBitrateCmdList map a bitrate label to audio rate
 * options and, as a side effect, record CBR or VBR in bitrateType, so getBitrateType reflects the
 * most recent build. getVolumeCmdList maps a volume label to a volume filter, and getMetaCmdList
 * writes title, artist, album and album-artist tags. getVideoDuration works out the length in
 * seconds from the trim range or, failing that, from the input file.
 */
package com.pelmebex.model;

import android.content.Context;

import com.pelmebex.utils.CommonUtils;
import com.pelmebex.utils.FileUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FFmpegTaskItem extends TaskItem implements Serializable {
    /**
     * Bitrate labels; getBitrateCmdList matches bitrate against these exact strings, and any other
     * text yields no rate options.
     */
    public static final String AAC_BITRATE_COPY_FAST = "Copy (fast)";
    public static final String AAC_BITRATE_CBR_32 = "32kb/s CBR";
    public static final String AAC_BITRATE_CBR_64 = "64kb/s CBR";
    public static final String AAC_BITRATE_CBR_96 = "96kb/s CBR";
    public static final String AAC_BITRATE_CBR_128 = "128kb/s CBR";
    public static final String AAC_BITRATE_CBR_192 = "192kb/s CBR";
    public static final String AAC_BITRATE_CBR_256 = "256kb/s CBR";
    public static final String AAC_BITRATE_CBR_320 = "320kb/s CBR";
    public static final String AAC_BITRATE_VBR_130 = "130kb/s VBR";
    public static final String AAC_BITRATE_VBR_190 = "190kb/s VBR";
    public static final String AAC_BITRATE_VBR_245 = "245kb/s VBR";

    /**
     * Values for convertStatus; the setter accepts any int and checks nothing.
     */
    public static final int CONVERT_STATUS_WAITING = 1;
    public static final int CONVERT_STATUS_PROCESSING = 2;
    public static final int CONVERT_STATUS_FINISHED = 3;
    public static final int CONVERT_STATUS_ERROR = 4;

    /**
     * bitrateType takes one of these two values, or the empty string set for stream copy, or stays
     * null until a list is built.
     */
    private final String BITRATE_CBR = "CBR";
    private final String BITRATE_VBR = "VBR";

    private String targetFormat;
    private String bitrate;
    private String bitrateType;
    private String artist;
    private String album;
    private String albumArtist;
    private String targetResolution;
    private String coverPath;
    private String volume;

    /**
     * Only stored; no other method in this class reads it.
     */
    private long originDuration;

    /**
     * Trim range in milliseconds; getVideoDuration uses it only when endMs exceeds startMs by at
     * least one second.
     */
    private long startMs;
    private long endMs;

    private int convertStatus;
    private int notificationId;

    /**
     * Ignores the bitrate field and always drops video and asks for 128k CBR, giving -vn -b:a 128k
     * -x264-params nal-hrd=cbr.
     */
    public List<String> getDefaultBitrateCmdList() {
        List<String> cmdList = new ArrayList<>();
        cmdList.add("-vn");
        addCBR(cmdList, "128");
        bitrateType = BITRATE_CBR;
        return cmdList;
    }

    /**
     * bitrate must be set before this call, because a switch on a null String throws
     * NullPointerException. For the copy label without audioOnly, or for an unknown label, no rate
     * options are added and bitrateType keeps its previous value.
     */
    public List<String> getBitrateCmdList(boolean audioOnly) {
        List<String> cmdList = new ArrayList<>();
        // -vn, which drops video streams, is added only for audio-only output with no cover path;
        // when a cover path is set it is left out, so video streams are not dropped.
        if (audioOnly && CommonUtils.isEmpty(coverPath)) {
            cmdList.add("-vn");
        }
        switch (bitrate) {
            // Stream copy keeps the source audio as it is, so no rate applies, and bitrateType is
            // cleared to the empty string.
            case AAC_BITRATE_COPY_FAST:
                if (audioOnly) {
                    cmdList.add("-acodec");
                    cmdList.add("copy");
                    bitrateType = "";
                }
                break;
            case AAC_BITRATE_CBR_32:
                addCBR(cmdList, "32");
                bitrateType = BITRATE_CBR;
                break;
            case AAC_BITRATE_CBR_64:
                addCBR(cmdList, "64");
                bitrateType = BITRATE_CBR;
                break;
            case AAC_BITRATE_CBR_96:
                addCBR(cmdList, "96");
                bitrateType = BITRATE_CBR;
                break;
            case AAC_BITRATE_CBR_128:
                addCBR(cmdList, "128");
                bitrateType = BITRATE_CBR;
                break;
            case AAC_BITRATE_CBR_192:
                addCBR(cmdList, "192");
                bitrateType = BITRATE_CBR;
                break;
            case AAC_BITRATE_CBR_256:
                addCBR(cmdList, "256");
                bitrateType = BITRATE_CBR;
                break;
            case AAC_BITRATE_CBR_320:
                addCBR(cmdList, "320");
                bitrateType = BITRATE_CBR;
                break;
            case AAC_BITRATE_VBR_130:
                addVBR(cmdList, "130");
                bitrateType = BITRATE_VBR;
                break;
            case AAC_BITRATE_VBR_190:
                addVBR(cmdList, "190");
                bitrateType = BITRATE_VBR;
                break;
            case AAC_BITRATE_VBR_245:
                addVBR(cmdList, "245");
                bitrateType = BITRATE_VBR;
                break;
            default:
                break;
        }
        return cmdList;
    }

    /**
     * The title comes from the output name. Values go to the process as they are, so a null
     * artist becomes artist=null.
     */
    public List<String> getMetaCmdList() {
        List<String> cmdList = new ArrayList();
        cmdList.add("-metadata");
        cmdList.add("title=" + getOutputName());

        cmdList.add("-metadata");
        cmdList.add("artist=" + getArtist());

        cmdList.add("-metadata");
        cmdList.add("album=" + getAlbum());

        cmdList.add("-metadata");
        cmdList.add("album_artist=" + getAlbumArtist());

        return cmdList;
    }

    /**
     * Appends the rate and a CBR flag; bitrate "96" gives -b:a 96k -x264-params nal-hrd=cbr.
     */
    private void addCBR(List<String> cmdList, String bitrate) {
        cmdList.add("-b:a");
        cmdList.add(bitrate + "k");
        cmdList.add("-x264-params");
        cmdList.add("nal-hrd=cbr");
    }

    /**
     * Works like addCBR but with nal-hrd=vbr; "190" gives -b:a 190k -x264-params nal-hrd=vbr.
     */
    private void addVBR(List<String> cmdList, String bitrate) {
        cmdList.add("-b:a");
        cmdList.add(bitrate + "k");
        cmdList.add("-x264-params");
        cmdList.add("nal-hrd=vbr");
    }

    public int getConvertStatus() {
        return convertStatus;
    }

    public void setConvertStatus(int convertStatus) {
        this.convertStatus = convertStatus;
    }

    public String getBitrateType() {
        return bitrateType;
    }

    public void setBitrateType(String bitrateType) {
        this.bitrateType = bitrateType;
    }

    public String getBitrate() {
        return bitrate;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }

    public long getStartMs() {
        return startMs;
    }

    public void setStartMs(long startMs) {
        this.startMs = startMs;
    }

    public long getEndMs() {
        return endMs;
    }

    public void setEndMs(long endMs) {
        this.endMs = endMs;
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

    public String getTargetFormat() {
        return targetFormat;
    }

    public void setTargetFormat(String targetFormat) {
        this.targetFormat = targetFormat;
    }

    public long getOriginDuration() {
        return originDuration;
    }

    public void setOriginDuration(long originDuration) {
        this.originDuration = originDuration;
    }

    public String getTargetResolution() {
        return targetResolution;
    }

    public void setTargetResolution(String targetResolution) {
        this.targetResolution = targetResolution;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public String getVolume() {
        return volume;
    }

    public void setVolume(String volume) {
        this.volume = volume;
    }

    /**
     * When CommonUtils.isEmpty reports the volume empty, the list is empty. Each other known label
     * maps to a single -filter_complex volume multiplier, for example "-50%" to volume=0.5 and
     * "-30%" to volume=0.7. "copy" and unknown labels add nothing, so the audio level is left
     * unchanged.
     */
    public List<String> getVolumeCmdList() {
        List<String> cmdList = new ArrayList<>();
        if (CommonUtils.isEmpty(volume)) {
            return cmdList;
        }
        switch (volume) {
            case "-50%":
                cmdList.add("-filter_complex");
                cmdList.add("volume=0.5");
                break;
            case "-30%":
                cmdList.add("-filter_complex");
                cmdList.add("volume=0.7");
                break;
            case "-80%":
                cmdList.add("-filter_complex");
                cmdList.add("volume=0.2");
                break;
            case "+100%":
                cmdList.add("-filter_complex");
                cmdList.add("volume=2");
                break;
            case "+200%":
                cmdList.add("-filter_complex");
                cmdList.add("volume=3");
                break;
            case "+300%":
                cmdList.add("-filter_complex");
                cmdList.add("volume=4");
                break;
            case "copy":
                break;
            default:
                break;
        }

        return cmdList;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    /**
     * Returns whole seconds. With startMs 2000 and endMs 12500 the range is 10500 ms, which gives
     * 10. When the range is zero, negative or under 1000 ms, the duration stays 0 and the duration
     * read from the input file is divided by 1000 instead; if that is not positive either, 0 is
     * returned.
     */
    public long getVideoDuration(Context context) {
        long duration = 0;
        if ((getEndMs() - getStartMs()) > 0) {
            duration = (getEndMs() - getStartMs()) / 1000;
        }

        // Zero here covers both the case of no usable trim range and a range shorter than one
        // second that integer division truncated.
        if (duration == 0) {
            VideoItem videoItem = FileUtil.getVideoItem(context, getInputFilePath());
            if (videoItem.getDuration() > 0) {
                duration = videoItem.getDuration() / 1000;
            }
        }
        return duration;
    }
}
