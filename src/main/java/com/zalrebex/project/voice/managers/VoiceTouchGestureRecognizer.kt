/*
 * Turns raw touches on the voice move view into a small state machine for a hold-to-record voice
 * gesture, reporting each step to a weakly held delegate. The touchesBegan, touchesMoved and
 * touchesEnded overrides first gate on permission and call state, then drive touchBegin,
 * touchChanged and touchEnd. Those methods move the shared status through begin, changed, lock and
 * cancel. An upward drag locks recording and a horizontal drag cancels it, both measured from the
 * start point saved at begin. checkViewTouch separately hit-tests the send, stop and trash
 * controls against the current VoiceManager state and fires their action only on a repeated hit on
 * the same control.
 */
package com.zalrebex.project.voice.managers

import android.view.View
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.ZFramework.ZGestureRecognizer
import com.zalrebex.project.core.ZFramework.ZView
import com.zalrebex.project.core.gifs.CGPoint
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.voice.VoiceButtonOptions
import com.zalrebex.project.voice.VoiceTouch
import com.zalrebex.project.voice.delegates.VoiceTouchManagerDelegate
import com.zalrebex.project.voice.enums.VoiceManagerState
import com.zalrebex.project.voice.enums.VoiceTouchManagerStatus
import com.zalrebex.project.voice.enums.VoiceTouchObject
import com.zalrebex.project.voice.ui.VoiceRecordView
import java.lang.ref.WeakReference

class VoiceTouchGestureRecognizer() : ZGestureRecognizer() {

    /**
     * Horizontal drag distance that cancels recording: more than 300 leftward for right-hand
     * layouts, or more than 190 (300 - 110) rightward for left-hand or Arabic layouts.
     */
    private val CANCEL_MAX_RANGE = 300f

    /**
     * Held weakly, so every callback below is silently skipped once the delegate has been
     * collected.
     */
    var touchDelegate: WeakReference<VoiceTouchManagerDelegate>? = null
    private var _status = VoiceTouchManagerStatus.none
    var status: VoiceTouchManagerStatus
        get() {
            return _status
        }
        set(newValue) {
            if (newValue != _status) {
                _status = newValue
            }
        }

    /**
     * Start location captured in touchBegin; every lock and cancel distance is measured from this
     * point.
     */
    private var touchPoint = CGPoint()
    /**
     * Time of the last accepted touchesBegan, used to ignore new begins that arrive within one
     * second.
     */
    private var touchesStartTime = 0L
    private var touchView: ZView? = null
    /**
     * Pending tap marker for checkViewTouch; non-null means one control has been hit once and
     * awaits a second hit.
     */
    private var lastTouch: VoiceTouch? = null
    private var voiceView: VoiceRecordView? = null

    /**
     * Returns false, and pauses touch handling, when recording cannot start. The first
     * hasPermission call does not prompt for microphone access; the second prompts and re-enables
     * touch from its callback. With the permission granted, an active AV session, a GSM call or a
     * blocked conversation also return false.
     */
    private fun canContinueTouchVoice(): Boolean {
        val activity = ConversationManager.conversationScreenRef?.get()?.getActivity()
        if (!ZangiPermissionUtils.hasPermission(activity, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_RECORD_AUDIO, false) { _, _ ->
        }) {
            VoiceManager.disableTouch()
            // Ask for the permission and re-enable touch once the user has answered
            ZangiPermissionUtils.hasPermission(ConversationManager.conversationScreenRef?.get()?.activity, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_RECORD_AUDIO, true) { _, _ ->
                VoiceManager.enableTouch()
            }
            return false
        }
        return !AVSession.hasActiveSession() && !ZangiEngine.getInstance().zangiMediaRoutingService.isInGSMCall && ConversationManager.conversationScreenRef?.get()?.isBlocked != true
    }


