package com.draronex.settings;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** What the app runs in: its context and settings. */
public class ApplicationEnvironment {

    private final Context context;
    private final ApplicationSettings settings;

    public ApplicationEnvironment(Context context) {
        this.context = context;
        this.settings = ApplicationSettings.getInstance(context);
    }

    public Context getContext() {
        return context;
    }

    public ApplicationSettings getSettings() {
        return settings;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
