package com.draronex.xsettings.common;

import android.content.Context;

import com.draronex.xsettings.model.ModelProfile;

/** The settings' shared state. */
public class Constants {

	private static ModelProfile modelProfile;
	private static Context application;

	/**
	 * The model profile of the running application, loaded once for it; the application is the one
	 * of the latest collected activity, which a screen adds before it reads the profile.
	 */
	public static ModelProfile getModelProfile() {
		if (!ActivityCollector.activities.isEmpty()) {
			Context app = ActivityCollector.activities.get(ActivityCollector.activities.size() - 1).getApplicationContext();
			if (app != application) {
				application = app;
				modelProfile = new ModelProfile(app);
			}
		}
		return modelProfile;
	}
}
