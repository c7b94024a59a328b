/*
 * Runs ffmpeg jobs that convert, trim and merge media, showing progress in a notification and
 * storing the task record. The public entry points build a command, either through FFmpegUtil or
 * inline, log the task and pass the command to executeFFmpeg. That method turns each "time=" value
 * into a percentage, inserts the task on its first progress callback, updates it at most every
 * three seconds and marks it finished. On failure it may retry: generateTempVideoByFFmpeg
 * stream-copies the input into a cache file, and doRetry runs the conversion again on that copy.
 * getMetaByFFmpeg runs ffmpeg on an input alone and broadcasts the stream text it collects.
 */
package com.pelmebex.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.pelmebex.R;
import com.pelmebex.database.FFmpegTaskDAOImpl;
import com.pelmebex.model.FFmpegTaskItem;
import com.pelmebex.model.MediaAudioInfo;
import com.pelmebex.model.MetaData;
import com.pelmebex.model.TaskItem;
import com.pelmebex.utils.ApiUtils;
import com.pelmebex.utils.BroadcastUtils;
import com.pelmebex.utils.CommonUtils;
import com.pelmebex.utils.DeviceUtil;
import com.pelmebex.utils.ExceptionUtils;
import com.pelmebex.utils.FFmpegUtil;
import com.pelmebex.utils.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFmpeg;
import nl.bravobit.ffmpeg.FFtask;

public class FFmpegService {

    /**
     * The task type is left as the caller set it, which matters because updateMeta and the retry
     * path branch on it; progress is measured against the task's video duration.
     */
    public static void trimAudioFromVideo(final Context context, FFmpegTaskItem convertTaskItem, boolean isAudio,
                                          boolean isVideoToVideo) {
        ApiUtils.sendConvertLog(convertTaskItem, context);
        String[] ffmpegCmd = FFmpegUtil.getVideoConvertCommand(convertTaskItem, isAudio, isVideoToVideo);
        String label = context.getResources().getString(R.string.converting);
        executeFFmpeg(ffmpegCmd, context, convertTaskItem, convertTaskItem.getVideoDuration(context), label);
    }


    public static void trimVideo(final Context context, FFmpegTaskItem task) {
        // The type is set before sendConvertLog so the logged task already carries the trim type.
        task.setTaskType(TaskItem.TASK_TYPE_VIDEO_TRIM);
        ApiUtils.sendConvertLog(task, context);
        String[] ffmpegCmd = FFmpegUtil.getVideoTrimCommand(task);
        String label = context.getResources().getString(R.string.video_trimming);
        executeFFmpeg(ffmpegCmd, context, task, task.getVideoDuration(context), label);
    }

    public static void trimAudio(final Context context, FFmpegTaskItem task) {
        task.setTaskType(TaskItem.TASK_TYPE_AUDIO_TRIM);
        ApiUtils.sendConvertLog(task, context);
        String[] ffmpegCmd = FFmpegUtil.getTrimAudioCommand(task);
        String label = context.getResources().getString(R.string.audio_trimming);
        // Converts the trim window from milliseconds to whole seconds, the unit onProgress divides
        // by; for example 5000 to 65000 ms gives 60, and integer division turns 1500 ms into 1.
        long duration = (task.getEndMs() - task.getStartMs()) / 1000;
        executeFFmpeg(ffmpegCmd, context, task, duration, label);
    }

