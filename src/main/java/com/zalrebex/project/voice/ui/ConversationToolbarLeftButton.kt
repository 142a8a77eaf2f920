/*
 * Shows a toolbar button that either draws a static image centered in its bounds or hosts an
 * animation view laid over the whole button and lifted 5.5dp. A touch-down gesture recognizer
 * forwards to onTouchDownGesture, which runs the action registered by addTarget once the gesture
 * ends. The animation view is created lazily through getLottieView and replaced by addLotie.
 * isPlaying is state shared by play, stop and setProgressWithFrame. Play callbacks compare the
 * captured view with the current one, so a replaced animation cannot clear isPlaying or fire its
 * completion.
 */
package com.zalrebex.project.voice.ui

import android.content.Context
import android.graphics.Canvas

import com.zalrebex.project.dp
import com.zalrebex.project.core.ZFramework.TouchDownGestureRecognizer
import com.zalrebex.project.core.ZFramework.UIColor
import com.zalrebex.project.core.ZFramework.UIControlState
import com.zalrebex.project.core.ZFramework.UIImage
import com.zalrebex.project.core.ZFramework.ZAnimationView
import com.zalrebex.project.core.ZFramework.ZGestureRecognizerState
import com.zalrebex.project.core.ZFramework.ZView
import com.zalrebex.project.core.gifs.CGPoint
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.utils.mainThreadAsync

class ConversationToolbarLeftButton(context: Context) : ZView(context) {

    /**
     * Stays null until addTarget is called; while it is null, touches are ignored entirely.
     */
    private var action: (() -> Unit)? = null
    private lateinit var touchGesture: TouchDownGestureRecognizer
    private var image: UIImage? = null
    private var selectedImage: UIImage? = null
    private var _isSelected = false
    private var _lottieView: ZAnimationView? = null
    private var lottieName: String? = null
    /**
     * While true, play runs its completion at once instead of restarting, and stop only acts when
     * it is true.
     */
    var isPlaying = false

    init {
        backgroundColor = UIColor.clear
        // The closure reads touchGesture only when it runs, so it sees the recognizer assigned by
        // this same statement by the time any touch arrives.
        touchGesture = TouchDownGestureRecognizer { onTouchDownGesture(touchGesture) }
        addGestureRecognizer(touchGesture)
    }

    private fun createLottie() {
        // getLottieView can create the view before addLotie has set a name, so lottieName may
        // still be null here.
        val name = lottieName ?: ""
        _lottieView = ZAnimationView(name, context).apply {
            frame = getLottieViewFrame()
            loopAnimation = false
            this@ConversationToolbarLeftButton.addView(this)
        }
    }

    /**
     * Matches the button's current size and lifts it by 5.5dp; for a 40x40 button the result is
     * (0, -5.5dp, 40, 40). layoutSubviews reapplies it so the animation follows size changes.
     */
    private fun getLottieViewFrame(): CGRect {
        return CGRect().apply {
            origin.x = 0f
            origin.y = -5.5f.dp
            size.width = frame.width
            size.height = frame.height
        }
    }

    fun addLotie(lottieName: String) {

        // Adding the same name again is a no-op, so a running animation is not interrupted.
        if (this.lottieName == lottieName) {
            return
        }

        // Drops the normal-state image so dispatchDraw stops drawing it under the animation;
        // selectedImage is kept and still wins while selected.
        image = null

        if (isPlaying) {
            _lottieView?.stop()
        }
        isPlaying = false
        // The old view is stopped and detached before its replacement is built, so two animation
        // views never sit in the button at once.
        _lottieView?.removeFromSuperview()
        _lottieView = null
        this.lottieName = lottieName
        createLottie()
    }

