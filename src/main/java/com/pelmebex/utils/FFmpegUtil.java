/*
 * Builds ffmpeg argument arrays from an FFmpegTaskItem for converting media to audio, trimming
 * video and trimming audio, and parses ffmpeg output lines into short stream descriptions. Each
 * builder puts the seek start, duration and input first and the output path last, so every option
 * between them applies to the output. The parsed audio description feeds retryAvailable and
 * updateErrorCode, which decide whether a failed video-to-audio task may be retried or is marked
 * failed, saved and reported in a notification. Times are cut to whole seconds.
 */
package com.pelmebex.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.pelmebex.R;
import com.pelmebex.database.FFmpegTaskDAOImpl;
import com.pelmebex.model.FFmpegTaskItem;
import com.pelmebex.model.TaskItem;

import java.util.ArrayList;
import java.util.List;

public class FFmpegUtil {


    public static String[] getVideoConvertCommand(FFmpegTaskItem ffmpegTaskItem, boolean audioOnly, boolean setDefaultBitrate) {
        long startMs = ffmpegTaskItem.getStartMs();

        long endMs = ffmpegTaskItem.getEndMs();

        // Duration is the kept span in whole seconds, truncated: a start of 1500 ms and an end of
        // 7900 ms give 6400 / 1000 = 6.
        String duration = CommonUtils.longToString((endMs - startMs) / 1000L);

        List<String> commandList = new ArrayList<String>();

        // The seek start also drops milliseconds, so 1500 ms becomes 1 second, formatted as
        // "00:00:01".
        String startTime = convertSecondsToTime(startMs / 1000L);

        String inputFilePath = ffmpegTaskItem.getInputFilePath();

        String outputFilePath = ffmpegTaskItem.getOutputFilePath();

        commandList.add("-ss");
        commandList.add(startTime);
        commandList.add("-t");
        commandList.add(duration);
        commandList.add("-i");
        commandList.add(inputFilePath);

        // A cover image is added as a second input only when a cover path is set and the bitrate
        // is not the fast copy mode. For MP3 the image stream is copied unchanged and the audio is
        // encoded with libmp3lame, and ID3v2.3 tags are written.
        if (!FFmpegTaskItem.AAC_BITRATE_COPY_FAST.equalsIgnoreCase(ffmpegTaskItem.getBitrate()) && !CommonUtils.isEmpty(ffmpegTaskItem.getCoverPath())) {
            commandList.add("-i");
            commandList.add(ffmpegTaskItem.getCoverPath());
            if ("MP3".equalsIgnoreCase(ffmpegTaskItem.getTargetFormat())) {
                commandList.add("-c:v");
                commandList.add("copy");

                commandList.add("-acodec");
                commandList.add("libmp3lame");

            }
            commandList.add("-id3v2_version");
            commandList.add("3");
        }
        if (setDefaultBitrate) {
            commandList.addAll(ffmpegTaskItem.getDefaultBitrateCmdList());
        } else {
            commandList.addAll(ffmpegTaskItem.getBitrateCmdList(audioOnly));
        }

        commandList.addAll(ffmpegTaskItem.getMetaCmdList());
        commandList.addAll(ffmpegTaskItem.getVolumeCmdList());

        // Map the audio of the input and the cover image as the video stream
        if (!FFmpegTaskItem.AAC_BITRATE_COPY_FAST.equalsIgnoreCase(ffmpegTaskItem.getBitrate()) && !CommonUtils.isEmpty(ffmpegTaskItem.getCoverPath())) {
            // This test must match the one above, because the maps name input 1, which exists only
            // when the cover was added as the second input.
            commandList.add("-map");
            commandList.add("0:a:0");
            commandList.add("-map");
            commandList.add("1:v:0");
        }

        commandList.add(outputFilePath);

        return commandList.toArray(new String[commandList.size()]);
    }

