package com.peldatix;

import android.app.Application;
import android.content.Intent;

import com.draronex.appcore.log.AppLogsCollector;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.ApplicationEnvironmentBuilder;

/** The app: its environment, the context holder, and the app logs collector started. */
public class DiagnosticApplication extends Application {

    private ApplicationEnvironmentBuilder environmentBuilder;

    @Override
    public void onCreate() {
        super.onCreate();
        ContextHolder.setContext(this);
        environmentBuilder = new ApplicationEnvironmentBuilder(this);
        startService(new Intent(this, AppLogsCollector.class));
    }

    public ApplicationEnvironmentBuilder getEnvironmentBuilder() {
        return environmentBuilder;
    }

    public ApplicationEnvironment getEnvironment() {
        return environmentBuilder.getEnvironment();
    }
}
