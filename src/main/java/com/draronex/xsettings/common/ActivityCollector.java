package com.draronex.xsettings.common;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/** The settings' activities as they start, so that all of them can be closed at once. */
public class ActivityCollector {

	static final List<Activity> activities = new ArrayList<>();

	public static void addActivity(Activity activity) {
		activities.add(activity);
	}

	public static void finishAll() {
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}
}
