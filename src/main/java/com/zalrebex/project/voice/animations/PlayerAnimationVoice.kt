/*
 * Switches the voice-record UI from its recording layout to its playback layout by moving,
 * resizing and fading views reached through a weakly held delegate. startPlayerAnimation is the
 * entry point: it hides the keyboard, swaps the microphone image, then either applies every change
 * at once or starts three overlapping AnimationManager animations. Two of these move the lock
 * view, microphone, time label and slider, while animatePlayer collapses the container's width.
 * Each completion calls animationFinish, which hides the cancel button and stops the microphone
 * and slider label.
 */
package com.zalrebex.project.voice.animations

import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.core.ZFramework.AnimationManager
import com.zalrebex.project.core.ZFramework.UIImage
import com.zalrebex.project.core.ZFramework.ZView
import com.zalrebex.project.core.gifs.CGPoint
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.voice.VoiceButtonConstant
import com.zalrebex.project.voice.delegates.VoiceRecordViewUIDelegate

import java.lang.ref.WeakReference

class PlayerAnimationVoice {
    /**
     * Must be set before startPlayerAnimation; while it is null the optional chains skip nearly
     * every view change.
     */
    var delegate: WeakReference<VoiceRecordViewUIDelegate>? = null

    private fun animatePlayer() {
        // Runs at the same time as the two part animations started in startPlayerAnimation, so
        // animationFinish can run once per completion.
        AnimationManager.animate(0.3f, 0.1f, 1.0f, 2.0f, {
            delegate?.get()?.containerView?.frame = getContainerViewFrame()
        }, {
            animationFinish()
        })

    }

    private fun animationFinish() {
        delegate?.get()?.cancelRecordButton?.alpha = 1.0f
        delegate?.get()?.cancelRecordButton?.isHidden = true
        delegate?.get()?.microphoneImageView?.stop()
        delegate?.get()?.sliderLabel?.stop()

    }

    private fun firstPartOfAnimation() {
        delegate?.get()?.cancelRecordButton?.alpha = 0.0f
        delegate?.get()?.lockView?.alpha = 0.0f
        delegate?.get()?.lockView?.frame = getLockViewFrame()
        setMicraphoneImageViewFrame()
        // Half the height makes the view round; after the 32dp resize this is getDp(32) / 2, and 0
        // if the frame is missing.
        delegate?.get()?.microphoneImageView?.layer?.cornerRadius = (delegate?.get()?.microphoneImageView?.frame?.height ?: 0.0f) / 2

    }

    private fun getContainerViewFrame(): CGRect {
        val copy = delegate?.get()?.containerView?.frame?.copy() ?: CGRect()
        // Zeroing only the width keeps the origin and height, so the container shrinks toward its
        // origin.
        copy.size.width = 0.0f
        return copy
    }

    private fun getLockViewFrame(): CGRect {
        val actualFrame = delegate?.get()?.lockView?.frame ?: CGRect()
        val actualOrigin = actualFrame.origin
        // Pushes the lock view down by the main view's height plus the margin, e.g. height 100 and
        // margin M give y + 100 + M.
        actualOrigin.y = actualOrigin.y + ((delegate?.get()?.mainView?.frame?.height ?: 0.0f) + VoiceButtonConstant.LOCK_IMAGE_BOTTOM_MARGINE)
        return actualFrame
    }

    /**
     * Places the slide view at x equal to the main view's width, its right edge; returns an empty
     * CGRect if either view is missing.
     */
    private fun getSliderFrame(): CGRect {
        if (delegate?.get()?.mainView != null) {
            val sv = delegate?.get()?.slideView
            if (sv != null) {
                val mainView = delegate!!.get()!!.mainView!!
                val slideView = delegate!!.get()!!.slideView!!
                val f = slideView.frame
                f.origin.x = mainView.frame.size.width
                return f
            }
        }
        return CGRect()
    }

    private fun getTimeLabelFrame(): CGRect {
        val f = delegate?.get()?.timeLabel?.frame ?: CGRect()
        val isLeftHand = OrientationManager.isLeftHande()
        val isRtl = OrientationManager.isRtl()
        // Left-handed or RTL layouts send the label to the main view's right edge; otherwise a
        // 40-wide label gets x = -40, just past the left edge.
        if (isLeftHand || isRtl) {
            val frame = delegate!!.get()!!.mainView!!.frame
            f.origin.x = frame.width
        } else {
            f.origin.x = -(delegate?.get()?.timeLabel?.frame?.width ?: 0.0f)
        }
        val mainFrame = delegate?.get()?.mainView?.frame ?: CGRect()
        return OrientationManager.getOrientedFrameLeftHand(f, mainFrame)
    }

    private fun secondPartOfAnimation() {
        delegate?.get()?.timeLabel?.alpha = 0.0f
        delegate?.get()?.timeLabel?.frame = getTimeLabelFrame()
        delegate?.get()?.slideView?.frame = getSliderFrame()
        delegate?.get()?.slideView?.isHidden = true

    }

    /**
     * Shrinks the microphone to 32dp square, then centers it on the lock view's x and the
     * container's y.
     */
    private fun setMicraphoneImageViewFrame() {
        val v = delegate?.get()?.microphoneImageView?.superview
        val csuperView = v as? ZView
        val copy = delegate?.get()?.microphoneImageView?.frame?.copy() ?: CGRect()
        copy.size.width = getDp(32.0f)
        copy.size.height = getDp(32.0f)
        delegate?.get()?.microphoneImageView?.frame = copy
        val centerX = delegate?.get()?.lockView?.center?.x ?: 0.0f
        val centerY = delegate?.get()?.containerView?.center?.y ?: 0.0f
        copy.origin.x = centerX - copy.width / 2.0f
        copy.origin.y = centerY - copy.height / 2.0f
        delegate?.get()?.microphoneImageView?.center = CGPoint(centerX, centerY)

    }

    /**
     * Reaches the same end state as the animated path, but with no animation and no completion
     * callback.
     */
    private fun startPlayerWOAnimation() {
        firstPartOfAnimation()
        delegate?.get()?.sliderLabel?.stop()
        delegate?.get()?.microphoneImageView?.stop()
        delegate?.get()?.cancelRecordButton?.alpha = 1.0f
        delegate?.get()?.cancelRecordButton?.isHidden = true

        secondPartOfAnimation()
        delegate?.get()?.containerView?.frame = getContainerViewFrame()
    }

    fun startPlayerAnimation() {
        ConversationManager.conversationScreenRef?.get()?.bottomSheet?.hideKeyboardAndChatSmileView()

        delegate?.get()?.microphoneImageView?.setImage(UIImage(R.drawable.voice_slack))
        // Without animation, every change is applied in one synchronous pass.
        if (!VoiceAnimations.canAnimateViews) {
            startPlayerWOAnimation()
            return
        }
        // Both part animations start together; each completion calls animationFinish separately.
        AnimationManager.animate(0.3f, 0.0f, 0.6f, 6.0f, {
            firstPartOfAnimation()
        }, {
            animationFinish()
        })
        AnimationManager.animate(0.3f, 0.0f, 1.0f, 2.0f, {
            secondPartOfAnimation()
        }, {
            animationFinish()
        })
        animatePlayer()
    }
}
