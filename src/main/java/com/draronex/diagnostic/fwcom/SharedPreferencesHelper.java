/*
 * Reads and writes one private preferences file through a single shared instance. On put, the Java
 * type of the value picks the typed accessor; on get, the type of the default does.
 */
package com.draronex.diagnostic.fwcom;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's own key/value store, typed by the value (Boolean, Integer or String). */
public final class SharedPreferencesHelper {
    private static final String FILE_NAME = "share_data";
    private static final SharedPreferencesHelper INSTANCE = new SharedPreferencesHelper();

    private SharedPreferencesHelper() {
    }

    public static SharedPreferencesHelper getInstance() {
        return INSTANCE;
    }

    private SharedPreferences prefs() {
        // The file is looked up on every call, so ContextHolder must have its context set before
        // any put or get.
        return ContextHolder.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            // Any other type is stored as its toString text, and a null value clears the key.
            editor.putString(key, value == null ? null : value.toString());
        }
        editor.apply();
    }

    public Object get(String key, Object defaultValue) {
        SharedPreferences prefs = prefs();
        if (defaultValue instanceof Boolean) {
            return prefs.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Integer) {
            return prefs.getInt(key, (Integer) defaultValue);
        }
        // The default's type must match the stored entry's. For example, put(k, 5) followed by
        // get(k, "0") reads a string from an int entry, and Android rejects that with
        // ClassCastException.
        return prefs.getString(key, defaultValue == null ? null : defaultValue.toString());
    }
}
