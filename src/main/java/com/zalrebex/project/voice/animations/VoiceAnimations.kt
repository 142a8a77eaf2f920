/*
 * A single shared object holds one instance each of seven voice animations and routes the
 * recording UI's calls to them. setDelegate gives each animation a weak reference to the same UI
 * delegate, so they can reach the views without keeping the delegate alive. Touch points go to the
 * move animation. Every transition to trash, plus or player first stops the toggle animation, and
 * some also stop the record animation through the close animation before the trash animation runs.
 */
package com.zalrebex.project.voice.animations

import com.zalrebex.project.core.gifs.CGPoint
import com.zalrebex.project.voice.delegates.VoiceRecordViewUIDelegate
import java.lang.ref.WeakReference

object VoiceAnimations {
    var canAnimateViews = true

    /**
     * These are created once with the object and reused by every later call.
     */
    private val openAnimation: VoiceOpenAnimation = VoiceOpenAnimation()
    private val closeAnimation: VoiceCloseAnimation = VoiceCloseAnimation()
    private val toggleAnimation: VoiceToggleAnimation = VoiceToggleAnimation()
    private val startLockStateAnimation: VoiceStartLockStateAnimation = VoiceStartLockStateAnimation()
    private val moveAnimation: VoiceMoveButtonAnimation = VoiceMoveButtonAnimation()
    private val trashAnimation: VoiceTrashAnimation = VoiceTrashAnimation()
    private val playerAnimation = PlayerAnimationVoice()

    fun setBeginTouchPoint(point: CGPoint) {
        moveAnimation.setBeginTouchPoint(point)
    }

    fun setDelegate(delegate: VoiceRecordViewUIDelegate) {
        // Each animation gets its own WeakReference to the same delegate, and calling this again
        // replaces all seven.
        openAnimation.delegate = WeakReference(delegate)
        closeAnimation.delegate = WeakReference(delegate)
        toggleAnimation.delegate = WeakReference(delegate)
        startLockStateAnimation.delegate = WeakReference(delegate)
        moveAnimation.delegate = WeakReference(delegate)
        trashAnimation.delegate = WeakReference(delegate)
        playerAnimation.delegate = WeakReference(delegate)
    }

    fun startLockAnimation() {
        startLockStateAnimation.startLockAnimation()
    }

    fun startPlayer() {
        // Unlike the trash and plus transitions below, this one does not stop the record animation
        // through closeAnimation; it runs the rec-to-trash step with no completion before the
        // player starts.
        stopToggleAnimation()
        trashAnimation.startRecToTrashAnimation()
        playerAnimation.startPlayerAnimation()
    }

    fun startRecIntoTrashAnimation(completition: () -> Unit) {
        closeAnimation.stopVoiceRecordAnimation()
        stopToggleAnimation()
        trashAnimation.startRecIntoTrashAnimation(completition = completition)
    }

    fun startRecToPlusAnimation(completion:(() -> Unit)? = null) {
        closeAnimation.stopVoiceRecordAnimation()
        stopToggleAnimation()
        trashAnimation.startRecToPlusAnimation(completition = completion)
    }
    
    fun startRecToTrashAnimation(completion:(() -> Unit)? = null) {
        // This path leaves the record animation running, unlike startRecIntoTrashAnimation.
        stopToggleAnimation()
        trashAnimation.startRecToTrashAnimation(completition = completion)
    }
    
    fun startToggleAnimation() {
        toggleAnimation.startToggleAnimation()
    }
    
    fun startTrashToPlusAnimation(completion:(() -> Unit)? = null) {
        closeAnimation.stopVoiceRecordAnimation()
        stopToggleAnimation()
        trashAnimation.startTrashToPlusAnimation(completition = completion)
    }
    
    fun startVoiceRecordAnimation(completition: () -> Unit) {
        openAnimation.startVoiceRecordAnimation(completition = completition)
        // Start positions are collected right after the open animation is started, not in its
        // completion.
        moveAnimation.getStartPositionsForMoveAnimation()
    }
    
    fun stopToggleAnimation() {
        toggleAnimation.stopToggleAnimation()
    }
    
    fun touchChanged(point: CGPoint) {
        moveAnimation.touchChanged(point = point)
    }
}
