/*
 * Holds what the app runs in: its context and the shared ApplicationSettings. It answers whether
 * the build is debuggable, whether the app core's diagnostic package manager exists, and whether a
 * network is connected.
 */
package com.draronex.settings;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.draronex.appcore.ApplicationContext;

/** What the app runs in: its context and settings. */
public class ApplicationEnvironment {

    private final Context context;
    private final ApplicationSettings settings;

    public ApplicationEnvironment(Context context) {
        this.context = context;
        // The process-wide settings instance, made on first use.
        this.settings = ApplicationSettings.getInstance(context);
    }

    public Context getContext() {
        return context;
    }

    public ApplicationSettings getSettings() {
        return settings;
    }

    public boolean isDebug() {
        // True when the manifest marks the app debuggable.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** The diagnostic package service: the started app core's package manager. */
    public boolean isDpackServiceAvailable() {
        ApplicationContext core = ApplicationContext.getApplicationContext();
        // A null core means the app core has not started, so the service counts as unavailable.
        return core != null && core.getDiagnosticPackageManager() != null;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both give false.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
