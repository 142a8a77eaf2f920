/*
 * Coordinates voice-message recording in a conversation screen. It acts as delegate for both the
 * VoiceTouchGestureRecognizer and the VoiceRecorderManager. It forwards their touch, level and
 * time events to a lazily created VoiceRecordView, and tracks progress in VoiceManagerState.
 * startManager must run before touches arrive, and stopManager undoes it; an isStartManager flag
 * makes repeated calls of either one return early. A recording ends by being sent, trashed,
 * cancelled or turned into a player clip. Clips shorter than one second are deleted instead of
 * sent, and a sent clip reaches the delegate as a VoiceTransferModelParametrs.
 */
package com.zalrebex.project.voice.managers

import android.content.pm.ActivityInfo
import android.view.View
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.FileWorker.VoiceTransferModelParametrs
import com.zalrebex.project.core.ZFramework.ZFileManager
import com.zalrebex.project.core.ZFramework.ZView
import com.zalrebex.project.core.gifs.CGPoint
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.managers.ImpactFeedbackGeneratorManager
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.Path.PathType
import com.zalrebex.project.core.utils.onGlobalThread
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.voice.VisualizerHelper
import com.zalrebex.project.voice.VoiceButtonOptions
import com.zalrebex.project.voice.animations.VoiceAnimations
import com.zalrebex.project.voice.delegates.VoiceManagerDelegate
import com.zalrebex.project.voice.delegates.VoiceRecorderManagerDelegate
import com.zalrebex.project.voice.delegates.VoiceTouchManagerDelegate
import com.zalrebex.project.voice.enums.VoiceManagerState
import com.zalrebex.project.voice.ui.VoiceRecordView
import java.lang.ref.WeakReference

/**
 * One shared instance serves as the NotificationCenter observer key and as the weak delegate of
 * the recognizer and recorder, so its fields persist across conversation screens.
 */
object VoiceManager : VoiceTouchManagerDelegate, VoiceRecorderManagerDelegate {

    val option = VoiceButtonOptions()

    var touchGesture: VoiceTouchGestureRecognizer? = null

    private var voiceView: VoiceRecordView? = null

    var voiceRecorderManager: VoiceRecorderManager = VoiceRecorderManager()

    /**
     * Set to recording in startRecord, lockRecording in onVoiceLock and player in
     * stopRecordAndPreparePlayer; each ending path returns it to none.
     */
    var state: VoiceManagerState = VoiceManagerState.none

    /**
     * Names the voice file through PathManager, so the duration checks must read the same id the
     * recorder was prepared with.
     */
    private var id: String = ""

    /**
     * Held weakly so this process-wide object does not keep a closed screen alive; once collected,
     * sendVoice is skipped and getVoiceView falls back to the application context.
     */
    private var delegateRef: WeakReference<VoiceManagerDelegate>? = null

    var delegate: WeakReference<VoiceManagerDelegate>?
        get() = delegateRef
        set(value) { delegateRef = value }

    private var isStartManager = false
    /**
     * class initialization when open conversation
     */
    fun startManager(delegate: VoiceManagerDelegate) {
        // The delegate is replaced even when already started, so the newest screen receives
        // sendVoice while the guard below prevents duplicate setup.
        this.delegate = WeakReference(delegate)
        if (isStartManager) return
        isStartManager = true
        addObserver()
        // Detaches the old recognizer before replacing it so it no longer calls back here.
        touchGesture?.touchDelegate = null
        touchGesture = VoiceTouchGestureRecognizer()
        touchGesture?.touchDelegate = WeakReference(this)
        touchGesture?.startTouchManager()
        voiceRecorderManager.delegate = WeakReference(this)
        enableTouch()
        state = VoiceManagerState.none
    }
    /**
     * Class deinitialization when close conversation
     */
    fun stopManager() {
        if (!isStartManager) return
        isStartManager = false
        // An active recording or player is cancelled before the view is dropped, so the next
        // getVoiceView builds a fresh one.
        if (state != VoiceManagerState.none) voiceView?.cancelVoiceRecord {}
        voiceView?.removeFromSuperview()
        voiceView = null
        touchGesture?.stopTouchManager()
        voiceRecorderManager.resset()
        enableTouch()
        state = VoiceManagerState.none
        // Pairs with addObserver; without it the background callback keeps firing after the
        // conversation closes.
        NotificationCenter.removeObserver(VoiceManager)
    }
    /**
     * Add NotificationCenter observer
     */
    private fun addObserver() {
        NotificationCenter.addObserver(VoiceManager, NotificationCenter.NotificationType.BECOME_BACKGROUND) {
            appDidBecomeBackground()
        }
    }