    fun addTarget(action: () -> Unit) {
        this.action = action
    }

    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)
        when {
            // The selected image takes precedence; if the button is selected but no selectedImage
            // is set, the normal image is drawn. Centering: a 48-wide frame and a 24-wide image
            // give x = (48 - 24) / 2 = 12.
            isSelected() && selectedImage != null -> {
                val point = CGPoint(
                    (frame.width - selectedImage!!.size.width.toInt()) / 2f,
                    (frame.height - selectedImage!!.size.height) / 2f
                )
                selectedImage!!.draw(canvas, point)
            }
            this.image != null ->{
                val point = CGPoint(
                    (frame.width - image!!.size.width.toInt()) / 2f,
                    (frame.height - image!!.size.height) / 2f
                )
                image!!.draw(canvas, point)
            }
        }
    }

    fun getAnimationProgress(): Float = _lottieView?.animationProgress ?: 0f

    fun getLottieView(): ZAnimationView {
        if (_lottieView == null) {
            createLottie()
        }
        // Never returns null, because the view is created on demand, which also adds it as a
        // subview.
        return _lottieView!!
    }

    override fun isSelected(): Boolean {
        return _isSelected
    }

    override fun layoutSubviews() {
        super.layoutSubviews()
        _lottieView?.frame = getLottieViewFrame()
    }

    fun onTouchDownGesture(touch: TouchDownGestureRecognizer) {
        if (action == null) {
            return
        }
        // The action runs only when the recognizer reports the ended state, not on every state
        // change.
        if (touch.state == ZGestureRecognizerState.ended) {
            action?.invoke()
        }
    }

    fun performSelector() {
        // Runs the action directly and skips the gesture state check.
        action?.invoke()
    }

    fun play(completion: (() -> Unit)? = null) {
        if (isPlaying) {
            completion?.invoke()
            return
        }
        // isPlaying is set before starting, so a second play call during the animation completes
        // at once instead of restarting it.
        isPlaying = true
        getLottieView().isHidden = false
        val _lottieView = getLottieView()
        getLottieView().play {
            // Ignore the callback if the animation view was replaced meanwhile
            if (this.getLottieView() != _lottieView) {
                return@play
            }
            // Only the callback of the current view clears isPlaying. The completion is posted to
            // the main thread, and it is dropped entirely if the view was replaced.
            isPlaying = false
            mainThreadAsync {
                completion?.invoke()
            }
        }
    }

    /**
     * Same flow as play, limited to the frames from fromFrame to toFrame.
     */
    fun play(fromFrame: Int, toFrame: Int, completion: (() -> Unit)? = null) {
        if (isPlaying) {
            completion?.invoke()
            return
        }
        isPlaying = true
        getLottieView().isHidden = false
        val _lottieView = getLottieView()
        getLottieView().play(fromFrame,toFrame) {
            // Ignore the callback if the animation view was replaced meanwhile
            if (this.getLottieView() != _lottieView) {
                return@play
            }
            isPlaying = false
            mainThreadAsync {
                completion?.invoke()
            }
        }
    }

    fun setAnimationProgress(f: Float) {
        // Creates the animation view if needed, so this works before play.
        getLottieView().animationProgress = f
    }

    fun setImage(image: UIImage?, state: UIControlState) {
        if (state == UIControlState.selected) selectedImage = image else this.image = image
        setNeedsDisplay()
    }

    fun setProgressWithFrame(progressFrame: Int) {
        // Jumps to a frame and leaves the animation stopped there; isPlaying is cleared whether or
        // not it was running.
        getLottieView().setProgressWithFrame(progressFrame)
        if (isPlaying) {
            _lottieView?.stop()
        }
        isPlaying = false
    }

    override fun setSelected(selected: Boolean) {
        _isSelected = selected
        // Requests both layout and redraw so dispatchDraw can switch between the selected and
        // normal image.
        setNeedsLayout()
        setNeedsDisplay()
    }

    fun stop() {
        if (!isPlaying) {
            return
        }
        isPlaying = false
        // Besides stopping the animation, this hides the view; play unhides it on the next start.
        getLottieView().stop()
        getLottieView().isHidden = true
    }
}
