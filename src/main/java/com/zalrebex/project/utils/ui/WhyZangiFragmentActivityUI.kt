/*
 * Builds an onboarding-style pager screen in code: a full-size ViewPager with a Lottie animation,
 * a close icon and a bottom strip (previous button, five-dot page indicator, next button) drawn
 * over it. The init block creates and adds each child, and the add order sets the drawing order,
 * so the pager sits underneath and the close icon is on top. onMeasure gives each child a fixed dp
 * size or a share of the width. onLayout then places every child by hand from the frame's width
 * and height, without using FrameLayout gravity. isTablet only changes the side margins of the two
 * buttons.
 */
package com.zalrebex.project.utils.ui

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.utils.ProjectUtils
import com.rd.PageIndicatorView
import com.rd.animation.type.AnimationType

/**
 * isTablet is read on every layout pass, so changing it takes effect at the next layout.
 */
class WhyZangiFragmentActivityUI(context: Context, var isTablet: Boolean) :
    FrameLayout(context) {

    /**
     * The children are nullable only by declaration, because init assigns every one before the
     * constructor returns; the ?. calls below just satisfy the type.
     */
    var viewPager: ViewPager? = null
    var pageLiner: LinearLayout? = null
    var pageIndicator: PageIndicatorView? = null
    var animationView: LottieAnimationView? = null
    var closeImageView: ImageView? = null
    var previewBtn: TextView? = null
    var nextBtn: TextView? = null

    /**
     * Order matters because children added later are drawn over earlier ones, so the pager must
     * come first for the other widgets to stay visible above its pages.
     */
    init {
        createViewPager()
        createAnimationView()
        createPreviewBtn()
        createPageIndicator()
        createNextBtn()
        createCloseImageView()
    }

    fun createAnimationView() {
        animationView = LottieAnimationView(context)
        // Plays the animation once instead of repeating it.
        animationView?.loop(false)
        this.addView(animationView)
    }

    fun createCloseImageView() {
        closeImageView = ImageView(context)
        closeImageView?.id = R.id.close_button
        // Set as the background rather than the image, so the drawable stretches to the 25dp
        // square given in onMeasure and onLayout.
        closeImageView?.background = ContextCompat.getDrawable(context, R.drawable.cancel_button)
        this.addView(closeImageView)
    }

    fun createNextBtn() {
        nextBtn = TextView(context)
        nextBtn?.id = R.id.next_button_id
        // Puts the arrow after the text, while the previous button puts its arrow before it.
        nextBtn?.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.next, 0)
        nextBtn?.maxLines = 1
        nextBtn?.setTextColor(ContextCompat.getColor(context, R.color.app_main_blue_color))
        nextBtn?.textSize = 16.0f
        this.addView(nextBtn)
    }

    fun createPageIndicator() {
        pageLiner = LinearLayout(context)
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        // Centers the indicator inside the strip that onLayout gives this row.
        pageLiner?.gravity = Gravity.CENTER
        pageIndicator = PageIndicatorView(context)
        pageIndicator?.id = R.id.pager_indicator
        pageIndicator?.setAnimationType(AnimationType.SLIDE)
        // With dynamic count off, the dot count stays at the five set below instead of following
        // the pager's adapter.
        pageIndicator?.setDynamicCount(false)
        pageIndicator?.setInteractiveAnimation(true)
        pageIndicator?.setSelectedColor(ContextCompat.getColor(context, R.color.app_main_blue_color))
        pageIndicator?.setUnselectedColor(ContextCompat.getColor(context, R.color.app_gray_4))
        pageIndicator?.setPadding(20)
        pageIndicator?.setCount(5)
        pageIndicator?.setRadius(3)
        pageLiner?.addView(pageIndicator)
        this.addView(pageLiner)
    }

    fun createPreviewBtn() {
        previewBtn = TextView(context)
        previewBtn?.id = R.id.preview_button_id
        previewBtn?.maxLines = 1
        previewBtn?.setTextColor(ContextCompat.getColor(context, R.color.app_main_blue_color))
        previewBtn?.textSize = 16.0f
        previewBtn?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.prev, 0, 0, 0)
        this.addView(previewBtn)
    }

    fun createViewPager() {
        viewPager = ViewPager(context)
        viewPager?.id = R.id.view_pager
        this.addView(viewPager)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val viewHeight = bottom - top
        val viewWidth = right - left
        // A quarter of the width, which splits the bottom strip into a quarter, a half and a
        // quarter; for 1080px, previous ends at 270, the indicator spans 270 to 810, and next
        // spans 810 to 1080 minus the side margin.
        val w = viewWidth / 2 / 2
        viewPager?.layout(0, 0, viewWidth, viewHeight)
        // Centers a 220dp square horizontally; when the frame is wider than tall it sits at the
        // top edge, otherwise its top is pxToDp of half the width less 100dp.
        var leftLottieAnimationView = (viewWidth - getDp(220)) / 2
        var topLottieAnimationView = 0
        if (viewWidth <= viewHeight){
            topLottieAnimationView = ProjectUtils.pxToDp(viewWidth / 2 - getDp(100))
        }
        animationView?.layout(
            leftLottieAnimationView, topLottieAnimationView,
            leftLottieAnimationView + getDp(220),
            topLottieAnimationView + getDp(220)
        )
        // Tablets keep 60dp between each side edge and its button, phones 10dp.
        if (isTablet) {
            previewBtn?.layout(
                getDp(60),
                viewHeight - getDp(46), w,
                viewHeight - getDp(16)
            )
            nextBtn?.layout(
                viewWidth / 2 + w,
                viewHeight - getDp(46),
                w + viewWidth / 2 + w - getDp(60),
                viewHeight - getDp(16)
            )
        } else {
            previewBtn?.layout(
                getDp(10),
                viewHeight - getDp(46), w,
                viewHeight - getDp(16)
            )
            nextBtn?.layout(
                viewWidth / 2 + w,
                viewHeight - getDp(46),
                w + viewWidth / 2 + w - getDp(10),
                viewHeight - getDp(16)
            )
        }
        // Both buttons and this row share the band from 46dp to 16dp above the bottom, 30dp high,
        // which matches the 30dp height they are measured with.
        pageLiner?.layout(
            w,
            viewHeight - getDp(46),
            viewWidth / 2 + w,
            viewHeight - getDp(16)
        )

        // A 25dp square inset 16dp from the top and right edges.
        closeImageView?.layout(
            viewWidth - getDp(16) - getDp(25),
            getDp(16),
            viewWidth - getDp(16),
            getDp(16) + getDp(25)
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // The pager gets exactly the full height, and its width is capped at the frame width.
        viewPager?.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
        animationView?.measure(
            MeasureSpec.makeMeasureSpec(getDp(220), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(getDp(220), MeasureSpec.EXACTLY)
        )
        previewBtn?.measure(
            MeasureSpec.makeMeasureSpec(getDp(30), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(getDp(30), MeasureSpec.EXACTLY)
        )
        // Exactly half the width, which equals the span from w to viewWidth / 2 + w used in
        // onLayout.
        pageLiner?.measure(
            MeasureSpec.makeMeasureSpec(width / 2, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(getDp(30), MeasureSpec.EXACTLY)
        )
        nextBtn?.measure(
            MeasureSpec.makeMeasureSpec(getDp(30), MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(getDp(30), MeasureSpec.EXACTLY)
        )
        closeImageView?.measure(
            MeasureSpec.makeMeasureSpec(getDp(25), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(getDp(25), MeasureSpec.EXACTLY)
        )
        this.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }
}