    fun appDidBecomeBackground() {
        if (isRecording()) {
            // While the proximity sensor session is active, recording continues in the background.
            if (ConversationManager.conversationScreenRef?.get()?.chatSensor?.proximityStarted == true) return
            // Animations are switched off just for this stop, so the view changes without
            // animating, then switched back on.
            VoiceAnimations.canAnimateViews = false
            stopRecordAndPreparePlayer()
            VoiceAnimations.canAnimateViews = true
        }
    }

    /**
     * Built once and cached, so the frame is computed only at creation and later bottom sheet
     * changes do not move an existing view.
     */
    fun getVoiceView(): VoiceRecordView {
        if (voiceView == null) {
            val voiceViewFrame = getVoiceViewFrame()
            val context = delegate?.get()?.getContextForVoiceView() ?: MainApplication.getMainContext()
            voiceView = VoiceRecordView(voiceViewFrame, context)
        }
        return voiceView!!
    }

    /**
     * Takes width from the bottom sheet frame, subtracts the 2 dp padding from the height, and
     * offsets y by the app bar height plus half the padding. For example, if getDp(2f) gives 2 and
     * the values are voiceViewHeight 60, y position 10 and app bar 56, the result has height 58
     * and y 67. Missing screen values count as zero, and the frame is then oriented against the
     * sheet bounds.
     */
    private fun getVoiceViewFrame(): CGRect {
        val totlaHeight = ConversationManager.conversationScreenRef?.get()?.appBarHeight ?: 0
        val voiceBottomPadding = getDp(2f)
        val height = ConversationManager.conversationScreenRef?.get()?.bottomSheet?.voiceViewHeight ?: 0
        val yPadding = ConversationManager.conversationScreenRef?.get()?.bottomSheet?.voiceVieYPosition ?: 0.0f
        val rect = CGRect()
        rect.size.width = ConversationManager.conversationScreenRef?.get()?.bottomSheet?.frame?.width ?: 0.0f
        rect.size.height = height - voiceBottomPadding
        rect.origin.y = yPadding + totlaHeight
        rect.origin.y += voiceBottomPadding / 2
        return OrientationManager.getOrientedFrame(rect, CGRect(0.0f, 0.0f, (ConversationManager.conversationScreenRef?.get()?.bottomSheet?.width ?: 0).toFloat(), (ConversationManager.conversationScreenRef?.get()?.bottomSheet?.height ?: 0).toFloat()))
    }

    fun disableTouch() {
        touchGesture?.isEnabled = false
    }

    fun enableTouch() {
        touchGesture?.isEnabled = true
    }

    fun checkViewTouch(point: CGPoint, touched: Boolean = false): ZView? {
        return touchGesture?.checkViewTouch(point, touched)
    }

    //Start voice jop

    fun startRecord() {
        Log.i("VoiceManager","startRecord")
        // Repeated touch begins are ignored while already capturing.
        if (voiceRecorderManager.isRecording) return

        // Locked for the recording; the send, trash and cancel paths set it back to UNSPECIFIED.
        ConversationManager.conversationScreenRef?.get()?.activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
        ConversationManager.conversationScreenRef?.get()?.bottomSheet?.startVoiceJob()

        state = VoiceManagerState.recording
        ImpactFeedbackGeneratorManager.playLight()

        // The id must be set before prepareToRecord so the recorder writes to this message's path.
        setNewId()
        voiceRecorderManager.prepareToRecord()
        // Capture starts only in the view's callback; with no view nothing records, although state
        // already reads recording.
        voiceView?.startRecording {
            voiceRecorderManager.record()
        }
    }

