package com.draronex.settings;

import android.content.Context;

/** The app's settings: the stored profile, loaded once per process. */
public class ApplicationSettings {

    private static ApplicationSettings instance;

    private final Context context;
    private ApplicationProfile profile;

    private ApplicationSettings(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized ApplicationSettings getInstance(Context context) {
        if (instance == null) {
            instance = new ApplicationSettings(context);
        }
        return instance;
    }

    /**
     * The profile; {@code reload} reads it again from storage. Its cloud addresses are built from the
     * current channel as it loads, so a stored address of another channel host is not used.
     */
    public synchronized ApplicationProfile getApplicationProfile(boolean reload) {
        if (profile == null || reload) {
            profile = ApplicationProfileStorage.load(context, true);
            AppConstant.getCultureModelProfileUrl(profile.getModelProfile(), profile.getUserProfile().getCulture());
        }
        return profile;
    }

    public ModelProfile getModelProfile() {
        return getApplicationProfile(false).getModelProfile();
    }

    public UserProfile getUserProfile() {
        return getApplicationProfile(false).getUserProfile();
    }

    /** Writes the profile back to storage. */
    public synchronized void persist() {
        try {
            ApplicationProfileStorage.save(context, getApplicationProfile(false));
        } catch (java.io.IOException e) {
            android.util.Log.w("ApplicationSettings", "persist failed: " + e.getMessage());
        }
    }
}
