/*
 * Resets the voice-recording overlay, reached through a weakly held delegate, when recording
 * stops. configureAnimation sizes and centres the microphone image and fades the overlay views to
 * zero alpha. It then moves the lock view and slider to their closing frames, animated only when
 * VoiceAnimations.canAnimateViews is true. animationFinish hides the views, stops the microphone
 * and slider label, and restores alpha so the next recording starts opaque.
 * stopVoiceRecordAnimation runs both steps in that order and then closes the audio player; if the
 * delegate has been released, every step does nothing.
 */
package com.zalrebex.project.voice.animations

import com.zalrebex.project.core.ZFramework.AnimationManager
import com.zalrebex.project.core.ZFramework.ZView
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.getDp
import com.zalrebex.project.voice.delegates.VoiceRecordViewUIDelegate
import java.lang.ref.WeakReference

class VoiceCloseAnimation {

    /**
     * Held weakly so this object does not keep the record view alive; it must be set before any
     * method is called, or every call does nothing.
     */
    var delegate: WeakReference<VoiceRecordViewUIDelegate>? = null

    fun animationFinish() {
        delegate?.get()?.lockView?.isHidden = true
        delegate?.get()?.timeLabel?.isHidden = true
        delegate?.get()?.microphoneImageView?.isHidden = true
        delegate?.get()?.slideView?.isHidden = true
        delegate?.get()?.cancelRecordButton?.isHidden = true

        delegate?.get()?.microphoneImageView?.stop()
        delegate?.get()?.sliderLabel?.stop()

        // Alpha is reset after hiding so the views show fully opaque when next unhidden;
        // containerView and microphoneImageView keep the zero alpha set by configureAnimation.
        delegate?.get()?.slideView?.alpha = 1f
        delegate?.get()?.lockView?.alpha = 1f
        delegate?.get()?.timeLabel?.alpha = 1f
    }

    fun configureAnimation() {
        setMicraphoneImageViewFrame()
        delegate?.get()?.microphoneImageView?.layer?.let {
            // Half the height gives a circle: with the 32dp frame set just above, the radius is
            // 16dp.
            it.cornerRadius = (delegate?.get()?.microphoneImageView?.frame?.height ?: 0f) / 2
        }

        delegate?.get()?.lockView?.alpha = 0f
        delegate?.get()?.microphoneImageView?.alpha = 0f
        delegate?.get()?.timeLabel?.alpha = 0f
        delegate?.get()?.slideView?.alpha = 0f
        delegate?.get()?.containerView?.alpha = 0f

        if (VoiceAnimations.canAnimateViews) {
            AnimationManager.animate(0.30f, 0f, 0.6f, 4f, {
                delegate?.get()?.lockView?.frame = getLockViewFrame()
                delegate?.get()?.slideView?.frame = getSliderFrame()
            })
        } else {
            delegate?.get()?.lockView?.frame = getLockViewFrame()
            delegate?.get()?.slideView?.frame = getSliderFrame()
        }
    }

    private fun getLockViewFrame(): CGRect {
        val frame = delegate?.get()?.lockView?.frame?.copy() ?: CGRect()
        // Puts the lock view's top one lock height above the microphone's top, pushed down by
        // 20dp: for example, microphone y 100 and lock height 60 give y = 40 + getDp(20).
        frame.origin.y = (delegate?.get()?.microphoneImageView?.frame?.origin?.y ?: 0f) -
                (delegate?.get()?.lockView?.frame?.height ?: 0f) + getDp(20f)
        return frame
    }

    private fun getSliderFrame(): CGRect {
        val view = delegate?.get()?.mainView ?: return CGRect()
        val slideView = delegate?.get()?.slideView ?: return CGRect()
        val sliderFrame = slideView.frame.copy()
        // Setting x to the main view's width places the slider just past the right edge.
        sliderFrame.origin.x = view.frame.size.width
        return sliderFrame
    }

    @Suppress("unused")
    private fun getTimeLabelFrame(): CGRect {
        val frame = delegate?.get()?.toggleTrashView?.frame ?: CGRect()
        val timeFrame = delegate?.get()?.timeLabel?.frame ?: CGRect()
        timeFrame.origin.x = frame.minX + frame.size.width / 2
        timeFrame.origin.y = frame.minY + (frame.height / 2) + 5
        timeFrame.size.width = 0f
        timeFrame.size.height = 0f
        return OrientationManager.getOrientedFrame(timeFrame, delegate?.get()?.mainView?.frame ?: CGRect())
    }

    private fun setMicraphoneImageViewFrame() {
        val superView = delegate?.get()?.microphoneImageView?.superview as? ZView

        val microFrame = delegate?.get()?.microphoneImageView?.frame ?: CGRect()
        
        microFrame.size.width = getDp(32f)
        microFrame.size.height = getDp(32f)
        
        val centerX = delegate?.get()?.lockView?.center?.x ?: 0f
        // The centre takes x from the lock view and y from 2 units above the container's centre.
        val centerY = (delegate?.get()?.containerView?.center?.y ?: 0f) - 2
        
        microFrame.origin.x = centerX - microFrame.width / 2
        microFrame.origin.y = centerY - microFrame.height / 2

        delegate?.get()?.microphoneImageView?.let { imageView ->
            imageView.frame = OrientationManager.getOrientedFrame(microFrame, superView?.frame ?: CGRect())
        }
    }

    private fun stopVoiceRecordWOAnimations(completion: (() -> Unit)? = null) {
        delegate?.get()?.audioPlayer?.closeWOAnimation()
        configureAnimation()
        animationFinish()
        completion?.invoke()
    }

    fun stopVoiceRecordAnimation(completion: (() -> Unit)? = null) {
        // The completion is not passed on, so it runs once, after the immediate reset and before
        // the audio player closes.
        stopVoiceRecordWOAnimations()

        completion?.invoke()

        delegate?.get()?.cancelRecordButton?.isHidden = true
        delegate?.get()?.audioPlayer?.close()
    }
}
