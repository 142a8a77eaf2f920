/*
 * Counts down on the PIN page for one waiting mode. finalDialog cancels the timer. When obj is a
 * Waiting value and the screen manager still exists, it also resets the fragment's PIN info:
 * PIN_SMS clears the state, and the three audio modes return to PIN_AUDIO_INFO.
 */
package com.zalrebex.project.screens.register

import android.widget.TextView
import com.zalrebex.project.ZangiCountDownTimerVerifyPage
import com.zalrebex.project.core.utils.Log

class VerifyCountDownTimer(private val fragment: EnterPinFragment, private val waiting: EnterPinFragment.Waiting, private val timeDuration: Long,
                           private val timerText: String, obj: Any, millisInFuture: Long, countDownInterval: Long, textViewWrap: TextView, text: String)
    : ZangiCountDownTimerVerifyPage(obj, millisInFuture, countDownInterval, textViewWrap, text) {

    override fun finalDialog(obj: Any) {
        cancel()
        if (obj is EnterPinFragment.Waiting) {
            // When the screen manager is gone, this returns before the log line below.
            if (fragment.getScreenManager() == null)
                return
            val pinWaiting = obj
            when (pinWaiting) {

                EnterPinFragment.Waiting.PIN_SMS -> fragment.setPinInfoState(null, 0L)
                // Any other Waiting value leaves the state as it is.
                EnterPinFragment.Waiting.PIN_AUDIO_INFO, EnterPinFragment.Waiting.PIN_AUDIO_CALL, EnterPinFragment.Waiting.PIN_AUDIO_TIME -> fragment.setPinInfoState(EnterPinFragment.Waiting.PIN_AUDIO_INFO, 0)
                else -> {}
            }

        }
        Log.i(fragment.TAG, "REGISTRATION verifyCountDownTimer finalDialog()")
    }
}
