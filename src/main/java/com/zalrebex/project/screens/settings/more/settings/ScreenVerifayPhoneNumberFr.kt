package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.getDp

/**
 * Builds the verification settings screen in code as one vertical column. The init block fixes the
 * order of its rows, and clicks on the verify row are passed to the delegate.
 */
class ScreenVerifayPhoneNumberFr(context: Context) : LinearLayout(context) {
    /**
     * Clicks on the verify row call this listener; while it is null the click does nothing.
     */
    var delegate: ScreenVerifyPhoneNumberFrDelegate? = null
    lateinit var verifayPhoneNumberLayout: RelativeLayout
    lateinit var tvVerifayPhoneNumaberTextView: TextView
    lateinit var emailLayout: LinearLayout
    lateinit var tvEmail: TextView
    lateinit var tvEmailValue: TextView
    lateinit var tvVerifyPhoneNumberIcon: TextView
    lateinit var verifayPhoneNumberText: TextView
    /**
     * Each createView call overwrites this field, so after init it holds only the last of the four
     * dividers.
     */
    lateinit var view: View
    lateinit var tvText: TextView

    /**
     * Children of a vertical LinearLayout stack in the order they are added, so these calls set
     * the screen from top to bottom: intro text, divider, email block, divider, verify row,
     * divider, note text, divider.
     */
    init {
        orientation = VERTICAL
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        createVerifayPhoneNumberText()
        createView()
        createEmailLayout()
        createView()
        createVerifayPhoneNumberLayout()
        createView()
        createTvText()
        createView()
    }

    /**
     * The container must be assigned before createTvEmail and createTvEmailValue run, because both
     * add their views into emailLayout. The block itself is added to the screen only after both
     * children are in place.
     */
    private fun createEmailLayout() {
        emailLayout = LinearLayout(context)
        emailLayout.orientation = VERTICAL
        val params = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.bottomMargin = 18.getDp()
        params.topMargin = 18.getDp()
        params.rightMargin = 18.getDp()
        params.leftMargin = 18.getDp()
        emailLayout.layoutParams = params
        createTvEmail()
        createTvEmailValue()
        addView(emailLayout)
    }

    private fun createTvEmail() {
        tvEmail = TextView(context)
        tvEmail.text = "Email"
        tvEmail.textSize = 16f
        tvEmail.setTextColor(ContextCompat.getColor(context, R.color.verify_phone_text_color))
        val params = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        tvEmail.layoutParams = params
        emailLayout.addView(tvEmail)
    }

    /**
     * The value line starts with empty text, and nothing in this class sets it. It stays blank
     * until its text is assigned elsewhere.
     */
    private fun createTvEmailValue() {
        tvEmailValue = TextView(context)
        tvEmailValue.textSize = 16f
        tvEmailValue.text = ""
        tvEmailValue.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        val params = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        tvEmailValue.layoutParams = params
        emailLayout.addView(tvEmailValue)
    }

    /**
     * The note sits below the verify row. Its 18 margin on every side matches the email block and
     * the verify row.
     */
    private fun createTvText() {
        tvText = TextView(context)
        tvText.textSize = 14f
        tvText.text = context.getString(R.string.By_also_verifying_your_phone_number)
        tvText.setTextColor(ContextCompat.getColor(context, R.color.verify_phone_text_color))
        val params = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.rightMargin = 18.getDp()
        params.leftMargin = 18.getDp()
        params.bottomMargin = 18.getDp()
        params.topMargin = 18.getDp()
        tvText.layoutParams = params
        addView(tvText)
    }

    /**
     * The label is vertically centered in the RelativeLayout and has no horizontal rule, so it
     * stays at the left edge. Its 10 bottom margin nudges it slightly up from the true center.
     */
    private fun createTvVerifayPhoneNumberTextView() {
        tvVerifayPhoneNumaberTextView = TextView(context)
        tvVerifayPhoneNumaberTextView.textSize = 16f
        tvVerifayPhoneNumaberTextView.text = context.getString(R.string.verifay_phone_number)
        tvVerifayPhoneNumaberTextView.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        val params = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        params.bottomMargin = 10.getDp()
        tvVerifayPhoneNumaberTextView.layoutParams = params
        verifayPhoneNumberLayout.addView(tvVerifayPhoneNumaberTextView)
    }

