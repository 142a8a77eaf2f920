/*
 * Computes layout rectangles for the voice-recording control's subviews, using the main view's
 * frame reached through a weakly referenced UI object. Each property builds a new CGRect from dp
 * sizes and the frames of sibling subviews. Most then pass it through
 * OrientationManager.getOrientedFrameLeftHand against the main view's frame; voiceMoveViewFrame
 * uses the UI's own frame instead. Several getters read other subviews' current frames, so those
 * subviews must be placed first; for example, lockViewFrame and audioPlayerFrame read the
 * microphone frame that setMicraphoneImageViewFrame writes.
 */
package com.zalrebex.project.voice.frames

import com.zalrebex.project.getDp
import com.zalrebex.project.core.ZFramework.UIControlState
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.voice.VoiceButtonConstant
import com.zalrebex.project.voice.VoiceButtonOptions
import com.zalrebex.project.voice.ui.VoiceRecordViewUI
import java.lang.ref.WeakReference

class VoiceRecordViewFrame {
    /**
     * Every getter except cancelRecordButtonFrame returns an empty CGRect while this is null, so
     * it must be assigned before layout.
     */
    var ui: WeakReference<VoiceRecordViewUI>? = null

    val slideViewFrame: CGRect
        get() {
            if(ui == null){
                return CGRect()
            }

            val result: CGRect = CGRect()
            result.size.height = getDp(30f)
            result.size.width = ui!!.get()!!.sliderLabelUI!!.frame.width
            // Origin x equal to the full width puts the slide view's left edge at the main view's
            // right edge before orientation is applied.
            result.origin.x = this.frame.width
            // Centres vertically: with a frame height of 100 and a slide height of 30, y = (100 −
            // 30) / 2 = 35.
            result.origin.y = (this.frame.size.height - result.size.height) / 2
            return OrientationManager.getOrientedFrameLeftHand(result, this.frame)
        }

    val containerViewFrame: CGRect
        get() {
            if(ui == null){
                return CGRect()
            }

            val result: CGRect = CGRect()
            result.origin.y = getDp(0f)
            result.size.height = this.frame.height
            // This frame is mirrored here by choosing which side keeps the trash toggle's width,
            // not by OrientationManager. With a width of 300 and a toggle width of 40, left-hand
            // gives x 0 and width 260, and right-hand gives x 40 and width 260.
            if (VoiceButtonOptions.isLeftHandOrArabic()) {
                result.origin.x = getDp(0f)
                result.size.width = this.frame.width - (ui!!.get()!!.toggleTrashView?.frame?.width ?: 0f)
            } else {
                result.origin.x = ui!!.get()!!.toggleTrashView?.frame?.width ?: 0f
                result.size.width = this.frame.width - result.origin.x
            }
            return result
        }

    val timeLabelFrame: CGRect
        get() {
            if(ui == null){
                return CGRect()
            }

            // sizeToFit must run first so the width read next matches the label's current text; 20
            // dp of padding is then added.
            ui!!.get()!!.timeLabelUI.sizeToFit()
            val result: CGRect = CGRect()
            result.size.width = ui!!.get()!!.timeLabelUI.frame.size.width + getDp(20)
            result.size.height = this.frame.height - getDp(4)
            // A negative x of the label's own width places it just left of the main view's origin.
            result.origin.x = -result.size.width
            result.origin.y = (this.frame.height - result.size.height) / 2.0f
            return OrientationManager.getOrientedFrameLeftHand(result, this.frame)
        }

    val deleteAudioButtonFrame: CGRect
        get() {
            if(ui == null){
                return CGRect()
            }

            val result: CGRect = CGRect()
            // With no normal-state image, the width is only the 26 dp padding; origin stays at
            // 0,0.
            result.size.width =
                (ui!!.get()!!.deleteAudioButtonUI.image(UIControlState.normal)?.size?.width
                    ?: 0f) + getDp(26)
            result.size.height = this.frame.height
            return OrientationManager.getOrientedFrameLeftHand(result, this.frame)
        }

    val frame: CGRect
        get() = ui?.get()?.mainView?.frame ?: CGRect()

    val bounds: CGRect
        get() = ui?.get()?.mainView?.bounds ?: CGRect()

