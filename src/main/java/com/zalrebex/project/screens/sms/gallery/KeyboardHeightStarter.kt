/*
 * Starts the activity's shared keyboard height provider, and does nothing when none is set.
 */
package com.zalrebex.project.screens.sms.gallery

object KeyboardHeightStarter: Runnable{
    override fun run() {
        ZangiImageEditActivity.keyboardHeightProvider?.start()
    }
}
