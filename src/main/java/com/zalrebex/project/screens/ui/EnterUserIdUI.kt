/*
 * Builds a registration form in code as a FrameLayout that holds a linked sub-title, a linked
 * terms text, a country row, a country-code field, a number field, a hidden email field, a hidden
 * switch button and a floating action button. Each child is created and added once during init,
 * and the public fields keep references for callers. onMeasure sizes the two text blocks by laying
 * their text out with StaticLayout and stores those heights in SUB_TITLE_HEIGHT and TERMS_HEIGHT.
 * onLayout then stacks the children from the top using those heights, so correct placement depends
 * on a measure pass having run first. Link taps are sent to whatever LinkClick the weak delegate
 * holds, together with a URL looked up through ProjectWrapper.
 */
package com.zalrebex.project.screens.ui

import android.content.Context
import android.os.Build
import android.text.InputType
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.project.R
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.wrapper.ProjectWrapper
import com.zalrebex.project.getDp
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.lang.ref.WeakReference

class EnterUserIdUI(
    context: Context) :
    FrameLayout(context) {

    private val VIEW_HEIGHT = getDp(0)
    private val TOP_MARGIN = getDp(18)
    private val VIEW_WIGHT = getDp(296)
    private val WIGET_HEIGHT = getDp(50)
    /**
     * These two start at 70dp and are overwritten on every onMeasure with the wrapped text height
     * of tvSubTitle and tvTerms. onLayout reads them to position every row below the texts.
     */
    private var SUB_TITLE_HEIGHT = getDp(70)
    private var TERMS_HEIGHT = getDp(70)

    /**
     * The listener is held weakly, so this view does not keep it alive. If it has been collected,
     * both click handlers do nothing because they use safe calls.
     */
    var delegate: WeakReference<LinkClick>? = null
    var tvTerms: TextView? = null

    var floatingActionButton: FloatingActionButton? = null
    var tvSubTitle: TextView? = null
    var countryCode: EditText? = null
    var countryName: TextView? = null
    var userId: EditText? = null
    var enterUserEmail: EditText? = null
    var switchScreenButton: TextView? = null

    /**
     * Creation order sets the child order, and so the drawing order. Positions come from onLayout,
     * except for the floating button, which is placed by FrameLayout from its own LayoutParams.
     */
    init {
        createSubTitleView()
        createTvTerms()
        createCountryName()
        createCountryCode()
        createUserId()
        createUserEmail()
        createSwitchScreenBtn()
        createFloatingActionButton()
    }

    private fun createCountryCode() {
        countryCode = EditText(context)
        countryCode?.id = R.id.country_code
        countryCode?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_plus, 0, 0, 0)
        countryCode?.maxLines = 1
        countryCode?.minWidth = getDp(50)
        countryCode?.inputType = InputType.TYPE_CLASS_NUMBER
        countryCode?.hint = context.resources.getString(R.string.code)
        countryCode?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        countryCode?.setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
        countryCode?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        // Keeps the default left padding, removes top and right padding and sets a 10dp bottom
        // padding, so the text sits 10dp above the bottom edge of its 50dp row.
        countryCode?.setPadding(countryCode?.paddingLeft ?: 0, 0, 0, getDp(10))
        addView(countryCode)
    }

    private fun createCountryName() {
        val outValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.editTextBackground, outValue, true)
        countryName = TextView(context)
        countryName?.id = R.id.country_name
        countryName?.background = ContextCompat.getDrawable(context, R.drawable.text_view_bottom_line)
        countryName?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right, 0)
        countryName?.maxLines = 1
        countryName?.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        // Index 2 of compoundDrawables is the right-side arrow set just above. The array always
        // has four slots, left, top, right and bottom.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Move the right arrow drawable 4dp down
            countryName?.compoundDrawables!![2]?.dirtyBounds!!.top += getDp(4)
            countryName?.compoundDrawables!![2]?.dirtyBounds!!.bottom += getDp(4)
        }
        // The prompt is set as real text rather than a hint, so the hint colour set below only
        // shows if a caller later clears the text.
        countryName?.text = context.resources.getString(R.string.choose_country)
        countryName?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        countryName?.setHintTextColor(ContextCompat.getColor(context, R.color.color_black_sub_text_color))
        countryName?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)

        addView(countryName)
    }

    private fun createFloatingActionButton() {
        floatingActionButton = FloatingActionButton(context)
        floatingActionButton?.setImageResource(R.drawable.ic_arrow_forward)
        // onLayout never positions this button, so FrameLayout's own layout pass places it from
        // these params: bottom-right corner, 16dp from the right edge and 90dp from the bottom.
        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.END or Gravity.BOTTOM
        layoutParams.setMargins(getDp(16), getDp(16), getDp(16), getDp(90))
        floatingActionButton?.layoutParams = layoutParams
        addView(floatingActionButton)
    }

    /**
     * Wraps the view's current text with its own paint at the given width, so onMeasure can read
     * the height before measuring the TextView. It returns null for a missing view, and the
     * callers then fall back to 70dp. The pre-API-23 constructor uses normal alignment, no extra
     * line spacing and no font padding.
     */
    private fun createLayout(width: Int, view: TextView?): StaticLayout? {
        if (view == null) {
            return null
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return StaticLayout.Builder.obtain(view.text, 0, view.text.length, view.paint, width).build()
        } else {
            return StaticLayout(view.text, 0, view.text.length, view.paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        }
    }

    private fun createSubTitleView() {
        val context = context
        tvSubTitle = TextView(context)
        tvSubTitle?.id = R.id.tv_registration_sub_title
        tvSubTitle?.setTextColor(ContextCompat.getColor(getContext(), R.color.registration_screen_sub_title_color))
        tvSubTitle?.setSingleLine(false)
        // Requests a width of 26 ems, but onMeasure caps the width at the content width minus 32dp
        // with AT_MOST.
        tvSubTitle?.setEms(26)
        val hintText = context.resources.getString(R.string.get_a_volta_private_number)
        val ss = SpannableString(hintText)
        val termsClick = object : ClickableSpan() {
            override fun onClick(widget: View) {
                delegate?.get()?.onLinkClick(ProjectWrapper.getUrlByType(UrlConfigType.REG_WEB_PAGE_URL.ordinal))
            }

            // color and linkColor are both set before super because ClickableSpan's own
            // updateDrawState copies linkColor into color. The underline is set again after super.
            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(getContext(), R.color.link_color)
                ds.linkColor = ContextCompat.getColor(getContext(), R.color.link_color)
                super.updateDrawState(ds)
                ds.isUnderlineText = true
            }
        }
        // The clickable range runs from fixed character index 42 to the end of the string. A
        // string resource shorter than that makes setSpan throw IndexOutOfBoundsException.
        ss.setSpan(termsClick, 42, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tvSubTitle?.text = ss
        tvSubTitle?.gravity = Gravity.CENTER
        tvSubTitle?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        // Without LinkMovementMethod the ClickableSpan never receives taps.
        tvSubTitle?.setMovementMethod(LinkMovementMethod.getInstance())
        addView(tvSubTitle)
    }

    private fun createSwitchScreenBtn() {
        switchScreenButton = TextView(context)
        switchScreenButton?.id = R.id.switch_registration_email_or_phone_page
        switchScreenButton?.setTextColor(ContextCompat.getColor(getContext(), R.color.registration_switch_button_text_color))
        switchScreenButton?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        switchScreenButton?.gravity = Gravity.CENTER
        // The button starts GONE but is still measured and laid out on every pass. Showing it only
        // needs a visibility change.
        switchScreenButton?.visibility = GONE
        addView(switchScreenButton)
    }

    private fun createTvTerms() {
        val context = context
        tvTerms = TextView(context)
        tvTerms?.setSingleLine(false)
        tvTerms?.setEms(26)
        tvTerms?.setTextColor(ContextCompat.getColor(getContext(), R.color.registration_screen_sub_title_color))
        val hintSpannable = context.resources.getString(R.string.terms_and_conditions_message)
        val ss = SpannableString(hintSpannable)
        val termsClick = object : ClickableSpan() {
            override fun onClick(widget: View) {
                delegate?.get()?.onLinkClick(ProjectWrapper.getUrlByType(UrlConfigType.TERM_CONDITIONS.ordinal))
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(getContext(), R.color.link_color)
                ds.linkColor = ContextCompat.getColor(getContext(), R.color.link_color)
                super.updateDrawState(ds)
                ds.isUnderlineText = true
            }
        }
        // Same scheme as the sub-title, but the link starts at fixed index 64 and opens the terms
        // URL type.
        ss.setSpan(termsClick, 64, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tvTerms?.text = ss
        tvTerms?.gravity = Gravity.CENTER
        tvTerms?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        tvTerms?.movementMethod = LinkMovementMethod.getInstance()
        addView(tvTerms)
    }


    private fun createUserEmail() {
        enterUserEmail = EditText(context)
        enterUserEmail?.id = R.id.et_text_email
        enterUserEmail?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        enterUserEmail?.hint = context.resources.getString(R.string.email)
        enterUserEmail?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        enterUserEmail?.setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
        enterUserEmail?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        // Hidden by default. onLayout places it only while it is VISIBLE, in the same row as the
        // country code and number fields and at nearly full width, so showing it overlaps them
        // unless the caller hides them.
        enterUserEmail?.visibility = GONE
        enterUserEmail?.setPadding(
            enterUserEmail?.paddingLeft ?: 0,
            0,
            0,
            getDp(10)
        )
        addView(enterUserEmail)
    }

    private fun createUserId() {
        userId = EditText(context)
        userId?.id = R.id.user_id
        // Combined with maxLines 1, long input is cut with an ellipsis at the end.
        userId?.ellipsize = TextUtils.TruncateAt.END
        userId?.maxLines = 1
        userId?.inputType = InputType.TYPE_CLASS_NUMBER
        userId?.hint = context.resources.getString(R.string.enter_phone_number)
        userId?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        userId?.setHintTextColor(ContextCompat.getColor(context, R.color.reg_edit_text_hint_color))
        userId?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        userId?.setPadding(
            userId?.paddingLeft ?: 0,
            0,
            0,
            getDp(10)
        )
        addView(userId)
    }

    /**
     * Recomputed on every layout as one fifth of the height left under the switch-button row. It
     * becomes negative when the rows are taller than the view.
     */
    var heightView = 0

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // super runs first so FrameLayout places the floating button by gravity. The lines below
        // then overwrite the positions of the other children.
        super.onLayout(changed, left, top, right, bottom)
        val contentHeight = bottom - top
        val contentWidth = right - left
        val paddings = getDp(16)

        tvSubTitle?.layout(paddings, VIEW_HEIGHT, contentWidth - getDp(16), SUB_TITLE_HEIGHT + getDp(5))
        tvTerms?.layout(paddings, VIEW_HEIGHT + SUB_TITLE_HEIGHT + getDp(5), contentWidth - getDp(16), SUB_TITLE_HEIGHT + TERMS_HEIGHT + getDp(10))
        // y is the top of the country row. At density 1, with SUB_TITLE_HEIGHT 60 and TERMS_HEIGHT
        // 40, y is 0+60+5+40+5 = 110. The country row then spans 110–160 and the code/number row
        // 160–210.
        val y = VIEW_HEIGHT + SUB_TITLE_HEIGHT + getDp(5) + TERMS_HEIGHT + getDp(5)
        countryName?.layout(paddings + getDp(4), y, contentWidth - paddings - getDp(4), WIGET_HEIGHT + y)
        // The code field is 75dp wide from the left padding, and the number field starts at 95dp,
        // which leaves a 20dp gap between them.
        countryCode?.layout(paddings, WIGET_HEIGHT + y, paddings + getDp(75), WIGET_HEIGHT * 2 + y)
        userId?.let {
            it.layout(paddings + getDp(95), WIGET_HEIGHT + y, contentWidth - paddings, WIGET_HEIGHT * 2 + y)
        }

        if (enterUserEmail != null && enterUserEmail?.visibility == VISIBLE) {
            enterUserEmail?.layout(paddings, WIGET_HEIGHT + y, contentWidth - getDp(16), WIGET_HEIGHT * 2 + y)
        }

        // Centres the 296dp-wide button. With a 360dp-wide view, startX is 32dp and the button
        // spans 34–326dp. A view narrower than 296dp makes startX negative.
        val startX = (contentWidth - VIEW_WIGHT) / 2
        switchScreenButton?.layout(startX + getDp(2), WIGET_HEIGHT * 2 + y + getDp(10), startX + VIEW_WIGHT - getDp(2), WIGET_HEIGHT * 3 + y + getDp(10))
        // A fifth of the space left below the controls
        heightView = y + WIGET_HEIGHT * 3 + getDp(10)
        // Example at density 1: y 110 gives 110+150+10 = 270. A 800px-tall view then gives
        // (800-270)/5 = 106, using integer division.
        heightView = (contentHeight - heightView) / 5
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // super measures all children, including the floating button. The calls below re-measure
        // the named children with explicit specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val contentWidth = MeasureSpec.getSize(widthMeasureSpec)
        val contentHeight = MeasureSpec.getSize(heightMeasureSpec)

        // The text blocks are measured at the content width minus 16dp on each side, the same
        // inset that onLayout uses.
        val layout = createLayout(contentWidth - getDp(32), tvSubTitle)
        SUB_TITLE_HEIGHT = layout?.height ?: getDp(70)
        val termsLayout = createLayout(contentWidth - getDp(32), tvTerms)
        TERMS_HEIGHT = termsLayout?.height ?: getDp(70)

        // Heights are EXACTLY the StaticLayout heights computed above, so the TextView is not
        // allowed to choose its own height.
        tvSubTitle!!.measure(MeasureSpec.makeMeasureSpec(contentWidth - getDp(32), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(SUB_TITLE_HEIGHT, MeasureSpec.EXACTLY))
        tvTerms!!.measure(MeasureSpec.makeMeasureSpec(contentWidth - getDp(32), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(TERMS_HEIGHT, MeasureSpec.EXACTLY))
        countryName!!.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        countryCode!!.measure(MeasureSpec.makeMeasureSpec(getDp(75), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        userId!!.measure(MeasureSpec.makeMeasureSpec(getDp(200), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        // Measured even while GONE, using !!, which relies on init having created every child.
        enterUserEmail!!.measure(MeasureSpec.makeMeasureSpec(contentWidth - getDp(16), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        switchScreenButton!!.measure(MeasureSpec.makeMeasureSpec(VIEW_WIGHT - getDp(2), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(WIGET_HEIGHT, MeasureSpec.EXACTLY))
        // Takes the spec sizes whatever their mode, so under WRAP_CONTENT the view fills the full
        // size the parent offers.
        setMeasuredDimension(contentWidth, contentHeight)
    }
}
