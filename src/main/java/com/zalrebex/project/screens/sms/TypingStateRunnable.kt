/*
 * Main-looper step of TypingObserver that passes the TypingObject to setTypingState with state
 * value 1.
 */
package com.zalrebex.project.screens.sms

import com.zalrebex.project.core.model.sms.TypingObject
import java.io.Serializable

class TypingStateRunnable(
    private val observer: TypingObserver,
    private val typingObject: Serializable?
) : Runnable {

    override fun run() {
        observer.conversationView.setTypingState(1, typingObject as TypingObject?)
    }
}
