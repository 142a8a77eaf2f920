/*
 * Hosts the voice-message recording UI of a conversation: user actions go to the shared
 * VoiceManager singleton, and visual transitions run through VoiceAnimations. Views and state live
 * in a VoiceRecordViewUI holder, which gets a weak back-reference to this view and becomes the
 * animation delegate at construction. Stopping, sending, cancelling and trashing notify the
 * delegate, then run an animation whose completion calls voiceFinish before the caller's callback.
 * Touch handling depends on VoiceManager.state: while it is none, only touches on the microphone
 * area are taken.
 */
package com.zalrebex.project.voice.ui

import android.content.Context
import android.view.MotionEvent
import android.view.ViewGroup
import com.zalrebex.project.core.Categories.getMinuteSecond
import com.zalrebex.project.core.ZFramework.ZView
import com.zalrebex.project.core.gifs.CGPoint
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.dp
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.voice.VoiceButtonConstant
import com.zalrebex.project.voice.animations.VoiceAnimations
import com.zalrebex.project.voice.delegates.VoiceRecordViewDelegate
import com.zalrebex.project.voice.enums.VoiceManagerState
import com.zalrebex.project.voice.managers.VoiceManager
import java.lang.ref.WeakReference

class VoiceRecordView(frame: CGRect, context: Context) :
    ZView(context) {

    /**
     * Held weakly, so every delegate call is skipped once the delegate is gone or was never set.
     */
    var delegate: WeakReference<VoiceRecordViewDelegate?>? = null
    var ui: VoiceRecordViewUI = VoiceRecordViewUI()
    private var parentView: ViewGroup? = null

    init {
        ui.view = WeakReference(this)
        this.frame = frame
        VoiceAnimations.setDelegate(ui)
    }

    // 32dp hit area centred horizontally in the lock column at the right edge and vertically in the view
    private fun checkTouchIsMicrophoneLocation(point: CGPoint): Boolean {
        val viewFrame = ui.frame
        // Worked example: with a frame width of 400 and a lockWidth of 80, centerX = 400 - 80 + 40
        // = 360, so with 32f.dp at 32 the accepted x range is 344 to 376, edges inclusive.
        val lockWidth = 71f.dp + VoiceButtonConstant.LOCK_IMAGE_LEFT_MARGINE
        val centerX = viewFrame.width - lockWidth + lockWidth / 2
        val centerY = ui.frame.height / 2
        val imageFrame = CGRect()
        imageFrame.size.width = 32f.dp
        imageFrame.size.height = 32f.dp
        val left = centerX - imageFrame.width / 2
        val top = centerY - imageFrame.height / 2

        return (point.x >= left && point.x <= left + imageFrame.width &&
                point.y >= top && point.y <= top + imageFrame.height)
    }

    private fun addViewToWindow() {
    }


    private fun prepareViewsForStartRecordAnimation() {
        addViewToWindow()
        // Resets the timer text so the previous recording's time is not shown while the start
        // animation runs.
        ui.timeLabelUI.text = timeLabelDefaultText
        refreshFrames()
    }

    private fun refreshFrames() {
        // Copies the frames that uiFrame holds onto the time label and slide views after the
        // microphone frame is recalculated.
        ui.uiFrame.setMicraphoneImageViewFrame()
        ui.timeLabelUI.frame = ui.uiFrame.timeLabelFrame
        ui.slideViewUI.frame = ui.uiFrame.slideViewFrame

    }

    private fun voiceFinish() {
        // Resets the trash toggle only once the manager is back to none; if another session is
        // already active, its progress is left alone.
        if (VoiceManager.state != VoiceManagerState.none) return
        ui.getToggleTrashViewUI()?.setAnimationProgress(0f)
    }

    fun cancelVoiceRecord(completition: (() -> Unit)) {
        delegate?.get()?.conversationVoiceViewisOnVoiceRecordingState()
        ConversationManager.conversationScreenRef?.get()?.bottomSheet?.stopVoiceJob()
        VoiceAnimations.startRecIntoTrashAnimation {
            voiceFinish()
            completition()
        }
    }

    fun getRecordId(): String {
        return ui.id
    }

    fun getUI(): VoiceRecordViewUI {
        return ui
    }

    fun hideSendButton() {
        // Send button visibility is changed only during an active voice session; when the state is
        // none this is a no-op.
        if (VoiceManager.state == VoiceManagerState.none) return
        ui.microphoneImageViewUI.isHidden = true
    }

    fun isPlayerMode(): Boolean {
        // Reports false when no audio player exists.
        return ui.audioPlayer?.isPlayerMode() ?: false
    }


    private val timeLabelDefaultText: String
        get() {
            return "00:00"
        }

    override fun layoutSubviews() {
        super.layoutSubviews()
        ui.layoutSubviews()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    fun onCancelRecordButtonClick() {
        VoiceManager.cancelRecord()
    }

    fun onDeleteAudioButton() {
        VoiceManager.stopRecord()
    }

    fun onNewAveragePower(power: Float, durationMs: Float) {
        ui.microphoneImageViewUI.wavePower = power
    }

    fun onRecordTimeChanged(time: Long) {
        ui.timeLabelUI.text = time.getMinuteSecond()
    }

    fun onSend(completition: (() -> Unit)) {
        delegate?.get()?.conversationVoiceViewisOnVoiceRecordingState()
        VoiceAnimations.startRecToPlusAnimation {
            voiceFinish()
            completition()
        }
    }

    fun onSendButtonClick() {
        VoiceManager.onSendButtonClick()
    }

    fun onStopRecordButtonClick() {
        VoiceManager.stopRecordAndPreparePlayer()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // A null event is treated as a touch at (0, 0).
        val x = event?.x ?: 0f
        val y = event?.y ?: 0f
        val point = CGPoint(x, y)
        // When idle, touches outside the microphone hit area return false so they reach the views
        // underneath.
        if (VoiceManager.state == VoiceManagerState.none && !checkTouchIsMicrophoneLocation(point)) {
            return false
        }
        // A non-null result means one of the manager's tracked controls claimed the point, so the
        // event is consumed here.
        if (VoiceManager.checkViewTouch(point) != null) {
            return true
        }
        // Second idle check uses the real microphone view frame; a null view or frame also counts
        // as a miss.
        if (ui._microphoneImageView?.frame?.contains(point) != true && VoiceManager.state == VoiceManagerState.none) return false
        return super.onTouchEvent(event)
    }

    fun onVoiceLock() {
        VoiceAnimations.startLockAnimation()
    }

    fun setId(id: String) {
        ui.id = id
        // Keeps the player UI on the same id that startPlayer later passes to prepareForPlay.
        ui.audioPlayerUI?.setId(id)
    }

    fun showSendButton() {
        if (VoiceManager.state == VoiceManagerState.none) return
        ui.microphoneImageViewUI.isHidden = false
    }

    fun startPlayer() {
        // Uses the id stored by setId, so setId has to run before the player is started.
        ui.audioPlayerUI?.prepareForPlay(getRecordId())
        VoiceAnimations.startPlayer()
    }

    fun startRecording(completition: (() -> Unit)) {
        prepareViewsForStartRecordAnimation()
        delegate?.get()?.conversationVoiceViewisOnVoiceRecordingState()
        VoiceAnimations.startVoiceRecordAnimation(completition)
    }


    fun stopRecording(completition: (() -> Unit)) {
        delegate?.get()?.conversationVoiceViewisOnVoiceRecordingState()
        VoiceAnimations.startRecToTrashAnimation {
            voiceFinish()
            completition()
        }
    }

    fun touchAnimation(percent: Float) {
        ui.lockViewUI.setAnimationProgress(percent)
    }

    fun touchBegin(point: CGPoint) {
        VoiceAnimations.setBeginTouchPoint(point)
    }

    fun touchChange(point: CGPoint) {
        VoiceAnimations.touchChanged(point)
    }

    fun trashVoiceRecord(completition: (() -> Unit)) {
        // Outside player mode this returns at once, and the completion callback is not called.
        if (ui.audioPlayerUI?.isPlayerMode() != true) return
        delegate?.get()?.conversationVoiceViewisOnVoiceRecordingState()
        // Both the player UI and the underlying player are stopped before the trash animation
        // begins.
        ui.audioPlayerUI?.stop()
        ui.audioPlayer?.stopPlayer()
        VoiceAnimations.startTrashToPlusAnimation {
            voiceFinish()
            completition()
        }
    }
}
