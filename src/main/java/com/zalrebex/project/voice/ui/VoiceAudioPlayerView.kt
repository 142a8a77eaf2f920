/*
 * Plays back a recorded voice clip through a VoicePlayManager and shows it with a play/pause
 * button, a time label and an amplitude waveform held in a VoiceAudioPlayerViewUI. prepareForPlay
 * builds that UI on its first call and is the only place that sets this view as the manager's
 * delegate, so onPlayTimeChanged and playFinish come from the manager only after it. The isPlaying
 * and isPaused flags gate play, pause and stop so that repeated calls are ignored. Each transition
 * updates the button image and label and notifies the weakly held delegate, and the one-line
 * callback methods forward into these same transitions.
 */
package com.zalrebex.project.voice.ui

import android.content.Context
import android.graphics.Canvas
import com.zalrebex.project.R
import com.zalrebex.project.core.Categories.getMinuteSecond
import com.zalrebex.project.core.ZFramework.AnimationManager
import com.zalrebex.project.core.ZFramework.UIControlState
import com.zalrebex.project.core.ZFramework.UIImage
import com.zalrebex.project.core.ZFramework.ZView
import com.zalrebex.project.items.conversationAdapterItems.BaseMediaView
import com.zalrebex.project.screens.widget.AudioWaveView.AmplitudeView
import com.zalrebex.project.screens.widget.AudioWaveView.AmplitudeViewDelegate
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.voice.delegates.VoiceAudioPlayerViewDelegate
import com.zalrebex.project.voice.delegates.VoicePlayManagerDelegate
import com.zalrebex.project.voice.managers.VoiceManager
import com.zalrebex.project.voice.managers.VoicePlayManager
import java.lang.ref.WeakReference

class VoiceAudioPlayerView(context: Context): ZView(context), AmplitudeViewDelegate, VoicePlayManagerDelegate {

    /**
     * Held weakly, so an owner that has been collected simply stops receiving play, pause and stop
     * notices.
     */
    var delegate: WeakReference<VoiceAudioPlayerViewDelegate>? = null
    /**
     * Null until the first prepareForPlay; the ?. calls skip UI work before then, but
     * getVisualiserView and sliderTapped use !! and throw.
     */
    private var ui: VoiceAudioPlayerViewUI? = null
    private val voicePlayerManager = VoicePlayManager()
    /**
     * Set only by setId; prepareForPlay does not change it.
     */
    private var _id = ""
    private val emotionsButtonSize = ProjectUtils.dpToPx(24)
    private val emotionsButtonPadding = ProjectUtils.dpToPx(5)

    /**
     * Integer division truncates, so value 45 with divisor 120 gives 4500 / 120 = 37, and a zero
     * divisor yields 0.
     */
    private fun getPercents(divisor: Int, value: Int): Int {
        return if (divisor == 0) 0
        else value * 100 / divisor
    }

    /**
     * Multiplies before dividing so precision is kept: 15000 of a 60000 duration gives 25.
     */
    private fun getPlayedPercentByTime(time: Long): Int {
        return (time * 100 / voicePlayerManager.fileDuration).toInt()
    }

    fun close() {
        val view = ui?.let {
            it.playerViewUI
        }

        // The != false test returns both when there is no UI (null) and when the player is already
        // hidden (true).
        if (view?.isHidden != false) {
            return
        }

        voicePlayerManager.resset()
        voicePlayerManager.stop()

        // The completion block restores alpha to 1 while hiding the player, so it is opaque the
        // next time it is shown.
        AnimationManager.animate(0.3f, 0f, 0.6f, 6f, {
            this.ui?.playerViewUI?.setAlpha(0f)
        }, {
            this.ui?.playerViewUI?.setAlpha(1f)
            this.ui?.playerViewUI?.isHidden = true
        })
    }

