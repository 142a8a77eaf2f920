/*
 * Builds the content of a login info dialog as a RelativeLayout: a multi-line message text with
 * the id R.id.info_text, and a bold, centered "OK" text placed below it. Both views are public so
 * the host can react to clicks on okButton. The order in which init builds the views does not
 * decide the placement; the BELOW rule resolves through the message's id.
 */
package com.zalrebex.project.screens.register

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.project.R
import com.zalrebex.project.getDp

class LoginDialogView(context: Context) : RelativeLayout(context) {

    lateinit var infoMessage: TextView
    lateinit var okButton: TextView

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        createInfoMessage()
        createOkButton()
    }

    private fun createOkButton() {
        okButton = TextView(context)
        val layoutparams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        layoutparams.bottomMargin = getDp(18)
        // The rule refers to the id assigned in createInfoMessage; without that id on the message,
        // the button would not be placed below it.
        layoutparams.addRule(RelativeLayout.BELOW, R.id.info_text)
        layoutparams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        okButton.layoutParams = layoutparams
        okButton.text = context.getString(R.string.ok)
        okButton.gravity = Gravity.CENTER
        // The plain textSize setter uses sp, while the message below sets dip explicitly, so only
        // the button scales with the user's font size.
        okButton.textSize = 18f
        okButton.typeface = Typeface.DEFAULT_BOLD
        okButton.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        addView(okButton)
    }

    private fun createInfoMessage() {
        infoMessage = TextView(context)
        infoMessage.id = R.id.info_text
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(getDp(18), getDp(18), getDp(18), getDp(18))
        infoMessage.layoutParams = layoutParams
        infoMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        infoMessage.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        infoMessage.text = context.getString(R.string.login_dialog_info_messsage)
        infoMessage.setEms(20)
        // Turning off single-line mode lets a long message wrap onto several lines instead of
        // being cut to one.
        infoMessage.isSingleLine = false
        infoMessage.linksClickable = true
        addView(infoMessage)
    }
}
