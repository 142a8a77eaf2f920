package com.zalrebex.project.services.call_service_forground;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalrebex.project.Engine;
import com.zalrebex.project.core.utils.NotificationCenter;

import kotlin.Unit;

/**
 * Keeps the app in the foreground while a call runs: started with STARTFOREGROUND_ACTION it shows
 * the call notification (id, icon and text from the extras) as its own, and it stops when
 * SignalingManager posts CALL_FORGROUND_NOTIFICATION at the end of the call.
 */
public class ForegroundService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationCenter.INSTANCE.addObserver(this, NotificationCenter.NotificationType.CALL_FORGROUND_NOTIFICATION, o -> {
            stopForeground(true);
            stopSelf();
            return Unit.INSTANCE;
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "STARTFOREGROUND_ACTION".equals(intent.getAction())) {
            int id = intent.getIntExtra("STOPFOREGROUND_NOTIFICATION_ID", Engine.NOTIF_AVCALL_ID);
            int drawableId = intent.getIntExtra("STOPFOREGROUND_DRAWABLE_ID", 0);
            String text = intent.getStringExtra("STOPFOREGROUND_NOTIFICATION_TEXT");
            Notification notification = Engine.getInstance().getCallNotification(id, drawableId, text);
            if (notification != null) {
                startForeground(id, notification);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        NotificationCenter.INSTANCE.removeObserver(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
