/*
 * Builds the subviews of a voice-message player and attaches them to an owning
 * VoiceAudioPlayerView, which is held only weakly. The constructor links a
 * VoiceAudioPlayerViewFrame back to this object and then builds a rounded background view holding
 * a play/pause button, a duration label and an amplitude waveform. That background view is created
 * first because the other three add themselves to it. Frames come from uiFrame both at creation
 * and whenever layoutSubviews runs. Taps and waveform delegate calls go back to the owner if it
 * still exists.
 */
package com.zalrebex.project.voice.ui

import android.content.Context
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.Categories.getMinuteSecond
import com.zalrebex.project.core.ZFramework.Font
import com.zalrebex.project.core.ZFramework.FontManager
import com.zalrebex.project.core.ZFramework.TextAlignment
import com.zalrebex.project.core.ZFramework.UIColor
import com.zalrebex.project.core.ZFramework.UIControlState
import com.zalrebex.project.core.ZFramework.UIImage
import com.zalrebex.project.core.ZFramework.UIManagerSW
import com.zalrebex.project.core.ZFramework.ZButton
import com.zalrebex.project.core.ZFramework.ZLabel
import com.zalrebex.project.core.ZFramework.ZView
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.screens.widget.AudioWaveView.AmplitudeView
import com.zalrebex.project.voice.frames.VoiceAudioPlayerViewFrame
import java.lang.ref.WeakReference

class VoiceAudioPlayerViewUI
{
    var view: WeakReference<VoiceAudioPlayerView>? = null
    lateinit var playerViewUI: ZView
    lateinit var playerViewBckGround: ZView
    lateinit var playPauseButtonUI: ZButton
    lateinit var durationLabelUI: ZLabel
    lateinit var audioWavePlayerUI: AmplitudeView
    
    lateinit var uiFrame: VoiceAudioPlayerViewFrame
    // Must be non-null by the time createAudioWavePlayer runs, which force-unwraps it; passing
    // null to the constructor throws there.
    private val fftList: FloatArray?
    
    constructor(view: VoiceAudioPlayerView?, audioUrl: String, duration: Long, fftList: FloatArray?)
    {
        this.view = WeakReference<VoiceAudioPlayerView>(view)
        uiFrame = VoiceAudioPlayerViewFrame()
        // The frame object refers back to this UI only weakly, so it does not hold a strong
        // reference to the object that owns it.
        uiFrame.ui = WeakReference<VoiceAudioPlayerViewUI>(this)
        this.fftList = fftList
        createUI(audioUrl, duration)
    }
    
    private fun createAudioWavePlayer(audioUrl: String)
    {
        audioWavePlayerUI = AmplitudeView(uiFrame.audioWavePlayerFrame, fftList!!, getContext())
        audioWavePlayerUI.voiceNoPlayColor = UIManagerSW.playerInactiveVoiceColor
        audioWavePlayerUI.voicePlayColor = UIColor.white
        // The delegate is set only if the owner still exists, and it is held weakly so the
        // waveform does not keep the owner alive.
        if (view?.get() != null) audioWavePlayerUI.delegate = WeakReference(view?.get()!!)
        audioWavePlayerUI.drawAmplitude()
        playerViewUI.addView(audioWavePlayerUI)
    }
    
    private fun createDurationLabel()
    {
        durationLabelUI = ZLabel(getContext())
        // Placeholder only: createUI replaces it with the formatted duration once all subviews
        // exist.
        durationLabelUI.text = "00:00"
        durationLabelUI.setFrame(uiFrame.durationLabelFrame)
        durationLabelUI.textColor = UIColor.white
        durationLabelUI.textAlignment = TextAlignment.right
        durationLabelUI.setClipsToBounds(true)
        durationLabelUI.setBackgroundColor(UIColor.clear)
        durationLabelUI.font = Font(FontManager.fontDisplayRegular(), 16f)
        playerViewUI.addView(durationLabelUI)
    }
    
    private fun createPlayPauseButton()
    {
        val image = UIImage(R.drawable.play_rec_voice)
        playPauseButtonUI = ZButton(CGRect(), getContext())
        playPauseButtonUI.setImage(image, UIControlState.normal)
        playPauseButtonUI.addTarget {
            // Playback is blocked while a call session is active
            if (AVSession.hasActiveSession()) return@addTarget
            // The owner is looked up on each tap, so a tap after the owner has been collected does
            // nothing.
            view?.get()?.onPlayPauseButton()
        }
        playPauseButtonUI.setFrame(uiFrame.playPauseButtonFrame)
        playerViewUI.addView(playPauseButtonUI)
    }
    
    private fun createPlayerView()
    {
        playerViewUI = ZView(uiFrame.playerViewFrame, getContext())
        playerViewUI.setBackgroundColor(UIManagerSW.voiceMicBackground)
        // If the owner is already gone, the background view is still built but is attached to
        // nothing.
        view?.get()?.addView(playerViewUI)
    }
    
    private fun createUI(url: String, duration: Long)
    {
        // Order matters: the later three builders add their views to playerViewUI, and reading
        // that lateinit field before it is assigned throws.
        createPlayerView()
        createPlayPauseButton()
        createDurationLabel()
        createAudioWavePlayer(url)
        durationLabelUI.text = duration.getMinuteSecond()
    }
    
    // These getters are valid once the constructor returns, because createUI assigns every
    // lateinit view field.
    val audioWavePlayer: AmplitudeView get()
    {
        return audioWavePlayerUI
    }
    
    val durationLabel: ZLabel get()
    {
        return durationLabelUI
    }
    
    val playPauseButton: ZButton get()
    {
        return playPauseButtonUI
    }
    
    val mainView: ZView? get()
    {
        return view?.get()
    }
    
    fun getContext(): Context
    {
        // Falls back to the application context when the owning view is gone
        if(view?.get() != null) return view?.get()?.getContext()!!
        return MainApplication.getMainContext()
    }
    
    fun layoutSubviews()
    {
        playerViewUI.setFrame(uiFrame.playerViewFrame)
        // Half the height rounds the ends into semicircles. For example, a height of 40 gives a
        // radius of 20. This runs after setFrame so that it uses the new height.
        playerViewUI.layer.cornerRadius = playerViewUI.getFrame().size.height / 2
        playPauseButtonUI.setFrame(uiFrame.playPauseButtonFrame)
        durationLabelUI.setFrame(uiFrame.durationLabelFrame)
        audioWavePlayerUI.setFrame(uiFrame.audioWavePlayerFrame)
    }
}
