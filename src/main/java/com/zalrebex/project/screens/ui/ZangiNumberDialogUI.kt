/*
 * Builds a dialog panel that asks for a contact's phone number: a bold title, a phone input, a
 * hint sentence, an optional link, and Cancel and Call labels, all created in init and added as
 * children of this FrameLayout. Call starts disabled and faded, and a text watcher on the input
 * enables it and turns it blue whenever the input holds at least one character. Each child is
 * placed at a rectangle computed by a rect helper. onLayout applies the rectangles in a fixed
 * order because the input's rectangle reads the title's placed edges, the hint's reads the
 * input's, and the link's reads the hint's.
 */
package com.zalrebex.project.screens.ui

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.project.R
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.getDp
import com.zalrebex.project.setTextWithDividerIfNeeded

import kotlin.math.roundToInt

class ZangiNumberDialogUI(context: Context) : FrameLayout(context) {

    /**
     * Each is assigned once by its create function in init, then read by the rect helpers,
     * onLayout and onMeasure.
     */
    lateinit var enterThisContactTextView: TextView
    lateinit var toBeAbleTextView: TextView
    lateinit var fillOutEditText: EditText
    lateinit var callTextView: TextView
    lateinit var cancelTextView: TextView
    lateinit var sendConnectionLinkTextView: TextView

    init {
        background = ContextCompat.getDrawable(context, R.drawable.zangi_number_dialog_background_drawbale)

        // Creation order is also child order, so later children draw above earlier ones. The
        // input's watcher refers to callTextView, which is created last, but the watcher runs only
        // on text changes after init has finished.
        createEnterThisContactTextView()
        createFillOutEditText()
        createToBeAbleTextView()
        createSendConnectionLinkTextView()
        createCancelTextView()
        createCallTextView()
    }

