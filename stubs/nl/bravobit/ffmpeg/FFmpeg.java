/*
 * Stand-in for the nl.bravobit android-ffmpeg library (nl.bravobit:android-ffmpeg), written for
 * this project: it hands each command to the machine's ffmpeg binary. Only the members the app
 * calls are here.
 */
package nl.bravobit.ffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs ffmpeg commands in the background. The arguments are those that follow the program name
 * ("-i", "in.mp4", ...); they go to the machine's ffmpeg as they are, without a shell. Its
 * standard input is closed, so a question (e.g. whether to overwrite an existing output) is
 * answered "no" instead of waiting; its error output is merged into its output.
 */
public class FFmpeg {

    private static final String FFMPEG_BINARY = "ffmpeg";

    private static FFmpeg instance;

    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "ffmpeg-command");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private FFmpeg() {
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /**
     * Whether ffmpeg can run here: "ffmpeg -version" starts and exits with 0.
     */
    public boolean isSupported() {
        try {
            Process process = new ProcessBuilder(FFMPEG_BINARY, "-version").redirectErrorStream(true).start();
            process.getOutputStream().close();
            InputStream in = process.getInputStream();
            byte[] buffer = new byte[4096];
            while (in.read(buffer) != -1) {
                // drain the output so the process can end
            }
            in.close();
            return process.waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Starts the command: handler.onStart() runs at once on this thread; the rest of the
     * callbacks follow on the main thread (see ExecuteBinaryResponseHandler).
     */
    public FFtask execute(String[] cmd, ExecuteBinaryResponseHandler handler) {
        CommandTask task = new CommandTask(cmd, handler);
        handler.onStart();
        executor.execute(task);
        return task;
    }

    private class CommandTask implements Runnable, FFtask {
        private final String[] cmd;
        private final ExecuteBinaryResponseHandler handler;
        private Process process;
        private boolean completed;
        private volatile boolean killed;

        CommandTask(String[] cmd, ExecuteBinaryResponseHandler handler) {
            this.cmd = cmd;
            this.handler = handler;
        }

        @Override
        public void run() {
            StringBuilder output = new StringBuilder();
            int exitCode;
            try {
                List<String> command = new ArrayList<>();
                command.add(FFMPEG_BINARY);
                command.addAll(Arrays.asList(cmd));
                ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
                Process started;
                synchronized (this) {
                    if (killed) {
                        return;
                    }
                    process = builder.start();
                    started = process;
                }
                started.getOutputStream().close();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8));
                String line;
                // readLine also ends a line at '\r', which is how ffmpeg ends its progress lines.
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                    postProgress(line);
                }
                reader.close();
                exitCode = started.waitFor();
            } catch (IOException e) {
                output.append(e.toString()).append('\n');
                exitCode = -1;
            } catch (InterruptedException e) {
                exitCode = -1;
            }
            synchronized (this) {
                completed = true;
            }
            final String allOutput = output.toString();
            final boolean success = exitCode == 0;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (killed) {
                        return;
                    }
                    if (success) {
                        handler.onSuccess(allOutput);
                    } else {
                        handler.onFailure(allOutput);
                    }
                    handler.onFinish();
                }
            });
        }

        private void postProgress(final String line) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!killed) {
                        handler.onProgress(line);
                    }
                }
            });
        }

        @Override
        public synchronized boolean killRunningProcess() {
            boolean running = !completed && !killed;
            killed = true;
            if (process != null) {
                process.destroy();
            }
            return running;
        }
    }
}
