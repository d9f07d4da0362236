/*
 * Installs vehicle diagnostic packages dropped as .zip files into a Diagnosis folder on external
 * storage. The constructor fixes and creates that folder, and installPackage lists its zip files,
 * either reporting completion at once or unzipping each into the installed-package root. A
 * per-file unzip listener pulls the package and version directories from entry paths. On success
 * it deletes the zip and generates a missing license.dat; on failure it removes the partial
 * package directory and renames the zip with an .err suffix. A shared counter turns per-file
 * progress into overall progress and signals completion once every file has finished, either way.
 */
package com.peldatix.splash.biz;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.peldatix.DiagnosticApplicationPlugin;
import com.peldatix.splash.StartPage;
import com.draronex.appcore.ApplicationContext;
import com.draronex.diagnostic.dpack.v1.PackageTool;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.OnUnzipProgressListener;
import com.draronex.diagnostic.fwcom.io.Zip4jUtils;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 用于本地诊断包的安装的封装类
 */

public class LocalPackageInstaller {

    /**
     * Log lines from this class appear under the StartPage tag.
     */
    private static final String TAG = StartPage.class.getSimpleName();

    private File rootFile;

    public LocalPackageInstaller() {
        String rootPath;
        // Below Android M the folder lives in shared external storage; from M on it sits under the
        // app-specific external files directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            rootPath = Environment.getExternalStorageDirectory().getPath() + "/Diagnosis";
        } else {
            rootPath = ContextHolder.getContext().getExternalFilesDir(null) + "/Diagnosis";
        }
        rootFile = new File(rootPath);
        if (!rootFile.exists()) {
            FileUtils.createDir(rootPath);
        }
    }

    /**
     * 检查本地车辆包数量
     *
     * @return 本地车辆包数量
     */
    @Deprecated
    public int checkout() {
        // Returns 0 when the folder listing fails as well as when it is empty.
        int package_size = 0;
        if (rootFile != null) {
            File[] files = findExternalStoragePackage();
            if (files != null) {
                package_size = files.length;
            }
        }
        Log.i(TAG, "Number of local packages scanned: " + package_size);
        return package_size;
    }

    /**
     * 安装本地包
     *
     * @param draroNexContext  引用APP上下文
     * @param installedPath 安装的目录
     */
    @Deprecated
    public void install(ApplicationContext draroNexContext, String installedPath) {
        if (rootFile != null) {
            File[] files = findExternalStoragePackage();
            if (files != null && files.length > 0) {
                // Polls the dpack service up to 10 times, 500 ms apart (about 5 seconds), then
                // checks once more before installing anything.
                int wait_count = 0;
                final int wait_count_max = 10;
                final long wait_time = 500;

                while (!draroNexContext.getEnvironmentBuilder().getEnvironment().isDpackServiceAvailable()) {
                    try {
                        Log.i(TAG, "waiting for dpack service available...");
                        Thread.sleep(wait_time);
                    } catch (InterruptedException ignored) {
                    }

                    wait_count++;
                    if (wait_count >= wait_count_max) {
                        Log.i(TAG, "dpack service still not available after wait " + wait_count_max + " times!");
                        break;
                    }
                }

                if (draroNexContext.getEnvironmentBuilder().getEnvironment().isDpackServiceAvailable()) {
                    for (File file : files) {
                        Log.i(TAG, "start to install local package " + file.getName());

                        draroNexContext.getDiagnosticPackageManager().install(file.getAbsolutePath(),
                                installedPath, false, "");
                    }
                } else {
                    Log.i(TAG, "dpack service still not available after wait " + wait_count_max + " times!");
                }
            }
        }
    }

    /**
     * 查找外部设备包目录于 files
     *
     * @return 返回外部设备包
     */
    private File[] findExternalStoragePackage() {
        // Keeps only regular files whose name ends in .zip in any letter case, so PACK.ZIP
        // matches. Locale.ENGLISH keeps lowercasing stable under locales such as Turkish.
        // File.listFiles returns null when the folder cannot be read.
        return rootFile != null ? rootFile.listFiles(file -> file.isFile() &&
                file.getName().toLowerCase(Locale.ENGLISH).endsWith(".zip")) : null;
    }

    /**
     * 安装本地诊断包
     *
     * @param files                需要安装的本地包文件
     * @param unzipProgressListener 完成后回调监听
     */
    private void installLocalPackages(final File[] files,
                                      final OnUnzipProgressListener unzipProgressListener) {
        if (files != null && files.length > 0) {
            // A one-element array, so every anonymous listener can increase the same count of
            // finished files, whether they succeeded or failed.
            final int[] num_count = {0};
            final int size = files.length;

            Log.i(TAG, "Number of local packages scanned: " + size);

            String installRoot = DiagnosticPackageFileManager.getInstalledPackageRoot(
                    ContextHolder.getContext());

            for (int i = 0; i < size; i++) {
                final File file = files[i];
                Log.i(TAG, "Start installing local package " + file.getName());
                // Each file gets its own listener instance, so the three directory fields below
                // belong to that file alone.
                Zip4jUtils.unzip(file.getAbsolutePath(), installRoot, new OnUnzipProgressListener() {

                    private String packageId = null;

                    private String packageVersionDir = null;

                    private String packageDir = null;

                    @Override
                    public void onUnzipEntryName(String entryName) {
                        // 需要抓取的信息
                        if (TextUtils.isEmpty(packageVersionDir)) {
                            // Only the first matching entry is used, because packageVersionDir is
                            // non-empty afterwards. For the entry Vehicles/Make/AB_Car/V1.20/x.bin
                            // the match is Vehicles/Make/AB_Car/V1.20/; after the trailing slash
                            // is cut, index 2 of the split gives packageId AB_Car and packageDir
                            // Vehicles/Make/AB_Car.
                            Matcher matcher = Pattern.compile("Vehicles/\\w*/\\w{0,2}_\\w*/V\\d+(.\\d+)/").matcher(entryName);
                            if (matcher.find()) {
                                packageVersionDir = matcher.group();

                                // 去除末尾
                                packageVersionDir = packageVersionDir.substring(0, packageVersionDir.length() - 1);

                                // 车辆ID：XX_xxxxxxxx格式的车辆ID
                                if (TextUtils.isEmpty(packageId)) {
                                    packageId = packageVersionDir.split("/")[2];
                                    packageDir = packageVersionDir.substring(0, packageVersionDir.indexOf(packageId) + packageId.length());
                                }

                                if (!TextUtils.isEmpty(packageDir)) {
                                    // Both directories are turned into absolute paths under
                                    // installRoot, so the success and error handlers can use them
                                    // directly.
                                    packageDir = installRoot + File.separator + packageDir;
                                }

                                if (!TextUtils.isEmpty(packageVersionDir)) {
                                    packageVersionDir = installRoot + File.separator + packageVersionDir;
                                }
                            }
                        }
                    }

                    @Override
                    public void onUnzipProgress(int progress) {
                        // Overall percent spreads the current file's progress across all files:
                        // with 4 files, 1 finished and the current one at 50, (100 + 50) / 4 gives
                        // 37.
                        int unzip_percent = (num_count[0] * 100 + progress) / size;

                        if (unzipProgressListener != null) {
                            unzipProgressListener.onUnzipProgress(unzip_percent);
                        }
                    }

                    @Override
                    public void onUnzipCompleted() {
                        Log.i(TAG, "Completed installing local package " + file.getName());

                        // 此处至少需要保证目录数量自增加1。
                        num_count[0]++;

                        // 删除已安装的本地包，缺少license文件时生成
                        FileUtils.deleteFile(file.getAbsolutePath());
                        // A license is generated from the device serial number only when a version
                        // directory was found and has no license.dat yet.
                        if (!TextUtils.isEmpty(packageVersionDir) && !FileUtils.fileExists(packageVersionDir + File.separator + "license.dat")) {
                            boolean result = PackageTool.GenerateLicense(packageVersionDir,
                                    DeviceCompat.getSerialNo(ContextHolder.getContext()));
                            Log.i(TAG, "Local package license generate result: " + result);
                        }

                        // Whichever file finishes last, by success or error, refreshes the package
                        // cache and signals completion to the caller.
                        if (num_count[0] >= size) {
                            if (unzipProgressListener != null) {
                                // 刷一下车辆包缓存对象
                                refreshLocalPackageCache();

                                unzipProgressListener.onUnzipCompleted();
                            }
                        }
                    }

                    @Override
                    public void onUnzipError() {
                        Log.i(TAG, "Error installing local package " + file.getName());

                        // 解压失败，删除可能存在的车辆目录（脏数据）
                        if (!TextUtils.isEmpty(packageDir)) {
                            // Removes the whole package directory, not just the version directory,
                            // so a failed unzip leaves no partial vehicle folder.
                            FileUtils.deleteDirectory(packageDir);
                        }

                        // 此处至少需要保证目录数量时自增加1。
                        num_count[0]++;

                        // 解压失败的车辆包，增加.err后缀
                        FileUtils.renameFile(file.getAbsolutePath(), file.getAbsolutePath() + ".err" + System.currentTimeMillis());

                        if (unzipProgressListener != null) {
                            // Advances progress to whole-file steps on failure: the second failure
                            // out of 4 files reports 2 * 100 / 4 = 50.
                            unzipProgressListener.onUnzipProgress(num_count[0] * 100 / size);
                        }

                        if (num_count[0] >= size) {
                            if (unzipProgressListener != null) {
                                // 刷一下车辆包缓存对象
                                refreshLocalPackageCache();

                                unzipProgressListener.onUnzipCompleted();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * 安装诊断包
     *
     * @param unzipProgressListener 完成后回调监听
     */
    public void installPackage(final OnUnzipProgressListener unzipProgressListener) {
        File[] file = findExternalStoragePackage();
        // Completion is reported at once when there is nothing to install, so the caller always
        // gets onUnzipCompleted either way.
        if (file == null || file.length == 0) {
            Log.i(TAG, "local package no install requested. ");
            if (unzipProgressListener != null) {
                unzipProgressListener.onUnzipCompleted();
            }
            return;
        }

        installLocalPackages(file, unzipProgressListener);
    }

    /**
     * 刷新 APP 内的车辆包缓存
     */
    private void refreshLocalPackageCache() {

        // Does nothing when the plugin's application context or its cache has not been set up.
        if (DiagnosticApplicationPlugin.applicationContext != null &&
                DiagnosticApplicationPlugin.applicationContext.getLocalPackageCache() != null) {

            DiagnosticApplicationPlugin.applicationContext.getLocalPackageCache().invalidate();
        }
    }
}