    /**
     * trackListOrder holds indexes into mediaList as strings, and the merged output follows that
     * order rather than the order of mediaList.
     */
    public static void mergeAudio(final Context context, FFmpegTaskItem task, List<MediaAudioInfo> mediaList, ArrayList<String> trackListOrder) {
        task.setTaskType(TaskItem.TASK_TYPE_AUDIO_MERGER);
        ApiUtils.sendConvertLog(task, context);
        List<String> command = new ArrayList();
        String outputFilePath = task.getOutputFilePath();
        String inputLabels = "";
        // Each ordered track becomes one "-i" input plus a label for its first audio stream; for
        // example the order ["2","0"] adds mediaList[2] and then mediaList[0], with labels
        // "[0:a:0][1:a:0]".
        for (int i = 0; i < trackListOrder.size(); i++) {
            MediaAudioInfo media = mediaList.get(Integer.parseInt(trackListOrder.get(i)));
            command.add("-i");
            command.add(media.getPath());
            inputLabels += "[" + i + ":a:0]";
        }

        command.add("-filter_complex");
        // n comes from mediaList.size(), so trackListOrder needs one entry per item of mediaList
        // for n to match the number of labels; with three files the filter reads
        // "[0:a:0][1:a:0][2:a:0]concat=n=3:v=0:a=1[outa]", which gives no video stream and one
        // audio stream named outa.
        command.add(inputLabels + "concat=n=" + mediaList.size() + ":v=0:a=1[outa]");
        command.add("-map");
        command.add("[outa]");
        command.add(outputFilePath);

        String[] ffmpegCmd = command.toArray(new String[command.size()]);
        String label = context.getResources().getString(R.string.label_audio_merging);
        // The origin duration is divided by 1000, just as trimAudio converts milliseconds, because
        // onProgress compares it with the parsed ffmpeg time in seconds.
        executeFFmpeg(ffmpegCmd, context, task, task.getOriginDuration() / 1000, label);
    }

    /**
     * With only an input and no output, ffmpeg prints the stream descriptions and exits. The lines
     * reach onProgress, and both success and failure broadcast the same action with the same
     * extras, so a receiver cannot tell the two outcomes apart from the intent.
     */
    public static void getMetaByFFmpeg(Context context, String inputFilePath, String broadcastAction) {
        List<String> command = new ArrayList();
        command.add("-i");
        command.add(inputFilePath);
        String[] ffmpegCmd = command.toArray(new String[command.size()]);
        try {
            FFmpeg ffmpeg = FFmpeg.getInstance(context);
            ffmpeg.execute(ffmpegCmd, new ExecuteBinaryResponseHandler() {
                // These strings collect text across callbacks, because each FFmpegUtil call gets
                // the value built so far and returns the new one.
                String audioMetaString = "";
                String videoMetaString = "";

                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(String message) {
                    audioMetaString = FFmpegUtil.getAudioMetaString(message, audioMetaString);
                    videoMetaString = FFmpegUtil.getVideoMetaString(message, videoMetaString);
                }

                @Override
                public void onSuccess(String message) {
                    System.out.println("onSuccess ********************************************************");

                    Intent successIntent = new Intent(broadcastAction);
                    successIntent.putExtra("videoMetaString",videoMetaString);
                    successIntent.putExtra("audioMetaString", audioMetaString);
                    context.sendBroadcast(successIntent);

                }

                @Override
                public void onFailure(String message) {
                    System.out.println("onFailure ********************************************************");
                    Intent failureIntent = new Intent(broadcastAction);
                    failureIntent.putExtra("videoMetaString",videoMetaString);
                    failureIntent.putExtra("audioMetaString", audioMetaString);
                    context.sendBroadcast(failureIntent);
                }

            });
        } catch (Exception e) {
            // If execute itself throws, empty strings are still broadcast so the receiver always
            // gets a reply.
            Intent failureIntent = new Intent(broadcastAction);
            failureIntent.putExtra("videoMetaString","");
            failureIntent.putExtra("audioMetaString", "");
            context.sendBroadcast(failureIntent);
            e.printStackTrace();

        }
    }


