package com.draronex.diagnostic.fwcom.io;

/** Hears an unzip: each entry's name, the progress in percent, then completion or an error. */
public interface OnUnzipProgressListener {

    void onUnzipProgress(int progress);

    void onUnzipEntryName(String entryName);

    void onUnzipCompleted();

    void onUnzipError();
}
