package com.draronex.appcore;

import android.text.TextUtils;

import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.LoginServiceParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;

/** The cloud session: the one that the last successful login opened. */
public class SessionManager {

    private String sessionID;

    /** Logs in to the cloud at {@code padServiceUri}; the session it opens is kept. */
    public OperatingResult<LoginServiceResult> login(String padServiceUri, LoginServiceParameter parameter) {
        OperatingResult<LoginServiceResult> result = new NetPadCloudAuthService(padServiceUri).login(parameter);
        if (result != null && result.isSuccess() && result.Result != null && !TextUtils.isEmpty(result.Result.SessionID)) {
            sessionID = result.Result.SessionID;
        }
        return result;
    }

    public boolean isSessionEnable() {
        return !TextUtils.isEmpty(sessionID);
    }

    public String getSessionID() {
        return sessionID;
    }
}
