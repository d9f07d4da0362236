/*
 * Builds the path of an Installed package root, one under internal files storage and one under
 * external app storage. Neither method creates the folder.
 */
package com.draronex.diagnostic.fs;

import android.content.Context;

import java.io.File;

/** Where the diagnostic packages are installed. */
public final class DiagnosticPackageFileManager {

    private DiagnosticPackageFileManager() {
    }

    public static String getInstalledPackageRoot(Context context) {
        return new File(context.getFilesDir(), "Installed").getPath();
    }

    public static String getInstalledPackageExternalRoot(Context context) {
        return new File(context.getExternalFilesDir(null), "Installed").getPath();
    }
}
