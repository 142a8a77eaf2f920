/*
 * Builds in code a full-screen registration form that asks for either an email address or a phone
 * number, chosen by the screenEnum passed to the constructor. The init block works out widget
 * sizes first, then createScreenContainer stacks a toolbar, a title, a country row and the input
 * fields in a RelativeLayout, and a floating action button is laid over them. The stacked views
 * are placed with BELOW rules on view ids, so each creator relies on ids set by the creators
 * called before it. Phone mode adds a country code field and a "use email" text, and taps on the
 * country row or that text go to the delegate.
 */
package com.zalrebex.project.screens.register

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.utils.UIUtils
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * The class has no (Context, AttributeSet) constructor, so it can only be built from code, not
 * inflated from XML.
 */
@SuppressLint("ViewConstructor")
class EnterEmailScreenView(context: Context, val screenEnum:LoginActivity.ScreenEnum):FrameLayout(context) {

    /**
     * Height in pixels shared by the country row, both input fields and the switch text; set once
     * in init from 50dp.
     */
    private val WIGET_HEIGHT: Int
    /**
     * Width in pixels of the country code field; the phone input's left margin adds it so both
     * fields share one row.
     */
    private val countryCodeWith: Int
    private var toolBarHeight:Int = 0

    private lateinit var screenContainer: RelativeLayout
    lateinit var tollBar: Toolbar
    private lateinit var title: TextView
    lateinit var tvCountry: TextView
    lateinit var countryCode: EditText
    lateinit var etText: EditText
    private lateinit var tvUseEmailAddress: TextView

    /**
     * Nullable, but init assigns it through createFloatingActionButton before the constructor
     * returns.
     */
    var floatingActionButton: FloatingActionButton? = null

    /**
     * Checked for null on each click, so clicks made before it is set do nothing.
     */
    var delegate: EnterEmailScreenViewDelegate? = null


    init {
        // These sizes must be set before createScreenContainer runs, because every creator reads
        // them.
        WIGET_HEIGHT = 50.getDp()
        countryCodeWith = 75.getDp()

        toolBarHeight = UIUtils.getToolbarHeight(context)
        // When UIUtils reports 0, the height falls back to 56dp.
        if (toolBarHeight == 0) {
            toolBarHeight = 56.getDp()
        }


        layoutParams = ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // The container is added before the button; FrameLayout draws later children on top, so
        // the button stays visible over the form.
        createScreenContainer()
        createFloatingActionButton()
    }

