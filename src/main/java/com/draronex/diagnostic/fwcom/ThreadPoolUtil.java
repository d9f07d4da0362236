package com.draronex.diagnostic.fwcom;

/** The app's worker pool for start-up and other background work: the shared task pool. */
public final class ThreadPoolUtil {

    private ThreadPoolUtil() {
    }

    public static void execute(Runnable runnable) {
        CompletableFutureUtils.execute(runnable);
    }
}
