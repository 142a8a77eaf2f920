/*
 * Shows a Lottie typing indicator while a RepeatTimer holds typing objects, and hides it once the
 * timer is empty. typingEvent is the entry point. A START event adds the object to the timer and
 * shows the looping animation, while a STOP event resets the timer. When the timer reports a
 * finished object, onFinish moves to the main handler, tries to hide the view and tells the
 * delegate whether typing stopped or only the count changed. Visibility acts as the started flag,
 * so repeated START events do not restart the animation.
 */
package com.zalrebex.project.screens.sms

import android.content.Context
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.TypingObject
import com.zalrebex.project.core.utils.RepeatTimer
import com.zalrebex.project.core.utils.RepeatTimerDelegate
import com.zalrebex.project.core.utils.RepeatTimerObject
import java.lang.ref.WeakReference

class TypingAnimation(context: Context) : LottieAnimationView(context), RepeatTimerDelegate {
    val TAG = TypingAnimation::class.java.canonicalName ?: "TypingAnimation"
    val TYPING_PAUSE_SCHEDULER = 4L

    enum class TypingState {
        START, STOP
    }

    private val timer = RepeatTimer(this)
    var state: TypingState = TypingState.STOP
    /**
     * Weak, so this view does not keep the listener alive; once the reference is cleared, every
     * callback becomes a no-op.
     */
    var delegate: WeakReference<TypingAnimationDelegate>? = null

    init {
        timer.setResponseTimeOutTime(TYPING_PAUSE_SCHEDULER)
    }

    /**
     * The loop breaks after the first object, so the result holds at most one name. It is empty
     * when the timer is empty or the name lookup gives null.
     */
    fun getTypingUsers(): String {
        val list: StringBuilder = StringBuilder()
        for (item in timer.repeatObjects) {
            val typingObject  = item as TypingObject
            if (list.isEmpty()) {
                ContactNumber.getNumberName(typingObject.from, typingObject.email)?.let { list.append(it) }
            } else {
                ContactNumber.getNumberName(typingObject.from, typingObject.email).let { it?.let { name -> list.append(", $name") } }
            }
            break
        }
        return list.toString()
    }

    override fun onFinish(obj: RepeatTimerObject) {
        // Posted to the main handler so that the view changes below run there.
        MainApplication.mainHandler.post(object : Runnable {
            override fun run() {
                stop()
                if (timer.size == 0) {
                    delegate?.get()?.stopAnimatingTyping()
                } else {
                    delegate?.get()?.typingCountChanged()
                }
            }
        })
    }

    fun start() {
        if (visibility != View.VISIBLE) {
            state = TypingState.START
            visibility = View.VISIBLE
            playAnimation()
            loop(true)
        }
    }

    fun stop() {
        if (timer.size == 0) {
            state = TypingState.STOP
            visibility = View.GONE
            cancelAnimation()
            loop(false)
        }
    }

    fun typingEvent(isTyping: TypingState, typingObject: TypingObject?) {
        if (isTyping == TypingState.START) {
            // Throws if a START event carries a null object.
            timer.addObject(typingObject!!)
            start()
            delegate?.get()?.startAnimatingTyping()
        } else {
            // stop below hides the view only if the timer then reports size 0.
            timer.resset()
            stop()
        }
    }

    interface TypingAnimationDelegate {
        fun startAnimatingTyping()
        fun stopAnimatingTyping()
        fun typingCountChanged()
    }
}