    val sliderLabelFrame: CGRect
        get() {
            if(ui == null){
                return CGRect()
            }

            val result: CGRect = CGRect()
            result.size.width = ui!!.get()!!.sliderLabelUI!!.frame.width
            result.size.height = getDp(18f)
            // Width equals the slider label's width, so x always comes out as 0.
            result.origin.x =
                (ui!!.get()!!.sliderLabelUI!!.frame.width - result.size.width) / 2.0f
            // Centred within the slide view's height, not the main view's.
            result.origin.y = (ui!!.get()!!.slideViewUI!!.frame.size.height - result.size.height) / 2.0f
            return result
        }

    val lockViewFrame: CGRect
        get() {
            if(ui == null){
                return CGRect()
            }

            val result: CGRect = CGRect()
            result.size.width = getDp(48f)
            result.size.height = getDp(71f)
            // Aligns the view to the UI's right edge minus its width and margin; y copies the
            // microphone's current top.
            result.origin.x =
                ui!!.get()!!.frame.width - (result.size.width + VoiceButtonConstant.LOCK_IMAGE_LEFT_MARGINE)
            result.origin.y = ui!!.get()!!.microphoneImageViewUI.frame.origin.y
            return OrientationManager.getOrientedFrameLeftHand(result, this.frame)
        }

    val voiceMoveViewFrame: CGRect
        get() {
            if(ui == null){
                return CGRect()
            }

            val result: CGRect = CGRect()
            result.size.width = getDp(32f)
            result.size.height = this.frame.height
            result.origin.y = getDp(0f)
            // Here x = width − 32 dp + LOCK_IMAGE_LEFT_MARGINE, because the margin is subtracted
            // inside the parentheses.
            result.origin.x =
                ui!!.get()!!.frame.width - (result.size.width - VoiceButtonConstant.LOCK_IMAGE_LEFT_MARGINE)
            return OrientationManager.getOrientedFrameLeftHand(
                result,
                ui?.get()?.frame ?: CGRect()
            )
        }

    val audioPlayerFrame: CGRect
        get() {
            if(ui == null){
                return CGRect()
            }

            val result: CGRect = CGRect()
            result.origin.x = ui!!.get()!!.deleteAudioButtonUI.frame.width
            result.origin.y = (this.frame.height - VoiceButtonConstant.TEXTVIEW_HEIGHT) / 2
            // The player gets the width left after the delete button, a 6 dp gap and the
            // microphone. For example, 300 − 50 − 6 − 32 = 212.
            result.size.width =
                this.frame.width - ui!!.get()!!.deleteAudioButtonUI.frame.width - getDp(
                    6
                ) - ui!!.get()!!.microphoneImageViewUI.frame.width
            result.size.height = VoiceButtonConstant.TEXTVIEW_HEIGHT
            return OrientationManager.getOrientedFrameLeftHand(result, this.frame)
        }

    val cancelRecordButtonFrame: CGRect
        get() {
            // There is no null check here; with no UI the frame is empty, so x becomes
            // −CANCEL_WIDTH / 2.
            val result: CGRect = CGRect()
            result.origin.x = (this.frame.width - VoiceButtonConstant.CANCEL_WIDTH) / 2
            result.size.width = VoiceButtonConstant.CANCEL_WIDTH
            result.size.height = this.frame.height
            return OrientationManager.getOrientedFrameLeftHand(result, this.frame)
        }

    fun setMicraphoneImageViewFrame(){
        if(ui == null){
            return
        }

        val frame: CGRect = CGRect()
        frame.size.width = getDp(32f)
        frame.size.height = getDp(32f)
        // Centres a 32 dp square on lockView's horizontal centre and containerView's vertical
        // centre; a missing view contributes 0.
        val xCenter: Float = ui?.get()?.lockView?.center?.x ?: 0F
        val yCentr: Float = this.ui?.get()?.containerView?.center?.y ?: 0F
        frame.origin.x = xCenter - frame.width / 2f
        frame.origin.y = yCentr - frame.height / 2f
        ui!!.get()!!.microphoneImageViewUI.frame = frame
        // A corner radius of half the height makes the square render as a circle.
        ui!!.get()!!.microphoneImageViewUI.layer.cornerRadius = ui!!.get()!!.microphoneImageViewUI.frame.height / 2
    }
}
