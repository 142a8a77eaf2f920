/*
 * Completion callback that ignores its flag and does nothing unless VoiceManager's state is none;
 * otherwise it hides the recording views through animationFinish and then runs the optional
 * completion.
 */
package com.zalrebex.project.voice.animations

import com.zalrebex.project.voice.enums.VoiceManagerState
import com.zalrebex.project.voice.managers.VoiceManager

@Suppress("UNUSED_PARAMETER")
private class VoiceCloseAnimationStopVoiceRecordAnimation3(
    private val animation: VoiceCloseAnimation,
    private val completion: (() -> Unit)?
) : (kotlin.Boolean) -> Unit {
    override fun invoke(finished: kotlin.Boolean) {
        if (VoiceManager.state != VoiceManagerState.none) {
            return
        }
        animation.animationFinish()
        completion?.invoke()
    }
}
