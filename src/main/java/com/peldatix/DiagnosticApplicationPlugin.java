package com.peldatix;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.draronex.appcore.ApplicationContext;
import com.draronex.dcloud.models.LoginServiceParameter;
import com.draronex.diagnostic.fwcom.ThreadPoolUtil;
import com.draronex.diagnostic.fwcom.bt.ble.BlueClient;
import com.draronex.diagnostic.fwcom.bt.ble.ScanCallback;
import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.UserProfile;

import java.util.ArrayList;

/** The bridge between the main page (the UI package in the WebView) and the app. */
public class DiagnosticApplicationPlugin {

    public static final String NAME = "DiagnosticApplicationPlugin";

    /** The app's core, set by the start page once it is started. */
    public static ApplicationContext applicationContext;

    private final WebView webView;

    public DiagnosticApplicationPlugin(WebView webView) {
        this.webView = webView;
    }

    /** Hands a result to the page's JavaScript, as an argument of its onPluginResult(result, keep). */
    public void retResult(String result, boolean keepCallback) {
        String script = "onPluginResult(" + org.json.JSONObject.quote(result) + "," + keepCallback + ")";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    /** The page asks for the VCI by its Bluetooth name: an LE scan reports the first device of that name. */
    @JavascriptInterface
    public void searchBluetoothByName(String bluetoothName) {
        BlueClient.getInstance().startLeScan(new BluetoothNameScanCallback(this, bluetoothName, new JavascriptEvent()));
    }

    /**
     * The page's login: off the UI thread, the app core's session manager logs in at the model
     * profile's cloud service; the cloud's answer goes back to the page, from "Login".
     */
    @JavascriptInterface
    public void login(String userName, String password) {
        ThreadPoolUtil.execute(() -> {
            ApplicationSettings settings = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings();
            LoginServiceParameter parameter = new LoginServiceParameter();
            parameter.UserName = userName;
            parameter.Password = password;
            parameter.CultureInfo = settings.getUserProfile().getCulture();
            JavascriptEvent event = new JavascriptEvent();
            event.setFrom("Login");
            event.setData(applicationContext.getSessionManager().login(settings.getModelProfile().getCloudPadServiceUri(), parameter));
            retResult(event.toString(), false);
        });
    }

    /**
     * Scan callback that reports only a device whose advertised name equals bluetoothName exactly;
     * unnamed devices and any other name are ignored.
     */
    static class BluetoothNameScanCallback implements ScanCallback {
        final DiagnosticApplicationPlugin plugin;
        final String bluetoothName;
        final JavascriptEvent event;

        BluetoothNameScanCallback(DiagnosticApplicationPlugin plugin, String bluetoothName, JavascriptEvent event) {
            this.plugin = plugin;
            this.bluetoothName = bluetoothName;
            this.event = event;
        }

        @Override
        public void onSuccess() {
        }

        @Override
        public void onScanning(BluetoothDevice device, int rssi, byte[] scanRecord) {
            ArrayList devices = new ArrayList();
            if (device != null && !TextUtils.isEmpty(device.getName()) && device.getName().equals(this.bluetoothName)) {
                UserProfile.FavouriteBluetoothDevice favouriteDevice = new UserProfile.FavouriteBluetoothDevice();
                favouriteDevice.setMac(device.getAddress());
                favouriteDevice.setName(device.getName());
                devices.add(favouriteDevice);
                // The match is saved as the last used device, marked changed and persisted before the
                // result goes back to the caller, so the choice survives even if the callback is lost.
                DiagnosticApplicationPlugin.applicationContext.getEnvironmentBuilder().buildEnvironment().getSettings().getUserProfile().setLastBluetoothDevice(favouriteDevice);
                DiagnosticApplicationPlugin.applicationContext.getEnvironmentBuilder().buildEnvironment().getSettings().getUserProfile().setChanged(true);
                DiagnosticApplicationPlugin.applicationContext.getEnvironmentBuilder().buildEnvironment().getSettings().persist();
                this.event.setData(devices);
                this.event.setFrom("BluetoothManager");
                this.plugin.retResult(this.event.toString(), true);
                // Scanning is stopped once a match is reported; each reported list holds exactly one
                // device.
                BlueClient.getInstance().stopLeScan();
            }
        }
    }
}
