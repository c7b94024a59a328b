/*
 * Base record for a media task: input and output paths, batch and task ids, creation and
 * modification times, file size, task type, progress, error code, and a UI flag for showing a
 * tools layout. Because it is Serializable, it and subclasses such as FFmpegTaskItem can be put in
 * a Bundle or Intent extra. Only setProgressStatus does anything beyond storing a value.
 */
package com.pelmebex.model;

import java.io.Serializable;

public class TaskItem implements Serializable {
    /**
     * Values for taskType; the setter does not check them.
     */
    public static final int TASK_TYPE_SINGLE_VIDEO_TO_AUDIO = 1;
    public static final int TASK_TYPE_VIDEO_TRIM = 2;
    public static final int TASK_TYPE_AUDIO_TRIM = 3;
    public static final int TASK_TYPE_AUDIO_MERGER = 4;
    public static final int TASK_TYPE_DOWNLOAD = 5;
    public static final int TASK_TYPE_BATCH_VIDEO_TO_AUDIO = 6;

    /**
     * Values for errorCode; ERROR_CODE_NULL is 0, the same as the int field's default, so a new
     * item starts out with ERROR_CODE_NULL.
     */
    public static final int ERROR_CODE_NULL = 0;
    public static final int ERROR_CODE_NO_AUDIO = 1;
    public static final int ERROR_CODE_FILE_NOT_SUPPORT = 2;

    private String inputFilePath;
    private String outputName;
    private String outputFilePath;
    private String batchId;
    private String taskId;

    private long createTime;
    private long fileSize;
    private long lastModified;

    private int taskType;
    private int progressStatus;
    private int errorCode;

    /**
     * Starts false and is only stored and returned here.
     */
    private boolean toolsLayoutShow = false;

    public String getOutputFilePath() {
        return outputFilePath;
    }

    public void setOutputFilePath(String outputFilePath) {
        this.outputFilePath = outputFilePath;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getOutputName() {
        return outputName;
    }

    public void setOutputName(String outputName) {
        this.outputName = outputName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public int getTaskType() {
        return taskType;
    }

    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public int getProgressStatus() {
        return progressStatus;
    }

    /**
     * Values above 100 are clamped, so 130 is stored as 100; negative values are stored unchanged.
     */
    public void setProgressStatus(int progress) {
        if (progress > 100) {
            progress = 100;
        }
        this.progressStatus = progress;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public boolean isToolsLayoutShow() {
        return toolsLayoutShow;
    }

    public void setToolsLayoutShow(boolean toolsLayoutShow) {
        this.toolsLayoutShow = toolsLayoutShow;
    }

    public String getInputFilePath() {
        return inputFilePath;
    }

    public void setInputFilePath(String inputFilePath) {
        this.inputFilePath = inputFilePath;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }
}
