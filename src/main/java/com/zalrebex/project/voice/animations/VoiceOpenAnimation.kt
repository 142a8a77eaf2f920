/*
 * Opens the voice-record UI, reaching every view through a weakly held delegate.
 * startVoiceRecordAnimation resets visibility, alpha, the container frame and the trash toggle. It
 * then starts two AnimationManager.animate blocks: one resizes and re-centres the microphone
 * image, and the other moves the lock view, time label and slider into their open frames. The
 * second block's completion starts the slider label and toggle animation and calls the caller's
 * callback. When views cannot animate, the same frame changes apply at once and the callback runs
 * immediately.
 */
package com.zalrebex.project.voice.animations

import com.zalrebex.project.R
import com.zalrebex.project.core.ZFramework.AnimationManager
import com.zalrebex.project.core.ZFramework.UIImage
import com.zalrebex.project.core.ZFramework.ZView
import com.zalrebex.project.core.gifs.CGPoint
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.getDp
import com.zalrebex.project.voice.VoiceButtonConstant
import com.zalrebex.project.voice.VoiceButtonOptions
import com.zalrebex.project.voice.delegates.VoiceRecordViewUIDelegate
import com.zalrebex.project.voice.enums.VoiceManagerState
import com.zalrebex.project.voice.managers.VoiceManager
import java.lang.ref.WeakReference

class VoiceOpenAnimation {

    /**
     * Held weakly, so this object never keeps the delegate alive; once it is cleared, each
     * delegate?.get() step below does nothing.
     */
    var delegate: WeakReference<VoiceRecordViewUIDelegate>? = null

    private fun animateFirstPart() {
        setMicraphoneImageViewFrame()
    }

    private fun animateSecondPart() {
        delegate?.get()?.lockView?.frame = getLockViewOpenFrame()
        delegate?.get()?.timeLabel?.frame = getTimeLabelOpenFrame()
        delegate?.get()?.slideView?.frame = getSliderOpenFrame()
    }

    private fun getContainerViewFrame(): CGRect {
        val frame = CGRect()
        frame.origin.y = 0.0f
        frame.size.height = delegate?.get()?.mainView?.frame?.height ?: 0.0f

        // The container fills the main view minus the trash toggle's width, on the side chosen by
        // hand or language. Example: main view 400 and toggle 60 give x 0, width 340 for left-hand
        // or Arabic, otherwise x 60, width 340.
        if (VoiceButtonOptions.isLeftHandOrArabic()) {
            frame.origin.x = 0.0f
            frame.size.width = (delegate?.get()?.mainView?.frame?.width ?: 0.0f) -
                (delegate?.get()?.toggleTrashView?.frame?.width ?: 0.0f)
        } else {
            frame.origin.x = delegate?.get()?.toggleTrashView?.frame?.width ?: 0.0f
            frame.size.width = (delegate?.get()?.mainView?.frame?.width ?: 0.0f) - frame.origin.x
        }

        return frame
    }

    private fun getLockViewOpenFrame(): CGRect {
        val frame = delegate?.get()?.lockView?.frame?.copy() ?: CGRect()
        // Keeps the lock view's x and size but sets y above its parent's top edge to -(height +
        // margin). Example: height 50 and margin 10 give y = -60.
        frame.origin.y = -(delegate?.get()?.lockView?.frame?.height ?: 0.0f) -
            VoiceButtonConstant.LOCK_IMAGE_BOTTOM_MARGINE
        return frame
    }

    private fun getSliderOpenFrame(): CGRect {
        // Returns an empty rect if either view is missing, so the slider frame would collapse.
        val containerFrame = delegate?.get()?.mainView ?: return CGRect()
        val sliderFrame = delegate?.get()?.slideView ?: return CGRect()

        val newFrame = sliderFrame.frame?.copy() ?: return CGRect()
        val x = (containerFrame.frame?.size?.width ?: 0.0f) -
            (sliderFrame.frame?.size?.width ?: 0.0f)
        // Centres the slider horizontally. Example: main width 400 and slider width 200 give x =
        // 100.
        newFrame.origin.x = x / 2

        return newFrame
    }