    private static void executeFFmpeg(String[] ffmpegCmd, final Context context, final FFmpegTaskItem convertTaskItem, final long duration, final String notificationTitle) {
        // The id is stored on the task so doRetry can later cancel this notification.
        final int notificationId = FileUtil.generateIntegerId();
        convertTaskItem.setNotificationId(notificationId);
        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // One builder is shared by every callback below; each update changes its text and progress
        // and then posts it again under the same id.
        final Notification.Builder builder = getBuilder(notificationManager, convertTaskItem, context, notificationTitle, notificationTitle);
        try {
            FFmpeg ffmpeg = FFmpeg.getInstance(context);

            FFtask task = ffmpeg.execute(ffmpegCmd, new ExecuteBinaryResponseHandler() {
                // This handler state lasts across callbacks. lastUpdateTimeMillis starts at 0, so
                // the first update after the task is inserted passes the three-second check at
                // once.
                float currentTimeFloat;
                String timeStart = "time=";
                int progress = 0;
                long lastUpdateTimeMillis = 0;
                String audioMetaString = "";

                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(String message) {
                    // An ffmpeg progress line such as "time=00:01:30.00 bitrate=..." against a
                    // 180-second duration gives 90 / 180 * 100 = 50%. A line without "time=" keeps
                    // the previous progress, so the notification is posted again with the last
                    // value.
                    int currentTimeStartIndex = message.indexOf(timeStart);
                    if (currentTimeStartIndex > 0) {
                        // This assumes " bitrate=" follows the time on the same line, because the
                        // substring ends at that marker.
                        String currentTime = message.substring(currentTimeStartIndex + timeStart.length(), message.indexOf(" bitrate="));
                        currentTimeFloat = parseTime(currentTime);
                        progress = Math.round((currentTimeFloat / CommonUtils.longToInt(duration)) * 100);
                    }
                    builder.setContentText(notificationTitle + progress + "%");
                    builder.setProgress(100, progress, false);
                    notificationManager.notify(notificationId, builder.build());
                    convertTaskItem.setProgressStatus(progress);
                    FFmpegTaskDAOImpl ffmpegTaskDAO = new FFmpegTaskDAOImpl(context);
                    // An empty or null task id means the task is not stored yet. That branch
                    // inserts it and keeps the returned id, so later callbacks take the update
                    // path.
                    if (!"".equalsIgnoreCase(convertTaskItem.getTaskId()) && convertTaskItem.getTaskId() != null) {
                        // Persist progress at most every 3 seconds, and always on completion
                        if (progress >= 100 || System.currentTimeMillis() - lastUpdateTimeMillis >= 3000) {
                            // Completion is detected here from progress reaching 100, and by
                            // onSuccess when it stays short. Status 3 marks the task finished.
                            if (progress >= 100) {
                                System.out.println("************************************ ffmpeg process finish ...........");
                                convertTaskItem.setConvertStatus(FFmpegTaskItem.CONVERT_STATUS_FINISHED);
                                // Metadata is refreshed here only when the final progress line
                                // mentions "subtitle"; onSuccess refreshes it without that check.
                                if (message.indexOf("subtitle") > 0) {
                                    updateMeta(context, convertTaskItem);
                                }
                                // The media store is told about the output file so other apps can
                                // see the finished file.
                                CommonUtils.refreshMediaStore(context, convertTaskItem.getOutputFilePath());
                            }
                            // This writes the current progress and, once progress reaches 100, the
                            // finished status; the timestamp then restarts the three-second
                            // window.
                            ffmpegTaskDAO.updateFFmpegTask(convertTaskItem);
                            lastUpdateTimeMillis = System.currentTimeMillis();
                        }

                    } else {
                        String taskId = ffmpegTaskDAO.insertConvertTask(convertTaskItem);
                        convertTaskItem.setTaskId(taskId);
                        lastUpdateTimeMillis = System.currentTimeMillis();
                    }
                    System.out.println(message);
                    System.out.println("************************************ ffmpeg processing ...........");

                    // The audio metadata text gathered here is what onFailure uses to decide
                    // between a retry and an error code.
                    audioMetaString = FFmpegUtil.getAudioMetaString(message, audioMetaString);

                }

                @Override
                public void onSuccess(String message) {
                    // ffmpeg ended well, so a run whose last time stayed short of the expected
                    // duration is finished here, as onProgress finishes one that reached it.
                    if (progress < 100 && !CommonUtils.isEmpty(convertTaskItem.getTaskId())) {
                        progress = 100;
                        builder.setContentText(notificationTitle + progress + "%");
                        builder.setProgress(100, progress, false);
                        notificationManager.notify(notificationId, builder.build());
                        convertTaskItem.setProgressStatus(progress);
                        convertTaskItem.setConvertStatus(FFmpegTaskItem.CONVERT_STATUS_FINISHED);
                        // Unlike the path in onProgress, this always refreshes the size and
                        // bitrate. A task whose id is still empty, because no progress callback
                        // stored it, skips this whole block and is neither finished nor saved
                        // here.
                        updateMeta(context, convertTaskItem);
                        CommonUtils.refreshMediaStore(context, convertTaskItem.getOutputFilePath());
                        new FFmpegTaskDAOImpl(context).updateFFmpegTask(convertTaskItem);
                    }
                }

                @Override
                public void onFailure(String message) {
                    System.out.println("************************************ ffmpeg onFailure...........");
                    System.out.println(message);

                    // retryAvailable decides from the task and the collected audio metadata. A
                    // retry runs the conversion again on a cached copy; otherwise updateErrorCode
                    // records the failure and can use the shared builder and notification id.
                    if (FFmpegUtil.retryAvailable(context, convertTaskItem, audioMetaString)) {
                        FFmpegService.retry(context, convertTaskItem);
                    } else {
                        FFmpegUtil.updateErrorCode(context, convertTaskItem, audioMetaString, builder, notificationId);
                    }
                    // The failure is logged in every case, including when a retry has just
                    // started.
                    ExceptionUtils.saveToDatabase(context, message, "executeFFmpeg2", JSON.toJSONString(convertTaskItem));
                    ExceptionUtils.sendErrorLog(context);

                }
            });
            // The running FFtask is keyed by the task id the task holds when execute returns; a
            // task not stored yet gets its id later, in onProgress.
            CommonUtils.fFTaskMap.put(convertTaskItem.getTaskId(), task);

        } catch (Exception e) {
            // Setup errors are only logged. No notification has been posted at this point, because
            // notify is called only from the callbacks.
            ExceptionUtils.saveToDatabase(context, e, "executeFFmpeg2", JSON.toJSONString(convertTaskItem));
            e.printStackTrace();
        }

    }

