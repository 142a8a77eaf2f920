/*
 * Drags the lock view, microphone image and slide view with the user's touch by offsetting each
 * one from positions captured when the drag begins. Call setBeginTouchPoint and
 * getStartPositionsForMoveAnimation before any touchChanged, because every move is measured from
 * the stored touch point and start centers. Each touchChanged then updates the three views in
 * turn, and reset zeroes the stored state.
 */
package com.zalrebex.project.voice.animations

import com.zalrebex.project.core.gifs.CGPoint
import com.zalrebex.project.voice.VoiceButtonOptions
import com.zalrebex.project.voice.delegates.VoiceRecordViewUIDelegate
import java.lang.ref.WeakReference

class VoiceMoveButtonAnimation {

    private var touchPoint = CGPoint(0f, 0f)
    private var microphonStartCenter = CGPoint(0f, 0f)
    private var slideViewStartCeneterX: Float = 0f
    private var lockedCurrentY: Float = 0f

    var delegate: WeakReference<VoiceRecordViewUIDelegate>? = null

    /**
     * Moves the lock view up only, never below its start: with a touch start y of 500, a point y
     * of 440 and lockedCurrentY of 300, the center y becomes 240.
     */
    private fun moveLockView(point: CGPoint) {
        if (touchPoint.y < point.y) {
            return
        }
        val center = delegate?.get()?.lockView?.center ?: CGPoint(0f, 0f)
        center.y = lockedCurrentY - (touchPoint.y - point.y)
        delegate?.get()?.lockView?.center = center
    }

    /**
     * The microphone follows an upward drag and a horizontal drag toward one side only, which
     * flips with isLeftHandOrArabic. For example, start x 320, touch x 300 and point x 260 give
     * center x 280 when the mode is not left-handed.
     */
    private fun moveMicrophoneImageView(point: CGPoint) {
        val center = delegate?.get()?.microphoneImageView?.center ?: CGPoint(0f, 0f)
        if (touchPoint.y > point.y)
            center.y = microphonStartCenter.y - (touchPoint.y - point.y)
        if (VoiceButtonOptions.isLeftHandOrArabic()) {
            if (touchPoint.x < point.x) {
                center.x = microphonStartCenter.x - (touchPoint.x - point.x)
            }
        } else {
            if (touchPoint.x > point.x) {
                center.x = microphonStartCenter.x - (touchPoint.x - point.x)
            }
        }
        delegate?.get()?.microphoneImageView?.center = center
    }

    /**
     * The slide view moves only horizontally and only in the same direction the microphone
     * follows; a drag the other way leaves it in place.
     */
    private fun moveSlideView(point: CGPoint) {
        if (VoiceButtonOptions.isLeftHandOrArabic() && touchPoint.x > point.x) {
            return
        }
        if (!VoiceButtonOptions.isLeftHandOrArabic() && touchPoint.x < point.x) {
            return
        }
        val center = delegate?.get()?.slideView?.center ?: CGPoint(0f, 0f)
        center.x = slideViewStartCeneterX - (touchPoint.x - point.x)
        delegate?.get()?.slideView?.center = center
    }

    /**
     * Must run after the views are laid out, since it snapshots their current centers as the
     * origin of every later move.
     */
    fun getStartPositionsForMoveAnimation() {
        slideViewStartCeneterX = delegate?.get()?.slideView?.center?.x ?: 0f
        microphonStartCenter = delegate?.get()?.microphoneImageView?.center ?: CGPoint(0f, 0f)
        lockedCurrentY = delegate?.get()?.lockView?.center?.y ?: 0f
    }

    fun reset() {
        touchPoint = CGPoint(0f, 0f)
        microphonStartCenter = CGPoint(0f, 0f)
        slideViewStartCeneterX = 0f
        lockedCurrentY = 0f
    }

    fun setBeginTouchPoint(point: CGPoint) {
        touchPoint = point
    }

    fun touchChanged(point: CGPoint) {
        moveLockView(point)
        moveMicrophoneImageView(point)
        moveSlideView(point)
    }
}