    /**
     * Called only in Phone mode. It reads tvCountry.id, so it must run after createTvCountry.
     */
    private fun createCountryCode() {
        countryCode = EditText(context).apply {
            id = R.id.country_code

            val countryCodeParams = RelativeLayout.LayoutParams(countryCodeWith, WIGET_HEIGHT).apply {
                addRule(RelativeLayout.BELOW, tvCountry.id)
                leftMargin = 18.getDp()
            }
            layoutParams = countryCodeParams
            // The plus icon sits at the start of the field, before the typed digits.
            setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_plus, 0, 0, 0)
            maxLines = 1
            minWidth = 50.getDp()
            inputType = InputType.TYPE_CLASS_NUMBER
            hint = context?.resources?.getString(R.string.code)
            setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
            setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            // Keeps the current left padding, clears top and right, and adds 10dp at the bottom.
            setPadding(paddingLeft, 0, 0, 10.getDp())
            screenContainer.addView(this)
        }
    }

    /**
     * In both modes the field sits below the country row; the mode picks its input type, hint and
     * left margin.
     */
    private fun createEtText() {
        etText = EditText(context).apply {
            id = R.id.user_id
            val etTextParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, WIGET_HEIGHT).apply {
                addRule(RelativeLayout.BELOW, tvCountry.id)
                // paddingLeft here is the EditText's own default padding, read before setPadding
                // runs further down, and it is taken off the 18dp margin.
                rightMargin = 18.getDp() - paddingLeft

            }

            val inputType: Int
            val hint: String
            if (screenEnum == LoginActivity.ScreenEnum.Email) {
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                hint = context.resources.getString(R.string.email)
                etTextParams.leftMargin = 18.getDp()
            } else {
                inputType=InputType.TYPE_CLASS_NUMBER
                hint = context.resources.getString(R.string.enter_phone_number)
                // For example, the code field spans 18dp to 93dp (18 + 75), so the phone input
                // starts at 93dp, right after it.
                etTextParams.leftMargin = 18.getDp() + countryCodeWith
            }
            layoutParams = etTextParams

            ellipsize = TextUtils.TruncateAt.END
            maxLines = 1
            this.inputType = inputType
            this.hint = hint
            setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
            setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            setPadding(paddingLeft, 0, 0, 10.getDp())
            screenContainer.addView(this)
        }
    }

    private fun createFloatingActionButton() {
        floatingActionButton = FloatingActionButton(context).apply {
            setImageResource(R.drawable.ic_arrow_forward)
            val params =  FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                // BOTTOM and END are separate bit flags, so adding them gives the same value as
                // or-ing them: the bottom end corner.
                gravity = Gravity.BOTTOM + Gravity.END
                // 16dp on every side keeps the button away from the screen edges.
                setMargins(16.getDp(), 16.getDp(), 16.getDp(), 16.getDp())
            }
             layoutParams = params
        }
        addView(floatingActionButton)
    }

    /**
     * The call order follows the BELOW chain: the title needs R.id.toolbar, the country row needs
     * R.id.email_confirm, and the switch text needs R.id.user_id from createEtText.
     */
    private fun createScreenContainer() {
        screenContainer = RelativeLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        }
        createToolBar()
        createTitle()
        createTvCountry()
        if (screenEnum == LoginActivity.ScreenEnum.Phone ) {
            createCountryCode()
        }
        createEtText()
        if (screenEnum == LoginActivity.ScreenEnum.Phone) {
            createTvUseAmilAddress()
        }
        addView(screenContainer)

    }

    private fun createTitle() {
        title = TextView(context).apply {
            id = R.id.email_confirm
            val param = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
                // R.id.toolbar is the id createToolBar gives the toolbar, which has already been
                // added.
                addRule(RelativeLayout.BELOW, R.id.toolbar)

                topMargin = 24.getDp()
                leftMargin = 18.getDp()
                rightMargin = 18.getDp()
            }
            layoutParams = param
            val titleText = if (screenEnum == LoginActivity.ScreenEnum.Email) {
                resources?.getString(R.string.confirm_email)
            } else {
                resources?.getString(R.string.confirm_country)
            }
            text =titleText
            setTextColor(ContextCompat.getColor(context, R.color.registration_screen_sub_title_color))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            // Multi-line text with a width of 26 ems, so long text wraps.
            isSingleLine = false
            setEms(26)
            screenContainer.addView(this)
        }
    }

    private fun createToolBar() {
        tollBar = Toolbar(context).apply {
            id = R.id.toolbar
            // Full width, using the height worked out in init, which has the 56dp fallback.
            val param = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, toolBarHeight)
            layoutParams =param
            // Only the title text depends on the mode; the colors and text styles are the same in
            // both.
            val confirmEmail = if (screenEnum == LoginActivity.ScreenEnum.Email) {
                context?.getString(R.string.your_email)
            } else {
                context?.getString(R.string.your_phone)
            }
            title =confirmEmail

            popupTheme = R.style.AppTheme_PopupOverlay
            setBackgroundColor(ContextCompat.getColor(context, R.color.app_main_color))
            setSubtitleTextAppearance(context, R.style.ToolbarSubtitleAppearance)
            setTitleTextAppearance(context, R.style.ToolbarTitleAppearance)
            screenContainer.addView(this)
        }
    }

    private fun createTvCountry() {
        val outValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.editTextBackground, outValue, true)
        tvCountry = TextView(context).apply {
            id = R.id.country_name
            val params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, WIGET_HEIGHT).apply {
                addRule(RelativeLayout.BELOW, R.id.email_confirm)
                topMargin = 24.getDp()
                leftMargin = 18.getDp()
                rightMargin = 18.getDp()
            }
            layoutParams = params

            background = ContextCompat.getDrawable(context, R.drawable.text_view_bottom_line)
            // The arrow goes in the right slot, which is why compoundDrawables[2] is used below.
            setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right, 0)
            maxLines = 1
            gravity = Gravity.START or Gravity.CENTER_VERTICAL
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Shift the right arrow drawable down by 4dp
                compoundDrawables[2].dirtyBounds.top += 4.getDp()
                // The bottom moves by the same 4dp as the top, so the drawable's height stays the
                // same.
                compoundDrawables[2].dirtyBounds.bottom += 4.getDp()
            }
            // Shows the choose-country text until something else sets new text on this row.
            val countryNametext = context?.resources?.getString(R.string.choose_country)
            text= countryNametext
            setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
            setHintTextColor(ContextCompat.getColor(context, R.color.color_black_sub_text_color))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            // The whole row is clickable, and it does nothing if no delegate is set.
            setOnClickListener {
                if (delegate != null) {
                    delegate!!.clickCountryName()
                }
            }
            screenContainer.addView(this)
        }
    }

    /**
     * Called only in Phone mode. It has no id of its own, and it sits under the phone input with a
     * 24dp gap.
     */
    private fun createTvUseAmilAddress() {
        tvUseEmailAddress = TextView(context).apply {
            val param = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, WIGET_HEIGHT).apply {
                addRule(RelativeLayout.BELOW, R.id.user_id)
                topMargin = 24.getDp()
            }
            layoutParams = param
            setTextColor(ContextCompat.getColor(context, R.color.registration_switch_button_text_color))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            gravity = Gravity.CENTER
            text = context?.resources?.getString(R.string.registration_screen_swich_button_email)
            // Like the country row, a click is forwarded only when a delegate is set.
            setOnClickListener { delegate?.clickUseEmail() }
            screenContainer.addView(this)
        }
    }
}
