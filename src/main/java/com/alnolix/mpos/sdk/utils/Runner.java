/*
 * Keeps one process-wide single-thread executor behind a singleton. Tasks passed to run execute
 * one at a time, in the order they were submitted, on a daemon thread named mpos-sdk-runner.
 */
package com.alnolix.mpos.sdk.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the SDK's queued work in order on one background thread.
 */
public final class Runner {
    private static final Runner INSTANCE = new Runner();

    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "mpos-sdk-runner");
            // Daemon, so a pending task never keeps the JVM from exiting.
            thread.setDaemon(true);
            return thread;
        }
    });

    private Runner() {
    }

    public static Runner getInstance() {
        return INSTANCE;
    }

    public void run(Runnable runnable) {
        // Returns at once; the runnable runs later, after every task queued before it.
        executor.execute(runnable);
    }
}