    /**
     * The badge shows the fixed text "1" centered on the verify_phone_bg background.
     * ALIGN_PARENT_RIGHT plus CENTER_VERTICAL place it at the right end of the row, level with the
     * label on the left.
     */
    private fun createTvVerifyPhoneNumberIcon() {
        tvVerifyPhoneNumberIcon = TextView(context)
        tvVerifyPhoneNumberIcon.textSize = 15f
        tvVerifyPhoneNumberIcon.text = "1"
        tvVerifyPhoneNumberIcon.gravity = Gravity.CENTER
        tvVerifyPhoneNumberIcon.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        tvVerifyPhoneNumberIcon.setBackgroundResource(R.drawable.verify_phone_bg)
        val params = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        tvVerifyPhoneNumberIcon.layoutParams = params
        verifayPhoneNumberLayout.addView(tvVerifyPhoneNumberIcon)
    }

    /**
     * The whole RelativeLayout is the click target, so a tap anywhere on the row, label or badge,
     * reaches the delegate. verifayPhoneNumberLayout must exist before its two child builders run,
     * since both add into it.
     */
    private fun createVerifayPhoneNumberLayout() {
        verifayPhoneNumberLayout = RelativeLayout(context)
        verifayPhoneNumberLayout.setOnClickListener(object : OnClickListener {
            override fun onClick(view: View?) {
                delegate?.clickVerifyPhoneNUmber()
            }
        })
        val params = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.bottomMargin = 18.getDp()
        params.topMargin = 18.getDp()
        params.rightMargin = 18.getDp()
        params.leftMargin = 18.getDp()

        verifayPhoneNumberLayout.layoutParams = params
        createTvVerifayPhoneNumberTextView()
        val engine: ZangiEngine = Engine.getInstance()
        // The badge is built only when the stored flag is false or missing (the default is false).
        // When the flag is true, the row shows only the label.
        if (!engine.configurationService.getBoolean("verifyPhoneNumberIcon", false)) {
            createTvVerifyPhoneNumberIcon()
        }
        addView(verifayPhoneNumberLayout)
    }

    /**
     * The intro text at the top gets 24 margins above and below instead of the usual 18, which
     * gives it more space than the other rows.
     */
    private fun createVerifayPhoneNumberText() {
        verifayPhoneNumberText = TextView(context)
        verifayPhoneNumberText.setTextColor(ContextCompat.getColor(context, R.color.verify_phone_text_color))
        verifayPhoneNumberText.text = context.getString(R.string.You_have_verified_your_account_with_the_following_email_address)
        verifayPhoneNumberText.textSize = 14f
        val params = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        params.rightMargin = 18.getDp()
        params.leftMargin = 18.getDp()
        params.topMargin = 24.getDp()
        params.bottomMargin = 24.getDp()
        verifayPhoneNumberText.layoutParams = params
        addView(verifayPhoneNumberText)
    }

    /**
     * Each call adds a fresh one-unit-high line that fills the width minus the same 18 side
     * margins as the content rows. This makes every divider line up with the text above and below
     * it.
     */
    fun createView() {
        view = View(context)
        view.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color))
        val params = LayoutParams(LayoutParams.MATCH_PARENT, 1.getDp())
        params.rightMargin = 18.getDp()
        params.leftMargin = 18.getDp()
        view.layoutParams = params
        addView(view)
    }

    /**
     * A host implements this interface and assigns it to delegate to learn when the verify row is
     * tapped.
     */
    interface ScreenVerifyPhoneNumberFrDelegate {
        fun clickVerifyPhoneNUmber()
    }
}