    fun pauseAudioPlayer() {
        val player = voiceView?.ui?.audioPlayerUI
        player?.pause()
    }

    private fun setNewId() {
        id = "msgId" + System.currentTimeMillis()
        voiceView?.setId(id)
        voiceRecorderManager.prepare(id)
    }
    //stop voice jop
    fun stopRecord() {
        voiceView?.stopRecording { ressetVoiceViewFrames() }
        enableTouch()
        state = VoiceManagerState.none
        recordingStoped()
        ImpactFeedbackGeneratorManager.playHeavy()
        touchGesture?.ressetParametrs()
    }

    fun stopRecordAndPreparePlayer() {
        // Player state is set before the length check; a clip under one second goes to
        // cancelRecord, which resets state and removes the file.
        state = VoiceManagerState.player
        disableTouch()
        recordingStoped()
        if (canContinueVoiceAction()) {
            voiceView?.startPlayer()
        } else {
            ImpactFeedbackGeneratorManager.playHeavy()
            cancelRecord()
        }
    }

    private fun canContinueVoiceAction(): Boolean {
        val path = PathManager.getMessagePath(id, PathType.voice)
        // The file duration is divided by 1000 and read as seconds, so a 950 ms file gives 0.95
        // and fails.
        val duration = ZFileManager.getFileDuration(path) / 1000f
        return (duration >= 1)
    }

