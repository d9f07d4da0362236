/*
 * Shows the start page on launch. Once loadMainPage is called, from any thread, it replaces that
 * page with a WebView that loads the installed UI package and exposes DiagnosticApplicationPlugin
 * to the page's script.
 */
package com.peldatix;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.peldatix.splash.StartPage;
import com.peldatix.splash.biz.UIPackageInstaller;

import java.io.File;

/** The launcher: shows the start page, then the main page (the UI package's index.html). */
public class MainActivity extends Activity {

    private StartPage startPage;
    private WebView mainPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startPage = new StartPage(this);
        startPage.show();
    }

    public void loadMainPage() {
        runOnUiThread(() -> {
            mainPage = new WebView(this);
            mainPage.getSettings().setJavaScriptEnabled(true);
            // The page's script reaches the plugin's JavascriptInterface methods under NAME, which
            // needs JavaScript on.
            mainPage.addJavascriptInterface(new DiagnosticApplicationPlugin(mainPage), DiagnosticApplicationPlugin.NAME);
            String url = "file://" + new File(UIPackageInstaller.getUIDir(this), "index.html").getPath();
            Log.i("MainActivity", "loadMainPage: " + url);
            mainPage.loadUrl(url);
            setContentView(mainPage);
            // The start page is hidden only after the WebView has become the content view.
            startPage.hide();
        });
    }

    public WebView getMainPage() {
        return mainPage;
    }

    public void forceFinish() {
        // finishAffinity also finishes the activities below this one in its task.
        finishAffinity();
    }
}
