/*
 * Dialog handler that resets the voice recorder and stops VoiceManager before passing the click to
 * ConversationView.phoneOrEmailStatusClick, ignoring which button was pressed.
 */
package com.zalrebex.project.screens.sms

import android.content.DialogInterface
import com.zalrebex.project.voice.managers.VoiceManager

class PhoneOrEmailStatusClickListener(
    private val conversationView: ConversationView
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        VoiceManager.voiceRecorderManager.resset()
        VoiceManager.stopManager()
        conversationView.phoneOrEmailStatusClick()
    }
}
