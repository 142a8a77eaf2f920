/*
 * Shows a looping Lottie animation while recording events are active, tracking each event in a
 * RepeatTimer that expires it after a timeout. A START event adds an object, shows the view and
 * notifies the weakly held delegate. Expirations arrive in onFinish, which hides the view once the
 * timer is empty and otherwise reports a count change. A STOP event clears the timer and hides the
 * view at once.
 */
package com.zalrebex.project.screens.sms

import android.content.Context
import android.view.View
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.RecordingObject
import com.zalrebex.project.core.utils.RepeatTimer
import com.zalrebex.project.core.utils.RepeatTimerDelegate
import com.zalrebex.project.core.utils.RepeatTimerObject
import java.lang.ref.WeakReference

class RecordingAnimation(context: Context?) : LottieAnimationView(context), RepeatTimerDelegate {
    var delegate: WeakReference<RecordingAnimationDelegate>? = null
    val TAG = TypingAnimation::class.java.getCanonicalName() ?: "RecordingAnimation"

    enum class RecordingState {
        START,
        STOP
    }

    /**
     * Timeout handed to the timer in init, in the timer's own units.
     */
    val TYPING_PAUSE_SCHEDULER: Long = 4

    private val timer: RepeatTimer = RepeatTimer(this)

    var state: RecordingState

    init {
        timer.responseTimeOutTime = TYPING_PAUSE_SCHEDULER

        state = RecordingState.STOP
    }

    interface RecordingAnimationDelegate {
        fun startAnimatingRecording()

        fun stopAnimatingRecording()

        fun recordingCountChanged()
    }

    // Only the first recording user is taken into account
    val recordingUsers: String
        get() {
            var tempString = ""

            val iterator = timer.repeatObjects.iterator()
            if (iterator.hasNext()) {
                // Only the first object is read, so the result is a single name, or an empty
                // string when the timer holds nothing or no name is found.
                val typingObject = iterator.next() as RecordingObject
                if (tempString == "") {
                    val temp = ContactNumber.getNumberName(typingObject.from, typingObject.email)
                    if (temp != null) {
                        tempString = temp
                    }
                } else {
                    tempString += ", " + ContactNumber.getNumberName(typingObject.from, typingObject.email)
                }
            }

            return tempString
        }

    override fun onFinish(obj: RepeatTimerObject) {
        // Posted to the main handler so visibility and animation changes run on that thread;
        // stop() itself does nothing while objects remain.
        MainApplication.mainHandler.post {
            stop()

            if (timer.size == 0) {
                delegate?.get()?.stopAnimatingRecording()
            } else {
                delegate?.get()?.recordingCountChanged()
            }
        }
    }

    fun recordingEvent(isRecording: RecordingState, recordingObject: RecordingObject?) {
        if (isRecording == RecordingState.START) {
            // recordingObject must be non-null for START.
            timer.addObject(recordingObject!!)

            start()
            delegate?.get()?.startAnimatingRecording()
        } else {
            timer.resset()

            stop()
        }
    }

    fun start() {
        // Guarding on visibility keeps repeated START events from restarting the animation.
        if (this.visibility != View.VISIBLE) {
            state = RecordingState.START
            this.visibility = View.VISIBLE
            this.playAnimation()
            this.loop(true)
        }
    }

    fun stop() {
        // The view is hidden only once the timer holds no objects.
        if (timer.size == 0) {
            state = RecordingState.STOP
            this.visibility = View.GONE
            this.cancelAnimation()
            this.loop(false)
        }
    }
}
