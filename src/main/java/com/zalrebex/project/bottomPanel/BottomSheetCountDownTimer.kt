/*
 * Countdown timer that ignores ticks and, when it finishes, copies the sheet's gif search text
 * into the gif layout and refreshes that layout.
 */
package com.zalrebex.project.bottomPanel

import android.os.CountDownTimer

internal class BottomSheetCountDownTimer(private val timerRunnable: BottomSheetTimerRunnable, millisInFuture: Long, countDownInterval: Long)
    : CountDownTimer(millisInFuture, countDownInterval)
{

    override fun onTick(millisUntilFinished: Long) {}

    override fun onFinish() {
        // The refresh is skipped while the sheet has no gif layout set.
        if (timerRunnable.sheet._gifsLinearLayout != null) {
            timerRunnable.sheet.gifsLinearLayout.searchedText = timerRunnable.sheet.messageInputTextForGifs
            timerRunnable.sheet.gifsLinearLayout.update()
        }
    }
}