    private fun getTimeLabelOpenFrame(): CGRect {
        var frame = delegate?.get()?.timeLabel?.frame ?: CGRect()
        // Places the label just after the trash toggle, then passes it to
        // OrientationManager.getOrientedFrameLeftHand with the main view frame as the bounds.
        frame.origin.x = delegate?.get()?.toggleTrashView?.frame?.width ?: 0.0f
        frame = OrientationManager.getOrientedFrameLeftHand(frame, delegate?.get()?.mainView?.frame ?: CGRect())
        return frame
    }

    private fun prepareForStartAnimation() {
        delegate?.get()?.lockView?.isHidden = false 
        delegate?.get()?.microphoneImageView?.setImage(UIImage(R.drawable.keyboard_mic_active))
        delegate?.get()?.microphoneImageView?.isHidden = false
        delegate?.get()?.slideView?.isHidden = false
        delegate?.get()?.timeLabel?.isHidden = false
        delegate?.get()?.containerView?.setAlpha(1.0f)
        delegate?.get()?.lockView?.setAlpha(1.0f)
        delegate?.get()?.slideView?.setAlpha(1.0f)
        delegate?.get()?.microphoneImageView?.setAlpha(1.0f)
        delegate?.get()?.timeLabel?.setAlpha(1.0f)
        delegate?.get()?.containerView?.frame = getContainerViewFrame()

        // Sets a starting progress on the trash toggle before startVoiceRecordAnimation loads its
        // animation and jumps to frame 7.
        delegate?.get()?.toggleTrashView?.setAnimationProgress(0.1f)

        // Resets the slider label to step 0 before its colour attributes are reapplied.
        delegate?.get()?.sliderLabel?.step = 0
        delegate?.get()?.sliderLabel?.addColorAttributesToText()
    }

    private fun setMicraphoneImageViewFrame() {
        val superView = delegate?.get()?.microphoneImageView?.superview as? ZView

        val frame = delegate?.get()?.microphoneImageView?.frame ?: CGRect()
        frame.size.width = getDp(90.0f)
        frame.size.height = getDp(90.0f)

        delegate?.get()?.microphoneImageView?.frame =
            OrientationManager.getOrientedFrame(frame, superView?.frame ?: CGRect())
        // Half the 90dp height as corner radius draws the image as a circle (radius 45dp).
        delegate?.get()?.microphoneImageView?.layer?.cornerRadius = frame.size.height / 2

        // Centres the microphone on the lock view's x and the container's y.
        val centerX = delegate?.get()?.lockView?.center?.x ?: 0.0f
        val centerY = delegate?.get()?.containerView?.center?.y ?: 0.0f

        frame.origin.x = centerX - (frame.width / 2)
        frame.origin.y = centerY - (frame.height / 2)

        delegate?.get()?.microphoneImageView?.center = CGPoint(centerX, centerY)
    }

    fun startVoiceRecordAnimation(completition: () -> Unit) {
        // Without animation the callback runs right away, whatever VoiceManager.state is.
        if (!VoiceAnimations.canAnimateViews) {
            startVoiceRecordWOAnimation()
            completition()
            return
        }

        prepareForStartAnimation()

        AnimationManager.animate(0.3f, 0.0f, 0.6f, 6.0f, {
           animateFirstPart()
        })

        AnimationManager.animate(0.3f, 0.0f, 0.8f, 2.0f, {
            animateSecondPart()
        }, { _ ->

            if (VoiceManager.state == VoiceManagerState.none) {
                return@animate
            }

            delegate?.get()?.sliderLabel?.play()
            VoiceAnimations.startToggleAnimation()
            completition()
        })

        delegate?.get()?.toggleTrashView?.addLotie("voice_trash")
        delegate?.get()?.toggleTrashView?.setProgressWithFrame(7)

        delegate?.get()?.microphoneImageView?.play()

    }

    private fun startVoiceRecordWOAnimation() {
        prepareForStartAnimation()

        animateFirstPart()
        animateSecondPart()

        delegate?.get()?.sliderLabel?.playWithoutAnimation()

        // The non-animated path stops the microphone image instead of playing it.
        delegate?.get()?.microphoneImageView?.stop()
        delegate?.get()?.toggleTrashView?.setProgressWithFrame(7)

        VoiceAnimations.startToggleAnimation()
    }
}
