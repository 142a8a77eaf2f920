package com.zalrebex.project.core.managers

import android.content.Intent
import com.zalrebex.project.core.model.sms.TypingObject
import com.zalrebex.project.core.utils.NotificationCenter

/**
 * Keeps the latest typing signal and tells the screens of it through SHOW_TYPING, with the
 * TypingObject under the " TYPING_INFO" extra that they read.
 */
object TypingManager {
    private var typing: TypingObject? = null

    fun getTypingObject(): TypingObject? = typing

    fun setTypingObject(typingObject: TypingObject?) {
        typing = typingObject
    }

    fun notifyForTyping() {
        val intent = Intent()
        typing?.let { intent.putExtra(" TYPING_INFO", it) }
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.SHOW_TYPING, intent)
    }
}
