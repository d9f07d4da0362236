package com.draronex.xsettings.common;

import android.content.Context;
import android.content.SharedPreferences;

/** The settings' saved values, kept in the app's shared preferences, where the profile reads them. */
public class DocumentHelper {

	private final SharedPreferences preferences;

	public DocumentHelper(Context context) {
		preferences = preferences(context);
	}

	public static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("xsettings", Context.MODE_PRIVATE);
	}

	public void save(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}
}
