/*
 * Caches one ApplicationEnvironment for its current context, and builds a new one after the
 * context changes.
 */
package com.draronex.settings;

import android.content.Context;

/** Builds the app's environment for the context it was last given. */
public class ApplicationEnvironmentBuilder {

    private Context context;
    private ApplicationEnvironment environment;

    public ApplicationEnvironmentBuilder(Context context) {
        this.context = context;
    }

    public void setContext(Context context) {
        this.context = context;
        // Dropping the cache makes the next getEnvironment build for the new context.
        this.environment = null;
    }

    public ApplicationEnvironment getEnvironment() {
        return environment != null ? environment : buildEnvironment();
    }

    /**
     * Each call builds a new environment and replaces the cached one.
     */
    public ApplicationEnvironment buildEnvironment() {
        environment = new ApplicationEnvironment(context);
        return environment;
    }
}