    private fun createCallTextView() {
        callTextView = TextView(context)
        callTextView.text = context.resources.getString(R.string.titel_call)
        // Starts disabled with the faded color; only the input's watcher changes these two
        // properties afterwards.
        callTextView.isEnabled = false
        callTextView.setTextColor(ContextCompat.getColor(context, R.color.app_main_color_transparent_40))
        callTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f)
        this.addView(callTextView)
    }

    private fun createCancelTextView() {
        cancelTextView = TextView(context)
        cancelTextView.text = context.resources.getString(R.string.cancel)
        cancelTextView.setTextColor(ContextCompat.getColor(context, R.color.app_main_blue_color))
        cancelTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f)
        this.addView(cancelTextView)
    }

    private fun createEnterThisContactTextView() {
        enterThisContactTextView = TextView(context)
        enterThisContactTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        enterThisContactTextView.typeface = Typeface.DEFAULT_BOLD
        enterThisContactTextView.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        enterThisContactTextView.text = context.resources.getString(R.string.enter_this_contact_number_text)
        // Width is fixed at 17 ems and the text may wrap, yet the rect helpers size this view from
        // the width of its first line only.
        enterThisContactTextView.setEms(17)
        enterThisContactTextView.setSingleLine(false)

        this.addView(enterThisContactTextView)
    }

    private fun createFillOutEditText() {
        fillOutEditText = EditText(context)
        fillOutEditText.hint = context.resources.getString(R.string.fill_out_contact_number_text)
        fillOutEditText.setHintTextColor(ContextCompat.getColor(context, R.color.dialog_edit_text_hint_color))
        fillOutEditText.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        fillOutEditText.background = ContextCompat.getDrawable(context, R.drawable.dialog_edit_text_drawable)
        fillOutEditText.inputType = InputType.TYPE_CLASS_PHONE
        // Adds 12dp to the current left padding and leaves the other three sides unchanged.
        fillOutEditText.setPadding(fillOutEditText.paddingLeft + 12.getDp(), fillOutEditText.paddingTop, fillOutEditText.paddingRight, fillOutEditText.paddingBottom)
        fillOutEditText.gravity = Gravity.CENTER_VERTICAL
        fillOutEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        fillOutEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Call is enabled exactly when the new text is non-null and non-empty: typing "5"
                // enables it and turns it blue, and deleting the last character disables it and
                // restores the faded color.
                callTextView.isEnabled = !(s == null || s.toString().length == 0)
                if (s == null || s.toString().length == 0) callTextView.setTextColor(
                    ContextCompat.getColor(context, R.color.app_main_color_transparent_40))
                else callTextView.setTextColor(ContextCompat.getColor(context, R.color.app_main_blue_color))

                // Runs on every change with the new text, after the Call state has been updated.
                fillOutEditText.setTextWithDividerIfNeeded(s)
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        this.addView(fillOutEditText)
    }

    private fun createSendConnectionLinkTextView() {
        sendConnectionLinkTextView = TextView(context)
        sendConnectionLinkTextView.text = context.resources.getString(R.string.send_connection_link_text)
        sendConnectionLinkTextView.setTextColor(ContextCompat.getColor(context, R.color.app_main_blue_color))
        sendConnectionLinkTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        // Visibility follows the same flag that onLayout and onMeasure check, so when the flag is
        // false the link is GONE and this class never measures or places it.
        if (Constants.HAS_INVITE_FRIENDS) {
            sendConnectionLinkTextView.visibility = View.VISIBLE
        } else {
            sendConnectionLinkTextView.visibility = View.GONE
        }
        this.addView(sendConnectionLinkTextView)
    }

    private fun createToBeAbleTextView() {
        toBeAbleTextView = TextView(context)
        toBeAbleTextView.gravity = Gravity.CENTER_HORIZONTAL
        toBeAbleTextView.setEms(16)
        toBeAbleTextView.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        toBeAbleTextView.setHintTextColor(ContextCompat.getColor(context, R.color.dialog_edit_text_hint_color))
        toBeAbleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        // The sentence is set as a hint rather than as text, so it shows in the hint color.
        toBeAbleTextView.hint = context.resources.getString(R.string.to_be_able_to_call_and_message_this_contact_text)
        this.addView(toBeAbleTextView)
    }

    /**
     * Right-aligned 48dp in from this view's right edge, as wide as the label's first line, bottom
     * 16dp above this view's bottom, 30dp tall. The label's text layout must exist, which holds
     * once the label has been measured.
     */
    private fun getCallRect(): Rect {
        val rect = Rect()
        val w = callTextView.layout.getLineWidth(0)
        rect.right = width - 48.getDp()
        rect.left = rect.right - w.toInt()
        rect.bottom = height - 16.getDp()
        rect.top = rect.bottom - 30.getDp()
        return rect
    }

    /**
     * Mirrors the Call rectangle from the left side: it starts 48dp in and uses the same vertical
     * band, so Cancel and Call share one row at opposite ends.
     */
    private fun getCancelRect(): Rect {
        val rect = Rect()
        val w = cancelTextView.layout.getLineWidth(0)
        rect.left = 48.getDp()
        rect.right = rect.left + w.toInt()
        rect.bottom = height - 16.getDp()
        rect.top = rect.bottom - 30.getDp()
        return rect
    }

    private fun getEnterThisContactRect(): Rect {
        val rect = Rect()
        val w = enterThisContactTextView.layout.getLineWidth(0)
        // Centers the first line: with width 1000 px and a 600 px line, left is 200. The checks
        // compare against this view's own left and right properties. A 1200 px line gives left
        // -100, which for a view whose left is 0 falls back to 16dp. The right edge then clamps to
        // width minus 16dp.
        rect.left = ((width - enterThisContactTextView.layout.getLineWidth(0)).roundToInt() / 2)
        if (rect.left < left) {
            rect.left = 16.getDp()
        }
        rect.top = 28.getDp()
        rect.right = rect.left + w.toInt()
        if (rect.right > right) {
            rect.right = width - 16.getDp()
        }
        // Height is fixed at 45dp below a 28dp top margin, however many lines the title wraps to.
        rect.bottom = rect.top + 45.getDp()
        return rect
    }

    private fun getFillOutRect(): Rect {
        val rect = Rect()
        // Reads the title's placed left, right and bottom, so in onLayout it must run after the
        // title's layout call. The input reaches 24dp past the title on each side, sits 15dp below
        // it and is 40dp tall.
        rect.left = enterThisContactTextView.left - 24.getDp()
        if (rect.left < left) {
            rect.left = 16.getDp()
        }
        rect.top = enterThisContactTextView.bottom + 15.getDp()
        rect.right = enterThisContactTextView.right + 24.getDp()
        if (rect.right > right) {
            rect.right = width - 16.getDp()
        }
        rect.bottom = rect.top + 40.getDp()
        return rect
    }

    private fun getSendConnectionLinkRect(): Rect {
        val rect = Rect()
        val w = sendConnectionLinkTextView.layout.getLineWidth(0)
        // Centered like the title but without clamping. It sits 24dp under the hint's placed
        // bottom, so it must follow the hint's layout call.
        rect.left = ((width - w) / 2).roundToInt()
        rect.top = toBeAbleTextView.bottom + 24.getDp()
        rect.right = rect.left + w.toInt()
        rect.bottom = rect.top + 30.getDp()
        return rect
    }

    private fun getToBeAbleRect(): Rect {
        val rect = Rect()
        // Takes the input's placed horizontal extent and sits 30dp below it, 108dp tall, with the
        // same fallbacks as the title's clamps.
        rect.left = fillOutEditText.left
        if (rect.left < left) {
            rect.left = 16.getDp()
        }
        rect.top = fillOutEditText.bottom + 30.getDp()
        rect.right = fillOutEditText.right
        if (rect.right > right) {
            rect.right = width - 16.getDp()
        }
        rect.bottom = rect.top + 108.getDp()
        return rect
    }

    /**
     * Rect.width() and height() go negative when a clamp leaves right before left; maxOf turns
     * that into 0 before building an EXACTLY spec.
     */
    private fun exactSpec(size: Int): Int = MeasureSpec.makeMeasureSpec(maxOf(size, 0), MeasureSpec.EXACTLY)

    /**
     * Every branch returns the spec's size, so the mode never changes the result.
     */
    private fun resolveDefaultSize(measureSpec: Int): Int {
        when (MeasureSpec.getMode(measureSpec)) {
            MeasureSpec.AT_MOST -> return MeasureSpec.getSize(measureSpec)
            MeasureSpec.UNSPECIFIED -> return MeasureSpec.getSize(measureSpec)
            MeasureSpec.EXACTLY -> return MeasureSpec.getSize(measureSpec)
            else -> return MeasureSpec.getSize(measureSpec)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // super.onLayout first positions the children by FrameLayout rules; the layout calls below
        // then override those positions.
        super.onLayout(changed, left, top, right, bottom)

        val rectEnterThisContact = getEnterThisContactRect()
        enterThisContactTextView.layout(
            rectEnterThisContact.left, rectEnterThisContact.top,
            rectEnterThisContact.right, rectEnterThisContact.bottom,
        )

        // The input and the hint are re-measured with EXACTLY specs so that their measured size
        // matches the rectangle they are placed in. The other children keep the sizes from
        // onMeasure.
        val rectFillOutEditText = getFillOutRect()
        fillOutEditText.measure(exactSpec(rectFillOutEditText.width()), exactSpec(rectFillOutEditText.height()))
        fillOutEditText.layout(
            rectFillOutEditText.left, rectFillOutEditText.top,
            rectFillOutEditText.right, rectFillOutEditText.bottom,
        )

        val rectToBeAble = getToBeAbleRect()
        toBeAbleTextView.measure(exactSpec(rectToBeAble.width()), exactSpec(rectToBeAble.height()))
        toBeAbleTextView.layout(
            rectToBeAble.left, rectToBeAble.top,
            rectToBeAble.right, rectToBeAble.bottom,
        )

        // Skipped when the flag is false, matching the GONE visibility set in
        // createSendConnectionLinkTextView.
        if (Constants.HAS_INVITE_FRIENDS) {
            val rectSendConnectionLink = getSendConnectionLinkRect()
            sendConnectionLinkTextView.layout(
                rectSendConnectionLink.left, rectSendConnectionLink.top,
                rectSendConnectionLink.right, rectSendConnectionLink.bottom,
            )
        }

        // Cancel and Call depend only on this view's size, so their position in this sequence does
        // not matter.
        val rectCancel = getCancelRect()
        cancelTextView.layout(
            rectCancel.left, rectCancel.top,
            rectCancel.right, rectCancel.bottom,
        )

        val rectCall = getCallRect()
        callTextView.layout(
            rectCall.left, rectCall.top,
            rectCall.right, rectCall.bottom,
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // super.onMeasure measures the children that are not GONE, which gives the text layouts
        // that the rect helpers read through getLineWidth(0).
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val widthSize = resolveDefaultSize(widthMeasureSpec)
        val heightSize = resolveDefaultSize(heightMeasureSpec)

        // The rect helpers read width, height and the children's edges as left by the last layout
        // pass; before the first layout all of these are 0.
        val rectEnterThisContact = getEnterThisContactRect()
        enterThisContactTextView.measure(rectEnterThisContact.width(), rectEnterThisContact.height())

        val rectFillOutEditText = getFillOutRect()
        fillOutEditText.measure(rectFillOutEditText.width(), rectFillOutEditText.height())

        val rectToBeAble = getToBeAbleRect()
        toBeAbleTextView.measure(rectToBeAble.width(), rectToBeAble.height())

        if (Constants.HAS_INVITE_FRIENDS) {
            val rectSendConnectionLink = getSendConnectionLinkRect()
            sendConnectionLinkTextView.measure(rectSendConnectionLink.width(), rectSendConnectionLink.height())
        }

        val rectCancel = getCancelRect()
        cancelTextView.measure(rectCancel.width(), rectCancel.height())

        val rectCall = getCallRect()
        callTextView.measure(rectCall.width(), rectCall.height())


        // Replaces the size recorded by super.onMeasure with the spec sizes resolved above.
        setMeasuredDimension(widthSize, heightSize)
    }
}
