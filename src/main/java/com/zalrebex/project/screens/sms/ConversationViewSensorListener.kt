/*
 * Reacts to chat sensor events on behalf of ConversationView. Moving near closes the keyboard if
 * it is open, moving far is ignored, record source and stop events are written into the view's
 * record fields, and updatePlayItems posts UpdatePlayItemsRunnable to the view's handler so that
 * the adapter refresh runs on that handler's thread.
 */
package com.zalrebex.project.screens.sms

import com.zalrebex.project.interfaces.ChatSensorPresenterListener
import com.zalrebex.project.screens.ChatSensor

class ConversationViewSensorListener(
    val conversationView: ConversationView
) : ChatSensorPresenterListener {

    override fun isNear() {
        if (conversationView.bottomSheet != null && conversationView.bottomSheet?.keyboardIsOpen == true) {
            conversationView.bottomSheet?.keyboardIsOpen = false
            conversationView.hideKeyPad(conversationView.bottomSheet?.messageInput)
        }
    }

    override fun isFar() {}

    override fun setRecordFromMode(from: ChatSensor.RECORD_FROM) {
        conversationView.recordFrom = from
    }

    override fun stopRecord() {
        conversationView.setRecordState(ChatSensor.RECORD_STATE.PROCESS)
    }

    override fun updatePlayItems() {
        conversationView.currentHandler.post(UpdatePlayItemsRunnable(this))
    }
}
