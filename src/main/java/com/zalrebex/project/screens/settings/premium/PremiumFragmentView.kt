/*
 * Builds a premium-subscription screen entirely in code: a ScrollView whose single RelativeLayout
 * child receives every view, each added by one create method called from init. The views form one
 * vertical column, each placed with a RelativeLayout BELOW rule that names a sibling's id from the
 * private id fields: toolbar, logo, three headline texts, three icon lines, learn more, free
 * trial, monthly and the legal links. Taps on learn more, monthly and the two legal links go to
 * the optional delegate. With no delegate set, those taps do nothing.
 */
package com.zalrebex.project.screens.settings.premium

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.zalrebex.project.getDp
import com.zalrebex.project.R
import com.zalrebex.project.managers.DrawableManager
import com.zalrebex.project.utils.SimpleTextView

/**
 * ScrollView accepts only one direct child, so all content goes into scrollContainer rather than
 * into this view.
 */
class PremiumFragmentView constructor(context: Context) : ScrollView(context) {
    /**
     * Every callback reads this with ?., so taps are ignored until it is assigned. init never
     * reads it, so assigning it after construction is enough.
     */
    var delegate: PremiumFragmentViewDelegate? = null
    /**
     * Assigned in init before any create method runs, because every create method adds its view to
     * it.
     */
    private lateinit var scrollContainer: RelativeLayout

    // View ids must be set before init builds the layout
    private val toolbarId = R.id.toolbar;
    private val txt1Id = R.id.text_id
    private val txt2Id = R.id.text2_id
    private val txt3Id = R.id.text3_id
    private val txt4Id = R.id.text4_id
    private val txt4cId = R.id.text4_c_id
    private val txt4dId = R.id.text4_d_id
    private val appLogoIdId = R.id.app_logo
    private val tvLearnMoreId = R.id.learn_more_button
    private val tvMonthlyId = R.id.tv_monthly
    private val tvFreeTrialId = R.id.tv_free_trial

    /**
     * BELOW rules are resolved by id when the RelativeLayout measures, so the order of these calls
     * affects child order but not vertical position. Each create method assigns its own field
     * before using it.
     */
    init {
        setLayoutParams(FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        setBackgroundResource(R.color.background_color)
        scrollContainer = RelativeLayout(context)
        addView(scrollContainer)
        createToolBar()
        createAppLogo()
        createText1()
        createText2()
        createText3()
        createAllTexts()
        createLearnMoreButton()
        createTvFreeTrial()
        createMonthly()
        createTermsOfUseAndPrivacyPolicy()
    }

    /**
     * These lateinit properties have no initializer, so being declared after init is harmless. An
     * initialized property placed here would run after init and overwrite what init assigned.
     */
    lateinit var toolBar: Toolbar

    private lateinit var txt1: TextView
    private lateinit var txt2: TextView
    private lateinit var txt3: TextView
    private lateinit var appLogo: ImageView
    private lateinit var tvLearnMore: TextView
    private lateinit var tvMonthly: TextView
    private lateinit var tvFreeTrial: TextView
    private lateinit var tvTermsOfUsAndPrivacyPolicy: TextView

    /**
     * The empty title keeps the toolbar from showing text. Its id is the anchor that places the
     * logo below it.
     */
    private fun createToolBar() {
        toolBar = Toolbar(context)
        toolBar.id = toolbarId
        val layoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT,
        )
        toolBar.layoutParams = layoutParams
        toolBar.setBackgroundResource(R.color.background_color)
        toolBar.setTitle("")
        scrollContainer.addView(toolBar)
    }

    private fun createText1() {
        txt1 = TextView(this.context)
        txt1.id = txt1Id
        val logoLayoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT,
        )
        // Anchors to the logo's id, which createAppLogo assigns. The rule works because the logo
        // is in the same RelativeLayout.
        logoLayoutParams.addRule(RelativeLayout.BELOW, appLogoIdId)
        logoLayoutParams.topMargin = 16.getDp()
        logoLayoutParams.leftMargin = 18.getDp()
        logoLayoutParams.rightMargin = 18.getDp()