    private static void retry(final Context context, final FFmpegTaskItem convertTaskItem) {
        // A cached copy left by an earlier attempt is reused directly instead of being created
        // again.
        String tempVideoFilePath = FileUtil.getFileCachePath(convertTaskItem.getInputFilePath());
        if (FileUtil.isFileExist(tempVideoFilePath)) {
            doRetry(context, convertTaskItem, tempVideoFilePath);
        } else {
            // Making the copy needs free storage of at least twice the input size; a 300 MB input,
            // for example, needs 600 MB free, and anything less only shows a toast.
            if (DeviceUtil.getAvailableRomSize() < FileUtil.getFileSize(convertTaskItem.getInputFilePath()) * 2) {
                Toast.makeText(context, context.getResources().getString(R.string.file_not_supported),
                        Toast.LENGTH_SHORT).show();
            } else {
                // Only single video-to-audio tasks pass a broadcast action, so only they send
                // progress and completion broadcasts; other types pass an empty action and send
                // none.
                if (convertTaskItem.getTaskType() == TaskItem.TASK_TYPE_SINGLE_VIDEO_TO_AUDIO) {
                    generateTempVideoByFFmpeg(context, convertTaskItem.getInputFilePath(), BroadcastUtils.FFMPEG_RETRY_MSG, convertTaskItem);
                } else {
                    generateTempVideoByFFmpeg(context, convertTaskItem.getInputFilePath(), "", convertTaskItem);
                }

            }
        }
    }

