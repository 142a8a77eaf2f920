package com.zalrebex.project.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.project.core.events.EventArgs;
import com.zalrebex.project.core.events.RegistrationEventArgs;
import com.zalrebex.project.core.utils.NotificationCenter;

/**
 * Passes a registration change broadcast (ACTION_REGISTRATION_CHANGED, its RegistrationEventArgs
 * under EXTRA_EMBEDDED) on to the screens, as a REGISTRATION_EVENT.
 */
public class RegistrationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        RegistrationEventArgs args = intent.getParcelableExtra(EventArgs.EXTRA_EMBEDDED);
        if (args != null) {
            NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.REGISTRATION_EVENT, args);
        }
    }
}
