/*
 * Robolectric test of the plugin the web page reaches through a JavaScript interface, here its
 * Bluetooth search by device name. The test calls the search as the page would, pushes scan
 * results straight into the scanner callback the plugin registered, and reads the script the
 * plugin evaluates in the WebView. It then drops the settings singleton and rebuilds the
 * environment, showing the chosen device was written to application_profile.json and is read back.
 * Setup and teardown delete that file and clear the singleton so each test starts from an empty
 * profile.
 */
package com.peldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.ApplicationContext;
import com.draronex.legacycore.LegacyVCIChannelParameterBuilder;
import com.draronex.settings.ApplicationSettings;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticApplicationPluginTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric's default adapter; startApp enables its shadow so the plugin can start an LE
     * scan.
     */
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    @Before
    public void startApp() throws Exception {
        resetSettings();
        shadowOf(adapter).setEnabled(true);
        // The plugin reads this static context, so it is set before any plugin call and cleared in
        // reset to keep tests apart.
        DiagnosticApplicationPlugin.applicationContext = new ApplicationContext(((DiagnosticApplication) app).getEnvironmentBuilder());
    }

    @After
    public void reset() throws Exception {
        DiagnosticApplicationPlugin.applicationContext = null;
        resetSettings();
    }

    /** Only the device of the name asked for is reported, saved and kept across a restart; scanning stops. */
    @Test
    public void findsTheVciByItsBluetoothName() throws Exception {
        Activity main = Robolectric.buildActivity(Activity.class).setup().get();
        WebView page = new WebView(main);
        main.setContentView(page);
        // Registering under NAME and then fetching the object by the literal name checks that the
        // two agree.
        page.addJavascriptInterface(new DiagnosticApplicationPlugin(page), DiagnosticApplicationPlugin.NAME);
        ((DiagnosticApplicationPlugin) shadowOf(page).getJavascriptInterface("DiagnosticApplicationPlugin"))
                .searchBluetoothByName("OBD-B");
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        // The search registered one callback. Results are fed into it directly rather than
        // produced by a real scan.
        ScanCallback callback = scanner.getScanCallbacks().iterator().next();

        report(callback, "00:11:22:33:44:01", null);
        report(callback, "00:11:22:33:44:02", "OBD-A");
        // Results are handled through the main looper, so it is drained before checking that no
        // script ran and the scan is still registered.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(page).getLastEvaluatedJavascript());
        assertEquals(1, scanner.getScanCallbacks().size());

        report(callback, "00:11:22:33:44:03", "OBD-B");
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(page).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("onPluginResult("));
        // Wraps the call's argument text in brackets so it parses as a JSON array.
        // "onPluginResult(E, true)" becomes "[E, true]", giving the event at index 0 and the flag
        // at index 1.
        JSONArray args = new JSONArray("[" + script.substring("onPluginResult(".length(), script.length() - 1) + "]");
        assertTrue(args.getBoolean(1));
        JSONObject event = JSON.parseObject(args.getString(0));
        assertEquals("BluetoothManager", event.getString("from"));
        assertEquals(1, event.getJSONArray("data").size());
        assertEquals("00:11:22:33:44:03", event.getJSONArray("data").getJSONObject(0).getString("mac"));
        assertEquals("OBD-B", event.getJSONArray("data").getJSONObject(0).getString("name"));
        // An empty callback set shows the scan was stopped once the asked-for name was found.
        assertTrue(scanner.getScanCallbacks().isEmpty());

        String stored = Files.readString(new File(app.getFilesDir(), "application_profile.json").toPath());
        assertFalse(stored, stored.contains("changed"));
        // Clearing the singleton makes buildEnvironment load the settings from the file instead of
        // reusing the values held in memory.
        clearSettingsInstance();
        ApplicationSettings settings = ((DiagnosticApplication) app).getEnvironmentBuilder().buildEnvironment().getSettings();
        assertEquals("OBD-B", settings.getUserProfile().getLastBluetoothDevice().getName());
        // The legacy VCI Bluetooth parameter is the MAC address of the saved device.
        assertEquals("00:11:22:33:44:03", LegacyVCIChannelParameterBuilder.getBluetoothParameter(app, settings));
    }

    /**
     * Builds a device for the MAC and gives it the name, which is null for a device without one.
     * It is then delivered as a match with signal -50 and timestamp 0.
     */
    private void report(ScanCallback callback, String mac, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
    }

    /**
     * delete returns false when no file exists, which is harmless here since a missing file is the
     * state wanted.
     */
    private void resetSettings() throws Exception {
        new File(app.getFilesDir(), "application_profile.json").delete();
        clearSettingsInstance();
    }

    private static void clearSettingsInstance() throws Exception {
        Field f = ApplicationSettings.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }
}