    private static void doRetry(final Context context, final FFmpegTaskItem convertTaskItem, final String tempVideoFilePath) {

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The failed run's notification is removed first, because the new run posts its own
        // notification under a fresh id.
        notificationManager.cancel(convertTaskItem.getNotificationId());
        // From here on the task points at the cached copy, and the new output is placed in that
        // copy's folder.
        convertTaskItem.setInputFilePath(tempVideoFilePath);
        String outputFileName = FFmpegUtil.getTitleWithSuffix(convertTaskItem.getTargetFormat(), "");
        String outputFilePath = FileUtil.getFileFolder(convertTaskItem.getInputFilePath()) + outputFileName;
        convertTaskItem.setOutputName(outputFileName);
        convertTaskItem.setOutputFilePath(outputFilePath);
        // The task is converted again as video-to-video, so its progress, storage and failure
        // handling go through executeFFmpeg once more.
        FFmpegService.trimAudioFromVideo(context, convertTaskItem, false, true);

    }

    /**
     * Remuxes the input into the cache path with "-c copy", which copies streams without
     * re-encoding them. When the copy succeeds for a video-to-audio task, it goes straight on to
     * doRetry.
     */
    public static void generateTempVideoByFFmpeg(final Context context, String inputFilePath, final String broadcastAction, final FFmpegTaskItem convertTaskItem) {
        List<String> command = new ArrayList();
        String suffix = FileUtil.getFileSuffix(inputFilePath, false);
        final String tempVideoFilePath = FileUtil.getFileCachePath(inputFilePath);
        long fileLength = FileUtil.getFileSize(inputFilePath);
        command.add("-i");
        command.add(inputFilePath);
        command.add("-c");
        command.add("copy");
        command.add(tempVideoFilePath);
        System.out.println("suffix:" + suffix);
        System.out.println("tempVideoFilePath:" + tempVideoFilePath);
        String[] ffmpegCmd = command.toArray(new String[command.size()]);

        try {
            FFmpeg ffmpeg = FFmpeg.getInstance(context);
            ffmpeg.execute(ffmpegCmd, new ExecuteBinaryResponseHandler() {
                String sizeStart = "size=";

                @Override
                public void onStart() {

                }

                @Override
                public void onProgress(String message) {
                    System.out.println("audioMetaString message: " + message);

                    // progress is local, so a line without a size value, and without "subtitle",
                    // reports 0.
                    int progress = 0;
                    int currentSizeStartIndex = message.indexOf(sizeStart);
                    // The "size=" value is in kB, so the file length is divided by 1024 to match.
                    // For example, a copied size of 2048 against a length of 4194304 (4096 kB)
                    // gives 50%.
                    if (currentSizeStartIndex > 0) {
                        String currentFileSizeString = message.substring(currentSizeStartIndex + sizeStart.length(), message.indexOf("time="));
                        currentFileSizeString = currentFileSizeString.replaceAll("kB", "").trim();
                        int currentSize = Integer.parseInt(currentFileSizeString);
                        progress = Math.round(((float) currentSize / CommonUtils.longToInt(fileLength / 1024)) * 100);
                    }
                    if (message.indexOf("subtitle") > 0) {
                        progress = 100;
                    }
                    // An empty action turns off every broadcast; the retry path passes one for
                    // some task types.
                    if (!CommonUtils.isEmpty(broadcastAction)) {
                        Intent progressIntent = new Intent(broadcastAction);
                        progressIntent.putExtra("progress", progress);
                        context.sendBroadcast(progressIntent);
                    }


                }

                @Override
                public void onSuccess(String message) {
                    System.out.println("onSuccess ********************************************************");

                    if (!CommonUtils.isEmpty(broadcastAction)) {
                        Intent successIntent = new Intent(broadcastAction);
                        successIntent.putExtra("tempVideoFilePath", tempVideoFilePath);
                        context.sendBroadcast(successIntent);
                    }

                    // Only video-to-audio task types continue into a conversion; for any other
                    // type, and for a null task, the copy is only created.
                    if (convertTaskItem != null && (convertTaskItem.getTaskType() == TaskItem.TASK_TYPE_SINGLE_VIDEO_TO_AUDIO ||
                            convertTaskItem.getTaskType() == TaskItem.TASK_TYPE_BATCH_VIDEO_TO_AUDIO)) {
                        FFmpegService.doRetry(context, convertTaskItem, tempVideoFilePath);
                    }
                }

                @Override
                public void onFailure(String message) {
                    System.out.println("onFailure ********************************************************");

                    System.out.println(message);
                    // Failure shows a toast only and broadcasts nothing, so listeners on
                    // broadcastAction get no completion intent.
                    Toast.makeText(context, context.getResources().getString(R.string.file_not_supported),
                            Toast.LENGTH_SHORT).show();
                }

            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, context.getResources().getString(R.string.file_not_supported),
                    Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Exceptions here, such as a non-numeric bitrate, are saved and not rethrown, so the callers
     * still refresh the media store and save the task.
     */
    private static void updateMeta(Context context, FFmpegTaskItem convertTaskItem) {
        try {
            File file = new File(convertTaskItem.getOutputFilePath());
            if (file.exists() && file.isFile()) {
                // The file size is updated only when the output exists as a regular file;
                // otherwise the old value stays.
                convertTaskItem.setFileSize(file.length());
            }

            ApiUtils.sendConvertLog(convertTaskItem, context);
            if (TaskItem.TASK_TYPE_SINGLE_VIDEO_TO_AUDIO == convertTaskItem.getTaskType() || TaskItem.TASK_TYPE_BATCH_VIDEO_TO_AUDIO == convertTaskItem.getTaskType()) {
                MetaData metaData = FileUtil.getMetadata(context, convertTaskItem.getOutputFilePath());
                if (metaData.getBitrate() != null && !"".equalsIgnoreCase(metaData.getBitrate())) {
                    // The bitrate text is divided by 1000 to get kb/s; for example "128000"
                    // becomes "128kb/s " followed by the task's bitrate type.
                    convertTaskItem.setBitrate(Integer.parseInt(metaData.getBitrate()) / 1000 + "kb/s " + convertTaskItem.getBitrateType());
                } else {
                    convertTaskItem.setBitrate("unknown kb/s " + convertTaskItem.getBitrateType());
                }

            }
        } catch (Exception e) {
            ExceptionUtils.saveToDatabase(context, e, "updateMeta", JSON.toJSONString(convertTaskItem));
        }


    }


    private static Notification.Builder getBuilder(NotificationManager notificationManager, FFmpegTaskItem convertTaskItem,
                                                   Context context, String tickerText, String contentText) {
        Notification.Builder builder = new Notification.Builder(context);
        builder.setSmallIcon(R.drawable.icon_30);
        builder.setTicker(tickerText);
        builder.setContentTitle(convertTaskItem.getOutputName());
        builder.setContentText(contentText);
        builder.setAutoCancel(true);
        // API level 26 and above require a channel. The package name serves as the channel id, and
        // the channel is created on every call with low importance, so it does not make a sound.
        if (Build.VERSION.SDK_INT >= 26) {
            String channelId = context.getPackageName();
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "Beer", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
            builder.setChannelId(channelId);
        }
        return builder;
    }


    // Parses "hh:mm:ss.xx" into seconds
    private static float parseTime(String time) {
        String[] t = time.split(":");
        float secondsFloat = Float.parseFloat(t[2]);
        int minutes = Integer.parseInt(t[1]) * 60;
        int hours = Integer.parseInt(t[0]) * 60 * 60;
        // For example "00:01:30.50" gives 30.5 + 60 + 0 = 90.5 seconds; a string without exactly
        // two colons fails on the index or the number parsing.
        return secondsFloat + minutes + hours;
    }

}
