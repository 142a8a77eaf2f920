/*
 * Reads a TypingObject from an incoming Intent and forwards it only when the view has an activity,
 * the conversation is not personal and the object's jid matches the open conversation. Any other
 * event is dropped. Matching events are handed to TypingStateRunnable on the main looper.
 */
package com.zalrebex.project.screens.sms

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.zalrebex.project.core.model.sms.TypingObject
import com.zalrebex.project.core.utils.Log

class TypingObserver(val conversationView: ConversationView) : (Any?) -> Unit {

    override fun invoke(intent: Any?) {
        val typingInfo = (intent as Intent).getSerializableExtra(" TYPING_INFO")
        if (typingInfo != null) {
            if (conversationView.getActivity() != null && conversationView.conversation?.isPersonal != true) {
                val typingObject = typingInfo as TypingObject
                if (typingObject.jid == conversationView.conversation?.conversationJid) {
                    Log.i("TIMER_TYPING", "TYPING STATUS ======" + typingObject)
                    val mainHandler = Handler(Looper.getMainLooper())
                    // The view update is posted to the main looper whatever thread invoke runs on.
                    mainHandler.post(TypingStateRunnable(this,typingInfo))

                }

            }

        }
    }
}
