/*
 * Builds a PIN-entry screen entirely in code: a ScrollView that wraps one RelativeLayout, whose
 * children are stacked by BELOW rules keyed on resource ids. The init block calls
 * createScreenContainer, which creates the container, creates each child in turn and adds it
 * there, and then adds the container to the scroll view. Every child view except the container is
 * a public lateinit field, so each is set once construction finishes and code outside can reach it
 * to change text or visibility. The timer text and the resend button start out GONE.
 */
package com.zalrebex.project.screens.register

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.wrapper.ProjectWrapper
import com.zalrebex.project.utils.UIUtils
import com.zalrebex.project.getDp

class EnterPinScreenView(context: Context?) : ScrollView(context) {

    // Falls back to 56dp when there is no context or the toolbar height is unknown
    private var toolBarHeight: Int = context?.let {
        // Kotlin runs property initializers and init blocks in source order, so this value is
        // ready when the init block reaches createToolBar.
        val toolbarSize = UIUtils.getToolbarHeight(it)
        if (toolbarSize == 0) getDp(56) else toolbarSize
    } ?: getDp(56)

    /**
     * Must be assigned before any child-building helper runs, because each helper adds its view to
     * this container.
     */
    private lateinit var screenContainer: RelativeLayout
    lateinit var toolBar: androidx.appcompat.widget.Toolbar
    lateinit var infoTextTitleText: TextView
    lateinit var enterPinCode: EditText
    lateinit var infoText: TextView
    lateinit var recentButton: TextView
    lateinit var timerText: TextView
    lateinit var changeNumber: TextView


    init {
        this.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Takes no arguments and fills every lateinit field, so none of them may be read before
        // this call returns.
        createScreenContainer()
    }

    private fun createChangeNum() {
        changeNumber = TextView(context)
        changeNumber.id = R.id.change_number_textview
        val layoutParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        // When the timer is GONE, RelativeLayout follows the gone view's own BELOW rule, so this
        // text then sits under the sub-title text instead.
        layoutParams.addRule(RelativeLayout.BELOW, R.id.timer_text)
        layoutParams.topMargin = getDp(16)
        changeNumber.layoutParams = layoutParams
        changeNumber.setTextColor(ContextCompat.getColor(context, R.color.app_main_blue_color))
        changeNumber.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
        changeNumber.text = context.resources.getString(R.string.change_number)
        changeNumber.gravity = Gravity.CENTER
        screenContainer.addView(changeNumber)
    }

