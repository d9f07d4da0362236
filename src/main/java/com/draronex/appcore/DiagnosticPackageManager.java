package com.draronex.appcore;

import com.draronex.diagnostic.fwcom.io.FileUtils;

import net.lingala.zip4j.ZipFile;

import java.io.IOException;

/** Installs diagnostic packages (zips) into an installed-package root. */
public class DiagnosticPackageManager {

    /**
     * Unzips the package into {@code installedRoot}, with {@code password} when it is not empty;
     * {@code deletePackage} removes the zip once installed. True when installed.
     */
    public boolean install(String packagePath, String installedRoot, boolean deletePackage, String password) {
        try (ZipFile zipFile = password == null || password.isEmpty()
                ? new ZipFile(packagePath) : new ZipFile(packagePath, password.toCharArray())) {
            zipFile.extractAll(installedRoot);
        } catch (IOException e) {
            return false;
        }
        if (deletePackage) {
            FileUtils.deleteFile(packagePath);
        }
        return true;
    }
}
