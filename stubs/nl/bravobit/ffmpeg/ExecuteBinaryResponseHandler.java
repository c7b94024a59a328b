/*
 * Stand-in for the nl.bravobit android-ffmpeg library (nl.bravobit:android-ffmpeg), written for
 * this project: it hands each command to the machine's ffmpeg binary. Only the members the app
 * calls are here.
 */
package nl.bravobit.ffmpeg;

/**
 * Callbacks of one ffmpeg command, all empty here. onStart runs on the thread that calls
 * FFmpeg.execute; the others run on the main thread: onProgress once per output line, then
 * onSuccess (exit code 0) or onFailure (any other), each with the whole output, then onFinish.
 */
public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
