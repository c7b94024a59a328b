package com.pelmebex.thread;

import com.pelmebex.utils.CommonUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Starts conversion tasks in the background. The pool has CommonUtils.CONVERT_TASK_THREAD_POOL_SIZE
 * threads, so tasks are launched one after another; each launch only hands its command to ffmpeg,
 * which then runs on its own.
 */
public class ConvertTaskExecutor {

    private static final ScheduledExecutorService EXECUTOR = Executors.newScheduledThreadPool(CommonUtils.CONVERT_TASK_THREAD_POOL_SIZE);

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
        /** the conversion task id the work belongs to */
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
