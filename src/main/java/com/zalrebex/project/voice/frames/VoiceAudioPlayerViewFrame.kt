/*
 * Computes layout rectangles for an audio player view from a UI object held through a
 * WeakReference, so the frame object does not keep that UI alive. Each rectangle is rebuilt on
 * every access, and most return an empty CGRect once the UI is gone. playerViewFrame, a 32dp strip
 * centered vertically in mainView, positions the duration label and the wave player.
 * audioWavePlayerFrame reads the current frames of the play button and the duration label, so
 * those two should be laid out before the wave player.
 */
package com.zalrebex.project.voice.frames

import com.zalrebex.project.core.ZFramework.UIControlState
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.getDp
import com.zalrebex.project.voice.VoiceButtonConstant
import com.zalrebex.project.voice.ui.VoiceAudioPlayerViewUI
import java.lang.ref.WeakReference

class VoiceAudioPlayerViewFrame {
    var ui: WeakReference<VoiceAudioPlayerViewUI>? = null

    val durationLabelFrame: CGRect get() {
        val ui = this.ui?.get() ?: return CGRect()
        // sizeToFit runs before the width is read so the rect follows the current text; reading
        // this property resizes the label.
        ui.durationLabel.sizeToFit()

        val rect = CGRect()
        rect.size.height = getDp(30f)
        rect.size.width = ui.durationLabel.frame.width + getDp(4)
        // Right-aligned: a player width of 300 and a rect width of 40 give x = 260 minus the
        // margin.
        rect.origin.x = playerViewFrame.width - rect.size.width - VoiceButtonConstant.DURATION_LABLE_LEFT_MARGINE
        rect.origin.y = playerViewFrame.height / 2 - rect.size.height / 2
        return rect
    }

    val audioWavePlayerFrame: CGRect get() {
        val ui = this.ui?.get() ?: return CGRect()
        val leftMargine = getDp(15f)
        val rect = CGRect()
        // Space left after the button's right edge and the label: frame width 300, button maxX 50
        // and label width 40 leave 210, before the 15dp margin is taken off.
        val width = getFrame().width - ui.playPauseButton.frame.maxX - ui.durationLabel.frame.width
        rect.size.width = width - leftMargine
        rect.size.height = getDp(30f)
        rect.origin.x = ui.playPauseButton.frame.maxX
        rect.origin.y = (playerViewFrame.height - rect.size.height) / 2
        return rect
    }

    fun getAudioWaveFrame(): CGRect {
        val ui = this.ui?.get() ?: return CGRect()
        val waveX = 0f
        val waveHeight = getDp(16f)
        val waveWidth = ui.audioWavePlayer.frame.width
        // Centers a 16dp band inside the wave player; x stays 0, so the band starts at the wave
        // player's left edge in its own coordinates.
        val waveY = (ui.audioWavePlayer.frame.height - waveHeight) / 2
        val rect = CGRect()
        rect.size.width = waveWidth
        rect.size.height = waveHeight
        rect.origin.x = waveX
        rect.origin.y = waveY
        return rect
    }

    val playerViewFrame: CGRect get() {
        val width = getBounds().width
        val height = getDp(32f)
        // Without a UI the height falls back to 0, so y becomes minus 16dp.
        val y = ((ui?.get()?.mainView?.frame?.size?.height ?: 0f) - height) / 2
        val rect = CGRect()
        rect.size.width = width
        rect.size.height = height
        rect.origin.y = y
        return rect
    }

    fun getBounds(): CGRect {
        return ui?.get()?.mainView?.bounds ?: CGRect()
    }

    val playPauseButtonFrame: CGRect get() {
        val ui = this.ui?.get() ?: return CGRect()
        // Width comes from the normal-state icon; with no icon the button is only as wide as the
        // left margin.
        val playpauseIcon = ui.playPauseButton.image(UIControlState.normal)
        val width = playpauseIcon?.size?.width ?: 0f
        val increasedWidth = width + VoiceButtonConstant.PLAY_PAUSE_LEFT_MARGINE

        val rect = CGRect()
        rect.size.width = increasedWidth
        rect.size.height = playerViewFrame.height
        return rect
    }

    fun getFrame(): CGRect {
        return ui?.get()?.mainView?.frame ?: CGRect()
    }

}
