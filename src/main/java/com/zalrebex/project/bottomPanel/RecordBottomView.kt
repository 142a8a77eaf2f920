/*
 * Builds, in code, the row shown while recording audio: a mic icon, a timer text that starts at
 * "00:00", and a centered "slide to cancel" label. The init block sets up the container and then
 * calls the three create methods, and each one builds a view, gives it RelativeLayout rules and an
 * id, and adds it. Where the mic and timer sit depends on isLeftHanded and on isRtl. The timer is
 * placed against the mic's id, R.id.record_mic_icon, so that id and the mic's own id must stay the
 * same. On API 17 and up the start/end rules are used, and below that the physical left/right
 * rules.
 */
package com.zalrebex.project.bottomPanel

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.view.Gravity
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.getDp

@SuppressLint("ViewConstructor")
class RecordBottomView(context: Context, private val isLeftHanded: Boolean) : RelativeLayout(context) {

    private val mContext = context

    /**
     * Read once, at construction, so a later direction change does not move existing children.
     */
    private val isRtl = OrientationManager.isRtl()
    /**
     * Must be assigned before createRecordCancelText runs, since that method adds its TextView to
     * this container; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var recordCancel: RelativeLayout
    /**
     * The three public fields below are filled during init, so they are non-null once the
     * constructor returns; callers update them, for example the timer text.
     */
    var recordTimerText: TextView? = null
    var recordMicIcon: ImageView? = null
    var recordCancelText: TextView? = null
    init {
        id = R.id.bottom_record_layout
        gravity = Gravity.START or Gravity.CENTER_VERTICAL
        minimumHeight = getDp(40)
        isClickable = true
        // Left-handed mode builds the row in reverse so the mic icon ends up on the other side
        if (isLeftHanded) {
            createRecordCancel()
            createRecordTimerText()
            createRecordMicIcon()
        } else {
            createRecordMicIcon()
            createRecordTimerText()
            createRecordCancel()
        }

    }
    /**
     * A full-width wrapper centered in the row, so the label sits in the middle whichever way the
     * mic and timer are placed; it has no rule against them.
     */
    private fun createRecordCancel() {
        recordCancel = RelativeLayout(mContext)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.addRule(CENTER_IN_PARENT)
        recordCancel.layoutParams = params
        // The label is attached to the wrapper before the wrapper is attached to this view.
        createRecordCancelText()
        addView(recordCancel)
    }

    private fun createRecordCancelText() {
        recordCancelText = TextView(mContext)
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.addRule(CENTER_IN_PARENT)
        recordCancelText?.layoutParams = params
        recordCancelText?.id = R.id.cancel_recording_tv
        recordCancelText?.text = resources.getString(R.string.slide_to_cancel)
        recordCancelText?.setTextSize(15f)
        recordCancelText?.gravity = Gravity.CENTER
        recordCancelText?.compoundDrawablePadding = getDp(8)
        recordCancelText?.setTextColor(ContextCompat.getColor(context, R.color.slide_to_cancel_color))
        recordCancel.addView(recordCancelText)
    }

    /**
     * Fixed 44 width. Right-handed aligns to parent start; left-handed aligns to parent end in LTR
     * and to parent start in RTL.
     */
    private fun createRecordMicIcon() {
        recordMicIcon = ImageView(mContext)
        val params = LayoutParams(getDp(44), LayoutParams.WRAP_CONTENT)
        if (isLeftHanded) {
            params.addRule(CENTER_VERTICAL)
            if (isRtl) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params.addRule(ALIGN_PARENT_START)
                } else {
                    params.addRule(ALIGN_PARENT_LEFT)
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params.addRule(ALIGN_PARENT_END)
                } else {
                    params.addRule(ALIGN_PARENT_RIGHT)
                }
            }
        } else {
            params.addRule(CENTER_VERTICAL)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.addRule(ALIGN_PARENT_START)
            } else {
                params.addRule(ALIGN_PARENT_LEFT)
            }
        }
        recordMicIcon?.layoutParams = params
        recordMicIcon?.id = R.id.record_mic_icon
        recordMicIcon?.minimumWidth = getDp(44)
        recordMicIcon?.setImageResource(R.drawable.mic_icon_active)
        recordMicIcon?.isClickable = true
        recordMicIcon?.isEnabled = true
        addView(recordMicIcon)
    }

    /**
     * Fixed 100 width, always beside the mic via its id: END_OF for right-handed and for
     * left-handed RTL, START_OF for left-handed LTR.
     */
    @SuppressLint("SetTextI18n")
    private fun createRecordTimerText() {
        recordTimerText = TextView(mContext)
        val params = LayoutParams(getDp(100), LayoutParams.WRAP_CONTENT)
        if (isLeftHanded) {
            params.addRule(CENTER_VERTICAL)
            if (isRtl) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params.addRule(END_OF, R.id.record_mic_icon)
                } else {
                    params.addRule(RIGHT_OF, R.id.record_mic_icon)
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params.addRule(START_OF, R.id.record_mic_icon)
                } else {
                    params.addRule(LEFT_OF, R.id.record_mic_icon)
                }
                // Only in left-handed LTR, where the timer sits before the mic, the text is pushed
                // to its end so the digits stay next to the icon.
                recordTimerText?.gravity = Gravity.END
            }
        } else {
            params.addRule(CENTER_VERTICAL)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.addRule(END_OF, R.id.record_mic_icon)
            } else {
                params.addRule(RIGHT_OF, R.id.record_mic_icon)
            }
        }
        recordTimerText?.layoutParams = params
        recordTimerText?.id = R.id.record_timer_text
        recordTimerText?.setTextSize(15f)
        // Placeholder shown until a caller writes the elapsed time.
        recordTimerText?.text = "00:00"
        recordTimerText?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        recordTimerText?.isClickable = true
        recordTimerText?.isEnabled = true
        addView(recordTimerText)

    }
}
