/*
 * Drives LegacyVCIDetector under Robolectric against three kinds of device: a serial "box" written
 * as a temp file of key=value lines, USB devices attached to the shadow UsbManager, and the shadow
 * Bluetooth adapter. It checks which channels are opened and when. Each detection first calls
 * VciTestSupport.app, which rewrites the profile and resets settings. It then calls
 * startDetectImmediately and idles the "VCIDetector" loopers, so the detection pass runs on the
 * test thread. getAvailableChannels returns a live list: closing a channel removes it, and a later
 * pass adds to the same list. tearDown closes the static MyExport and M600Comm links and clears
 * the control-dir property so they do not carry over.
 */
package com.draronex.legacycore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.draronex.appcore.ApplicationContext;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.SharedPreferencesHelper;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.settings.ApplicationEnvironmentBuilder;
import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.UserProfile;
import com.ralmezo.platform.M600Comm;
import com.ralmezo.platform.MyExport;
import com.communication.usbserial.driver.UsbSerialProber;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.Shadows;

import android.bluetooth.BluetoothAdapter;
import android.hardware.usb.UsbDeviceConnection;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LegacyVCIDetectorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        MyExport.closeComm(1);
        M600Comm.close();
        System.clearProperty(DeviceCompat.VCI_CONTROL_DIR_PROPERTY);
    }

    private LegacyVCIDetector detector;

    /**
     * modelProfileJson is passed through as extra model-profile members. The detector is kept in a
     * field so a test can run another pass on it.
     */
    private List<VCIChannelImpl> detect(String modelProfileJson) throws Exception {
        Context app = VciTestSupport.app(modelProfileJson);
        detector = new LegacyVCIDetector(app, ApplicationSettings.getInstance(app));
        // A delay of 0 only queues the pass on the detector thread; idleDetectors below runs it.
        detector.startDetectImmediately(0);
        VciTestSupport.idleDetectors();
        return detector.getAvailableChannels();
    }

    private String box(String... lines) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), List.of(lines));
        return f.getAbsolutePath();
    }

    @Test
    public void customSerialPortOpensTheBoxAndAClosedChannelIsDropped() throws Exception {
        // The box file's path is given as the custom serial port; its lines are what the detector
        // reads back from the box.
        String port = box("VciSN=986512345678", "VciType=164", "Version=0x10203");
        List<VCIChannelImpl> found = detect("\"customSerialPort\":\"" + port + "\"");
        assertEquals(1, found.size());
        TtyLegacyVCIChannel tty = (TtyLegacyVCIChannel) found.get(0);
        assertTrue(tty.isOpened());
        assertEquals("986512345678", tty.getVciSerialNo());
        assertEquals(164, tty.getVciType());
        // The stored version is 0x0203, the low two bytes of Version=0x10203. It is stored under
        // key a4, which matches VciType 164 written as hex.
        assertEquals(0x0203, app().getSharedPreferences("vci_version", 0).getInt("a4", 0));

        // Closing the channel removes it from the same list object returned by detect.
        tty.close();
        assertTrue(found.isEmpty());

        // A second pass on the same detector reopens the box and puts a channel back into found.
        detector.startDetectImmediately(0);
        VciTestSupport.idleDetectors();
        assertTrue(found.get(0).isOpened());
        found.get(0).close();
        assertTrue(found.isEmpty());
    }

    private static Context app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    @Test
    public void noBoxAtThePathFindsNone() throws Exception {
        // No file exists at ttyNone, so no channel is made and MyExport is left with connect code
        // -1.
        List<VCIChannelImpl> found = detect("\"customSerialPort\":\"" + tmp.getRoot() + "/ttyNone\"");
        assertTrue(found.isEmpty());
        assertEquals(-1, MyExport.connectState.code);
    }

    @Test
    public void integratedVciRetriesWithTheRebootFlagInvertedAndStoresIt() throws Exception {
        File control = tmp.newFolder();
        System.setProperty(DeviceCompat.VCI_CONTROL_DIR_PROPERTY, control.getPath());
        // RebootNode points into the control dir, so the detector writes its reboot file there
        // rather than to a device path.
        String port = box("VciSN=7", "VciType=1", "RebootNode=" + control + "/reboot_auto_detect", "RebootAutoDetect=1");
        // The profile says supportRebootVic is false, but the assertions below expect the channel
        // to end up supporting it.
        List<VCIChannelImpl> found = detect("\"customSerialPort\":\"" + port + "\",\"vciIntegrated\":true,\"supportRebootVic\":false");
        TtyLegacyVCIChannel tty = (TtyLegacyVCIChannel) found.get(0);
        assertTrue(tty.getVCIIntegrated() && tty.isSupportRebootVci());
        // The changed flag is saved to shared preferences under SupportRebootVci, so it outlives
        // this channel.
        assertEquals(true, SharedPreferencesHelper.getInstance().get("SupportRebootVci", false));

        tty.close();
        // Closing an integrated channel writes "0" to the power file in the control dir.
        assertEquals("0", Files.readString(new File(control, "power").toPath()));
    }

    @Test
    public void m600AttachedIsOpenedAsType16AndItsBytesComeBack() throws Exception {
        // The build serial set here is what the M600 channel reports as its serial number.
        ShadowBuild.setSerial("M6-0042");
        // Vendor 0x1FC9 with product 0x94 is classed as an M600 (see VciConstantTest), and an
        // empty model profile is enough to pick it up.
        VciTestSupport.attach(0x1FC9, 0x94, 0, "/dev/bus/usb/001/002");
        List<VCIChannelImpl> found = detect("");
        assertEquals(1, found.size());
        M600LegacyVCIChannel m600 = (M600LegacyVCIChannel) found.get(0);
        assertEquals(16, m600.getChannelType());
        assertTrue(m600.isOpened());
        assertEquals("M6-0042", m600.getVciSerialNo());

        // M600Comm keeps its prober in a static field, hence the null target. The prober's private
        // connection is reached so that data can be pushed in through its shadow.
        UsbSerialProber prober = (UsbSerialProber) VciTestSupport.get(M600Comm.class, null, "prober");
        UsbDeviceConnection conn = (UsbDeviceConnection) VciTestSupport.get(UsbSerialProber.class, prober, "connection");
        byte[] packet = new byte[64];
        // Distinct first and last bytes make the array comparison catch a shifted or truncated
        // read.
        packet[0] = 0x55;
        packet[63] = (byte) 0xAA;
        Shadows.shadowOf(conn).writeIncomingData(packet);
        byte[] data = new byte[64];
        // getBytes must return all 64 bytes within the 3000 ms limit.
        assertEquals(64, M600Comm.getBytes(data, 64, 3000));
        assertArrayEquals(packet, data);
    }

    @Test
    public void bluetoothOpensTheRememberedDeviceAndIsReplacedWhenItChanges() throws Exception {
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Resets settings and profile before remember, so the remembered device lands in the fresh
        // settings that the detector below reads.
        VciTestSupport.app("");
        Context app = app();
        remember(app, "00:11:22:33:44:55");
        LegacyVCIDetector detector = new LegacyVCIDetector(app, ApplicationSettings.getInstance(app));
        detector.startDetectImmediately(0);
        VciTestSupport.idleDetectors();
        VCIChannelImpl first = detector.getAvailableChannels().get(0);
        assertEquals("00:11:22:33:44:55", first.getName());

        ShadowBluetoothDevice.reset(); // the shadow keeps one socket for every device
        remember(app, "66:77:88:99:AA:BB");
        detector.startDetectImmediately(0);
        VciTestSupport.idleDetectors();
        VCIChannelImpl second = detector.getAvailableChannels().get(0);
        // The pass replaces the channel for the old address instead of adding a second one, and
        // closes the old one.
        assertNotSame(first, second);
        assertFalse(first.isOpened());
        assertEquals("66:77:88:99:AA:BB", second.getName());
        assertTrue(second.isOpened());
    }

    @Test
    public void laterPassesFindABoxThatStartsAnsweringAndAV301AttachedAfterTheStart() throws Exception {
        File port = new File(tmp.getRoot(), "ttyBox");
        // The box file does not exist yet, so the first passes find no serial box.
        LegacyVCIDetector detector = start("\"customSerialPort\":\"" + port + "\"");
        // Advances 3000 ms, covering the 1500 ms start delay, while nothing is there to find.
        later(3000);
        assertTrue(detector.getAvailableChannels().isEmpty());

        VciTestSupport.attach(0x4844, 0x94, 0x02, "/dev/bus/usb/001/003");
        // Both the V301 and the box appear only after the start. The later passes must find them,
        // with the tty channel first and the USB one, type 8, second.
        Files.write(port.toPath(), List.of("VciSN=986512345678", "VciType=164"));
        later(7000);
        List<VCIChannelImpl> found = detector.getAvailableChannels();
        assertEquals(2, found.size());
        assertTrue(found.get(0) instanceof TtyLegacyVCIChannel && found.get(0).isOpened());
        assertTrue(found.get(1).getChannelType() == 8 && found.get(1).isOpened());
    }

    @Test
    public void aV301BesideAUsbStickAttachedFirstIsFound() throws Exception {
        VciTestSupport.attach(0x0781, 0x5567, 0, "/dev/bus/usb/001/002"); // a USB stick, listed first
        VciTestSupport.attach(0x4844, 0x94, 0x02, "/dev/bus/usb/001/003");
        LegacyVCIDetector detector = start("");
        // 1500 ms matches the delay start gives startDetectImmediately, so exactly one pass has
        // run.
        later(1500);
        VCIChannelImpl usb = detector.getAvailableChannels().get(0);
        assertTrue(usb.getChannelType() == 8 && usb.isOpened());
    }

    /** The app core started as the start page does it, on the vendor's tablet (USB VCIs looked for). */
    private static LegacyVCIDetector start(String modelFields) throws Exception {
        ShadowBuild.setManufacturer("Draronex");
        ApplicationContext core = new ApplicationContext(new ApplicationEnvironmentBuilder(VciTestSupport.app(modelFields)));
        core.start();
        // With a 1500 ms delay the pass runs only once the main looper clock is advanced, which is
        // why callers use later.
        core.getLegacyVCIDetector().startDetectImmediately(1500);
        return core.getLegacyVCIDetector();
    }

    private static void later(long millis) {
        // Advancing the main looper's clock runs its delayed posts; idling the detectors then runs
        // what those posts queued on the detector thread.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        VciTestSupport.idleDetectors();
    }

    private static void remember(Context app, String mac) {
        UserProfile.FavouriteBluetoothDevice device = new UserProfile.FavouriteBluetoothDevice();
        device.setMac(mac);
        // Stores the device as the user profile's last Bluetooth device; the next detection pass
        // opens this address.
        ApplicationSettings.getInstance(app).getUserProfile().setLastBluetoothDevice(device);
    }
}
