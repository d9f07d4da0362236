/*
 * Finds .zip files lying directly in a "Diagnosis" folder on external storage and installs them
 * through the diagnostic package manager. The constructor fixes that folder and creates it when it
 * is missing. checkout and checkoutFolderFromUDisk only count the zips. install waits for the
 * dpack service, installs each zip and then asks the local package cache to re-push its packages.
 * All three go through findPackages, so the counts and the installed set use the same filter.
 */
package com.peldatix;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.draronex.appcore.ApplicationContext;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

public class LocalPackageInstaller {
    private static final String UDISK = "/mnt/udisk";
    private File rootFile = null;
    private static final String TAG = "LocalPackInstaller";

    public LocalPackageInstaller() {
        Environment.getExternalStorageDirectory().getPath();
        String rootDir;
        // Below Android 6.0 (M) the folder sits under shared external storage; from M on it sits
        // under the app's own external files directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            rootDir = Environment.getExternalStorageDirectory().getPath() + "/Diagnosis";
        } else {
            rootDir = ContextHolder.getContext().getExternalFilesDir(null) + "/Diagnosis";
        }
        rootFile = new File(rootDir);
        if (!(rootFile != null && rootFile.exists()))
            FileUtils.createDir(rootDir);
    }

    /**
     * Returns 0 when no root is set or when listFiles yields null, which it does when the path is
     * not a readable directory.
     */
    public int checkout() {
        int ret = 0;

        if (null != rootFile) {
            File[] zips = findPackages();
            ret = (null == zips) ? 0 : zips.length;
        }

        Log.d(TAG, "local package num:" + ret);

        return ret;
    }

    public void install(ApplicationContext applicationContext) {
        // Debug environments install into the external installed-package root and all others into
        // the internal one; the choice is made once, before any zip is handled.
        String installedRoot = applicationContext.getEnvironmentBuilder().getEnvironment().isDebug() ?
                DiagnosticPackageFileManager.getInstalledPackageExternalRoot(applicationContext.getContext()) :
                DiagnosticPackageFileManager.getInstalledPackageRoot(applicationContext.getContext());

        if (null != rootFile) {
            File[] zips = findPackages();
            if (null != zips && zips.length > 0) {
                // The poll sleeps 500 ms and then counts down, so after the tenth sleep watcher
                // reaches 0 and the loop breaks: at most about 5 seconds of waiting.
                int watcher = 10;
                while (!applicationContext.getEnvironmentBuilder().getEnvironment().isDpackServiceAvailable()) {
                    try {
                        Log.d(TAG, "waiting for dpack service available...");
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        //Ignore
                    }

                    watcher -= 1;

                    if (watcher <= 0) {
                        Log.d(TAG, "dpack service still not available after wait 10 times!");
                        break;
                    }
                }

                // Availability is checked again because the loop also ends through the counter; if
                // the service is still down, no zip is installed.
                if (applicationContext.getEnvironmentBuilder().getEnvironment().isDpackServiceAvailable()) {
                    // Zips are installed one by one in the order listFiles returned them, which
                    // the File API does not guarantee.
                    for (File zip : zips) {
                        Log.d(TAG, "start to install local package " + zip.getName());
                        applicationContext.getDiagnosticPackageManager().install(zip.getAbsolutePath(), installedRoot, false, "");
                    }

                    // Runs once, after every zip has been passed to install.
                    applicationContext.getLocalPackageCache().rePushPackages();
                } else {
                    Log.d(TAG, "dpack service still not available after wait 10 times!");
                }
            }
        }
    }

    public void installFolderFromUDisk(ApplicationContext applicationContext, String installedRoot)
    {
    }

    public  int checkoutFolderFromUDisk()
    {
        int ret = 0;

        if (null != rootFile) {
            File[] zips = findPackages();
            ret = (null == zips) ? 0 : zips.length;
        }

        Log.d(TAG, "local package num:" + ret);

        return ret;
    }

    private File[] findPackages() {
        if (null != rootFile) {
            // Not recursive: subfolders are skipped, and the suffix test ignores case, so "A.ZIP"
            // is accepted while "a.zip.bak" is not.
            return rootFile.listFiles(
                    new FileFilter() {
                        public boolean accept(File file) {
                            return file.isFile() && file.getName().toLowerCase(Locale.ENGLISH).endsWith(".zip");
                        }
                    });
        }

        return null;
    }
}