    fun trachVoiceRecord() {
        enableTouch()
        state = VoiceManagerState.none
        voiceView?.trashVoiceRecord { ressetVoiceViewFrames() }
        recordingStoped()
        // Unlike cancelRecord, this does not remove the record file.
        voiceRecorderManager.stopManager()
        touchGesture?.ressetParametrs()
        ConversationManager.conversationScreenRef?.get()?.bottomSheet?.changeSendButtonVisability(false)
        ConversationManager.conversationScreenRef?.get()?.bottomSheet?.stopVoiceJob()

        // Only a locked orientation is released; any other requested orientation is left as is.
        if (ConversationManager.conversationScreenRef?.get()?.activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
            ConversationManager.conversationScreenRef?.get()?.activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    fun recordingStoped() {
        voiceRecorderManager.stopRecorder()
    }

    internal fun ressetVoiceViewFrames() {
        if (state != VoiceManagerState.none) {
        }
    }

    val playerIsPlaying: Boolean
        get() = (isPlayerRecording() && voiceView?.ui?.audioPlayer?.isPlaying == true)

    fun isRecording(): Boolean = voiceRecorderManager.isRecording

    fun isPlayerRecording(): Boolean = voiceView?.ui?.audioPlayer?.isPlayerMode() == true

    fun managerIsStarting(): Boolean = isStartManager

    val recordedFilePath: String
        get() = voiceRecorderManager.recordFilePath
    val recordedFileUrl: String
        get() = voiceRecorderManager.recordFileUrl

    // VoiceTouchManagerDelegate
    override fun touchBegin(point: CGPoint) {
        // While the view is in player mode, touches cannot start a new recording.
        if (voiceView != null && (voiceView?.isPlayerMode() == true)) return
        voiceView?.touchBegin(point)
        startRecord()
    }

    override fun touchChanged(point: CGPoint) {
        if (voiceView != null && (voiceView?.isPlayerMode() == true)) return
        voiceView?.touchChange(point)
    }

    override fun touchEnd() {
        onSendButtonClick()
    }

    override fun touchAnimationProgress(progress: Float) {
        voiceView?.touchAnimation(progress)
    }

    override fun cancelRecord() {
        voiceView?.cancelVoiceRecord { ressetVoiceViewFrames() }
        // Unlike trash and send, orientation is reset here without checking for the lock.
        ConversationManager.conversationScreenRef?.get()?.activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        enableTouch()
        state = VoiceManagerState.none
        recordingStoped()
        voiceRecorderManager.stopManager()
        voiceRecorderManager.removeRecordFile()
        touchGesture?.ressetParametrs()
    }

    /**
     * With the recognizer disabled, lifting the finger no longer sends; sending then comes from
     * onSendButtonClick.
     */
    override fun onVoiceLock() {
        state = VoiceManagerState.lockRecording
        voiceView?.onVoiceLock()
        disableTouch()
        hideKeyboard()
    }

    override fun onSendButtonClick() {
        voiceView?.onSend { ressetVoiceViewFrames() }
        // getVoiceView creates the view if it is missing, unlike the null-safe calls around it.
        getVoiceView().ui.audioPlayer?.stop()
        enableTouch()
        state = VoiceManagerState.none
        // The recorder is stopped before sendAudio measures the file.
        recordingStoped()
        sendAudio()
        touchGesture?.ressetParametrs()
        ConversationManager.conversationScreenRef?.get()?.bottomSheet?.changeSendButtonVisability(false)

        if (ConversationManager.conversationScreenRef?.get()?.activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LOCKED) {
            ConversationManager.conversationScreenRef?.get()?.activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        ConversationManager.conversationScreenRef?.get()?.bottomSheet?.stopVoiceJob()
    }

    override fun onNewAveragePower(averagePower: Float, peakPower: Float) {
        voiceView?.onNewAveragePower(averagePower, peakPower)
    }

    override fun onRecordTimeChanged(time: Long) {
        voiceView?.onRecordTimeChanged(time)
    }

    //CALL
    fun onCallStart() {
        // Handled like going to the background: recording stops, and the clip is kept for playback
        // if it is long enough.
        if (!isRecording()) return
        VoiceAnimations.canAnimateViews = false
        stopRecordAndPreparePlayer()
        VoiceAnimations.canAnimateViews = true
    }

    fun onCallShow() {
        voiceView?.hideSendButton()
    }

    fun onCallClosed() {
        voiceView?.showSendButton()
    }

    private fun hideKeyboard() {
        // Returns early unless the keyboard or the emoji panel is showing.
        if (ConversationManager.conversationScreenRef?.get()?.bottomSheet?.keyboardIsOpen != true && ConversationManager.conversationScreenRef?.get()?.bottomSheet?.chatSmilesView?.visibility != View.VISIBLE) return
        ConversationManager.conversationScreenRef?.get()?.bottomSheet?.keyboardIsOpen = false
        ConversationManager.conversationScreenRef?.get()?.hideKeyPad(ConversationManager.conversationScreenRef?.get()?.bottomSheet?.messageInput)
        ConversationManager.conversationScreenRef?.get()?.bottomSheet?.backToFirstState()
    }

    private fun sendAudio() {
        val path = PathManager.getMessagePath(id, PathType.voice)
        val duration = ZFileManager.getFileDuration(path)/ 1000f
        // For example, 800 ms gives 0.8, so the file is deleted and a fresh id is prepared instead
        // of sending.
        when {
            duration < 1 -> {
                setNewId()
                ZFileManager.removeFile(path)
                ImpactFeedbackGeneratorManager.playHeavy()
            }
            else -> {
                // Fifty samples are requested for the waveform; an empty result also discards the
                // file.
                val amplitudes = VisualizerHelper.getVoiceAmplituded(50)
                if (amplitudes.isEmpty()) {
                    ZFileManager.removeFile(path)
                    setNewId()
                    return
                }
                val amps = amplitudes.contentToString()

                val voiceModel = VoiceTransferModelParametrs()
                // The path comes from the recorder, while the duration was measured on the
                // PathManager path for the same id.
                voiceModel.path = voiceRecorderManager.recordFilePath
                voiceModel.duration = duration.toString()
                voiceModel.msgId = id
                voiceModel.amplitudes = amps

                // The id is renewed right after posting, so the next recording gets its own path.
                onGlobalThread { delegate?.get()?.sendVoice(voiceModel) }
                setNewId()
            }
        }
    }
}