        txt1.layoutParams = logoLayoutParams
        txt1.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        txt1.textSize = 26f
        // The bold StyleSpan covers indexes 0 to length, so the whole headline is bold. An empty
        // string would give a zero-length span.
        val sbold = SpannableString(context?.getString(R.string.fatest_and_more_secure))
        sbold.setSpan(StyleSpan(Typeface.BOLD), 0, sbold.length, SPAN_EXCLUSIVE_EXCLUSIVE)
        val builder = SpannableStringBuilder()
        builder.append(sbold)
        txt1.text = builder
        scrollContainer.addView(txt1)
    }

    private fun createText2() {
        txt2 = TextView(this.context)
        txt2.id = txt2Id
        val logoLayoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT,
        )
        // Chains below txt1, so the headline texts stack in the order logo, txt1, txt2, txt3.
        logoLayoutParams.addRule(RelativeLayout.BELOW, txt1Id)
        logoLayoutParams.topMargin = 16.getDp()
        logoLayoutParams.leftMargin = 18.getDp()
        logoLayoutParams.rightMargin = 18.getDp()

        txt2.layoutParams = logoLayoutParams
        txt2.text = context?.getString(R.string.Be_able_to_send_original_quality)
        txt2.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        txt2.textSize = 16f
        scrollContainer.addView(txt2)
    }

    private fun createText3() {
        txt3 = TextView(this.context)
        txt3.id = txt3Id
        val logoLayoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT,
        )
        logoLayoutParams.addRule(RelativeLayout.BELOW, txt2Id)
        logoLayoutParams.topMargin = 18.getDp()
        logoLayoutParams.leftMargin = 18.getDp()
        logoLayoutParams.rightMargin = 18.getDp()

        txt3.layoutParams = logoLayoutParams
        txt3.text = context?.getString(R.string.premium_page_txt_3)
        txt3.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        txt3.textSize = 16f
        scrollContainer.addView(txt3)
    }

    /**
     * WRAP_CONTENT on both axes means the logo's size comes from the intrinsic size of the
     * drawable supplied by DrawableManager.
     */
    private fun createAppLogo() {
        appLogo = ImageView(context)
        appLogo.id = appLogoIdId
        val logoLayoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT,
        )
        // Centred horizontally and placed directly under the toolbar with no margin.
        logoLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        logoLayoutParams.addRule(RelativeLayout.BELOW, toolbarId)
        appLogo.layoutParams = logoLayoutParams
        appLogo.setImageDrawable(DrawableManager.appDrawableInPremium)
        scrollContainer.addView(appLogo)
    }

    /**
     * Sits below txt4d, the last icon line, with a 32dp gap. createTvFreeTrial in turn anchors to
     * this view's id.
     */
    private fun createLearnMoreButton() {
        tvLearnMore = TextView(context)
        tvLearnMore.id = tvLearnMoreId
        val logoLayoutParams = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT,
        )
        logoLayoutParams.addRule(RelativeLayout.BELOW, txt4dId)
        logoLayoutParams.topMargin = 32.getDp()
        tvLearnMore.layoutParams = logoLayoutParams
        tvLearnMore.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        tvLearnMore.gravity = Gravity.CENTER
        val content = SpannableString(context?.getString(R.string.learn_more_button))
        // The UnderlineSpan spans the whole string and is the only styling that marks this text as
        // tappable.
        content.setSpan(UnderlineSpan(), 0, content.length, 0)
        tvLearnMore.text = content
        tvLearnMore.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                delegate?.clickLearnMore()
            }
        })
        scrollContainer.addView(tvLearnMore)
    }

    /**
     * Creates three icon-prefixed lines as local views that can only be reached by their ids. txt4
     * is a SimpleTextView, which takes a Bitmap icon. txt4c and txt4d are plain TextViews that
     * take the drawable resource directly.
     */
    private fun createAllTexts() {
        val txt4 = SimpleTextView(context)
        txt4.id = txt4Id
        // Unlike the two lines after it, this line is WRAP_CONTENT wide and also has a 16dp top
        // margin that separates the icon list from txt3.
        val txt4LayoutParams = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        txt4LayoutParams.addRule(RelativeLayout.BELOW, txt3Id)
        txt4LayoutParams.topMargin = 16.getDp()
        txt4LayoutParams.leftMargin = 18.getDp()
        txt4LayoutParams.rightMargin = 18.getDp()

        txt4.layoutParams = txt4LayoutParams
        txt4.text = context?.getString(R.string.premium_page_txt_4)
        txt4.textSize = 16
        txt4.align = Layout.Alignment.ALIGN_NORMAL
        txt4.isElipSizeEnd = false
        // Uses the same 8dp gap between icon and text as compoundDrawablePadding on txt4c and
        // txt4d, so the three lines match.
        txt4.leftBitmapPadding = 8.getDp()
        txt4.multiLine = true
        txt4.textColor = ContextCompat.getColor(context, R.color.color_black)
        val someDrawable = ContextCompat.getDrawable(context, R.drawable.premium_text_icon)
        // On API levels below 21 the drawable is wrapped and mutated before drawing. The !!
        // operators throw if the resource yields no drawable.
        val icon = if (Build.VERSION.SDK_INT >= 21) someDrawable else DrawableCompat.wrap(someDrawable!!).mutate()
        // The drawable is rasterized at its intrinsic size. For example, 24 by 24 px gives a 24x24
        // ARGB_8888 bitmap of 2304 bytes. A drawable with no intrinsic size reports -1, and
        // createBitmap rejects sizes that are not positive.
        val bitmap = Bitmap.createBitmap(icon!!.intrinsicWidth, icon.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Bounds must be set before draw, or the drawable paints into an empty rectangle. Here
        // they fill the whole bitmap.
        icon.setBounds(0, 0, canvas.width, canvas.height)
        icon.draw(canvas)
        txt4.setCompoundDrawablesWithIntrinsicBounds(bitmap, null)
        scrollContainer.addView(txt4)

        val txt4c = TextView(context)
        txt4c.id = txt4cId
        // txt4c and txt4d have no top margin, so the three lines sit tightly together as a list.
        val txt4cLayoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        txt4cLayoutParams.addRule(RelativeLayout.BELOW, txt4Id)
        txt4cLayoutParams.leftMargin = 18.getDp()
        txt4cLayoutParams.rightMargin = 18.getDp()
        txt4c.layoutParams = txt4cLayoutParams
        txt4c.text = context?.getString(R.string.premium_page_txt_4_c)
        txt4c.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        txt4c.textSize = 16f
        txt4c.setCompoundDrawablesWithIntrinsicBounds(R.drawable.premium_text_icon, 0, 0, 0)
        txt4c.compoundDrawablePadding = 8.getDp()
        scrollContainer.addView(txt4c)

        val txt4d = TextView(context)
        txt4d.id = txt4dId
        val txt4dLayoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        txt4dLayoutParams.addRule(RelativeLayout.BELOW, txt4cId)
        txt4dLayoutParams.leftMargin = 18.getDp()
        txt4dLayoutParams.rightMargin = 18.getDp()
        txt4d.layoutParams = txt4dLayoutParams
        txt4d.text = context?.getString(R.string.premium_page_txt_4_d)
        txt4d.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        txt4d.textSize = 16f
        txt4d.setCompoundDrawablesWithIntrinsicBounds(R.drawable.premium_text_icon, 0, 0, 0)
        txt4d.compoundDrawablePadding = 8.getDp()
        scrollContainer.addView(txt4d)
    }

    /**
     * A fixed 296 by 44 dp button centred below the free-trial text. Its background shape and
     * white text set it apart from the plain texts above.
     */
    private fun createMonthly() {
        tvMonthly = TextView(context)
        tvMonthly.id = tvMonthlyId
        val logoLayoutParams = RelativeLayout.LayoutParams(
            296.getDp(),
            44.getDp(),
        )
        logoLayoutParams.addRule(RelativeLayout.BELOW, tvFreeTrialId)
        logoLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        tvMonthly.layoutParams = logoLayoutParams
        tvMonthly.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        tvMonthly.setBackgroundResource(R.drawable.reg_continue_btn_shape)

        tvMonthly.text = context?.getString(R.string.monthly)
        tvMonthly.gravity = Gravity.CENTER
        tvMonthly.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                // The only path from this screen to starting a subscription.
                delegate?.clickSubscribe()
            }
        })
        scrollContainer.addView(tvMonthly)
    }

    /**
     * Builds a single line, "terms | privacy", in which each half is a separate ClickableSpan
     * calling its own delegate method. The view gets no id because nothing is placed below it.
     */
    private fun createTermsOfUseAndPrivacyPolicy() {
        tvTermsOfUsAndPrivacyPolicy = TextView(context)
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 44.getDp())
        layoutParams.addRule(RelativeLayout.BELOW, tvMonthlyId)
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        tvTermsOfUsAndPrivacyPolicy.layoutParams = layoutParams
        tvTermsOfUsAndPrivacyPolicy.gravity = Gravity.CENTER
        tvTermsOfUsAndPrivacyPolicy.setTextColor(ContextCompat.getColor(context, R.color.in_premium_no_commitment_text_color))

        val strTermsOfUs = SpannableString(context?.getString(R.string.terms_of_use))
        val thermsOfUsClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                this@PremiumFragmentView.delegate?.clickThermsOfUse()
            }

            // Turns off the underline that ClickableSpan draws by default. Together with
            // setLinkTextColor below, the links look like the surrounding text.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }
        // Flags 0 here and SPAN_EXCLUSIVE_EXCLUSIVE for the privacy span both stop the span at the
        // string's end. Appending to the builder carries the spans over, so the " | " separator is
        // not clickable.
        strTermsOfUs.setSpan(thermsOfUsClickableSpan, 0, strTermsOfUs.length, 0)

        val strPrivacyPolicy = SpannableString(context?.getString(R.string.privacy_policy))

        strPrivacyPolicy.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                this@PremiumFragmentView.delegate?.clickPrivacyPolicy()
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.isUnderlineText = false
            }
        }, 0, strPrivacyPolicy.length, SPAN_EXCLUSIVE_EXCLUSIVE)
        val finalText = SpannableStringBuilder()
        finalText.append(strTermsOfUs)
        finalText.append(" | ")
        finalText.append(strPrivacyPolicy)
        tvTermsOfUsAndPrivacyPolicy.text = finalText
        // A ClickableSpan's onClick fires only when the TextView has LinkMovementMethod. Without
        // this line, taps on either link do nothing.
        tvTermsOfUsAndPrivacyPolicy.movementMethod = LinkMovementMethod.getInstance()
        tvTermsOfUsAndPrivacyPolicy.setLinkTextColor(ContextCompat.getColor(context, R.color.in_premium_no_commitment_text_color))
        // Sets the colour shown behind a link while it is pressed.
        tvTermsOfUsAndPrivacyPolicy.setHighlightColor(ContextCompat.getColor(context, R.color.color_black_transparent))
        scrollContainer.addView(tvTermsOfUsAndPrivacyPolicy)
    }

    /**
     * Plain, non-clickable text placed 12dp below learn more, with the same 296dp width as the
     * monthly button centred under it.
     */
    private fun createTvFreeTrial() {
        tvFreeTrial = TextView(context)
        tvFreeTrial.id = tvFreeTrialId
        val layoutParams = RelativeLayout.LayoutParams(
            296.getDp(),
            44.getDp(),
        )
        layoutParams.addRule(RelativeLayout.BELOW, tvLearnMoreId)
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        layoutParams.topMargin = 12.getDp()
        tvFreeTrial.layoutParams = layoutParams
        tvFreeTrial.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        tvFreeTrial.textSize = 14f
        tvFreeTrial.gravity = Gravity.CENTER
        tvFreeTrial.text = context?.getString(R.string.free_trial)
        scrollContainer.addView(tvFreeTrial)
    }
}
