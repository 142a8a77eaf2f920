/*
 * Restarts UrlDetectManager each time it is run.
 */
package com.zalrebex.project.screens.sms

import com.zalrebex.project.utils.UrlDetectManager

internal object RegistrationRestartRunnable: Runnable {
    override fun run() {
        UrlDetectManager.restart()
    }

}
