/*
 * Timer task that works out the time since the AV session's relative start and stores it on the
 * model. It formats that time as minutes and seconds and posts the text to the call info tab
 * through the main handler.
 */
package com.zalrebex.project.screens.groupcall

import android.os.SystemClock
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.signal.AVSession
import java.util.TimerTask
import java.util.concurrent.TimeUnit

class InCallTimerTask(
    private val model: ConferenceCallViewModel,
    private val avSession: AVSession
) : TimerTask() {
    override fun run() {
        model.updatedTime = SystemClock.elapsedRealtime() - avSession.startRelativeTime
        // Seconds are the leftover after whole minutes: 125000 ms gives 2 minutes and 125 − 120 =
        // 5 seconds, so "02:05".
        val timeText = String.format("%02d:%02d",
            TimeUnit.MILLISECONDS.toMinutes(model.updatedTime),
            TimeUnit.MILLISECONDS
                .toSeconds(model.updatedTime) - TimeUnit.MINUTES.toSeconds(
                TimeUnit.MILLISECONDS.toMinutes(
                    model.updatedTime
                )
            ))
        MainApplication.mainHandler.post { model.delegate?.get()?.view?.callInfoTab?.updateCallTimerText(timeText) }
    }
}