    private fun checkAndNotifyLockOrCancelStatus(point: CGPoint) {
        // Upward distance from the start point in hundreds: starting at y 800 and now at y 700
        // gives kof 1.0.
        val kof = (touchPoint.y - point.y) / 100
        // A downward drag is ignored entirely, so a negative kof never reaches the delegate.
        if (touchPoint.y < point.y) {
            return
        }

        // Below the threshold only progress is reported; once it is reached the gesture either
        // cancels, if the horizontal drag already exceeds the cancel range, or switches to lock.
        if (kof < getDp(0.7f)) {
            touchDelegate?.get()?.touchAnimationProgress(kof)
        } else {
            if (isTouchCanceled(point)) {
                onTouchCancel()
                return
            }

            status =  VoiceTouchManagerStatus.lock
            touchDelegate?.get()?.onVoiceLock()
        }
    }

    /**
     * Toggles the marker: a first hit on a control stores it, and a second consecutive hit on the
     * same control clears it. Callers act only when it comes back null, that is on every second
     * hit. Hitting a different control starts a new marker, so alternating controls never trigger
     * an action.
     */
    private fun createLastTouchIfNeeded(touchObject: VoiceTouchObject) {
        if (lastTouch?.touchObject == touchObject) {
            lastTouch = null
        } else {
            lastTouch = VoiceTouch()
            lastTouch?.touchObject = touchObject
            lastTouch?.touchCount = 1
        }
    }

    private val LOCK_DISTANCE: Float
        get() {
            // Throws when startTouchManager has not yet assigned voiceView.
            val view = voiceView ?: throw NullPointerException()
            return ProjectUtils.getRealSize(view.context)[(1)].div(5).toFloat()
        }

    private val touchLocation: CGPoint
        get() {
            // Recomputed on every read, so touchBegin and touchChanged use the current pointer
            // position rather than the point passed to the overrides.
            val location = location(ConversationManager.conversationScreenRef?.get()?.conversationScreen as? View)
            return location
        }

