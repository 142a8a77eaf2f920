/*
 * Wraps a VoiceCloseAnimation as a no-argument function that runs its configureAnimation.
 */
package com.zalrebex.project.voice.animations

@Suppress("UNUSED_PARAMETER")
private class VoiceCloseAnimationStopVoiceRecordAnimation2(
    private val animation: VoiceCloseAnimation
) : () -> Unit {
    override fun invoke() {
        animation.configureAnimation()
    }
}
