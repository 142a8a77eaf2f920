package com.zalrebex.project

import android.os.CountDownTimer
import android.widget.TextView
import java.util.Locale

/**
 * The countdown of the PIN screen: each second the text view shows the text followed by the time
 * left as m:ss; at the end finalDialog gets the object the countdown was started for.
 */
abstract class ZangiCountDownTimerVerifyPage(private val obj: Any, millisInFuture: Long, countDownInterval: Long,
                                             private val textView: TextView?, private val text: String) :
    CountDownTimer(millisInFuture, countDownInterval) {

    override fun onTick(millisUntilFinished: Long) {
        val seconds = millisUntilFinished / 1000
        textView?.text = String.format(Locale.getDefault(), "%s%d:%02d", text, seconds / 60, seconds % 60)
    }

    override fun onFinish() {
        textView?.text = ""
        finalDialog(obj)
    }

    abstract fun finalDialog(obj: Any)
}
