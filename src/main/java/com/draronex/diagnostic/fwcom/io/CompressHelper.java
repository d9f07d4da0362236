package com.draronex.diagnostic.fwcom.io;

public final class CompressHelper {

    private CompressHelper() {
    }

    /** The listener of a step that reports like an unzip. */
    public interface OnUnzipProgressListener extends com.draronex.diagnostic.fwcom.io.OnUnzipProgressListener {
    }
}
