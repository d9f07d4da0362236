/*
 * Extracts a zip archive with zip4j. For each entry it reports the entry name and then the running
 * percentage, and it ends by calling either onUnzipError or onUnzipCompleted.
 */
package com.draronex.diagnostic.fwcom.io;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import java.io.IOException;
import java.util.List;

public final class Zip4jUtils {

    private Zip4jUtils() {
    }

    /** Unzips {@code zipPath} into {@code destDir}, entry by entry, telling the listener as it goes. */
    public static void unzip(String zipPath, String destDir, OnUnzipProgressListener listener) {
        try (ZipFile zipFile = new ZipFile(zipPath)) {
            List<FileHeader> headers = zipFile.getFileHeaders();
            for (int i = 0; i < headers.size(); i++) {
                FileHeader header = headers.get(i);
                listener.onUnzipEntryName(header.getFileName());
                zipFile.extractFile(header, destDir);
                // Integer percent after each entry: with 3 entries this reports 33, 66 and 100,
                // and an empty archive reports no progress.
                listener.onUnzipProgress((i + 1) * 100 / headers.size());
            }
        } catch (IOException e) {
            listener.onUnzipError();
            return;
        }
        // Reached only when extraction and closing finished without an IOException.
        listener.onUnzipCompleted();
    }
}
