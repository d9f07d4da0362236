package com.draronex.diagnostic.fs;

import java.io.File;

/** The device's secure partition, mounted at {@link #SECURE_PARTITION} on the vendor's tablets. */
public final class Utils {

    public static final String SECURE_PARTITION = "/diagnose";

    private Utils() {
    }

    /** True when the secure partition is mounted and writable. */
    public static boolean isSecurePartitionValid() {
        File dir = new File(SECURE_PARTITION);
        return dir.isDirectory() && dir.canWrite();
    }
}
