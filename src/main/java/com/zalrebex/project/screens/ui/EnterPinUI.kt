package com.zalrebex.project.screens.ui

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.getDp

/**
 * The PIN screen laid out in code, one centred column: the title and subtitle, the 4-digit PIN
 * field, the countdown, the too-many-attempts note, the resend buttons and the change-number link.
 */
class EnterPinUI(context: Context) : LinearLayout(context) {

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(getDp(32), getDp(24), getDp(32), getDp(24))
        addView(text(R.id.info_text, 18f))
        addView(text(R.id.registration_pin_sub_title, 14f))
        addView(EditText(context).apply {
            id = R.id.pin_code
            inputType = InputType.TYPE_CLASS_NUMBER
            filters = arrayOf(InputFilter.LengthFilter(4))
            gravity = Gravity.CENTER
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f)
        }, LayoutParams(getDp(200), LayoutParams.WRAP_CONTENT))
        addView(text(R.id.timer_text, 14f))
        addView(text(R.id.to_manyAttemps_textView, 14f).apply { visibility = View.GONE })
        addView(button(R.id.send_email_btn, R.string.resend_code))
        addView(button(R.id.send_audio_pin_btn, R.string.send_audio_message))
        addView(button(R.id.change_number_textview, R.string.change_number))
    }

    private fun text(viewId: Int, size: Float): TextView = TextView(context).apply {
        id = viewId
        gravity = Gravity.CENTER
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, size)
        setPadding(0, getDp(8), 0, getDp(8))
    }

    private fun button(viewId: Int, textRes: Int): TextView = text(viewId, 15f).apply {
        setText(textRes)
        setTextColor(ContextCompat.getColor(context, R.color.app_main_blue_color))
    }
}
