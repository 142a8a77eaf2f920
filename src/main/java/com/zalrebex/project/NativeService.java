/*
 * Runs as a long-lived service that connects app broadcasts to their receivers. The missed-push
 * receiver is registered in onCreate. The registration, invite and network receivers are created
 * on the first start command and reused on later ones. Each start also passes an intent carrying
 * an embedded event to the invite receiver, broadcasts that the service started, and checks the
 * device token when pushes come through Google services. onDestroy unregisters and clears all four
 * receivers. Removing the task schedules a restart about one second later.
 */
package com.zalrebex.project;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.zalrebex.project.core.events.EventArgs;
import com.zalrebex.project.core.events.ZangiNetworkChangeEventArgs;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.push.PushDistributeType;
import com.zalrebex.project.push.PushManager;
import com.zalrebex.project.receivers.InviteReceiver;
import com.zalrebex.project.receivers.MissedPushNotificationReceiver;
import com.zalrebex.project.receivers.NetworkReceiver;
import com.zalrebex.project.receivers.RegistrationReceiver;
import com.zalrebex.project.utils.DeviceTokenResolver;

public class NativeService extends ZangiNativeService {
    private static final String TAG = NativeService.class.getCanonicalName();

    private RegistrationReceiver mRegistrationReceiver;
    private InviteReceiver mInviteReceiver;
    private NetworkReceiver mNetworkReceiver;
    private MissedPushNotificationReceiver mMissedPushNotify;

    /**
     * The action string is built from the class's canonical name plus a suffix and is used for the
     * started broadcast below.
     */
    public static final String ACTION_STATE_EVENT = TAG + ".ACTION_STATE_EVENT";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");
        mMissedPushNotify = new MissedPushNotificationReceiver();
        registerReceiver(mMissedPushNotify, new IntentFilter(Constants.MISSED_PUSH_NOTIFY));
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        unregisterReceivers();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "onStart()");

        // These null checks keep repeated start commands from registering duplicate receivers.
        if (mRegistrationReceiver == null) {
            Log.d(TAG, "!!!!!Register receiver");
            mRegistrationReceiver = new RegistrationReceiver();
            registerReceiver(mRegistrationReceiver, new IntentFilter("com.voltamovement.org.voltasecurecommunications.ACTION_REGISTRATION_CHANGED"));
        }

        if (mInviteReceiver == null) {
            Log.d(TAG, "!!!!!Register Invite receiver");
            mInviteReceiver = new InviteReceiver(this);
            registerReceiver(mInviteReceiver, new IntentFilter("com.voltamovement.org.voltasecurecommunications.ACTION_INVITE_EVENT"));
        }

        if (mNetworkReceiver == null) {
            mNetworkReceiver = new NetworkReceiver();
            this.registerReceiver(mNetworkReceiver, new IntentFilter(ZangiNetworkChangeEventArgs.ACTION_NETWORK_CHANGE_EVENT));
        }

        // mInviteReceiver is non-null here because the block above creates it. Only intents with
        // the embedded extra are treated as invite events.
        if (intent != null && intent.getParcelableExtra(EventArgs.EXTRA_EMBEDDED) != null) {
            mInviteReceiver.handleInviteEvent(intent, getApplicationContext());
        }

        // The started broadcast is sent on every start command, not only the first.
        Intent startedIntent = new Intent(ACTION_STATE_EVENT);
        startedIntent.putExtra("com.voltamovement.org.voltasecurecommunications.started", true);
        sendBroadcast(startedIntent);

        if (PushManager.INSTANCE.getPushType() == PushDistributeType.GOOGLE_SERVICES) {
            DeviceTokenResolver.checkAndRegisterDeviceToken(MainApplication.Companion.getMainContext());
        }

        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which the null check above handles.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        Log.i(TAG, "SVC-Taskremoved");

        Intent restartServiceIntent = new Intent(getApplicationContext(), NativeService.class);
        // FLAG_ONE_SHOT lets this pending intent be used only once.
        PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1001, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The wakeup alarm type fires even if the device is asleep, 1000 ms after now.
        alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, restartServicePendingIntent);
    }

    private void safeUnregisterReceiver(BroadcastReceiver receiver) {
        try {
            // unregisterReceiver throws for a receiver that is not registered. For example, the
            // three lazy receivers are never registered if onStartCommand did not run.
            this.unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    private void unregisterReceivers() {
        safeUnregisterReceiver(mRegistrationReceiver);
        // Each field is nulled after unregistering so that a later start command would create and
        // register a fresh receiver.
        mRegistrationReceiver = null;

        safeUnregisterReceiver(mInviteReceiver);
        mInviteReceiver = null;

        safeUnregisterReceiver(mNetworkReceiver);
        mNetworkReceiver = null;

        safeUnregisterReceiver(mMissedPushNotify);
        mMissedPushNotify = null;
    }
}
