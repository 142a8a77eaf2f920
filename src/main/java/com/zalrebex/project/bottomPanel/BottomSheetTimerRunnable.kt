/*
 * Runnable that sets a new 500 ms countdown timer on the sheet.
 */
package com.zalrebex.project.bottomPanel

internal class BottomSheetTimerRunnable(val sheet: BottomSheet) : Runnable {

    override fun run() {
        sheet.mTimer = BottomSheetCountDownTimer(this, 500, 500)
    }
}
