/*
 * Resolves the AppLog folder under the app's internal files directory, creating it and any missing
 * parents before returning its path.
 */
package com.draronex.diagnostic.fs;

import android.content.Context;

import java.io.File;

public final class AppLogFileManager {

    private AppLogFileManager() {
    }

    /** The app's log folder, made when missing. */
    public static String getAppLogDir(Context context) {
        File dir = new File(context.getFilesDir(), "AppLog");
        dir.mkdirs();
        return dir.getPath();
    }
}
