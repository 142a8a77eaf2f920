/*
 * Shows a round microphone button whose image view fills the bounds, with a looping animation and
 * a translucent circular wave around it while recording. play() reveals both and grows them from
 * zero size to full size, and stop() collapses the wave and hides both. While playing, setting
 * wavePower resizes the wave to 120dp plus a power clamped to 1–10dp. The frame setter re-centres
 * the animation, the image and, when playing, the wave whenever the button's frame changes.
 */
package com.zalrebex.project.voice.ui

import android.content.Context

import com.zalrebex.project.dp
import com.zalrebex.project.core.ZFramework.AnimationManager
import com.zalrebex.project.core.ZFramework.UIColor
import com.zalrebex.project.core.ZFramework.UIImage
import com.zalrebex.project.core.ZFramework.UIManagerSW
import com.zalrebex.project.core.ZFramework.UIViewContentMode
import com.zalrebex.project.core.ZFramework.ZAnimationView
import com.zalrebex.project.core.ZFramework.ZImageView
import com.zalrebex.project.core.ZFramework.ZView
import com.zalrebex.project.core.gifs.CGRect

class VoiceRecButton(context: Context) : ZView(context) {

    private lateinit var imageView: ZImageView
    private lateinit var cycleTransparentWaveView: ZView
    private var voiceAnimation: ZAnimationView? = null
    private val minWavePower = 1f.dp
    private val maxWavePower = 10f.dp
    /**
     * Backing value for wavePower; only correctMinMaxOfWavePower writes it, so it stays within
     * minWavePower..maxWavePower.
     */
    private var _wavePower: Float = 5f.dp
    var wavePower: Float
        get() = _wavePower
        set(value) {
            // A new value is stored and applied only while the wave is shown and playing;
            // otherwise the assignment leaves _wavePower unchanged.
            if (_wavePower != value) {
                if (!cycleTransparentWaveView.isHidden && isPlaying) {
                    correctMinMaxOfWavePower(value)
                    setCycleTransparentWaveViewFrame()
                }
            }
        }
    private var isPlaying = false

    fun getImage(): UIImage? {
        return imageView.image
    }

    fun setImage(value: UIImage?) {
        imageView.image = value
    }

    override var frame: CGRect
        get() = super.frame
        set(newValue) {
            super.frame = newValue

            // voiceAnimation is created first in init, so this early return covers frame
            // assignments made before the child views exist.
            if (voiceAnimation == null) {
                return
            }

            // A hidden animation keeps the zero-size frame at its current origin, so play() can
            // still grow it from there.
            if (!voiceAnimation!!.isHidden) {
                voiceAnimation?.frame = voiceAnimationFrame
            } else {
                voiceAnimation?.frame = voiceAnimationFrameBeforeAnimation
            }

            imageView.frame = imageViewFrame
            // Half the height makes the image view a circle when the button is square.
            imageView.layer.cornerRadius = imageView.frame.height / 2

            if (!cycleTransparentWaveView.isHidden && isPlaying) {
                setCycleTransparentWaveViewFrame()
            }
        }

    /**
     * Clamps to the dp range, e.g. 12dp becomes 10dp and 0.5dp becomes 1dp.
     */
    private fun correctMinMaxOfWavePower(value: Float) {
        if (value > maxWavePower) {
            _wavePower = maxWavePower
        } else if (value < minWavePower) {
            _wavePower = minWavePower
        } else {
            _wavePower = value
        }
    }

    private fun createCycleTransparentWaveView() {
        // Starts at the button's bounds; play() resizes it before it is ever shown.
        cycleTransparentWaveView = ZView(bounds, context)
        cycleTransparentWaveView.backgroundColor = UIManagerSW.transparencyVoiceMicBackground
        cycleTransparentWaveView.layer.cornerRadius = cycleTransparentWaveView.frame.height / 2
        cycleTransparentWaveView.layer.masksToBounds = true
        cycleTransparentWaveView.isHidden = true
        addView(cycleTransparentWaveView)
    }

    init {
        backgroundColor = UIColor.clear
        // Creation order matters: the frame setter dereferences imageView and
        // cycleTransparentWaveView once voiceAnimation is non-null.
        createVoiceCyrcleAnimation()
        createImageView()
        createCycleTransparentWaveView()
    }

