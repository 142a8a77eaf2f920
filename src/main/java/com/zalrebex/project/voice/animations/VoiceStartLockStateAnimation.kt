/*
 * Switches the voice recording UI into its locked state. It swaps the microphone image, shows the
 * cancel button, retires the slide view, finishes the lock view animation and lays out the
 * microphone, lock view and cancel button. When VoiceAnimations.canAnimateViews is false the
 * change is applied at once; otherwise it runs through AnimationManager. isStartAnimation blocks
 * repeated calls until the animation completes.
 */
package com.zalrebex.project.voice.animations

import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.core.ZFramework.AnimationManager
import com.zalrebex.project.core.ZFramework.UIImage
import com.zalrebex.project.core.ZFramework.ZButton
import com.zalrebex.project.core.gifs.CGPoint
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.voice.VoiceButtonConstant
import com.zalrebex.project.voice.delegates.VoiceRecordViewUIDelegate
import com.zalrebex.project.voice.enums.VoiceManagerState
import com.zalrebex.project.voice.managers.VoiceManager
import java.lang.ref.WeakReference

class VoiceStartLockStateAnimation {

    private var isStartAnimation = false

    var delegate: WeakReference<VoiceRecordViewUIDelegate>? = null

    /**
     * Centers the cancel button horizontally in the main view, 2dp above the top, at the
     * container's height: with a main width of 360 and a CANCEL_WIDTH of 100, origin x is 130.
     */
    private fun getCancelRecordButtonFrame(): CGRect {
        val frame = CGRect()
        frame.origin.y = (-2f).getDp()
        frame.origin.x = ((delegate?.get()?.mainView?.frame?.width ?: 0f) - VoiceButtonConstant.CANCEL_WIDTH) / 2

        frame.size.width = VoiceButtonConstant.CANCEL_WIDTH
        frame.size.height = delegate?.get()?.containerView?.frame?.height ?: 0f
        return frame
    }

    /**
     * Keeps the lock view's size and puts it 20dp above the microphone's current top edge, so the
     * microphone must already be repositioned when this runs.
     */
    private fun getLockViewFrame(): CGRect {
        val frame = delegate?.get()?.lockView?.frame?.copy() ?: CGRect()
        frame.origin.y = (delegate?.get()?.microphoneImageView?.frame?.origin?.y ?: 0f) - (delegate?.get()?.lockView?.frame?.height
            ?: 0f) - 20f.getDp()
        return frame
    }

    private fun getMainViewBounds(): CGRect {
        return delegate?.get()?.mainView?.bounds ?: CGRect()
    }

    // Places the slider just past the right edge of the main view.
    private fun getSliderFrame(): CGRect {
        // Returns an empty rect if either view is missing.
        if (delegate?.get()?.mainView != null && delegate?.get()?.slideView != null) {
            val mainView = delegate!!.get()!!.mainView!!
            val slideView = delegate!!.get()!!.slideView!!

            val slideViewFrame = slideView.frame.copy()
            slideViewFrame.origin.x = mainView.frame.size.width
            return slideViewFrame
        }
        return CGRect()
    }

    /**
     * Centers the microphone under the lock view horizontally and at the container's vertical
     * center.
     */
    private fun setMicraphoneImageViewFrame() {
        val xPosiont = delegate?.get()?.lockView?.center?.x ?: 0f
        val yPosiont = delegate?.get()?.containerView?.center?.y ?: 0f
        delegate?.get()?.microphoneImageView?.center = CGPoint(xPosiont, yPosiont)
    }

    private fun startLockWOAnimation() {
        delegate?.get()?.microphoneImageView?.setImage(UIImage(R.drawable.voice_slack))
        delegate?.get()?.cancelRecordButton?.isHidden = false
        delegate?.get()?.slideView?.isHidden = true
        delegate?.get()?.lockView?.setAnimationProgress(1.0f)
        // The microphone is placed before the lock frame is computed, because getLockViewFrame
        // reads the microphone's position.
        setMicraphoneImageViewFrame()
        delegate?.get()?.lockView?.frame = getLockViewFrame()
        delegate?.get()?.cancelRecordButton?.frame = getCancelRecordButtonFrame()
        isStartAnimation = false
    }

    fun startLockAnimation() {
        // Ignores calls while an animation is already running.
        if (isStartAnimation) {
            return
        }
        if (!VoiceAnimations.canAnimateViews) {
            startLockWOAnimation()
            return
        }

        isStartAnimation = true
        delegate?.get()?.microphoneImageView?.setImage(UIImage(R.drawable.voice_slack))
        delegate?.get()?.cancelRecordButton?.isHidden = false
        // The slider fades out at once; it is only hidden when the animation completes.
        delegate?.get()?.slideView?.alpha = 0f
        delegate?.get()?.cancelRecordButton?.frame = getCancelRecordButtonFrame()
        (delegate?.get()?.cancelRecordButton as ZButton?)?.setTitleFrame()
        // Once the lock view finishes playing, its progress is pinned at the end.
        delegate?.get()?.lockView?.play {
            delegate?.get()?.lockView?.setAnimationProgress(1.0f)
        }

        AnimationManager.animate(
            0.3f, 0.0f, 0.6f, 4.0f,
            {
                setMicraphoneImageViewFrame()
                delegate?.get()?.slideView?.frame = getSliderFrame()
                delegate?.get()?.cancelRecordButton?.alpha = 1f
                delegate?.get()?.lockView?.frame = getLockViewFrame()
                delegate?.get()?.sliderLabel?.stop()
            }, { finished ->
                if (VoiceManager.state == VoiceManagerState.none) {
                    delegate?.get()?.cancelRecordButton?.alpha = 0f
                }
                // Clears the guard so a later call can animate again.
                isStartAnimation = false
                delegate?.get()?.slideView?.isHidden = true
            }
        )
    }
}
