/*
 * Keeps a running on-disk copy of the device log, packs old log files into zip archives, uploads
 * those archives to a cloud service and records crashes. When the service is created it installs
 * itself as the process-wide crash handler. It then packs any existing .log files into one zip,
 * and only after that starts the upload of all zips and a new logcat capture in parallel. The live
 * file name, its writer and an ACache of "error marks" are shared between these tasks and the
 * crash handler. A mark follows a log from its .log name to its zip name and is dropped once that
 * zip uploads, so the upload can tag it as a crash report.
 */
package com.draronex.appcore.log;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.file.FileEntryBackupsHelper;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.CallServiceParameter;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fs.AppLogFileManager;
import com.draronex.diagnostic.fwcom.ACache;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ArrayUtil;
import com.draronex.diagnostic.fwcom.CompletableFutureUtils;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.ZipUtils2;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ApplicationProfileStorage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class AppLogsCollector extends Service implements Thread.UncaughtExceptionHandler {

    private static final String TAG = "ALC";

    /**
     * 1000 * 60 * 60 * 24 * 3 = 259,200,000 ms; the product still fits in an int before it is
     * widened to long.
     */
    private static final long APP_LOGS_FILE_LIFESPAN = 1000 * 60 * 60 * 24 * 3; // 3day
    /**
     * 300 * 1024 * 1024 = 314,572,800 bytes, also within int range.
     */
    private static final long APP_LOGS_FILE_MAX_SIZE = 300 * 1024 * 1024; // 300M
    private static final String APP_LOGS_FILE_SUFFIX = ".log";
    private static final String ERROR_CACHE_NAME = "APP_ERROR_LOG";

    /**
     * Shared with uncaughtException so a crash trace lands in the same file logcat is being copied
     * into; it stays null until collection opens a file.
     */
    private BufferedWriter appLogsWriter = null;
    /**
     * Name of the file currently being written, used as the error-mark key when a crash occurs.
     */
    private String appLogsFileName = null;
    /**
     * Maps a file name to a presence marker; only whether getAsObject returns non-null is ever
     * tested, not the stored value.
     */
    private ACache mErrorMarkCache;
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the crash handler is installed and before the packing task reads it
        // in its file filter.
        mErrorMarkCache = ACache.get(this, ERROR_CACHE_NAME);

        // Stored for the upload path, which reads the network state and session through it.
        applicationContext = ApplicationContext.getApplicationContext();

        Log.i(TAG, "app logs collector on create..." + "s1");

        // Installed before collection starts, so crashes on any thread from here on reach
        // uncaughtException, which then hands them on to the handler it replaces.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        Log.i(TAG, "app logs collector on create..." + "s2: ");

        // Packing runs to completion before the capture starts, so the new file that
        // collectAppLogs creates is not zipped and deleted while it is open, and any freshly
        // zipped logs are in place before the upload lists them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            CompletableFutureUtils
                    .runAsync(() -> packAndCompressAppLogsFile())
                    .thenRunAsync(() -> {
                        CompletableFutureUtils.runAsync(() -> uploadAppLogs());
                        CompletableFutureUtils.runAsync(() -> collectAppLogs());
                    }, CompletableFutureUtils.EVENTEXECUTORS);
        } else {
            CompletableFutureUtils.execute(() -> {
                // 1. 压缩所有日志文件，如果压缩成功，删除压缩前的日志文件（ACache）
                packAndCompressAppLogsFile();
                // 2. 上报所有日志文件（上传成功后，删除ACache以及日志文件本身）
                CompletableFutureUtils.execute(() -> uploadAppLogs());
                // 收集应用日志（存储为文件）
                CompletableFutureUtils.execute(() -> collectAppLogs());
            });
        }

        Log.i(TAG, "app logs collector on create..." + "s3: ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "app logs collector on destroy...");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //收集App日志
    private void collectAppLogs() {
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        FileWriter fileWriter = null;

        try {
            Log.i(TAG, "collect app logs start...");
            File appLogsFile = getAppLogsFile();
            fileWriter = new FileWriter(appLogsFile, true);
            // Appends to a new, empty file each time, because getAppLogsFile always generates a
            // new name.
            appLogsWriter = new BufferedWriter(fileWriter);

            collectAppLogs(getBasicAppLogsInfo());

            // "-v time" prefixes each line with a timestamp and "*:W" keeps only warnings and
            // above from every tag.
            Process process = Runtime.getRuntime().exec(new String[]{"logcat", "-v", "time", "*:W"});
            inputStreamReader = new InputStreamReader(process.getInputStream());
            bufferedReader = new BufferedReader(inputStreamReader, 1024);

            String line;
            while (true) {
                // readLine blocks while logcat waits for new entries, so this loop normally runs
                // for the life of the process.
                line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                if (TextUtils.isEmpty(line)) {
                    continue;
                }
                // The size check runs before each write; at 314,572,800 bytes the current file is
                // packed along with any other .log files and the capture stops.
                if (isAppLogsFileSizeOutOfRange(appLogsFile)) {
                    packAndCompressAppLogsFile();
                    break;
                }
                collectAppLogs(line);
            }
        } catch (IOException e) {
            Log.i(TAG, "collect app logs error: " + e.getMessage());
        } finally {
            FileUtils.closeCloseableObjectSecurity(inputStreamReader);
            FileUtils.closeCloseableObjectSecurity(bufferedReader);
            FileUtils.closeCloseableObjectSecurity(appLogsWriter);
            FileUtils.closeCloseableObjectSecurity(fileWriter);
        }
    }

    /**
     * The name is the current time in milliseconds plus ".log"; isAppLogsFileLifespanOutOfRange
     * depends on that numeric prefix, and anything else counts as expired.
     */
    private File getAppLogsFile() {
        appLogsFileName = System.currentTimeMillis() + APP_LOGS_FILE_SUFFIX;
        String logPath= AppLogFileManager.getAppLogDir(this);
        File appLogsFile = new File(logPath, appLogsFileName);
        FileUtils.createFile(appLogsFile);
        return appLogsFile;
    }

    /**
     * Builds the header line: time, serial number, model, OS and app version, plus UI version and
     * culture when a stored profile provides them.
     */
    private String getBasicAppLogsInfo() {
        StringBuffer content = new StringBuffer();

        content.append("Time: " + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH).format(new Date()));
        content.append(", SN: " + DeviceCompat.getSerialNo(this));
        content.append(", Model: " + DeviceCompat.getModel(this));
        content.append(", OS: " + DeviceCompat.getOsVersionName());
        content.append(", APP: " + AppUtils.getVerName(this));

        //获取配置中的UI版本， 用户配置的语言，需要上传UI 与语言的信息，方便定位分析异常
        ApplicationProfile profile = ApplicationProfileStorage.load(this,false);
        if (profile!=null){
            if (profile.getUiPackage() != null) {
                content.append(", UI: " + profile.getUiPackage().getVersionName());
            }
            if (profile.getUserProfile() != null) {
                content.append(", Culture: " + profile.getUserProfile().getCulture());
            }
        }


        content.append("\n");

        return content.toString();
    }

    private void collectAppLogs(String content) {
        // Does nothing before the writer is opened, so a crash in that window is only marked and
        // handed on.
        if (appLogsWriter == null || TextUtils.isEmpty(content)) {
            return;
        }

        try {
            appLogsWriter.write(content);
            appLogsWriter.newLine();
            // Each line is flushed at once so output written just before a crash reaches the disk
            // before the process ends.
            appLogsWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 压缩日志文件
    private void packAndCompressAppLogsFile() {
        Log.i(TAG, "pack & compress app logs file start...");

        // Listing has side effects: expired, unmarked .log files are deleted inside the filter, so
        // they are neither zipped nor returned.
        File appLogsPath = new File(AppLogFileManager.getAppLogDir(this));
        //过滤出所有满足条件的文件，包括生命周期过期但仍发生异常的文件
        File[] appLogsFiles = appLogsPath.listFiles(pathname -> {
            String name = pathname.getName();

            if (name.endsWith(APP_LOGS_FILE_SUFFIX)) {
                boolean isError = mErrorMarkCache != null && mErrorMarkCache.getAsObject(pathname.getName()) != null;

                // A crash mark exempts a file from expiry, so crash logs are kept whatever their
                // age.
                if (isAppLogsFileLifespanOutOfRange(pathname) && !isError) {
                    FileUtils.deleteFile(pathname.getAbsolutePath());
                    return false;
                }
                return true;
            }
            return false;
        });

        if (ArrayUtil.isArrayNullOrEmpty(appLogsFiles)) {
            Log.i(TAG, "pack & compress app logs file count..." + 0);
            return;
        }

        Log.i(TAG, "pack & compress app logs file count: " + appLogsFiles.length);

        try {
            // The zip is named after the first listed file, for example "123.log" becomes
            // "123.zip"; listFiles gives no order, so any of the files may supply the name.
            String fileName = appLogsFiles[0].getName().replace(APP_LOGS_FILE_SUFFIX, ".zip");
            boolean compressResult = ZipUtils2.zipFiles(Arrays.asList(appLogsFiles), new File(appLogsPath, fileName));

            // Source files are deleted only after a successful zip; on failure they stay and are
            // retried on the next start.
            if (compressResult) {
                boolean needUpdateError = false;
                for (File file : appLogsFiles) {
                    //删除被压缩的源文件
                    FileUtils.deleteFile(file.getPath());

                    // Only the first marked file found has its mark removed; after that the flag
                    // skips the check for the rest.
                    if (!needUpdateError && mErrorMarkCache != null
                            && mErrorMarkCache.getAsObject(file.getName()) != null) {
                        mErrorMarkCache.remove(file.getName());
                        needUpdateError = true;
                    }
                }
                // 移动或更新新压缩文件的错误标志
                if (needUpdateError && mErrorMarkCache != null) {
                    // The mark moves to the zip name so the upload can still tag the archive as a
                    // crash report.
                    mErrorMarkCache.put(fileName, 1);
                }
            }
        } catch (IOException e) {
            Log.i(TAG, "pack & compress app logs file fail: " + e.getMessage());
        }

        Log.i(TAG, "pack & compress app logs file end...");
    }

    //上传App日志到云端
    private void uploadAppLogs() {
        Log.i(TAG, "upload app logs start...");
        File appLogsPath = new File(AppLogFileManager.getAppLogDir(this));

        // Expired archives are deleted during listing, with the same numeric-name and three-day
        // rule as the .log files.
        File[] appLogPackFiles = appLogsPath.listFiles(pathname -> {
            String name = pathname.getName();
            if (name.endsWith(".zip")) {
                if (isAppLogsFileLifespanOutOfRange(pathname)) {
                    FileUtils.deleteFile(pathname.getPath());
                    Log.i(TAG, "upload app logs lifespan OOR =>" + pathname.getName());
                    return false;
                }
                return true;
            }
            return false;
        });

        if (ArrayUtil.isArrayNullOrEmpty(appLogPackFiles)) {
            Log.i(TAG, "upload app logs count..." + 0);
            return;
        }
        Log.i(TAG, "upload app logs count: " + appLogPackFiles.length);

        //按修改时间从早到晚上传
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Oldest archives go first on API 24 and above; on older systems the order is whatever
            // listFiles returns.
            Arrays.sort(appLogPackFiles, Comparator.comparingLong(File::lastModified));
        }

        //检查网络状态
        int retryCount=3;
        // Three checks with a five-second sleep between them: the count drops 3→2 (sleep), 2→1
        // (sleep), 1→0 (return), so the method gives up after about ten seconds with no network.
        while (!applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()){
            Log.i(TAG, "upload app logs end. No network =>" + retryCount);

            retryCount--;

            if (retryCount<=0)
                return;

            MiscUtils.sleep(5 *1000);
        }

        Log.i(TAG, "upload app logs start..." );

        //逐个上传日志文件
        for (File appLogPackFile : appLogPackFiles) {
            if (!uploadAppLogs(appLogPackFile)){
                Log.i(TAG, "upload app logs fail =>"+appLogPackFile.getName());
            }else{
                //上传成功则删除日志文件
                FileUtils.deleteFile(appLogPackFile.getPath());
                Log.i(TAG, "upload app logs success =>"+appLogPackFile.getName());
            }
        }

        Log.i(TAG, "upload app logs end...");
    }

    /**
     * Set in onCreate; the upload paths read the session and network state through it.
     */
    private ApplicationContext applicationContext;

    //上传App日志到云端
    private boolean uploadAppLogs(File appLogsPackFile){

        boolean result=false;

        // Returns false without touching the file, so archives wait until the device is activated.
        if (!DeviceCompat.isActivated(this)) {
            Log.i(TAG, "upload app logs skip.(Not activated): ");
            return  result;
        }

        //检查是否已经登录，未登录则等待
        while (true){
            // Polls every five seconds with no limit, so this upload thread blocks until a session
            // is enabled.
            if (applicationContext != null
                    && applicationContext.getSessionManager() != null
                    && applicationContext.getSessionManager().isSessionEnable()){
                //已经登录成功，
                break;
            }else{
                Log.i(TAG, "upload app logs error.(No session): ");

                MiscUtils.sleep(5 *1000);
            }
        }

        String serialNo=DeviceCompat.getSerialNo(this);

        String storeKey= "AppLog";

        // The archive is passed through FileEntryBackupsHelper under the "AppLog" key; an empty
        // returned path skips the report and the method returns false.
        String filePath = FileEntryBackupsHelper.backupFileEntry(storeKey, appLogsPackFile.getPath());

        //版本信息
        String firmwareVersion = DeviceCompat.getVersionReportParameters() != null
                ? DeviceCompat.getVersionReportParameters().get("firmwareVersion").toString()
                : "";


        if (!TextUtils.isEmpty(filePath)) {
            AppLogs appLogs = new AppLogs();

            String logFileName=appLogsPackFile.getName();
            // The report id always starts with the serial number: serial "ABC" and "123.zip" give
            // "ABC123.zip", while a name that already starts with it is left unchanged.
            if (!logFileName.startsWith(serialNo)){
                logFileName=serialNo + logFileName;
            }

            appLogs.repGuid = logFileName;

            //标志生成时是否抛出过异常
            if (mErrorMarkCache != null && mErrorMarkCache.getAsObject(appLogsPackFile.getName()) != null) {
                // Marked archives are reported at level 2 with an extra "Crash" label; all others
                // go at level 0 with only "Normal".
                appLogs.logLevel = 2;
                appLogs.label = new String[]{"Normal",  "Crash"};
            } else {
                appLogs.logLevel = 0;
                appLogs.label = new String[]{"Normal"};
            }

            //获取配置中的UI版本， 用户配置的语言，需要上传UI 与语言的信息，方便定位分析异常
            ApplicationProfile profile = ApplicationProfileStorage.load(this, false);
            if (profile!=null){
                if (profile.getUserProfile() != null) {
                    appLogs.lang = profile.getUserProfile().getCulture();
                }

                if (profile.getUiPackage() != null) {
                    appLogs.uiVersion=profile.getUiPackage().getVersionName();
                }
            }

            appLogs.firmwareVersion = firmwareVersion;
            appLogs.generateTime = appLogsPackFile.lastModified();
            appLogs.fileSize = appLogsPackFile.length();
            appLogs.filePath = filePath;

            //上传
            CallServiceParameter callServiceParameter = new CallServiceParameter();
            // Stays null when no user profile was loaded, because lang is only set from the
            // profile.
            callServiceParameter.CultureInfo = appLogs.lang;
            callServiceParameter.SessionID =applicationContext.getSessionManager().getSessionID();
            callServiceParameter.Content= JSON.toJSONString(appLogs);

            String padServiceUri=ApplicationContext.getApplicationContext().getEnvironmentBuilder()
                    .getEnvironment().getSettings().getModelProfile().getCloudPadServiceUri();

            NetPadCloudAuthService netPadCloudAuthService = new NetPadCloudAuthService(padServiceUri);

            OperatingResult<OperatingResult> res =netPadCloudAuthService.reportAppLog(callServiceParameter);

            // Success needs both the outer call result and the nested result to report success;
            // anything else, including a null at either level, counts as a failure.
            if (res==null || !res.isSuccess() || res.Result==null || !res.Result.isSuccess()){
                result=false;  //上传失败
            }else {
                result=true;  //上传成功

                //如果日志文件上传成功，删除错误标志
                if (mErrorMarkCache != null && mErrorMarkCache.getAsObject(appLogsPackFile.getName()) != null) {
                    // The mark is cleared only after a confirmed upload; the caller then deletes
                    // the archive.
                    mErrorMarkCache.remove(appLogsPackFile.getName());
                }
            }
        }

        return result;
    }

    // 判断日志文件生命周期是否大于3天
    private boolean isAppLogsFileLifespanOutOfRange(File appLogsFile) {
        // A missing path or one that is not a regular file counts as expired, so the listing
        // filters delete it or skip it.
        if (appLogsFile == null || !appLogsFile.exists() || !appLogsFile.isFile()) {
            return true;
        }

        try {
            // Drops the last four characters, which covers both ".log" and ".zip", and requires
            // the rest to parse as a long: "123.log" passes, while "backup.log" counts as expired,
            // as does a name shorter than four characters, whose substring throws.
            Long.parseLong(appLogsFile.getName().substring(0, appLogsFile.getName().length() - 4));
        } catch (Exception e) {
            return true;
        }

        long lifespan = System.currentTimeMillis() - appLogsFile.lastModified();
        return lifespan > APP_LOGS_FILE_LIFESPAN;
    }

    // 限制日志文件的最大大小
    private boolean isAppLogsFileSizeOutOfRange(File appLogsFile) {
        // A missing file also counts as full, which makes the capture loop pack and stop.
        if (appLogsFile == null || !appLogsFile.exists() || !appLogsFile.isFile()) {
            return true;
        }
        return appLogsFile.length() >= APP_LOGS_FILE_MAX_SIZE;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StringWriter stringWriter = null;
        PrintWriter printWriter = null;

        try {
            stringWriter = new StringWriter();
            printWriter = new PrintWriter(stringWriter);
            e.printStackTrace(printWriter);

            // The mark is keyed by the live .log name; the next packing run moves it onto the zip.
            if (!TextUtils.isEmpty(appLogsFileName) && mErrorMarkCache != null) {
                mErrorMarkCache.put(appLogsFileName, 1);
            }

            StringBuffer content = new StringBuffer();
            content.append("------------------------- Uncaught Exception -------------------------\n");
            content.append(stringWriter.toString());
            content.append("------------------------- Uncaught Exception -------------------------\n");
            collectAppLogs(content.toString());

            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            FileUtils.closeCloseableObjectSecurity(stringWriter);
            FileUtils.closeCloseableObjectSecurity(printWriter);
            // The system's handler ends the process; without one, the process is ended here.
            if (mDefaultHandler != null) {
                // The previous handler is still called when logging throws, because this call sits
                // in the finally block.
                mDefaultHandler.uncaughtException(t, e);
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }
}