    /**
     * Same guard and end state as close, but it neither animates nor touches the manager.
     */
    fun closeWOAnimation() {
        val view = ui?.let {
            it.playerViewUI
        }

        if (view?.isHidden != false) {
            return
        }

        this.ui?.playerViewUI?.setAlpha(1f)
        this.ui?.playerViewUI?.isHidden = true
    }

    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)
    }

    fun getVoiceId(): String {
       return _id
    }

    fun getVisualiserView(): AmplitudeView {
        return ui!!.audioWavePlayerUI
    }

    fun isPlayerMode(): Boolean {
        val ui = if (ui != null && ui?.playerViewUI != null) ui else null
        // Any alpha below 1 counts as not being in player mode.
        return ui?.playerViewUI?.isHidden == false && ui?.playerViewUI?.getAlpha() == 1f
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        ui?.layoutSubviews()
    }

    fun onPlayPauseButton() {
        if (isPlaying) {
            pause()
        } else {
            play()
        }
    }

    /**
     * Copies the duration along with the position each time, so progress is drawn against the
     * current file length.
     */
    override fun onPlayTimeChanged(time: Long) {
        ui?.durationLabelUI?.text = time.getMinuteSecond()
        ui?.audioWavePlayerUI?.fileDuration = voicePlayerManager.fileDuration
        ui?.audioWavePlayerUI?.currentTime = time
    }

    /**
     * After play, pause or stop, the two flags are never both true: pause swaps playing for
     * paused, and stop clears both.
     */
    var isPlaying = false
    private var isPaused = false

    fun pause() {
        if (!isPlaying || isPaused) {
            return
        }
        isPaused = true
        isPlaying = false
        ui?.playPauseButtonUI?.setImage(UIImage(R.drawable.play_rec_voice), UIControlState.normal)
        voicePlayerManager.pause()
        delegate?.get()?.onVoiceAudioPlayerPause()
    }

    fun play() {
        // Only returns while actively playing; from paused or stopped it resumes at the manager's
        // pausedTime.
        if (isPlaying && !isPaused) {
            return
        }
        // Stops other media on the shared record service so two sources do not play at once.
        if (BaseMediaView.recordService.isMediaPlaying()) {
            BaseMediaView.recordService.stopMedia()
        }
        isPlaying = true
        isPaused = false
        voicePlayerManager.play(voicePlayerManager.pausedTime)
        var currentTime = voicePlayerManager.currentTime
        ui?.audioWavePlayerUI?.currentTime = currentTime
        ui?.audioWavePlayerUI?.isUserInteractionEnabled = false
        ui?.durationLabelUI?.text = currentTime.getMinuteSecond()
        ui?.playPauseButtonUI?.setImage(UIImage(R.drawable.pause_rec_voice), UIControlState.normal)
        // Reshows the player in case close or closeWOAnimation hid it.
        ui?.playerViewUI?.isHidden = false
        delegate?.get()?.onVoiceAudioPlayerPlay()
    }

    override fun playFinish() {
        stop()
    }

    /**
     * A built UI is reused: it is shown again, given the latest recorded amplitudes and labelled
     * with the full length. Otherwise the UI is built from the prepared audio and this view
     * subscribes to the manager.
     */
    fun prepareForPlay(id: String) {
        voicePlayerManager.prepare(id)
        if (ui != null) {
            ui?.playerViewUI?.isHidden = false
            ui?.audioWavePlayerUI?.voiceAmplitudes = VoiceManager.voiceRecorderManager.recordFFTlist
            ui?.audioWavePlayerUI?.drawAmplitude()

            val time = voicePlayerManager.fileDuration

            ui?.durationLabelUI?.text = time.getMinuteSecond()

            return
        }

        ui = VoiceAudioPlayerViewUI(this, voicePlayerManager.audioUrl, voicePlayerManager.fileDuration, VoiceManager.voiceRecorderManager.recordFFTlist)
        voicePlayerManager.delegate = WeakReference(this)
    }

    fun setId(newValue: String) {
        _id = newValue
        voicePlayerManager.prepare(newValue)
    }

    /**
     * Seeks the manager to the position picked on the waveform; the UI must already be built.
     */
    override fun sliderTapped() {
        val currentTime = ui!!.audioWavePlayerUI.currentTime
        voicePlayerManager.currentTime = currentTime
        ui?.durationLabelUI?.text = currentTime.getMinuteSecond()
    }

    fun stop() {
        // Ignoring an already stopped state means that playFinish, the error callback and the stop
        // callback notify the delegate only once.
        if (!isPlaying && !isPaused) {
            return
        }
        isPlaying = false
        isPaused = false
        ui?.playPauseButtonUI?.setImage(UIImage(R.drawable.play_rec_voice), UIControlState.normal)
        ui?.audioWavePlayerUI?.isUserInteractionEnabled = false
        voicePlayerManager.stop()
        // Shows the total length again and resets waveform progress to 0 before redrawing.
        val time = voicePlayerManager.fileDuration
        ui?.durationLabelUI?.text = time.getMinuteSecond()
        ui?.audioWavePlayerUI?.percent = 0
        ui?.audioWavePlayerUI?.drawAmplitude()
        delegate?.get()?.onVoiceAudioPlayerStop()

    }

    /** Shows the play or pause image that matches the playing state. */
    fun updateStatePlay() {
        ui?.playPauseButtonUI?.setImage(UIImage(if (isPlaying) R.drawable.pause_rec_voice else R.drawable.play_rec_voice), UIControlState.normal)
    }

    fun playPausePlayer() = onPlayPauseButton()

    fun pausePlayRecord() = pause()

    fun resumePlayRecord() = play()

    /**
     * The error and stop callbacks share stop's guard, so they do nothing when playback is already
     * stopped.
     */
    fun onPlayerCallbackError(error: String?) = stop()

    fun onPlayerCallbackPlaying() = updateStatePlay()

    fun onPlayerCallbackOnStop() = stop()

    fun onPlayerCallbackComplete() = playFinish()

    /** A null text leaves the label as it is. */
    fun onPlayerMessageUpdate(s: String?) {
        s?.let { ui?.durationLabelUI?.text = it }
    }

    fun onPlayerDuration(duration: Int) {
        ui?.durationLabelUI?.text = duration.toLong().getMinuteSecond()
    }

    /**
     * Resets only the manager and leaves the flags, button and label as they are.
     */
    fun stopPlayer() {
        voicePlayerManager.stop()
        voicePlayerManager.resset()
    }
}
