/*
 * Draws a call header bar: a minimize icon on the left, a speaker icon and, when video is enabled,
 * a camera-switch icon on the right, with the caller name and a timer line between them. onDraw
 * sets each icon's bounds, and onTouchEvent hit-tests taps against those same bounds. A tap is
 * therefore only recognised after at least one draw. Taps on the icons are reported through the
 * weakly held delegate. The timer text starts as the initialization string and is replaced through
 * updateCallTimerText, which invalidates the view so it is redrawn.
 */
package com.zalrebex.project.screens.groupcall

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.text.TextUtils
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.managers.PaintManager
import java.lang.ref.WeakReference

@SuppressLint("ViewConstructor")
class CallInfoTabView(context: Context, private val name: String?, private val isVideoEnable: Boolean) : FrameLayout(context) {
    /**
     * Held weakly, so when the referent is gone get() returns null and button callbacks are
     * silently skipped.
     */
    var delegate: WeakReference<IConferenceCallService>? = null
    private var canvas: Canvas? = null
    private var speakerDrawable: Drawable? = null
    /**
     * Resource id of the current speaker icon, kept so the touch handler can tell the on state
     * from the off state.
     */
    private var speakerDrawableId: Int = 0
    var p: TextPaint
    private var callTimerText: String
    private val callTimerPaint: TextPaint
    private var backDrawable: Drawable? = null
    private var cameraDrawable: Drawable? = null

    /**
     * Sets white colour, an 18 dp text size and a bold typeface on the paint obtained from
     * PaintManager; the timer paint is used as obtained.
     */
    init {
        p = PaintManager.topPaintInCallErrorScreen
        callTimerText = MainApplication.mainContext.getString(R.string.call_initialization)
        callTimerPaint = PaintManager.painterCallTimer

        p.color = ContextCompat.getColor(context, R.color.color_white)
        p.textSize = getDp(18).toFloat()
        p.typeface = Typeface.DEFAULT_BOLD
        backDrawable = ContextCompat.getDrawable(context, R.drawable.ic_call_screen_minimize)
        cameraDrawable = ContextCompat.getDrawable(context, R.drawable.ic_switch_camera)
        setSpeakerDrawable(R.drawable.ic_call_screen_speaker_off)
    }

    private fun setCallTimerText(text: String) {
        callTimerText = text
        invalidate()
    }

    /**
     * Loads a new drawable, whose bounds stay empty until the next onDraw sets them, so speaker
     * taps miss until the view redraws.
     */
    private fun setSpeakerDrawable(drawable: Int) {
        speakerDrawableId = drawable
        speakerDrawable = ContextCompat.getDrawable(context, speakerDrawableId)
        invalidate()
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        this.canvas = canvas
        canvas?.let {
            backDrawable?.let {drawable ->
                val backLeft = getDp(10)
                val backTop = getDp(10)
                val backRight = getDp(50)
                val backBottom = getDp(50)
                drawable.setBounds(backLeft, backTop, backRight, backBottom)
                drawable.draw(canvas)
            }

            if (isVideoEnable) {
                cameraDrawable?.let { drawable ->
                    val backLeft = width - getDp(14) - getDp(40) * 2 - getDp(14)
                    val backTop = getDp(10)
                    val backRight = width - getDp(14) - getDp(40) - getDp(14)
                    val backBottom = getDp(50)
                    drawable.setBounds(backLeft, backTop, backRight, backBottom)
                    drawable.draw(canvas)
                }
            }

            speakerDrawable?.let { drawable ->
                val backLeft = width - getDp(14) - getDp(40)
                val backTop = getDp(10)
                val backRight = width - getDp(14)
                val backBottom = getDp(50)
                drawable.setBounds(backLeft, backTop, backRight, backBottom)
                drawable.draw(canvas)
            }


            val nameTextSize = Rect()
            // The name must be non-null here because of the !! assertion.
            p.getTextBounds(name, 0, name!!.length, nameTextSize)
            // The name is ellipsized to the width minus 174 dp (186 dp for a 360 dp view), drawn
            // from x 62 dp with a baseline at 24 dp.
            canvas.drawText(
                TextUtils.ellipsize(
                    name,
                    p,
                    (width - getDp(64) - getDp(40) * 2 - getDp(30)).toFloat(),
                    TextUtils.TruncateAt.END
                )
                    .toString(),
                getDp(62).toFloat(),
                getDp(24).toFloat(),
                p
            )

            val timerSize = Rect()
            callTimerPaint.getTextBounds(callTimerText, 0, callTimerText.length, timerSize)
            // The timer baseline is 36 dp plus the measured timer text height, so taller text sits
            // lower.
            canvas.drawText(callTimerText, getDp(62).toFloat(), (getDp(36) + timerSize.height()).toFloat(), callTimerPaint)
        }
    }

    /**
     * Icons are hit-tested in a fixed order: back, then camera, then speaker. The first icon whose
     * bounds contain the touch point decides the result.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        event?.let {
            backDrawable?.let { backDrawable ->
                if (backDrawable.bounds.contains(it.x.toInt(), it.y.toInt())) {
                    // Only ACTION_DOWN on the back icon notifies the delegate and consumes the
                    // event; other actions go to the default handling.
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            delegate?.get()?.backBtnClickInCallInfo()
                            return true
                        }
                    }
                    return super.onTouchEvent(event)
                }
            }

            // The camera icon's bounds are set only when video is enabled, so with video off they
            // stay empty and never match.
            cameraDrawable?.let { drawable ->
                if (drawable.bounds.contains(it.x.toInt(), it.y.toInt())) {
                    // This callback fires for every action type inside the icon, not only
                    // ACTION_DOWN.
                    delegate?.get()?.cameraBtnClickInCallInfo()
                    return super.onTouchEvent(event)
                }
            }

            speakerDrawable?.let { speakerDrawable ->
                if (speakerDrawable.bounds.contains(it.x.toInt(), it.y.toInt())) {
                    // On ACTION_DOWN the icon is swapped before the delegate is told.
                    when (event.action) {
                        MotionEvent.ACTION_DOWN -> {
                            // Toggle the speaker icon between on and off
                            if (speakerDrawableId == R.drawable.ic_call_screen_speaker_on) {
                                setSpeakerDrawable(R.drawable.ic_call_screen_speaker_off)
                            } else {
                                setSpeakerDrawable(R.drawable.ic_call_screen_speaker_on)
                            }
                            delegate?.get()?.speakerBtnClick()
                            return true
                        }
                    }
                    return super.onTouchEvent(event)
                }
            }
        }
        // A touch outside every icon, or a null event, falls through to FrameLayout's handling.
        return super.onTouchEvent(event)
    }

    /**
     * Public entry point for timer updates; it delegates to the private setter, which stores the
     * text and invalidates the view.
     */
    fun updateCallTimerText(textTime: String) {
        setCallTimerText(textTime)
    }
}
