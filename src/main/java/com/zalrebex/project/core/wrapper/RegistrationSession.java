/*
 * Thin wrapper that turns the native login, logout, reconnect and unregister results into
 * booleans.
 */
package com.zalrebex.project.core.wrapper;

import android.os.Build;

import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.model.http.AudioProcessSettings;
import com.zalrebex.project.core.utils.ZangiEngineUtils;

/**
 * The login of the native core. Each boolean result is true only when the native status is 0.
 */
public class RegistrationSession extends RtmpSession {

    public boolean start(String host, int port, String udid, String sipUrl, String username, String password,
                         int videoWidth, int videoHeight, boolean visible, boolean shouldReceiveJoinPush, boolean bgMode) {
        // The parent of the app's files directory, that is, the app's private data directory.
        String dataFolder = ZangiEngine.getInstance().getMainContext().getFilesDir().getParent();
        // Device model and Android release come from Build; username and port each fill more than
        // one native argument, and the three flags go as 1 or 0.
        return ProjectWrapper.start(username, port, "android", udid, password, Build.MODEL, Build.VERSION.RELEASE,
                username, ZangiEngineUtils.getZipCode(), dataFolder, host, sipUrl, port, port,
                new AudioProcessSettings(), visible ? 1 : 0, shouldReceiveJoinPush ? 1 : 0, bgMode ? 1 : 0) == 0;
    }

    public boolean stop() {
        return ProjectWrapper.stop() == 0;
    }

    public boolean reconnect(int port) {
        return ProjectWrapper.reconnect(port) == 0;
    }

    public boolean unRegister(boolean destroy) {
        return ProjectWrapper.unRegister(destroy) == 0;
    }
}
