/*
 * Robolectric tests of AppLogsCollector. Each test seeds .log files in the app log folder with a
 * chosen age and an optional mark in the "APP_ERROR_LOG" cache, starts the service, and polls the
 * folder, the cache and the "ALC" log tag until the expected state appears. They cover packing old
 * logs into a zip that takes over their marks, dropping expired unmarked logs, the device line and
 * captured warnings, crash tracing, and uploading only after activation and login, against a local
 * cloud server.
 */
package com.draronex.appcore.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.ApplicationContext;
import com.draronex.diagnostic.fs.AppLogFileManager;
import com.draronex.diagnostic.fwcom.ACache;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.settings.ApplicationEnvironmentBuilder;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ApplicationProfileStorage;
import com.draronex.settings.ApplicationSettings;
import com.draronex.standin.CloudServer;
import com.peldatix.DiagnosticApplication;
import com.peldatix.DiagnosticApplicationPlugin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class AppLogsCollectorTest {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Marks are keyed by file name; the tests expect a mark to move from a packed log to its zip
     * and to be removed once the zip is uploaded.
     */
    private final ACache marks = ACache.get(app, "APP_ERROR_LOG");
    private File dir;

    @Before
    public void setUp() {
        // The serial shows as "SN: PDX-1001" in the device line, and the last test writes it as
        // the activation record and expects it in the upload path.
        ShadowBuild.setSerial("PDX-1001");
        ContextHolder.setContext(app);
        // Each test starts with a fresh ApplicationContext over the Robolectric application; the
        // object is not kept.
        new ApplicationContext(new ApplicationEnvironmentBuilder(app));
        dir = new File(AppLogFileManager.getAppLogDir(app));
    }

    @After
    public void tearDown() {
        // The crash test installs a default handler, so it is cleared to keep it from reaching
        // later tests.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private File log(String name, long age, boolean marked) throws Exception {
        File file = new File(dir, name);
        Files.writeString(file.toPath(), "old lines of " + name + "\n");
        // Backdating the modification time sets the age the collector sees; the tests use 0, DAY
        // and 4 * DAY.
        assertTrue(file.setLastModified(System.currentTimeMillis() - age));
        if (marked) {
            marks.put(name, 1);
        }
        return file;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 100 times at 100 ms, about 10 seconds, then asserts, so a condition that
        // never holds fails instead of hanging.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(File file) {
        try {
            return Files.readString(file.toPath());
        } catch (Exception e) {
            // A file not written yet reads as "", so polling before it exists does not throw.
            return "";
        }
    }

    private List<File> files(String suffix) {
        File[] found = dir.listFiles((d, name) -> name.endsWith(suffix));
        // listFiles gives null when the folder is missing, which counts as no files.
        return found == null ? Collections.emptyList() : Arrays.asList(found);
    }

    /** Starts the service as Android does and waits for the new .log that begins with the device line. */
    private File start() throws InterruptedException {
        Robolectric.buildService(AppLogsCollector.class).create();
        // Waiting for exactly one .log means the old logs are already gone and the device line
        // with "SN: " is written.
        await(() -> files(".log").size() == 1 && text(files(".log").get(0)).contains("SN: "));
        return files(".log").get(0);
    }

    private static Set<String> entries(File zip) throws Exception {
        Set<String> names = new TreeSet<>();
        try (ZipFile zipFile = new ZipFile(zip)) {
            zipFile.stream().forEach(e -> names.add(e.getName()));
        }
        return names;
    }

    private static boolean logged(String message) {
        // Only messages of tag "ALC" count, matched by prefix, so a reason such as "(No session)"
        // can be part of the prefix.
        return ShadowLog.getLogsForTag("ALC").stream().anyMatch(l -> l.msg.startsWith(message));
    }

    @Test
    public void startPacksLogsKeepsZipUnactivatedAndCollectsWarnings() throws Exception {
        ApplicationProfile profile = new ApplicationProfile();
        profile.setUiPackage(new ApplicationProfile.UiPackage());
        profile.getUiPackage().setVersionName("1.0.0");
        // Storing a UI version lets the device line show "UI: 1.0.0".
        ApplicationProfileStorage.save(app, profile);
        File crashed = log("1700000000000.log", DAY, true);
        File plain = log("1700000100000.log", 0, false);

        File current = start();
        // Both old logs are packed into one zip and removed, and the mark moves from the crashed
        // log to the zip.
        assertFalse(crashed.exists() || plain.exists());
        assertEquals(1, files(".zip").size());
        File zip = files(".zip").get(0);
        assertEquals(Set.of(crashed.getName(), plain.getName()), entries(zip));
        assertNotNull(marks.getAsObject(zip.getName()));
        assertNull(marks.getAsObject(crashed.getName()));

        // The first line of the new log: time, serial, model, OS, app version 4.40.33, UI version
        // and the default culture en-US.
        String deviceLine = text(current).split("\n")[0];
        assertTrue(deviceLine, deviceLine.matches("Time: \\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d, SN: PDX-1001, Model: .+, "
                + "OS: .+, APP: 4\\.40\\.33, UI: 1\\.0\\.0, Culture: en-US"));
        // The nanoTime suffix keeps lines from earlier runs from matching.
        String warning = "disk nearly full " + System.nanoTime();
        Log.w("Storage", warning);
        Log.i("Storage", "info " + warning);
        // A warning logged anywhere is copied to the current log as "W/Storage: ...", while the
        // info line with the same text is not.
        await(() -> text(current).contains("W/Storage: " + warning));
        assertFalse(text(current).contains("info " + warning));

        // not activated: the upload keeps the zip and its mark
        await(() -> logged("upload app logs end..."));
        // No activation record is written here, so the upload step ends with the not-activated
        // skip and keeps the zip and its mark.
        assertTrue(logged("upload app logs skip.(Not activated)"));
        assertTrue(zip.exists());
        assertNotNull(marks.getAsObject(zip.getName()));
    }

    @Test
    public void expiredUnmarkedLogIsDroppedAndExpiredMarkedOneKept() throws Exception {
        File marked = log("1600000000000.log", 4 * DAY, true);
        File expired = log("1600000100000.log", 4 * DAY, false);

        start();
        // At four days old the marked log is still packed, into a zip named after it, while the
        // unmarked one is deleted without being packed.
        assertFalse(marked.exists() || expired.exists());
        File zip = new File(dir, "1600000000000.zip");
        assertEquals(Set.of(marked.getName()), entries(zip));
        assertNotNull(marks.getAsObject(zip.getName()));
        assertNull(marks.getAsObject(marked.getName()));
    }

    @Test
    public void crashMarksTheCurrentLogWritesItsTraceAndPassesItOn() throws Exception {
        List<Throwable> passedOn = new ArrayList<>();
        // The handler set before start shows that the collector passes the exception on after
        // writing it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        File current = start();
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("sensor gone");
        });
        thread.start();
        thread.join();

        // The crash marks the log being written, so a later start treats it like the crashed log
        // of the first test.
        assertNotNull(marks.getAsObject(current.getName()));
        String text = text(current);
        assertTrue(text, text.contains("Uncaught Exception")
                && text.contains("java.lang.IllegalStateException: sensor gone")
                && text.contains("at " + AppLogsCollectorTest.class.getName()));
        assertEquals("sensor gone", passedOn.get(0).getMessage());
    }

    /** Behind the activation (the test writes the record): the collector that the app core starts uploads after the page's login. */
    @Test
    public void coreStartsCollectorWhichUploadsCrashPackOnlyAfterThePagesLogin() throws Exception {
        CloudServer cloud = new CloudServer(CloudServer.load("stubs/servers/cloud.properties"));
        // start(0) picks a free port and returns it, which becomes the channel host.
        String host = "http://127.0.0.1:" + cloud.start(0);
        System.setProperty(DeviceCompat.CHANNEL_HOST_PROPERTY, host);
        DeviceCompat.resetChannelInfo();
        // The settings singleton is cleared by reflection so the next settings built read the new
        // channel host instead of one cached by an earlier test.
        Field settings = ApplicationSettings.class.getDeclaredField("instance");
        settings.setAccessible(true);
        settings.set(null, null);
        // With an activation record holding the serial, the upload is no longer skipped as not
        // activated.
        Files.writeString(new File(app.getFilesDir(), "activation.dat").toPath(), "PDX-1001");
        log("1700000000000.log", 0, true);
        try {
            // The core is built over the application's own environment builder and shared through
            // the plugin's static field, which login reads.
            ApplicationContext core = new ApplicationContext(((DiagnosticApplication) app).getEnvironmentBuilder());
            DiagnosticApplicationPlugin.applicationContext = core;
            core.start();
            Activity main = Robolectric.buildActivity(Activity.class).setup().get();
            WebView page = new WebView(main);
            main.setContentView(page);
            DiagnosticApplicationPlugin plugin = new DiagnosticApplicationPlugin(page);

            plugin.login("demo", "wrong");
            assertTrue(pageSays(page, "\"errorCode\":1001"));
            // core.start asked Android to start the collector; Robolectric only records the
            // intent, so the test creates the service from it.
            Intent started = shadowOf(app).getNextStartedService();
            assertEquals(AppLogsCollector.class.getName(), started.getComponent().getClassName());
            Robolectric.buildService(AppLogsCollector.class, started).create();
            // Activated but, after the failed login, without a session, the upload ends in error
            // and the zip stays.
            await(() -> logged("upload app logs error.(No session)"));
            assertTrue(cloud.getAppLogs().isEmpty());
            File zip = new File(dir, "1700000000000.zip");
            assertTrue(zip.exists());

            plugin.login("demo", "demo-pass");
            assertTrue(pageSays(page, "\"errorCode\":0"));
            // After the successful login the collector uploads, which the test sees as the zip
            // being deleted.
            await(() -> !zip.exists());
            JSONObject report = JSON.parseObject(cloud.getAppLogs().get(0));
            // The report's guid is the serial followed by the zip name, its labels list Normal and
            // Crash for the marked log, and its path is the server's OSS address under
            // AppLog/serial.
            assertEquals("PDX-1001" + zip.getName(), report.getString("repGuid"));
            assertEquals("[\"Normal\",\"Crash\"]", report.getJSONArray("label").toJSONString());
            assertEquals(host + "/oss/AppLog/PDX-1001/" + zip.getName(), report.getString("filePath"));
            File uploaded = new File(dir, "uploaded.zip");
            Files.write(uploaded.toPath(), cloud.getFile("AppLog/PDX-1001/" + zip.getName()));
            assertEquals(Set.of("1700000000000.log"), entries(uploaded));
            assertNull(marks.getAsObject(zip.getName()));
        } finally {
            // The static field, the server and the system property are reset even when an
            // assertion fails, so later tests do not see them.
            DiagnosticApplicationPlugin.applicationContext = null;
            cloud.stop();
            System.clearProperty(DeviceCompat.CHANNEL_HOST_PROPERTY);
        }
    }

    /** Whether the page is handed a result that holds the text, within a few seconds. */
    private static boolean pageSays(WebView page, String text) throws InterruptedException {
        // Up to 50 tries at 100 ms, about 5 seconds.
        for (int i = 0; i < 50; i++) {
            // Idling the main looper runs the evaluateJavascript that retResult posts to the
            // WebView.
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(page).getLastEvaluatedJavascript();
            // retResult quotes the result as a JavaScript string, escaping each " as \", so the
            // text is escaped the same way before matching: "errorCode":0 is looked for as
            // \"errorCode\":0.
            if (script != null && script.startsWith("onPluginResult(") && script.contains(text.replace("\"", "\\\""))) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
