package com.zalrebex.project.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalrebex.project.core.utils.NotificationCenter;

/**
 * A push that came while the app could not show it (MISSED_PUSH_NOTIFY) is handed to the screens
 * as MISSED_NOTIFICATION, with the broadcast's intent.
 */
public class MissedPushNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationCenter.INSTANCE.postNotificationName(NotificationCenter.NotificationType.MISSED_NOTIFICATION, intent);
    }
}