    override fun layoutSubviews() {
        super.layoutSubviews()
        if (!isHidden) {
            imageView.frame = imageViewFrame
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (!isHidden) {
            imageView.frame = imageViewFrame
        }
    }

    /**
     * The image always fills the button's own bounds.
     */
    private val imageViewFrame: CGRect
        get() {
            return bounds
        }

    /**
     * Fixed 133×146dp and centred on the button, so on a 100dp button origin.x is (100 − 133) / 2
     * = −16.5dp and it spills past the edges.
     */
    private val voiceAnimationFrame: CGRect
        get() {
            val frame = CGRect()
            frame.size.width = 133f.dp
            frame.size.height = 146f.dp
            frame.origin.x = (this.frame.size.width - frame.size.width) / 2
            frame.origin.y = (this.frame.size.height - frame.size.height) / 2
            return frame
        }

    /**
     * Zero size at the animation's current origin, or (0, 0) if it has no frame yet.
     */
    private val voiceAnimationFrameBeforeAnimation: CGRect
        get() {
            val frame = CGRect()
            frame.size.width = 0f.dp
            frame.size.height = 0f.dp
            frame.origin.x = voiceAnimation?.frame?.origin?.x ?: 0f
            frame.origin.y = voiceAnimation?.frame?.origin?.y ?: 0f
            return frame
        }

    private fun createImageView() {
        imageView = ZImageView(bounds, context)
        imageView.contentMode = UIViewContentMode.center
        imageView.backgroundColor = UIManagerSW.voiceMicBackground
        imageView.layer.cornerRadius = imageView.frame.height / 2
        imageView.layer.masksToBounds = true
        addView(imageView)
    }

    private fun createVoiceCyrcleAnimation() {
        voiceAnimation = ZAnimationView("voice_final", context)
        voiceAnimation?.loopAnimation = true
        voiceAnimation?.isHidden = true
        addView(voiceAnimation!!)
    }

    private fun setCycleTransparentWaveViewFrame() {
        // With the default 5dp power the circle is 125dp across; centring subtracts that from the
        // button width and halves it.
        val size: Float = 120.dp + wavePower
        val cycleTransparentWaveViewFrame = CGRect()
        cycleTransparentWaveViewFrame.size.width = size
        cycleTransparentWaveViewFrame.size.height = size
        cycleTransparentWaveViewFrame.origin.x = (frame.width - cycleTransparentWaveViewFrame.size.width) / 2
        cycleTransparentWaveViewFrame.origin.y = (frame.height - cycleTransparentWaveViewFrame.size.height) / 2
        cycleTransparentWaveView.frame = cycleTransparentWaveViewFrame
        // Keeps the wave circular at every size.
        cycleTransparentWaveView.layer.cornerRadius = cycleTransparentWaveViewFrame.size.height / 2
    }

    /**
     * Collapses the wave to zero size in place, the starting point for play() and the resting
     * state after stop().
     */
    private fun setCycleTransparentWaveViewFrameBeforeAnimation() {
        val frame = CGRect()
        frame.size.width = 0f.dp
        frame.size.height = 0f.dp
        frame.origin.x = cycleTransparentWaveView.frame.origin.x
        frame.origin.y = cycleTransparentWaveView.frame.origin.y
        cycleTransparentWaveView.frame = frame
        cycleTransparentWaveView.layer.cornerRadius = frame.size.height / 2
    }

    fun play() {
        // Repeat calls are ignored, so the grow animation never restarts mid-recording.
        if (isPlaying) {
            return
        }
        cycleTransparentWaveView.isHidden = false

        voiceAnimation?.isHidden = false
        // Both views are shrunk to zero before the animation block sets their full frames, so they
        // visibly grow outward.
        setCycleTransparentWaveViewFrameBeforeAnimation()
        voiceAnimation?.frame = voiceAnimationFrameBeforeAnimation

        AnimationManager.animate(0.3f, 0f, 0.8f, 2f, {
            setCycleTransparentWaveViewFrame()
            voiceAnimation?.frame = voiceAnimationFrame
        })
        // Set after scheduling the animation; from here on, wavePower changes resize the wave
        // immediately.
        isPlaying = true
        voiceAnimation?.play()
    }

    fun stop() {
        if (!isPlaying) {
            return
        }

        isPlaying = false
        voiceAnimation?.stop()
        // The animation view's frame is not reset here; play() collapses it again before the next
        // run.
        setCycleTransparentWaveViewFrameBeforeAnimation()
        cycleTransparentWaveView.isHidden = true
        voiceAnimation?.isHidden = true
    }
}
