/*
 * Copies each file listed under the assets' VCI folder into filesDir/VCI when no file is there or
 * its length differs from what the asset stream reports as available, then reports completion. An
 * IOException stops the loop and is only logged, so completion is reported even when some files
 * were not checked.
 */
package com.peldatix.splash.biz;

import android.content.Context;
import android.util.Log;

import com.draronex.diagnostic.fwcom.io.CompressHelper;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.settings.ApplicationEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** Puts the VCI firmware files that the app ships (assets/VCI) in the app's VCI folder. */
public class VciBinFileChecker {

    private static final String VCI_DIR = "VCI";

    private final ApplicationEnvironment environment;

    public VciBinFileChecker(ApplicationEnvironment environment) {
        this.environment = environment;
    }

    public void checkVciBinFile(CompressHelper.OnUnzipProgressListener listener) {
        Context context = environment.getContext();
        try {
            String[] names = context.getAssets().list(VCI_DIR);
            // A null listing counts as an empty folder.
            for (String name : names == null ? new String[0] : names) {
                File target = new File(new File(context.getFilesDir(), VCI_DIR), name);
                long shipped;
                try (InputStream in = context.getAssets().open(VCI_DIR + "/" + name)) {
                    shipped = in.available();
                }
                // An existing file of the same length is kept, even if its content differs.
                if (!target.isFile() || target.length() != shipped) {
                    FileUtils.copyAssetsFile(context.getAssets(), VCI_DIR + "/" + name, target.getParent(), name);
                }
            }
        } catch (IOException e) {
            Log.w("VciBinFileChecker", "check vci bin file: " + e.getMessage());
        }
        listener.onUnzipCompleted();
    }
}
