/*
 * Holds the app's core services in one object, and the newest instance is reachable statically.
 * Construction stores the environment and creates a session manager, while start() builds the
 * package manager, package cache and VCI detector from the environment's context and settings. The
 * getters for those three return null until start() has run, so start() must come first.
 * getContext always reads the context again from the environment.
 */
package com.draronex.appcore;

import android.content.Context;
import android.content.Intent;

import com.draronex.appcore.log.AppLogsCollector;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.legacycore.LegacyVCIDetector;
import com.draronex.legacycore.UsbDeviceManager;
import com.draronex.settings.ApplicationEnvironmentBuilder;

/**
 * The app's core: its environment, cloud session and VCI detection, made when the app starts; its
 * start also starts the app logs collector, which finds the core.
 */
public class ApplicationContext {

    /**
     * The last ApplicationContext constructed; every new instance replaces it.
     */
    private static ApplicationContext applicationContext;

    private final ApplicationEnvironmentBuilder environmentBuilder;
    private final SessionManager sessionManager = new SessionManager();
    private LegacyVCIDetector legacyVCIDetector;
    private DiagnosticPackageManager diagnosticPackageManager;
    private LocalPackageCache localPackageCache;

    public ApplicationContext(ApplicationEnvironmentBuilder environmentBuilder) {
        this.environmentBuilder = environmentBuilder;
        // Registering in the constructor lets getApplicationContext work before start() runs.
        applicationContext = this;
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public void start() {
        diagnosticPackageManager = new DiagnosticPackageManager();
        // The package cache needs the context to find the installed-package root, and it only
        // lists the directories when it is first read.
        localPackageCache = new LocalPackageCache(DiagnosticPackageFileManager.getInstalledPackageRoot(getContext()));
        UsbDeviceManager.getInstance().init(getContext());
        // Reads the settings from the current environment, so the environment must be built before
        // start().
        legacyVCIDetector = new LegacyVCIDetector(getContext(), environmentBuilder.getEnvironment().getSettings());
        // Starting the collector last means it finds the package manager, cache and detector
        // already set.
        getContext().startService(new Intent(getContext(), AppLogsCollector.class));
    }

    public ApplicationEnvironmentBuilder getEnvironmentBuilder() {
        return environmentBuilder;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public Context getContext() {
        return environmentBuilder.getEnvironment().getContext();
    }

    public LegacyVCIDetector getLegacyVCIDetector() {
        return legacyVCIDetector;
    }

    public DiagnosticPackageManager getDiagnosticPackageManager() {
        return diagnosticPackageManager;
    }

    public LocalPackageCache getLocalPackageCache() {
        return localPackageCache;
    }
}