    private fun createEnterCodeEditText() {
        enterPinCode = EditText(context)
        enterPinCode.id = R.id.pin_code
        // The field has a fixed size of 100 by 50 dp and is centred under the title, which has the
        // id info_text.
        val layoutParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(getDp(100), getDp(50))
        layoutParams.addRule(RelativeLayout.BELOW, R.id.info_text)
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        layoutParams.topMargin = getDp(16)
        enterPinCode.layoutParams = layoutParams
        // The hint has four dashes, one for each character the length filter allows.
        enterPinCode.hint = "----"
        enterPinCode.gravity = Gravity.CENTER
        // TYPE_CLASS_NUMBER brings up a numeric keyboard. The length filter below then caps the
        // text at 4 characters, so longer pasted input is cut to its first 4.
        enterPinCode.inputType = InputType.TYPE_CLASS_NUMBER
        val filter: InputFilter.LengthFilter = InputFilter.LengthFilter(4)
        val filters: Array<InputFilter> = arrayOf(filter)
        enterPinCode.filters = filters
        enterPinCode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f)
        enterPinCode.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        enterPinCode.setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
        screenContainer.addView(enterPinCode)
    }

    private fun createInfoNumberText() {
        infoText = TextView(context)
        infoText.id = R.id.registration_pin_sub_title
        val layoutParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        // This view has the id registration_pin_sub_title and hangs under the PIN field. The timer
        // and the resend button both anchor to it.
        layoutParams.addRule(RelativeLayout.BELOW, R.id.pin_code)
        layoutParams.topMargin = getDp(16)
        infoText.layoutParams = layoutParams
        infoText.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        infoText.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f)


        // The trailing newline puts the support address on a line of its own below the instruction
        // text.
        val spannableString1 = SpannableString(
            MainApplication.mainContext.getString(R.string.to_get_pin_info_text) + "\n"
        )
        val spannableString2 = SpannableString(ProjectWrapper.getUrlByType(UrlConfigType.SUPPORT_EMAIL.ordinal))
        // The span runs from 0 to the full length, so the whole address is blue.
        // EXCLUSIVE_EXCLUSIVE keeps text added next to it from taking on the colour.
        spannableString2.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(context, R.color.app_main_blue_color)),
            0,
            spannableString2.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Appending SpannableStrings to the builder keeps their spans, so only the second part
        // shows in blue.
        val builder = SpannableStringBuilder()
        builder.append(spannableString1)
        builder.append(spannableString2)
        infoText.text = builder
        screenContainer.addView(infoText)
    }

    private fun createRecentButton() {
        recentButton = TextView(context)
        recentButton.id = R.id.send_email_btn
        // The button is 296 by 40 dp and uses the same anchor and centring as the timer, so the
        // two overlap if both are shown.
        val layoutParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(getDp(296), getDp(40))
        layoutParams.addRule(RelativeLayout.BELOW, R.id.registration_pin_sub_title)
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        layoutParams.topMargin = getDp(16)
        recentButton.layoutParams = layoutParams
        recentButton.background = ContextCompat.getDrawable(context, R.drawable.reg_continue_btn_shape)
        recentButton.text = context.resources.getString(R.string.resend_code)
        recentButton.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        recentButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        recentButton.gravity = Gravity.CENTER
        // Hidden at creation, so it takes no space until made visible.
        recentButton.visibility = View.GONE
        screenContainer.addView(recentButton)
    }

    private fun createScreenContainer() {
        screenContainer = RelativeLayout(context)
        val layoutParams: ViewGroup.LayoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        screenContainer.layoutParams = layoutParams
        // Only the order of view creation is fixed here. The BELOW rules name ids, and
        // RelativeLayout resolves them at layout time, not when a view is added.
        createToolBar()
        createTitle()
        createEnterCodeEditText()
        createInfoNumberText()
        createTimerText()
        createRecentButton()
        createChangeNum()
        // A ScrollView accepts a single direct child, which is why all content goes into
        // screenContainer.
        addView(screenContainer)
    }

    private fun createTimerText() {
        timerText = TextView(context)
        timerText.id = R.id.timer_text
        // The timer is a 40 by 40 dp square drawn on circle_timer_bg, with white text centred in
        // it.
        val layoutParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(getDp(40), getDp(40))
        layoutParams.addRule(RelativeLayout.BELOW, R.id.registration_pin_sub_title)
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        layoutParams.topMargin = getDp(16)
        timerText.layoutParams = layoutParams
        timerText.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        timerText.gravity = Gravity.CENTER
        timerText.visibility = View.GONE
        timerText.background = ContextCompat.getDrawable(context, R.drawable.circle_timer_bg)
        screenContainer.addView(timerText)
    }

    private fun createTitle() {
        infoTextTitleText = TextView(context)
        infoTextTitleText.id = R.id.info_text
        val layoutParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.BELOW, R.id.toolbar)
        infoTextTitleText.layoutParams = layoutParams
        infoTextTitleText.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        infoTextTitleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        infoTextTitleText.gravity = Gravity.CENTER_HORIZONTAL
        // If there is no context, the safe call leaves the title text null.
        infoTextTitleText.text = context?.getString(R.string.title_enter_pin)
        screenContainer.addView(infoTextTitleText)
    }

    private fun createToolBar() {
        toolBar = androidx.appcompat.widget.Toolbar(context)
        toolBar.id = R.id.toolbar
        // The height comes from toolBarHeight, which is the measured toolbar height or 56 dp when
        // that value is 0 or there is no context.
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, toolBarHeight)
        toolBar.layoutParams = params
        toolBar.popupTheme = R.style.AppTheme_PopupOverlay
        // Falls back to the application context so the colour lookup still works when the view's
        // context is null.
        toolBar.setBackgroundColor(ContextCompat.getColor(context ?: MainApplication.mainContext, R.color.app_tool_bar_main_color))
        toolBar.setSubtitleTextAppearance(context, R.style.ToolbarSubtitleAppearance)
        toolBar.setTitleTextAppearance(context, R.style.ToolbarTitleAppearance)
        screenContainer.addView(toolBar)
    }
}