    /**
     * Uses the same seek and duration as the conversion command, plus -s to scale to the item's
     * target resolution; no codec or bitrate options are added.
     */
    public static String[] getVideoTrimCommand(FFmpegTaskItem ffmpegTaskItem) {
        List<String> commandList = new ArrayList<String>();

        String startTime = convertSecondsToTime(ffmpegTaskItem.getStartMs() / 1000L);

        String duration = CommonUtils.longToString((ffmpegTaskItem.getEndMs() - ffmpegTaskItem.getStartMs()) / 1000L);

        String inputFilePath = ffmpegTaskItem.getInputFilePath();

        String outputFilePath = ffmpegTaskItem.getOutputFilePath();

        commandList.add("-ss");
        commandList.add(startTime);
        commandList.add("-t");
        commandList.add(duration);
        commandList.add("-i");
        commandList.add(inputFilePath);
        commandList.add("-s");
        commandList.add(ffmpegTaskItem.getTargetResolution());
        commandList.add(outputFilePath);

        return commandList.toArray(new String[commandList.size()]);
    }


    public static String[] getTrimAudioCommand(FFmpegTaskItem ffmpegTaskItem) {
        String startTime = convertSecondsToTime(ffmpegTaskItem.getStartMs() / 1000L);

        String duration = CommonUtils.longToString((ffmpegTaskItem.getEndMs() - ffmpegTaskItem.getStartMs()) / 1000L);

        String inputFilePath = ffmpegTaskItem.getInputFilePath();

        String outputFilePath = ffmpegTaskItem.getOutputFilePath();

        //  -ss: where the seek starts
        //  -t: how long the kept part is
        //  -i: the input file
        //  -vn: disable video
        List<String> commandList = new ArrayList<String>();
        commandList.add("-ss");
        commandList.add(startTime);
        commandList.add("-t");
        commandList.add(duration);
        commandList.add("-i");
        commandList.add(inputFilePath);
        commandList.add("-vn");

        List<String> bitrateCmdList = ffmpegTaskItem.getBitrateCmdList(false);
        commandList.addAll(bitrateCmdList);

        commandList.add(outputFilePath);

        return commandList.toArray(new String[commandList.size()]);
    }

    /**
     * Keeps the text after "Audio:" only when the marker occurs past the first character;
     * otherwise the passed-in value comes back unchanged, so a caller can carry an earlier result
     * across lines. Parenthesised parts and all spaces are removed, then each comma gets one
     * following space: " aac (LC), 44100 Hz" becomes "aac, 44100Hz".
     */
    public static String getAudioMetaString(String message, String audioMetaString) {
        String marker = "Audio:";
        int index = message.indexOf(marker);
        if (index > 0) {
            System.out.println("audioMetaString message: " + message);
            audioMetaString = message.substring(index + marker.length(), message.length());
            audioMetaString = audioMetaString.replaceAll("\\([^)]*\\)", "");
            audioMetaString = audioMetaString.replaceAll(" ", "");
            audioMetaString = audioMetaString.replaceAll(",", ", ");

        }
        return audioMetaString;
    }

    /**
     * Works like getAudioMetaString for "Video:", but also drops bracketed parts and the
     * "yuv420p," pixel format entry before the commas are spaced.
     */
    public static String getVideoMetaString(String message, String videoMetaString) {
        String marker = "Video:";
        int index = message.indexOf(marker);
        if (index > 0) {
            System.out.println("videoMetaString message: " + message);
            videoMetaString = message.substring(index + marker.length(), message.length());
            videoMetaString = videoMetaString.replaceAll("\\([^)]*\\)", "");
            videoMetaString = videoMetaString.replaceAll("\\[[^]]*\\]", "");
            videoMetaString = videoMetaString.replaceAll(" ", "");
            videoMetaString = videoMetaString.replaceAll("yuv420p,", "");
            videoMetaString = videoMetaString.replaceAll(",", ", ");
        }
        return videoMetaString;
    }

