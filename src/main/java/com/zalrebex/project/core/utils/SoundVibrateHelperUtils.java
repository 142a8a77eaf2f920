/*
 * Passes boolean reads and string writes of named settings straight to the engine's storage
 * service.
 */
package com.zalrebex.project.core.utils;

import com.zalrebex.project.ZangiEngine;

public class SoundVibrateHelperUtils {
    public static boolean getSettings(String key, boolean defaultValue) {
        return ZangiEngine.getInstance().getStorageService().getBooleanSetting(key, defaultValue);
    }
    public static void setSettings(String key, String value) {
        ZangiEngine.getInstance().getStorageService().setSettings(key, value);
    }
}
