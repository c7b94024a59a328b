/*
 * Stand-in for the nl.bravobit android-ffmpeg library (nl.bravobit:android-ffmpeg), written for
 * this project: it hands each command to the machine's ffmpeg binary. Only the members the app
 * calls are here.
 */
package nl.bravobit.ffmpeg;

/**
 * A running ffmpeg command, as returned by FFmpeg.execute.
 */
public interface FFtask {

    /**
     * Stops the command's process. No callback of its handler runs afterwards.
     *
     * @return true if the process was still running
     */
    boolean killRunningProcess();
}