    /**
     * Retry is allowed only for single or batch video-to-audio tasks that produced audio stream
     * info and whose input path does not contain "temp_"; every other case returns false.
     */
    public static boolean retryAvailable(Context context, FFmpegTaskItem ffmpegTaskItem, String audioMetaInfo) {
        if (ffmpegTaskItem.getTaskType() == TaskItem.TASK_TYPE_SINGLE_VIDEO_TO_AUDIO || ffmpegTaskItem.getTaskType() == TaskItem.TASK_TYPE_BATCH_VIDEO_TO_AUDIO) {
            if (CommonUtils.isEmpty(audioMetaInfo)) {
                return false;
            }
            String inputFilePath = ffmpegTaskItem.getInputFilePath();
            if (inputFilePath.indexOf("temp_") >= 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Missing audio info marks the task as having no audio, and any info marks the file as
     * unsupported. The task is saved before the notification is posted under notificationId, which
     * replaces any notification already shown with that id.
     */
    public static void updateErrorCode(Context context, FFmpegTaskItem ffmpegTaskItem, String audioMetaInfo, Notification.Builder builder, int notificationId) {
        if (CommonUtils.isEmpty(audioMetaInfo)) {
            ffmpegTaskItem.setErrorCode(TaskItem.ERROR_CODE_NO_AUDIO);
            builder.setContentText(context.getString(R.string.label_no_audio));
        } else {
            ffmpegTaskItem.setErrorCode(TaskItem.ERROR_CODE_FILE_NOT_SUPPORT);
            builder.setContentText(context.getString(R.string.file_not_supported));
        }
        FFmpegTaskDAOImpl ffmpegTaskDAO = new FFmpegTaskDAOImpl(context);
        ffmpegTaskDAO.updateFFmpegTask(ffmpegTaskItem);
        NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyManager.notify(notificationId, builder.build());
    }

    /**
     * An empty title is replaced with a generated name, and a title containing any dot counts as
     * already having an extension and is returned as is. Otherwise the extension follows the
     * format, matched case-insensitively, with .m4a for unknown formats: "song" with "flac" gives
     * "song.flac".
     */
    public static String getTitleWithSuffix(String targetFormat, String title) {
        if (CommonUtils.isEmpty(title)) {
            title = FileUtil.generateAudioFileName();
        } else {
            // Has suffix
            if (title.indexOf(".") >= 0) {
                return title;
            }
        }
        if ("MP3".equalsIgnoreCase(targetFormat)) {
            title += ".mp3";
        } else if ("Wav".equalsIgnoreCase(targetFormat)) {
            title += ".wav";
        } else if ("FLAC".equalsIgnoreCase(targetFormat)) {
            title += ".flac";
        } else if ("WMA".equalsIgnoreCase(targetFormat)) {
            title += ".wma";
        } else {
            title += ".m4a";
        }
        return title;
    }

    //how to convert seconds to Minutes and hr
    public static String convertSecondsToTime(long longVal) {
        // Zero or negative input gives "00:00", without the hours field that every other result
        // has.
        if (longVal <= 0) {
            return "00:00";
        }
        int hours;
        int minutes;
        int seconds;
        String time = "00:00";
        int totalSecs = (int) longVal;

        minutes = totalSecs / 60;
        // Under an hour the hour field is fixed at "00", so 75 seconds gives "00:01:15". Longer
        // spans are split into hours: 3725 gives 62 minutes, then 1 hour, 2 minutes and 3725 -
        // 3600 - 120 = 5 seconds, "01:02:05". More than 99 hours returns "99:59:59".
        if (minutes < 60) {
            seconds = totalSecs % 60;
            time = "00:" + unitFormat(minutes) + ":" + unitFormat(seconds);
        } else {
            hours = minutes / 60;
            if (hours > 99)
                return "99:59:59";
            minutes = minutes % 60;
            seconds = (int) (longVal - hours * 3600 - minutes * 60);
            time = unitFormat(hours) + ":" + unitFormat(minutes) + ":" + unitFormat(seconds);
        }

        return time;
    }

    //add a 0 in front of the number if number is one digit long
    private static String unitFormat(int i) {
        String retStr = "0";
        // Negative values and values of 10 or more are printed as they are.
        if (i >= 0 && i < 10)
            retStr = "0" + Integer.toString(i);
        else
            retStr = "" + i;
        return retStr;
    }
}
