/*
 * Drives the voice recorder's toggle view through named animation clips, reached via a weakly held
 * delegate. Each public method unhides the view, sets full opacity and loads a clip with addLotie.
 * It then either plays the clip or, when VoiceAnimations.canAnimateViews is false, jumps to a
 * fixed frame and completes at once. Methods that finish on the plus side reload "voice_trash" at
 * progress 0 before completing. The "rec_trash_plus" clip is shared and split at frame 43.
 */
package com.zalrebex.project.voice.animations

import com.zalrebex.project.voice.delegates.VoiceRecordViewUIDelegate
import com.zalrebex.project.voice.enums.VoiceManagerState
import com.zalrebex.project.voice.managers.VoiceManager
import java.lang.ref.WeakReference

class VoiceTrashAnimation {
    /**
     * Once the reference is cleared, every view call is skipped, and in the animated branches play
     * is never reached, so the completion never runs.
     */
    public var delegate: WeakReference<VoiceRecordViewUIDelegate>? = null

    public fun startRecIntoTrashAnimation(completition: () -> Unit) {
        this.delegate?.get()?.toggleTrashView?.isHidden = false
        this.delegate?.get()?.toggleTrashView?.alpha = 1.0F
        this.delegate?.get()?.toggleTrashView?.addLotie("voice_trash")
        if (!VoiceAnimations.canAnimateViews) {
            this.delegate?.get()?.toggleTrashView?.setAnimationProgress(0.0F)
            completition.invoke()
            return
        }
        this.delegate?.get()?.toggleTrashView?.play{
            // The completion fires only if VoiceManager.state is none when playback ends;
            // otherwise the view keeps its current clip and the caller is never called back.
            if (VoiceManager.state !== VoiceManagerState.none) {
                return@play
            }
            this@VoiceTrashAnimation.delegate?.get()?.toggleTrashView?.setAnimationProgress(0.0F)
            completition.invoke()
        }
    }

    public fun startRecToTrashAnimation(completition: (()->Unit)? = null) {
        // Only this method stops the microphone view before swapping in the trash clip.
        this.delegate?.get()?.microphoneImageView?.stop()
        this.delegate?.get()?.toggleTrashView?.isHidden = false
        this.delegate?.get()?.toggleTrashView?.alpha = 1.0F
        this.delegate?.get()?.toggleTrashView?.addLotie("rec_trash_plus")
        if (!VoiceAnimations.canAnimateViews) {
            // Jump straight to the last frame of the trash animation
            this.delegate?.get()?.toggleTrashView?.play(43, 43) { }
            completition?.invoke()
            return
        }
        // Frames 0 to 43 are the first part of "rec_trash_plus"; startTrashToPlusAnimation
        // continues from 43 to 120. There is no state check here, so the completion runs whenever
        // playback ends.
        this.delegate?.get()?.toggleTrashView?.play(0, 43) {
            completition?.invoke()
        }
    }

    public fun startRecToPlusAnimation(completition: (()->Unit)? = null) {
        this.delegate?.get()?.toggleTrashView?.isHidden = false
        this.delegate?.get()?.toggleTrashView?.alpha = 1.0F
        this.delegate?.get()?.toggleTrashView?.addLotie("rec_to_plus")
        if (!VoiceAnimations.canAnimateViews) {
            // Without animation, this skips straight to the state the animated callback leaves:
            // "voice_trash" at progress 0.
            this.delegate?.get()?.toggleTrashView?.addLotie("voice_trash")
            this.delegate?.get()?.toggleTrashView?.setAnimationProgress(0.0F)
            completition?.invoke()
            return
        }
        this.delegate?.get()?.toggleTrashView?.play{
            if (VoiceManager.state !== VoiceManagerState.none) {
                return@play
            }
            this@VoiceTrashAnimation.delegate?.get()?.toggleTrashView?.addLotie("voice_trash")
            this@VoiceTrashAnimation.delegate?.get()?.toggleTrashView?.setAnimationProgress(0.0F)
            completition?.invoke()
        }
    }

    public fun startTrashToPlusAnimation(completition: (()->Unit)? = null) {
        this.delegate?.get()?.toggleTrashView?.isHidden = false
        this.delegate?.get()?.toggleTrashView?.alpha = 1.0F
        this.delegate?.get()?.toggleTrashView?.addLotie("rec_trash_plus")
        if (!VoiceAnimations.canAnimateViews) {
            this.delegate?.get()?.toggleTrashView?.addLotie("voice_trash")
            this.delegate?.get()?.toggleTrashView?.setAnimationProgress(0.0F)
            completition?.invoke()
            return
        }
        // Resumes the shared clip at frame 43, where startRecToTrashAnimation stops.
        this.delegate?.get()?.toggleTrashView?.play(43, 120){
            if (VoiceManager.state !== VoiceManagerState.none) {
                return@play
            }
            this@VoiceTrashAnimation.delegate?.get()?.toggleTrashView?.addLotie("voice_trash")
            this@VoiceTrashAnimation.delegate?.get()?.toggleTrashView?.setAnimationProgress(0.0F)
            completition?.invoke()
        }
    }
}
