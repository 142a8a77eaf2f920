package com.zalrebex.project.screens.sms

import android.os.Handler
import android.os.Looper

/**
 * The chat screen's handler; runnables posted to it run on its looper.
 */
internal class CurrentHandler(looper: Looper) : Handler(looper)
