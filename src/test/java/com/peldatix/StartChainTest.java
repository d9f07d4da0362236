/*
 * Robolectric tests of the start chain run by MainActivity. Vehicle package zips in the external
 * Diagnosis folder are installed, the web UI is unpacked, cloud and channel settings come from a
 * local CloudServer, and the main page loads once every step ends. Work runs off the main thread,
 * so tests wait through waitFor and poll, which advance the Robolectric main looper and also sleep
 * in real time. setUp clears static state (the plugin's application context, the settings
 * singleton, the channel host) so each start builds it against this test's server. Further tests
 * cover the stale-entries popup, UI install failures and LocalPackageInstaller used on its own.
 */
package com.peldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.log.AppLogsCollector;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.settings.AppConstant;
import com.draronex.settings.ApplicationEnvironmentBuilder;
import com.draronex.settings.ApplicationSettings;
import com.draronex.standin.CloudServer;
import com.peldatix.splash.biz.UIPackageInstaller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private CloudServer cloud;
    private String host;
    private File diagnosis;
    private File installed;

    @Before
    public void setUp() throws Exception {
        DiagnosticApplicationPlugin.applicationContext = null;
        // The activation test writes this same serial into its record.
        ShadowBuild.setSerial("X100-20240001");
        cloud = new CloudServer(CloudServer.load("stubs/servers/cloud.properties"));
        // start(0) lets the server take a free port; the returned port forms the host that
        // assertions compare against.
        host = "http://127.0.0.1:" + cloud.start(0);
        System.setProperty(DeviceCompat.CHANNEL_HOST_PROPERTY, host);
        // Resets AppConstant's channel host so it follows the property just set for this test's
        // server.
        AppConstant.resetChannelHost();
        Field settings = ApplicationSettings.class.getDeclaredField("instance");
        settings.setAccessible(true);
        // Clearing the singleton makes the next start load settings afresh instead of reusing
        // another test's.
        settings.set(null, null);
        diagnosis = new File(app.getExternalFilesDir(null), "Diagnosis");
        diagnosis.mkdirs();
        // Root that packages are unpacked into; assertions look up installed files below it.
        installed = new File(DiagnosticPackageFileManager.getInstalledPackageRoot(app));
    }

    @After
    public void tearDown() {
        DiagnosticApplicationPlugin.applicationContext = null;
        cloud.stop();
        System.clearProperty(DeviceCompat.CHANNEL_HOST_PROPERTY);
    }

    @Test
    public void startInstallsLocalPackagesAndUiThenShowsMainPage() throws Exception {
        assertTrue(app instanceof DiagnosticApplication);
        assertEquals(app, ContextHolder.getContext());
        // Each zip holds one entry under Vehicles/Make/<id>/V1.00. three.zip is corrupted, so its
        // unpack fails.
        vehicleZip("one.zip", "AB_ONE", "file.txt", "one", false);
        vehicleZip("two.zip", "CD_TWO", "file.txt", "two", false);
        vehicleZip("three.zip", "EF_BAD", "file.txt", "bad", true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main page appears only at the end of the chain, so this also waits for the
        // background installs.
        waitFor(() -> activity.getMainPage() != null);

        assertEquals("one", read(new File(installed, "Vehicles/Make/AB_ONE/V1.00/file.txt")));
        assertEquals("two", read(new File(installed, "Vehicles/Make/CD_TWO/V1.00/file.txt")));
        assertFalse(new File(installed, "Vehicles/Make/AB_ONE/V1.00/license.dat").exists());
        // No folder of the broken package remains after its failed unpack.
        assertFalse(new File(installed, "Vehicles/Make/EF_BAD").exists());
        String[] left = diagnosis.list();
        assertEquals(1, left.length);
        // Installed zips are removed from Diagnosis and the failed one is renamed with .err plus
        // digits, such as three.zip.err1, so one entry is left.
        assertTrue(left[0], left[0].matches("three\\.zip\\.err\\d+"));
        assertTrue(new File(app.getFilesDir(), "VCI/V301.bin").isFile());
        assertTrue(new File(UIPackageInstaller.getUIDir(app), "index.html").isFile());
        // The service URI is built from this test's host, showing settings were read after the
        // property was set.
        assertEquals(host + "/ps90svc/AuthService.asmx/", ApplicationSettings.getInstance(app).getModelProfile().getCloudPadServiceUri());
        ApplicationContext core = DiagnosticApplicationPlugin.applicationContext;
        // getNextStartedService returns the earliest recorded service start, which is the log
        // collector.
        assertEquals(AppLogsCollector.class.getName(), shadowOf((DiagnosticApplication) app).getNextStartedService().getComponent().getClassName());
        assertNotNull(core.getLegacyVCIDetector());
        assertNotNull(core.getDiagnosticPackageManager());
        assertEquals("file://" + new File(UIPackageInstaller.getUIDir(app), "index.html").getPath(),
                shadowOf(activity.getMainPage()).getLastLoadedUrl());
        // The newest dialog is the start page. After the chain it is hidden, its progress bar
        // stands at 100 and its tips become invisible.
        Dialog page = ShadowDialog.getLatestDialog();
        assertFalse(page.isShowing());
        assertEquals(100, ((ProgressBar) page.findViewById(R.id.page_progress)).getProgress());
        // The tips may change after the main page appears, so the view is polled instead of read
        // once.
        assertEquals(View.INVISIBLE, waitForView(R.id.tv_page_tips, View.INVISIBLE).getVisibility());

        // Ends the activity so it is not left open.
        activity.forceFinish();
        assertTrue(activity.isFinishing());
    }

    /** Behind the activation (the test writes the record): a first start checks the channel at the channel's address. */
    @Test
    public void activatedFirstStartChecksTheUsedChannelThenShowsMainPage() throws Exception {
        // The record holds the serial set in setUp, so the device counts as activated and the
        // start runs the channel check.
        Files.write(new File(app.getFilesDir(), "activation.dat").toPath(), "X100-20240001".getBytes());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.getMainPage() != null);
        // Type 2 with this server's host is the channel stored once the cloud has been asked, as
        // UsedChannelCheckerTest also shows.
        assertEquals(2, DeviceCompat.getChannelInfo().type);
        assertEquals(host, DeviceCompat.getChannelInfo().host);
    }

    @Test
    public void staleEntriesAreDeletedAndPopupWaitsForOk() throws Exception {
        // Where the separator is '/', a backslash is an ordinary name character. This path is
        // therefore one file in the install root whose name contains backslashes, unlike the real
        // folder made below.
        File stale = new File(installed, "Vehicles\\Make\\XX_OLD\\V1.00\\old.txt");
        File staleDir = new File(installed, "Vehicles/Make/XX_OLD/V1.00");
        staleDir.mkdirs();
        Files.write(stale.toPath(), "x".getBytes());
        Files.write(new File(staleDir, "old.txt").toPath(), "x".getBytes());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog page = ShadowDialog.getLatestDialog();
        // The popup shows right after setup, before any waiting, and both forms of the stale entry
        // are already gone.
        assertEquals(View.VISIBLE, page.findViewById(R.id.page_popup).getVisibility());
        assertFalse(stale.exists());
        assertFalse(new File(installed, "Vehicles/Make/XX_OLD").exists());
        // Half a second of polling with the popup open shows the chain is held until the user
        // answers.
        poll(500);
        assertNull(activity.getMainPage());

        // OK hides the popup and lets the chain continue to the main page.
        page.findViewById(R.id.btn_popup_ok).performClick();
        assertEquals(View.INVISIBLE, page.findViewById(R.id.page_popup).getVisibility());
        waitFor(() -> activity.getMainPage() != null);
    }

    @Test
    public void exitOnTheStaleEntriesPopupEndsTheApp() throws Exception {
        // A single folder with backslashes in its name is enough to raise the popup.
        new File(installed, "Vehicles\\Make\\XX_OLD").mkdirs();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog page = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, page.findViewById(R.id.page_popup).getVisibility());

        page.findViewById(R.id.btn_popup_exit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void uiErrorRetriesInRestoringMode() throws Exception {
        File uiDir = UIPackageInstaller.getUIDir(app);
        // A plain file sits where the UI folder belongs, so the first UI install fails. The start
        // still ends with index.html in a real folder at that path.
        Files.write(uiDir.toPath(), "not a folder".getBytes());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.getMainPage() != null);
        assertTrue(new File(uiDir, "index.html").isFile());
    }

    @Test
    public void uiThatFailsAgainWhenRestoringAsksTheUser() throws Exception {
        // Blocks a path in the cache directory named after the first UI asset entry. The UI
        // install then fails again, and the popup shows the UI error text.
        new File(app.getCacheDir(), app.getAssets().list("UI")[0] + "/in-the-way").mkdirs();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The popup is shown after background work, so its visibility is polled.
        waitForView(R.id.page_popup, View.VISIBLE);
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.tv_popup_content);
        assertEquals(app.getString(R.string.tips_start_page_ui_install_error), content.getText().toString());
        assertNull(activity.getMainPage());
    }

    @Test
    public void packagesInstalledOnALaterStartShowInTheRunningCore() throws Exception {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> first.getMainPage() != null);
        ApplicationContext core = DiagnosticApplicationPlugin.applicationContext;
        // The first start has no zips, so the running core's package cache is empty.
        assertTrue(core.getLocalPackageCache().getPackages().isEmpty());

        vehicleZip("one.zip", "AB_ONE", "file.txt", "one", false);
        // The second start adds its package to the core taken from the first start, not to a new
        // one.
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> second.getMainPage() != null);
        assertEquals("AB_ONE", core.getLocalPackageCache().getPackages().get(0).getName());
    }

    @Test
    public void installerInstallsZipsThroughThePackageManager() throws Exception {
        ContextHolder.setContext(app);
        vehicleZip("one.zip", "AB_ONE", "file.txt", "one", false);
        LocalPackageInstaller installer = new LocalPackageInstaller();
        // checkout and checkoutFolderFromUDisk each report one zip, the one written above.
        assertEquals(1, installer.checkout());
        assertEquals(1, installer.checkoutFolderFromUDisk());
        ApplicationContext core = new ApplicationContext(new ApplicationEnvironmentBuilder(app));
        // The core is started before install; the next test shows the case where it is not.
        core.start();

        installer.install(core);

        assertEquals("one", read(new File(installed, "Vehicles/Make/AB_ONE/V1.00/file.txt")));
        assertEquals("AB_ONE", core.getLocalPackageCache().getPackages().get(0).getName());
    }

    @Test
    public void installerWaitsForThePackageServiceThenInstallsNothing() throws Exception {
        ContextHolder.setContext(app);
        vehicleZip("one.zip", "AB_ONE", "file.txt", "one", false);
        ApplicationContext core = new ApplicationContext(new ApplicationEnvironmentBuilder(app));
        long start = System.currentTimeMillis();

        new LocalPackageInstaller().install(core);

        // Without start, install waits at least 4.5 s and then does nothing. The zip stays in
        // Diagnosis and no Vehicles folder is made.
        assertTrue(System.currentTimeMillis() - start >= 4500);
        assertFalse(new File(installed, "Vehicles").exists());
        assertTrue(new File(diagnosis, "one.zip").isFile());
    }

    /** A vehicle package zip; a broken one has its stored data altered, so its CRC fails on unzip. */
    private void vehicleZip(String name, String id, String entry, String text, boolean broken) throws Exception {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        ZipEntry zipEntry = new ZipEntry("Vehicles/Make/" + id + "/V1.00/" + entry);
        // A STORED entry keeps the bytes uncompressed, so the text appears verbatim in the file.
        // ZipOutputStream needs size and CRC set for such an entry before its data is written.
        zipEntry.setMethod(ZipEntry.STORED);
        zipEntry.setSize(data.length);
        CRC32 crc = new CRC32();
        crc.update(data);
        zipEntry.setCrc(crc.getValue());
        File zip = new File(diagnosis, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(zipEntry);
            out.write(data);
            out.closeEntry();
        }
        if (broken) {
            byte[] bytes = Files.readAllBytes(zip.toPath());
            // ISO_8859_1 maps each byte to one char, so string indexes equal byte offsets.
            String raw = new String(bytes, StandardCharsets.ISO_8859_1);
            // Searching after the entry name skips the name in the local header and lands on the
            // data. Flipping its lowest bit, for example 'b' (0x62) to 'c' (0x63) in "bad", makes
            // the stored CRC wrong.
            bytes[raw.indexOf(text, raw.indexOf(entry) + entry.length())] ^= 1;
            Files.write(zip.toPath(), bytes);
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Looks the view up once in the newest dialog, then polls its visibility.
     */
    private View waitForView(int id, int visibility) throws Exception {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        waitFor(() -> view.getVisibility() == visibility);
        return view;
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Allows 15 seconds; the final assert fails with "timed out" if the condition never became
        // true.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            poll(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void poll(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            // Advances the main looper clock by 50 ms, then sleeps 50 ms so background threads
            // move on. The do-while makes at least one step even for short waits.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        } while (System.currentTimeMillis() < end);
    }
}
