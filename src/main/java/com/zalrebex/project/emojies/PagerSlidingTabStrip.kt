/*
 * Shows a horizontally scrollable row of icon tabs, one per page of a ViewPager, and draws a
 * highlight drawable behind the selected tab that slides while the user swipes. setViewPager must
 * be called first: it stores the pager, registers PageListener and builds the tabs through
 * notifyDataSetChanged, and every later call dereferences the pager with !!. PageListener writes
 * currentPosition and currentPositionOffset and invalidates, so onDraw recomputes the highlight on
 * each scroll frame. Page selection is also forwarded to emojiView.
 */
package com.zalrebex.project.emojies

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.managers.DrawableManager

class PagerSlidingTabStrip(context: Context, val emojiView: EmojiView) : HorizontalScrollView(context) {
    private var pager: ViewPager? = null
    private var tabCount = 0
    /**
     * Index of the page at the left edge of the current scroll, as reported by onPageScrolled.
     */
    private var currentPosition = 0
    /**
     * Fraction from 0 to 1 that the pager has moved from currentPosition toward the next page.
     */
    private var currentPositionOffset = 0f
    private val pageListener = PageListener()
    private var tabsContainer: LinearLayout? = null
    private val selectedBackground: Drawable?
    private var backgroundFram = Rect()

    init {
        // ViewGroups skip onDraw by default, and the highlight is painted there, so drawing must
        // be switched on.
        setWillNotDraw(false)
        // Stretches the tab container to at least the viewport width, so the weighted tabs have
        // width to share.
        isFillViewport = true
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        fitsSystemWindows = true
        tabsContainer = LinearLayout(context)
        tabsContainer?.orientation = LinearLayout.HORIZONTAL
        val containerParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        tabsContainer?.layoutParams = containerParams
        addView(tabsContainer)
        // Read once, so the same drawable instance is positioned and drawn on every frame.
        selectedBackground = DrawableManager.selectedBackground
    }

    interface IconTabProvider {
        fun canScrollToTab(position: Int): Boolean
        fun getPageIconDrawable(position: Int): Drawable?
    }

    /**
     * A click is dropped when the adapter is an IconTabProvider and canScrollToTab returns false;
     * otherwise the pager jumps to that page. isSelected is set from currentPosition only when the
     * tab is created.
     */
    private fun addIconTab(position: Int, resId: Drawable?) {
        val tab = AppCompatImageView(context)
        tab.isFocusable = true
        tab.setImageDrawable(resId)
        tab.scaleType = ImageView.ScaleType.CENTER
        tab.setOnClickListener {
            if (pager!!.adapter is IconTabProvider) {
                val provider = pager!!.adapter as IconTabProvider
                if (!provider.canScrollToTab(position)) {
                    return@setOnClickListener
                }
            }
            pager?.currentItem = position
        }
        tabsContainer?.addView(tab)
        tab.isSelected = position == currentPosition
    }

    /**
     * Every tab gets identical MATCH_PARENT params with weight 1, so the tabs split the
     * container's width evenly. The bottom padding pushes each icon up from the lower edge.
     */
    private fun updateTabStyles() {
        for (i in 0 until tabCount) {
            val v = tabsContainer?.getChildAt(i)
            v?.setPadding(0, 0, 0, getDp(8))
            v?.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1f
            )
        }
    }

    /**
     * Rebuilds the row from scratch. tabCount is always the adapter's count, but tab views are
     * added only when the adapter implements IconTabProvider.
     */
    fun notifyDataSetChanged() {
        tabsContainer?.removeAllViews()
        tabCount = pager!!.adapter!!.count
        for (i in 0 until tabCount) {
            if (pager!!.adapter is IconTabProvider) {
                val drawable = (pager!!.adapter as IconTabProvider).getPageIconDrawable(i)
                addIconTab(i, drawable)
            }
        }
        updateTabStyles()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // In the layout editor, or with no tabs, there is nothing to highlight.
        if (isInEditMode || tabCount == 0) {
            return
        }
        val selectedTab = tabsContainer?.getChildAt(currentPosition)
        var lineLeft = (selectedTab?.left ?: 0).toFloat()
        var lineRight = (selectedTab?.right ?: 0).toFloat()
        // While scrolling, interpolate the highlight between the current and the next tab
        if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
            val nextTab = tabsContainer?.getChildAt(currentPosition + 1)
            val nextTabLeft = (nextTab?.left ?: 0).toFloat()
            val nextTabRight = (nextTab?.right ?: 0).toFloat()
            // Linear blend between the two tabs. With an offset of 0.25, a current left of 0 and a
            // next left of 100, lineLeft becomes 25.
            lineLeft = currentPositionOffset * nextTabLeft + (1f - currentPositionOffset) * lineLeft
            lineRight = currentPositionOffset * nextTabRight + (1f - currentPositionOffset) * lineRight
        }
        // Only the centre of the blended span is used, so the highlight keeps a fixed size
        // whatever the tab width.
        val x = ((lineLeft.toInt() + lineRight.toInt()) / 2)
        // Kotlin's indexed set maps to Rect.set(left, top, right, bottom). This gives a box
        // getDp(32) tall from the top, reaching getDp(16) either side of x.
        backgroundFram[x - getDp(16), 0, x + getDp(16)] = getDp(32)
        selectedBackground?.bounds = backgroundFram
        selectedBackground?.draw(canvas)
    }

    /**
     * HorizontalScrollView normally lets its child grow to any width, so the container is measured
     * again at exactly the strip's measured width. This keeps the tabs inside the visible width.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val widthMode = MeasureSpec.EXACTLY
        val widthSize = measuredWidth
        tabsContainer?.measure(MeasureSpec.makeMeasureSpec(widthSize, widthMode), heightMeasureSpec)
    }

    /**
     * The pager is stored before the adapter check, and a pager without an adapter raises
     * IllegalStateException. setOnPageChangeListener replaces any listener already set on the
     * pager.
     */
    fun setViewPager(pager: ViewPager) {
        this.pager = pager
        if (pager.adapter == null) {
            throw IllegalStateException("ViewPager does not have adapter instance.")
        }
        pager.setOnPageChangeListener(pageListener)
        notifyDataSetChanged()
    }

    private inner class PageListener : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            currentPosition = position
            currentPositionOffset = positionOffset
            invalidate()
        }

        override fun onPageScrollStateChanged(state: Int) {}
        /**
         * Each page selection asks emojiView to expand and to show its bottom tab. Selecting page
         * 0 also calls setScrollEnable.
         */
        override fun onPageSelected(position: Int) {
            emojiView.setExpanded()
            emojiView.emojiListener?.showBottomTab(true, true)
            if (position == 0) {
                emojiView.setScrollEnable()
            }
        }
    }

}
