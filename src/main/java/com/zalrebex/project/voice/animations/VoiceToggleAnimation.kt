/*
 * Blinks the delegate's trash view by flipping its alpha between 0 and 1 in repeated animations
 * while toggling is active. startToggleAnimation adds the "voice_trash" asset, shows the view and
 * starts a self-repeating chain; stopToggleAnimation clears the flag and restores full alpha.
 * Without VoiceAnimations.canAnimateViews the view is shown opaque instead.
 */
package com.zalrebex.project.voice.animations

import com.zalrebex.project.core.ZFramework.AnimationManager
import com.zalrebex.project.voice.delegates.VoiceRecordViewUIDelegate

import java.lang.ref.WeakReference
import java.util.ArrayList

class VoiceToggleAnimation {
    var delegate: WeakReference<VoiceRecordViewUIDelegate>? = null

    private var isToggle = false

    /**
     * Bumped on each animated start; a completion callback repeats only if its captured value
     * still matches, so an older chain ends once a newer one begins.
     */
    private var toggleGeneration = 0

    private fun startToggleWOAnimation() {
        if (isToggle) return

        isToggle = true

        delegate?.get()?.toggleTrashView?.isHidden = false
        delegate?.get()?.toggleTrashView?.alpha = 1.0f
    }

    // Flips the trash view's alpha and repeats for as long as isToggle stays set
    private fun toggle() {
        val generation = toggleGeneration
        AnimationManager.animate(0.5f,0.0f, ArrayList(),{
            if (delegate?.get()?.toggleTrashView?.alpha == 0.0f) {
                delegate?.get()?.toggleTrashView?.alpha = 1.0f
            } else {
                delegate?.get()?.toggleTrashView?.alpha = 0.0f
            }
        },{
            if (generation == toggleGeneration) {
                // After a stop, this leaves the view opaque even if the last flip ended at alpha
                // 0.
                if (isToggle) toggle() else delegate?.get()?.toggleTrashView?.alpha = 1.0f
            }
        })
    }

    fun startToggleAnimation() {
        // Ignoring starts while already toggling keeps one chain running.
        if (isToggle) return

        delegate?.get()?.toggleTrashView?.addLotie("voice_trash")
        delegate?.get()?.toggleTrashView?.setProgressWithFrame(7)

        if (!VoiceAnimations.canAnimateViews) {
            startToggleWOAnimation()
            return
        }

        isToggle = true

        delegate?.get()?.toggleTrashView?.isHidden = false

        toggleGeneration++
        toggle()
    }

    fun stopToggleAnimation() {
        isToggle = false
        delegate?.get()?.toggleTrashView?.alpha = 1.0f
    }
}
