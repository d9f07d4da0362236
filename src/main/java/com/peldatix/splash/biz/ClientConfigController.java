/*
 * Passes the model profile and the user's culture to AppConstant.getCultureModelProfileUrl,
 * persists the settings, then reports completion through the unzip listener. No progress or error
 * callback is made; an exception from these calls reaches the caller instead.
 */
package com.peldatix.splash.biz;

import com.draronex.diagnostic.fwcom.io.CompressHelper;
import com.draronex.settings.AppConstant;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.ApplicationSettings;

/** The client config: the model profile's cloud addresses for the user's culture and the channel. */
public class ClientConfigController {

    private final ApplicationEnvironment environment;

    public ClientConfigController(ApplicationEnvironment environment) {
        this.environment = environment;
    }

    public void getClientConfig(CompressHelper.OnUnzipProgressListener listener) {
        ApplicationSettings settings = environment.getSettings();
        AppConstant.getCultureModelProfileUrl(settings.getModelProfile(), settings.getUserProfile().getCulture());
        settings.persist();
        listener.onUnzipCompleted();
    }
}
