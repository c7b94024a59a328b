package com.pelmebex.thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs short background jobs (reports, database and file look-ups, ffmpeg probes) off the main
 * thread, each after its own delay.
 */
public class GeneralExecutor {

    private static final int POOL_SIZE = Math.max(2, Runtime.getRuntime().availableProcessors());

    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(POOL_SIZE);

    /**
     * Runs task.execute() on the pool once the task's delay has passed.
     */
    public static void execute(final Task task) {
        EXECUTOR.schedule(new Runnable() {
            @Override
            public void run() {
                task.execute();
            }
        }, task.delayMs, TimeUnit.MILLISECONDS);
    }

    public static abstract class Task {
        /** an id for the job; "" for none */
        private final String id;
        /** milliseconds to wait before execute() runs */
        private final long delayMs;
        /** serial key; "" for none */
        private final String serial;

        public Task(String id, long delayMs, String serial) {
            this.id = id;
            this.delayMs = delayMs;
            this.serial = serial;
        }

        public abstract void execute();
    }
}