    private fun isCancelButtonClick(point: CGPoint): Boolean {
        if (VoiceManager.state == VoiceManagerState.lockRecording) {
            val cancelButtonFrame = voiceView?.ui?.cancelRecordButton?.frame
            if (cancelButtonFrame != null) {
                if (cancelButtonFrame.contains(point)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Send is matched against the microphone image frame, in both the player and the locked
     * recording state.
     */
    private fun isSendButtonClick(point: CGPoint): Boolean {
        if (VoiceManager.state == VoiceManagerState.player ||
                VoiceManager.state == VoiceManagerState.lockRecording) {
            val cancelButtonFrame = voiceView?.ui?.microphoneImageView?.frame
            if (cancelButtonFrame != null) {
                if (cancelButtonFrame.contains(point)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Hit test for the stop control while recording is locked, using a generous zone around the
     * lock view rather than its exact frame.
     */
    private fun isStopButtonClick(point: CGPoint, isSwipe : Boolean = false): Boolean {
        if (VoiceManager.state == VoiceManagerState.lockRecording) {
            val stopButtonFrame = voiceView?.ui?.lockView?.frame ?: CGRect()
            val maxY: Float
            if (!isSwipe) {
                // Vertical reference in screen terms: voice UI origin plus lock view offset, minus
                // app bar height and lock view height. For example, 1000 + 50 - 150 - 80 gives
                // maxY 820.
                maxY = (voiceView?.ui?.frame?.origin?.y ?: 0f) + (voiceView?.ui?.lockView?.frame?.origin?.y ?: 0f) -
                        (ConversationManager.conversationScreenRef?.get()?.appBarHeight ?: 0) - stopButtonFrame.height
            } else {
                maxY = (voiceView?.ui?.frame?.origin?.y ?: 0f) + (voiceView?.ui?.lockView?.frame?.origin?.y ?: 0f) -
                        (ConversationManager.conversationScreenRef?.get()?.appBarHeight ?: 0) - stopButtonFrame.height - getDp(30)
            }
            // The lock frame is mirrored for left-hand layouts relative to the touch view before
            // the x test.
            val frame = OrientationManager.getOrientedFrameLeftHand(stopButtonFrame, this.touchView?.frame ?: CGRect())
            // The zone extends 100 to the left of the frame and 200 above and below it. With maxY
            // 820 and a lock view height of 80, y passes from 620 to 1100.
            if (point.x  >= (frame.origin.x - 100) && point.x <= (frame.origin.x + frame.size.width)) {
                if (point.y >= (maxY - 200) && point.y <= (maxY + (voiceView?.ui?.lockView?.frame?.size?.height ?: 0f) + 200)) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Once locked, no horizontal drag can cancel the recording.
     */
    private fun isTouchCanceled(point: CGPoint): Boolean {
        if (status == VoiceTouchManagerStatus.lock) {
            return false;
        }
        return this.needCancelRecording(point)
    }

    private fun isTrashButtonClick(point: CGPoint): Boolean {
        if (VoiceManager.state == VoiceManagerState.player) {
            val trashButtonFrame = voiceView?.ui?.toggleTrashView?.frame
            // Keeps the original frame as the fallback when neither the reply panel nor the edit
            // panel is visible.
            var newFrameCopy = trashButtonFrame
            // Shift the hit area up by the height of the reply or edit panel shown above the input
            if (ConversationManager.conversationScreenRef?.get()?.bottomSheet?.mReplyView?.visibility == View.VISIBLE) {
                newFrameCopy = voiceView?.ui?.toggleTrashView?.frame?.copy()
                newFrameCopy?.origin?.y?.let { newFrameCopy?.origin?.y = it.minus(ConversationManager.conversationScreenRef?.get()?.bottomSheet?.mReplyView?.measuredHeight ?: 0) }

            } else if (ConversationManager.conversationScreenRef?.get()?.bottomSheet?.editMessageContainer?.visibility == View.VISIBLE) {
                newFrameCopy = voiceView?.ui?.toggleTrashView?.frame?.copy()
                newFrameCopy?.origin?.y?.let { newFrameCopy?.origin?.y = it.minus(ConversationManager.conversationScreenRef?.get()?.bottomSheet?.editMessageContainer?.measuredHeight ?: 0) }
            }
            if (newFrameCopy != null) {
                if (newFrameCopy.contains(point)) {
                    return true
                }
            } else {
                if (trashButtonFrame != null) {
                    if (trashButtonFrame.contains(point)) {
                        return true
                    }
                }
            }

        }
        return false
    }

    private fun needCancelRecording(point: CGPoint) : Boolean {
        val  slideViewFrame = VoiceManager.getVoiceView().ui.slideView?.frame ?: CGRect.RectZero
        val  timeLabelFrame = VoiceManager.getVoiceView()?.ui?.timeLabel?.frame ?: CGRect.RectZero
        // Right-hand layouts cancel on a leftward drag, and left-hand or Arabic layouts on a
        // rightward drag with a shorter range.
        val cancelSign = if (VoiceButtonOptions.isLeftHandOrArabic()) false else true

        return if (cancelSign) {
            (touchPoint.x - point.x) > (CANCEL_MAX_RANGE)
        } else {
            ((point.x - touchPoint.x) > (CANCEL_MAX_RANGE - 110))
        }
    }

    fun ressetParametrs() {
        status = VoiceTouchManagerStatus.none
    }

    /**
     * Status is reset before the delegate is told and only then set to cancel. The final cancel
     * makes touchChanged and touchEnd ignore the rest of this gesture until the next touchBegin.
     */
    private fun onTouchCancel() {
        ressetParametrs()
        touchDelegate?.get()?.cancelRecord()
        status = VoiceTouchManagerStatus.cancel
    }

    private fun removePreviuceGestureRecognizer() {
        touchView?.removeGestureRecognizer(this)
    }

    fun startTouchManager() {
        // Detaches from the previously used view first, so the recognizer is never attached to two
        // views after a restart.
        removePreviuceGestureRecognizer()
        val manager = VoiceManager
        voiceView = manager.getVoiceView()
        touchView = VoiceManager.getVoiceView().ui.getVoiceMoveView()

        touchView?.addGestureRecognizer(this)
    }

    fun stopTouchManager() {
        status = VoiceTouchManagerStatus.none
        removePreviuceGestureRecognizer()
    }

    private fun touchBegin(point: CGPoint) {
        // A second begin during an active, locked or sent gesture is ignored. Starting from none,
        // changed or cancel begins a new gesture.
        if (status == VoiceTouchManagerStatus.begin || status == VoiceTouchManagerStatus.lock || status == VoiceTouchManagerStatus.send) {
            return
        }
        status = VoiceTouchManagerStatus.begin
        touchPoint = touchLocation
        touchDelegate?.get()?.touchBegin(touchPoint)
    }

    private fun touchChanged() {
        // Moves count only while a gesture is in begin or changed.
        if (status == VoiceTouchManagerStatus.none || status == VoiceTouchManagerStatus.cancel || status == VoiceTouchManagerStatus.lock || status == VoiceTouchManagerStatus.send) {
            return
        }

        status = VoiceTouchManagerStatus.changed

        val  location = touchLocation

        checkAndNotifyLockOrCancelStatus(location)
        // checkAndNotifyLockOrCancelStatus may already have cancelled, and cancelling twice would
        // call cancelRecord again.
        if (status == VoiceTouchManagerStatus.cancel) {
            return
        }

        if (isTouchCanceled(location)) {
            onTouchCancel()
        } else {
            // Lock may have been set just above, and a locked recording no longer reports drag
            // positions.
            if (status == VoiceTouchManagerStatus.lock) {
                return
            }
            touchDelegate?.get()?.touchChanged(location)
        }
    }

    private fun touchEnd() {
        // Releasing the finger after lock leaves recording running, and after a cancel the
        // delegate has already been notified.
        if (status == VoiceTouchManagerStatus.lock) {
            return
        }
        if (status == VoiceTouchManagerStatus.cancel) {
            return
        }
        ressetParametrs()
        touchDelegate?.get()?.touchEnd()
    }

    override fun touchesBegan(point: CGPoint) {
        if (!canContinueTouchVoice()) {
            return
        }
        // Throttle: a begin within 1000 ms of the previous accepted begin is dropped, and the
        // timestamp is not updated, so the window counts from the accepted one.
        if (System.currentTimeMillis() - touchesStartTime < 1000) {
            return
        }
        touchesStartTime = System.currentTimeMillis()
        touchBegin(point)
    }

    override fun touchesEnded() {
        if (!canContinueTouchVoice()) {
            return
        }
        touchEnd()
    }

    override fun touchesMoved(point: CGPoint) {
        if (!canContinueTouchVoice()) {
            return
        }
        touchChanged()
    }

    /**
     * Returns the control view that was hit, or null. The action itself runs only on the second
     * consecutive hit on the same control, as decided by createLastTouchIfNeeded. isSwipe lowers
     * the stop zone by a further 30 dp.
     */
    fun checkViewTouch(point: CGPoint, isSwipe : Boolean = false): ZView? {
        if (isSendButtonClick(point)) {
            createLastTouchIfNeeded(VoiceTouchObject.sendButton)
            if (lastTouch == null) {
                VoiceManager.onSendButtonClick()
            }
            return voiceView?.ui?.microphoneImageView
        } else if (isStopButtonClick(point, isSwipe = isSwipe)) {
            createLastTouchIfNeeded(VoiceTouchObject.stopButton)
            if (lastTouch == null) {
                VoiceManager.stopRecordAndPreparePlayer()
            }
            return voiceView?.ui?.lockView
        } else if (isTrashButtonClick(point)) {
            createLastTouchIfNeeded(VoiceTouchObject.trashButton)
            if (lastTouch == null) {
                VoiceManager.trachVoiceRecord()
            }
            return voiceView?.ui?.toggleTrashView
        }
        return null
    }
}
