/*
 * Decides whether the UI package shipped in the assets must be unpacked into the UI folder, then
 * copies it to the cache, unzips it and records its version in the application profile. The
 * listener hears completion when nothing needs doing or the unzip finishes, and an error when the
 * copy or the unzip fails.
 */
package com.peldatix.splash.biz;

import android.content.Context;
import android.util.Log;

import com.draronex.diagnostic.fwcom.io.CompressHelper;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.Zip4jUtils;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ApplicationSettings;

import java.io.File;
import java.io.IOException;

/**
 * Installs the UI package that the app ships (assets/UI/ui-&lt;version&gt;.zip) into the UI folder
 * when it is newer than the installed one; restoring installs it again whatever the versions.
 */
public class UIPackageInstaller {

    private static final String UI_ASSET_DIR = "UI";

    private final ApplicationEnvironment environment;

    public UIPackageInstaller(ApplicationEnvironment environment) {
        this.environment = environment;
    }

    public static File getUIDir(Context context) {
        return new File(context.getFilesDir(), "UI");
    }

    public void installLatestUI(boolean restoring, CompressHelper.OnUnzipProgressListener listener) {
        Context context = environment.getContext();
        ApplicationSettings settings = environment.getSettings();
        String shipped = null;
        try {
            // When several ui-*.zip names are listed, the last one in listing order is taken, not
            // the highest version.
            for (String name : context.getAssets().list(UI_ASSET_DIR)) {
                if (name.startsWith("ui-") && name.endsWith(".zip")) {
                    shipped = name;
                }
            }
        } catch (IOException e) {
            Log.w("UIPackageInstaller", "no UI package shipped: " + e.getMessage());
        }
        ApplicationProfile.UiPackage installed = settings.getApplicationProfile(false).getUiPackage();
        // Strips "ui-" and ".zip": "ui-2.1.0.zip" gives "2.1.0".
        String version = shipped == null ? null : shipped.substring(3, shipped.length() - 4);
        // Skipped when nothing is shipped, or, unless restoring, when the shipped version is not
        // newer and index.html is present; a missing index.html forces a reinstall even of the
        // same version.
        if (version == null || (!restoring && installed != null && compareVersion(version, installed.getVersionName()) <= 0
                && new File(getUIDir(context), "index.html").isFile())) {
            listener.onUnzipCompleted();
            return;
        }
        File zip = new File(context.getCacheDir(), shipped);
        File uiDir = getUIDir(context);
        if (!FileUtils.copyAssetsFile(context.getAssets(), UI_ASSET_DIR + "/" + shipped, zip.getParent(), shipped)) {
            listener.onUnzipError();
            return;
        }
        // Restoring clears the old folder only after the copy succeeded, so a failed copy leaves
        // the installed UI in place.
        if (restoring) {
            FileUtils.deleteDirectory(uiDir.getPath());
        }
        Zip4jUtils.unzip(zip.getPath(), uiDir.getPath(), new CompressHelper.OnUnzipProgressListener() {
            @Override
            public void onUnzipProgress(int progress) {
                listener.onUnzipProgress(progress);
            }

            @Override
            public void onUnzipEntryName(String entryName) {
                listener.onUnzipEntryName(entryName);
            }

            @Override
            public void onUnzipCompleted() {
                // The version is recorded only after a completed unzip, so after a failed one the
                // next call still compares against the old record.
                FileUtils.deleteFile(zip.getPath());
                ApplicationProfile.UiPackage uiPackage = new ApplicationProfile.UiPackage();
                uiPackage.setVersionName(version);
                settings.getApplicationProfile(false).setUiPackage(uiPackage);
                settings.persist();
                listener.onUnzipCompleted();
            }

            @Override
            public void onUnzipError() {
                listener.onUnzipError();
            }
        });
    }

    /** Compares dotted versions number by number. */
    private static int compareVersion(String a, String b) {
        String[] x = a.split("\\.");
        // A null installed version compares as all zeros, so "1.0" against null gives 1 and
        // installs.
        String[] y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Missing parts count as 0, so "2.1" equals "2.1.0" and "2.10" is newer than "2.9"; a
            // non-numeric part throws NumberFormatException.
            int diff = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }
}
