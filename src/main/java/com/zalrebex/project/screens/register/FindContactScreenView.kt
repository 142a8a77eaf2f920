/*
 * Builds, in code, a registration screen that shows the user's registered number with explanatory
 * text, a logo, a find-contacts button, a continue button and a full-screen progress overlay, and
 * reports button taps to a delegate. The init block creates each child and adds it in a fixed
 * order, so the overlay, added last, draws above everything else. onMeasure wraps each text in a
 * StaticLayout and records its wrapped size in a Rect. onLayout reads those Rects to stack the
 * texts around the vertical middle, puts the buttons below them and pins the logo to the bottom. A
 * measure pass must therefore run before layout.
 */
package com.zalrebex.project.screens.register

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.util.TypedValue
import android.view.Gravity
import android.view.View.MeasureSpec.AT_MOST
import android.view.View.MeasureSpec.EXACTLY
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.getDp
import com.zalrebex.project.setTextWithDividerIfNeeded
import com.zalrebex.project.utils.UIUtils

/**
 * The lint suppression covers having only a constructor that takes a delegate, so this view can be
 * created only in code, not inflated from XML.
 */
@SuppressLint("ViewConstructor")
class FindContactScreenView(
    context: Context,
    val delegate: FindContactScreenViewDelegate
) : ViewGroup(context) {

    /**
     * Public so the hosting code can configure the toolbar and show or hide the overlay; both stay
     * children of this view.
     */
    lateinit var toolBar: Toolbar
    lateinit var progressLayout: FrameLayout

    private lateinit var icon: ImageView
    private lateinit var numberTitle: TextView
    private lateinit var infoTextOther: TextView
    private lateinit var infoTextTitle: TextView
    private lateinit var infoText: TextView
    private lateinit var noThanksButton: TextView
    private lateinit var finContactsButton: TextView
    private lateinit var progressBar: ProgressBar

    /**
     * Shared scratch layout: each createStaticLayout call replaces it, and createRect and the next
     * measure call read whichever layout was built last.
     */
    private var staticLayout: StaticLayout? = null

    private val buttonWith: Int = getDp(296)
    private val buttonHeight: Int = getDp(44)

    private val imageWith: Int = getDp(164)
    private val imageHeight: Int = getDp(92)
    private val progressBarWithHeight: Int = getDp(36)
    /**
     * These rects are used only for their width() and height(): onMeasure fills them from a
     * StaticLayout, and onLayout centres each text with them.
     */
    private val infoTextTitleRect: Rect = Rect()
    private val infoTextRect: Rect = Rect()
    private val numberTitleRect: Rect = Rect()
    private val infoTextOtherRect: Rect = Rect()
    /**
     * Falls back to 56dp when UIUtils reports a toolbar height of zero.
     */
    private var toolBarHeight: Int =
        if (UIUtils.getToolbarHeight(context) != 0) UIUtils.getToolbarHeight(context) else getDp(
            56
        )

    /**
     * addView order sets drawing order, so the toolbar is drawn first and the progress overlay
     * last, on top.
     */
    init {
        createToolBar()
        createIcon()
        createInfoTextTitle()
        createNumberTitle()
        createInfoText()
        createInfoTextOther()
        createNoThanksButton()
        createFindContactsButton()
        createProgressLayout()
    }

    private fun createFindContactsButton() {
        finContactsButton = TextView(context)
        finContactsButton.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.invite_friend_to_connect_text_color
            )
        )
        finContactsButton.setBackgroundResource(R.drawable.email_btn_shape_green)
        finContactsButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
        finContactsButton.gravity = Gravity.CENTER
        finContactsButton.text = context?.getString(R.string.invite_friends_to_connect)
        finContactsButton.setOnClickListener {
            delegate.findContactsClick()
        }
        addView(finContactsButton)
    }

    private fun createIcon() {
        icon = ImageView(context)
        icon.setImageResource(R.drawable.main_logo)
        addView(icon)
    }

    private fun createInfoText() {
        infoText = TextView(context)
        infoText.setTextColor(ContextCompat.getColor(context, R.color.view_your_number_text_color))
        infoText.text = context.getString(R.string.view_your_number_anytime_from_settings_text)
        infoText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F)
        infoText.gravity = Gravity.CENTER
        addView(infoText)
    }

    private fun createInfoTextOther() {
        infoTextOther = TextView(context)
        infoTextOther.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        infoTextOther.text = context.getString(R.string.your_zangi_number_to_make_and_recive)
        infoTextOther.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F)
        infoTextOther.setTypeface(Typeface.DEFAULT_BOLD)
        infoTextOther.gravity = Gravity.CENTER
        addView(infoTextOther)
    }

    private fun createInfoTextTitle() {
        infoTextTitle = TextView(context)
        infoTextTitle.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        infoTextTitle.text = context.getString(R.string.this_is_your_zangi_number)
        infoTextTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20F)
        infoTextTitle.gravity = Gravity.CENTER
        infoTextTitle.setTypeface(Typeface.DEFAULT_BOLD)
        addView(infoTextTitle)
    }

    private fun createNoThanksButton() {
        noThanksButton = TextView(context)
        noThanksButton.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        noThanksButton.setBackgroundResource(R.drawable.reg_continue_btn_shape)
        noThanksButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16F)
        noThanksButton.gravity = Gravity.CENTER
        noThanksButton.text = context?.getString(R.string.continue_txt)
        noThanksButton.setOnClickListener {
            delegate.noThanksClick()
        }
        addView(noThanksButton)
    }

    /**
     * The lint suppression covers setting text that is not a string resource; the user id is shown
     * as it is.
     */
    @SuppressLint("SetTextI18n")
    private fun createNumberTitle() {
        numberTitle = TextView(context)
        numberTitle.setTextColor(ContextCompat.getColor(context, R.color.app_main_blue_color))
        // Read once, at construction, so the shown number does not follow later changes to the
        // registered id.
        val userId = ZangiEngineUtils.getCurrentRegisteredUserId()
        if (userId.startsWith("+")) {
            numberTitle.setTextWithDividerIfNeeded(userId)
        } else {
            numberTitle.setTextWithDividerIfNeeded(userId)
        }
        numberTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28F)
        numberTitle.gravity = Gravity.CENTER
        numberTitle.setTypeface(Typeface.DEFAULT_BOLD)
        addView(numberTitle)
    }

    /**
     * The bar is a child of the overlay, so it shows and hides along with it.
     */
    private fun createProgressBar() {
        progressBar = ProgressBar(context)
        progressLayout.addView(progressBar)
    }

    private fun createProgressLayout() {
        progressLayout = FrameLayout(context)
        progressLayout.setBackgroundResource(R.color.recent_progress_layout_color)
        // Starts hidden; callers must set it to VISIBLE to cover the screen.
        progressLayout.visibility = GONE
        createProgressBar()
        addView(progressLayout)
    }

    /**
     * The rect gets the last StaticLayout's size, or 72dp by 24dp if none exists. Example:
     * measureWidth 864 with a 774-wide, 120-high layout gives left 45, right 819, top 120, bottom
     * 240, so width() is 774 and height() is 120.
     */
    private fun createRect(measureWidth: Int, rect: Rect) {
        val width = (measureWidth - (staticLayout?.width ?: getDp(72))) / 2
        rect.left = width
        rect.right = width + (staticLayout?.width ?: getDp(72))
        rect.bottom = (staticLayout?.height ?: getDp(24)) * 2
        rect.top = staticLayout?.height ?: getDp(24)
    }

    /**
     * Wraps the view's current text with its own paint at the given width, centred, with no extra
     * line spacing or font padding, so the layout height is the wrapped text height.
     */
    private fun createStaticLayout(textView: TextView, width: Int) {
        staticLayout = StaticLayout(textView.text, 0,
            textView.text.length,
            textView.paint, width,
            Layout.Alignment.ALIGN_CENTER,
            1.0f,
            0.0f, false
        )
    }

    private fun createToolBar() {
        toolBar = Toolbar(context)
        toolBar.id = R.id.toolbar
        toolBar.popupTheme = R.style.AppTheme_PopupOverlay
        toolBar.setBackgroundColor(
            ContextCompat.getColor(
                context ?: MainApplication.getMainContext(),
                R.color.background_color
            )
        )
        toolBar.setSubtitleTextAppearance(context, R.style.ToolbarSubtitleAppearance)
        toolBar.setTitleTextAppearance(context, R.style.ToolbarTitleAppearance)
        addView(toolBar)
    }

    /**
     * Every vertical position derives from infoTextOther, which sits 16dp below the middle; the
     * other texts stack upward from it and the buttons go below it.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val parentWidth = r - l
        val parentHeight = b - t

        // The toolbar spans the full width at the top and is as tall as toolBarHeight.
        toolBar.layout(0, 0, parentWidth, toolBarHeight)

        // Example at 3px per dp, width 1080 and a 774-wide rect: left is (1080-774)/2 - 9 = 144
        // and right is 1080 - 144 + 9 = 945, so the box widens by 3dp on each side.
        val infoTextOtherLeft = (parentWidth - infoTextOtherRect.width()) / 2 - getDp(3)
        val infoTextOtherTop =
            (parentHeight - infoTextOtherRect.height()) / 2 + getDp(16)
        val infoTextOtherRight = parentWidth - infoTextOtherLeft + getDp(3)
        val infoTextOtherBottom =
            infoTextOtherRect.height() + infoTextOtherTop + getDp(12)

        infoTextOther.layout(
            infoTextOtherLeft,
            infoTextOtherTop,
            infoTextOtherRight,
            infoTextOtherBottom
        )

        val infoTextLeft = (parentWidth - infoTextRect.width()) / 2
        val infoText_bottom = infoTextOtherTop - getDp(12)
        // infoText ends 12dp above infoTextOther, and its box is 12dp taller than its measured
        // text.
        val infoTextTop =
            infoText_bottom - infoTextRect.height() - getDp(12)
        val infoText_right = parentWidth - infoTextLeft
        infoText.layout(infoTextLeft, infoTextTop, infoText_right, infoText_bottom)

        val numberTitle_bottom =
            infoTextTop - getDp(21)
        val numberTitle_top = numberTitle_bottom - numberTitleRect.height()
        // Uses this view's measured width, so the number spans the whole row and its gravity
        // centres it.
        val numberTitle_right = width
        numberTitle.layout(0, numberTitle_top, numberTitle_right, numberTitle_bottom)

        val infoTextTitleLeft = (parentWidth - infoTextTitleRect.width()) / 2
        // Ends 6dp below the number's top, so the title box overlaps the number by 6dp.
        val infoTextTitleBottom = numberTitle_top + getDp(6)
        val infoTextTitleTop =
            infoTextTitleBottom - infoTextTitleRect.height() - getDp(2)
        val infoTextTitleRight = parentWidth - infoTextTitleLeft
        infoTextTitle.layout(
            infoTextTitleLeft,
            infoTextTitleTop,
            infoTextTitleRight,
            infoTextTitleBottom
        )

        val noThanks_left = (parentWidth - buttonWith) / 2
        // Both buttons share the same left edge and base top, 24dp under infoTextOther's box.
        val noThanks_top =
            infoTextOtherBottom + getDp(24)
        val noThanks_bottom = noThanks_top + buttonHeight + getDp(16)
        // the continue button sits below the find contacts button
        noThanksButton.layout(
            noThanks_left,
            noThanks_bottom,
            buttonWith + noThanks_left,
            buttonHeight + noThanks_bottom
        )

        val findContac_left = (parentWidth - buttonWith) / 2
        val findContat_top =
            infoTextOtherBottom + getDp(24)
        finContactsButton.layout(
            findContac_left,
            findContat_top,
            buttonWith + findContac_left,
            buttonHeight + findContat_top
        )

        // The overlay starts at the origin and covers the whole view, so the bar's centre, worked
        // out in this view's coordinates, is also correct inside the overlay.
        progressLayout.layout(0, 0, parentWidth, parentHeight)

        val tempParentWith = parentWidth / 2
        val prL = tempParentWith - progressBarWithHeight / 2
        val prT = parentHeight / 2 - progressBarWithHeight / 2
        val prR = prL + progressBarWithHeight
        val prB = prT + progressBarWithHeight

        progressBar.layout(prL, prT, prR, prB)

        val imageLeft = (parentWidth - imageWith) / 2
        // Uses this view's measured height, so the logo sits 12dp above the bottom edge whatever
        // the text positions are.
        val imageTop =
            height - imageHeight - getDp(12)
        val imageRight = imageLeft + imageWith
        val imageBottom = imageTop + imageHeight
        icon.layout(imageLeft, imageTop, imageRight, imageBottom)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The size is taken whatever the spec mode is, so this view always fills the space it is
        // offered.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        toolBar.measure(
            makeMeasureSpec(width, EXACTLY),
            makeMeasureSpec(toolBarHeight, AT_MOST)
        )
        icon.measure(
            makeMeasureSpec(imageWith, AT_MOST),
            makeMeasureSpec(imageHeight, AT_MOST)
        )

        // Each createStaticLayout, createRect and measure triple must stay together and in this
        // order, because they share the staticLayout field; moving a call would give a rect
        // another text's size.
        createStaticLayout(infoTextTitle, width - getDp(72))
        createRect(width - getDp(72), infoTextTitleRect)
        infoTextTitle.measure(
            makeMeasureSpec(width - getDp(72), AT_MOST),
            makeMeasureSpec(staticLayout?.height ?: getDp(50), AT_MOST)
        )

        createStaticLayout(numberTitle, width - getDp(72))
        createRect(width - getDp(72), numberTitleRect)
        numberTitle.measure(
            makeMeasureSpec(width - getDp(72), AT_MOST),
            makeMeasureSpec(staticLayout?.height ?: getDp(50), AT_MOST)
        )

        createStaticLayout(infoText, width - getDp(72))
        createRect(width - getDp(72), infoTextRect)
        // infoText is measured 30dp narrower than its layout and rect.
        infoText.measure(
            makeMeasureSpec(width - getDp(102), AT_MOST),
            makeMeasureSpec(staticLayout?.height ?: getDp(50), AT_MOST)
        )

        // This layout is 30dp narrower than its rect, so the recorded width is width - 102dp; with
        // 1080px at 3px per dp that is 774.
        createStaticLayout(infoTextOther, width - getDp(102))
        createRect(width - getDp(72), infoTextOtherRect)
        infoTextOther.measure(
            makeMeasureSpec(width - getDp(72), AT_MOST),
            makeMeasureSpec(staticLayout?.height ?: getDp(50), AT_MOST)
        )

        noThanksButton.measure(
            makeMeasureSpec(buttonWith, EXACTLY),
            makeMeasureSpec(buttonHeight, EXACTLY)
        )

        finContactsButton.measure(
            makeMeasureSpec(buttonWith, EXACTLY),
            makeMeasureSpec(buttonHeight, EXACTLY)
        )

        // The overlay gets exactly the full size so it can cover all content.
        progressLayout.measure(
            makeMeasureSpec(width, EXACTLY),
            makeMeasureSpec(height, EXACTLY)
        )
        progressBar.measure(
            makeMeasureSpec(progressBarWithHeight, EXACTLY),
            makeMeasureSpec(progressBarWithHeight, EXACTLY)
        )


        setMeasuredDimension(width, height)
    }

    /**
     * Disabled TextViews do not run their click listeners, so the delegate gets no calls until the
     * buttons are enabled again.
     */
    fun enableButtons(enable: Boolean) {
        noThanksButton.isEnabled = enable
        finContactsButton.isEnabled = enable
    }

    /**
     * Receives taps: noThanksClick from the continue button and findContactsClick from the
     * find-contacts button.
     */
    interface FindContactScreenViewDelegate {
        fun noThanksClick()
        fun findContactsClick()
    }
}
