package com.peldatix;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.draronex.appcore.ApplicationContext;
import com.draronex.dcloud.models.LoginServiceParameter;
import com.draronex.diagnostic.fwcom.ThreadPoolUtil;
import com.draronex.diagnostic.fwcom.bt.ble.BlueClient;
import com.draronex.settings.ApplicationSettings;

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
        BlueClient.getInstance().startLeScan(new DiagnosticApplicationPlugin$15(this, bluetoothName, new JavascriptEvent()));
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
}
