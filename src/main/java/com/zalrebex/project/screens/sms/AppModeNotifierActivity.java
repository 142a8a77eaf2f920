package com.zalrebex.project.screens.sms;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import com.zalrebex.project.AbstractZangiActivity;
import com.zalrebex.project.core.services.impl.ZangiConfigurationService;

/**
 * Base of the app's activities: each one opens in the app's colour mode, the system's while
 * SYSTEM_COLOR_ENABLE is on (the default), else dark or light as DARK_MODE_ENABLE says.
 */
public class AppModeNotifierActivity extends AbstractZangiActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ZangiConfigurationService settings = ZangiConfigurationService.getInstance();
        if (settings.getBoolean("SYSTEM_COLOR_ENABLE", true)) {
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        } else {
            getDelegate().setLocalNightMode(settings.getBoolean("DARK_MODE_ENABLE", false)
                    ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        }
        super.onCreate(savedInstanceState);
    }
}
