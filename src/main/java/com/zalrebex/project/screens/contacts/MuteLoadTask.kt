/*
 * Reads the mute setting of one conversation from the mute service into the shared ref, so the
 * caller can read it too. It then writes the "muted till" text into notificationLayout on the UI
 * thread.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.core.model.mute.Mute
import com.zalrebex.project.core.model.sms.Conversation
import kotlin.jvm.internal.Ref

internal class MuteLoadTask(
    private val fragmentView: ContactInfoFragmentView,
    private val muteRef: Ref.ObjectRef<Mute?>,
    private val muteConversation: Conversation
) : Runnable {
    override fun run() {
        muteRef.element = ContactInfoFragmentView.getZangiMuteService().getMute(muteConversation)
        // With no activity the ref is still filled, but no text is set.
        fragmentView.activity?.runOnUiThread {
            // When the conversation has no mute, the layout keeps its current text.
            this.muteRef.element?.let {
                fragmentView.formatMuteTillText(
                    it.muteType,
                    it.whenMuteEnding,
                    fragmentView.notificationLayout,
                    true
                )
            }
        }
    }
}
