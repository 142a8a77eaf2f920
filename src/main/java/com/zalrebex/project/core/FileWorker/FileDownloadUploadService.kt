/*
 * Android service that enters the foreground with an ongoing notification and then leaves it again
 * right away. onStartCommand posts the notification, and a background thread then removes it and
 * stops the service. Binding is refused because onBind returns null. START_STICKY asks the system
 * to recreate the service if it is killed.
 */
package com.zalrebex.project.core.FileWorker

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.managers.SystemServiceManager

import com.zalrebex.project.R.color as ColorRes
import com.zalrebex.project.R.drawable as DrawableRes

class FileDownloadUploadService() : Service() {
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private fun createAndGetNotification(): Notification {
        // From O on, the builder uses the created file-worker channel. Older versions pass an
        // empty channel id.
        val notificationBuilder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder(MainApplication.getMainContext(), SystemServiceManager.getFileWorkerChannelIdAndCreateChanel())
        } else {
            NotificationCompat.Builder(MainApplication.getMainContext(), "")
        }

        // The notification is ongoing and not auto-cancelled, so the user cannot swipe it away
        // while the service is in the foreground.
        notificationBuilder.setSmallIcon(DrawableRes.sticker_download_icn_notification).setAutoCancel(false)
                .setColor(ContextCompat.getColor(MainApplication.getMainContext(), ColorRes.app_main_blue_color)).setContentTitle("File Worker")
                .setTicker("tickerText").setContentText("tickerText").setOngoing(true)
        // notification category is only available from Lollipop on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setCategory("service")
        }

        return notificationBuilder.build()

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The service goes to the foreground before anything else. It reuses the same fixed
        // notification id on every start, so a repeated start replaces the notification instead of
        // adding another.
        this.startForeground(1234565, createAndGetNotification())

        // This work runs off the main thread after onStartCommand returns. stopForeground(true)
        // also removes the notification, and stopSelf then ends the service.
        val thread = Thread {
            this.stopForeground(true)
            this.stopSelf();
        }
        thread.start()
        return START_STICKY
    }
}
