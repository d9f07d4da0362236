/*
 * Runs background work on one cached thread pool that both methods share. runAsync hands back a
 * future; execute returns nothing.
 */
package com.draronex.diagnostic.fwcom;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The app's background tasks, on one shared pool. */
public final class CompletableFutureUtils {

    public static final ExecutorService EVENTEXECUTORS = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "app-task");
        // Daemon threads keep pending tasks from holding the JVM open at exit.
        thread.setDaemon(true);
        return thread;
    });

    private CompletableFutureUtils() {
    }

    public static CompletableFuture<Void> runAsync(Runnable runnable) {
        return CompletableFuture.runAsync(runnable, EVENTEXECUTORS);
    }

    public static void execute(Runnable runnable) {
        EVENTEXECUTORS.execute(runnable);
    }
}
