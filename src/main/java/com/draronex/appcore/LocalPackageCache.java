/*
 * Lists the package directories two levels below installedRoot/Vehicles and caches the list until
 * invalidate() clears it. getPackages and invalidate share the object lock, and the next
 * getPackages after a clear scans the disk again.
 */
package com.draronex.appcore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The installed vehicle packages (installedRoot/Vehicles/<make>/<package>), read once until invalidated. */
public class LocalPackageCache {

    private final String installedRoot;
    private List<File> packages;

    public LocalPackageCache(String installedRoot) {
        this.installedRoot = installedRoot;
    }

    /**
     * Returns the cached list itself, so every caller sees and shares the same list object.
     */
    public synchronized List<File> getPackages() {
        if (packages == null) {
            packages = new ArrayList<>();
            // listFiles returns null when the directory is missing or unreadable; that case, and
            // any such make, gives no packages instead of an error.
            File[] makes = new File(installedRoot, "Vehicles").listFiles(File::isDirectory);
            for (File make : makes == null ? new File[0] : makes) {
                File[] found = make.listFiles(File::isDirectory);
                for (File pack : found == null ? new File[0] : found) {
                    packages.add(pack);
                }
            }
        }
        return packages;
    }

    public synchronized void invalidate() {
        packages = null;
    }

    /** Reads the installed packages again. */
    public List<File> rePushPackages() {
        invalidate();
        return getPackages();
    }
}
