package com.draronex.diagnostic.fwcom.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipUtils2 {

    private ZipUtils2() {
    }

    /** Zips the files, each by its name, into {@code zipFile}; true when all were written. */
    public static boolean zipFiles(List<File> files, File zipFile) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                Files.copy(file.toPath(), out);
                out.closeEntry();
            }
        }
        return true;
    }
}
