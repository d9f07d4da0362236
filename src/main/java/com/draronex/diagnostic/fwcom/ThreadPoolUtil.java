package com.draronex.diagnostic.fwcom;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The app's worker pool for start-up and other background work. */
public final class ThreadPoolUtil {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "app-worker");
        thread.setDaemon(true);
        return thread;
    });

    private ThreadPoolUtil() {
    }

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
