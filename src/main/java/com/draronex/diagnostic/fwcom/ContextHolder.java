package com.draronex.diagnostic.fwcom;

import android.content.Context;

/** The application's context, set by the Application once it exists. */
public final class ContextHolder {

    private static Context context;

    private ContextHolder() {
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        ContextHolder.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }
}
