package com.peldatix;

import android.app.Application;

import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.ApplicationEnvironmentBuilder;

/** The app: its environment and the context holder; the app core starts the app logs collector. */
public class DiagnosticApplication extends Application {

    private ApplicationEnvironmentBuilder environmentBuilder;

    @Override
    public void onCreate() {
        super.onCreate();
        ContextHolder.setContext(this);
        environmentBuilder = new ApplicationEnvironmentBuilder(this);
    }

    public ApplicationEnvironmentBuilder getEnvironmentBuilder() {
        return environmentBuilder;
    }

    public ApplicationEnvironment getEnvironment() {
        return environmentBuilder.getEnvironment();
    }
}
