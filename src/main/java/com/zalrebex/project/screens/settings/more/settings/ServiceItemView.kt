/*
 * Builds a settings row as a FrameLayout with five children stacked vertically: a description
 * text, a thin divider, a leave-services text, a second thin line and a smaller sub-description.
 * onMeasure sizes the text children against StaticLayouts built into the shared descriptionLayout
 * field. onLayout then reads their measured heights to place them top to bottom, so a measure pass
 * must come before layout. The layout direction changes only the text gravity, because the two
 * placement methods compute the same rectangles.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.text.Layout
import android.text.StaticLayout
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.getDp
import com.zalrebex.project.getPx

class ServiceItemView(context: Context): FrameLayout(context) {

    var serviceDesctiption: TextView? = null
    var subDescription: TextView? = null
    var leaveService: TextView? = null
    /**
     * Scratch layout that each createLayout call overwrites; onMeasure reads its height right
     * after each call, so the order of those calls decides which text's height is used.
     */
    private var descriptionLayout: StaticLayout? = null
    /**
     * Thickness for the divider and underline; the placement methods add getPx(2) to it when
     * laying those lines out.
     */
    val LINE_HEIGHT = getPx(1)
    /**
     * Used both as the horizontal inset on each side and as the vertical gap between blocks.
     */
    val PADDING = getDp(16)
    var divider: View? = null
    var underLine: View? = null


    /**
     * Children are added in this order, which sets their drawing order; their on-screen order
     * comes from the placement methods, not from this sequence.
     */
    init {
        createServiceDescription()
        createdivider()
        createleaveService()
        createUnderLine()
        createsubDescription()
    }

    /**
     * Wraps the view's current text at the given width into a StaticLayout with normal alignment,
     * no extra line spacing and no font padding, and stores it in descriptionLayout. A null
     * textView throws NullPointerException at the !!, and the return value is always true.
     */
    private fun createLayout(width: Int, textView: TextView?): Boolean {
        val text = textView?.text
        val length = textView?.text!!.length
        descriptionLayout = StaticLayout(text, 0, length, textView!!.paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0F, false)
        return true
    }

    private fun createServiceDescription() {
        serviceDesctiption = TextView(context)
        // A base size of 16 is multiplied by the configured FONT_SCALE_SIZE, with 1.0f passed as
        // the default; the other text children follow the same pattern with their own base sizes.
        serviceDesctiption?.setTextSize(16 * Engine.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1.0f))
        serviceDesctiption?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        addView(serviceDesctiption)
    }

    private fun createUnderLine() {
        underLine = View(context)
        underLine?.setBackgroundColor(ContextCompat.getColor(context, R.color.menu_separator_thin_gray))
        addView(underLine)
    }

    private fun createdivider() {
        divider = View(context)
        divider?.setBackgroundColor(ContextCompat.getColor(context, R.color.menu_separator_thin_gray))
        addView(divider)
    }


    private fun createleaveService() {
        leaveService  = TextView(context)
        leaveService?.setTextSize(16 * Engine.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1.0f))
        leaveService?.setText(context.resources.getString(R.string.diconnect_services))
        leaveService?.setTextColor(ContextCompat.getColor(context, R.color.contact_info_call_button_color))
        leaveService?.background = ContextCompat.getDrawable(context, R.drawable.list_item_or_button_click_riple_hover)
        addView(leaveService)
    }


    private fun createsubDescription() {
        subDescription = TextView(context)
        subDescription?.setTextSize(14 * Engine.getInstance().getConfigurationService().getFloat("FONT_SCALE_SIZE", 1.0f))
        subDescription?.setText(context.resources.getString(R.string.diconnect_services_text))
        addView(subDescription)
    }

    /**
     * Stacks the children downward from a top of PADDING, each spanning x from PADDING to width
     * minus PADDING. For example, with a 400-pixel width and a PADDING of 40, every child runs
     * from x 40 to x 360; the bottom argument is not used.
     */
    fun isLeft(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val leftMargin = 0
        var currentTop = PADDING
        var currentWidth= right - left - PADDING
        // The fallback of 1 applies only when the child is null; in that case the layout call
        // below is skipped and the value only advances currentTop.
        var height = serviceDesctiption?.measuredHeight ?: 1
        serviceDesctiption?.layout(PADDING, currentTop, currentWidth, currentTop + getDp(2) + height)
        // If the text measured 50 pixels and 2 dp were 5 pixels, the divider's top would land at 2
        // * PADDING + 55.
        currentTop += height + getDp(2) + PADDING
        height = LINE_HEIGHT
        currentWidth= right - left - PADDING
        divider?.layout(leftMargin + PADDING,
            currentTop,
            currentWidth,
            currentTop + height + getPx(2))
        currentTop += height + getPx(2)
        height = leaveService?.measuredHeight ?: 1
        currentWidth= right - left - PADDING
        leaveService?.layout(leftMargin + PADDING,
            currentTop,
            currentWidth,
            currentTop + height)
        // leaveService sits directly on the divider, and the underline sits directly under
        // leaveService, with no gap.
        currentTop += height
        height = LINE_HEIGHT
        currentWidth= right - left - PADDING
        underLine?.layout(leftMargin + PADDING,
            currentTop,
            currentWidth,
            currentTop + height + getPx(2))
        // A PADDING gap comes before the sub-description, whose rectangle also gets PADDING added
        // at the bottom.
        currentTop += height + getPx(2) + PADDING
        height = subDescription?.measuredHeight ?: PADDING + 1
        currentWidth= right - left - PADDING
        subDescription?.layout(leftMargin + PADDING,
            currentTop,
            currentWidth,
            currentTop + height + PADDING)
    }

    /**
     * Computes the same rectangles as isLeft; between directions, only the gravity set in onLayout
     * differs.
     */
    fun isRight(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val leftMargin = 0
        var currentTop = PADDING
        var currentWidth= right - left - PADDING
        var height = serviceDesctiption?.measuredHeight ?: 1
        serviceDesctiption?.layout(PADDING, currentTop, currentWidth, currentTop + getDp(2) + height)
        currentTop += height + getDp(2) + PADDING
        height = LINE_HEIGHT
        currentWidth= right - left - PADDING
        divider?.layout(leftMargin + PADDING,
            currentTop,
            currentWidth,
            currentTop + height + getPx(2))
        currentTop += height + getPx(2)
        height = leaveService?.measuredHeight ?: 1
        currentWidth= right - left - PADDING
        leaveService?.layout(leftMargin + PADDING,
            currentTop,
            currentWidth,
            currentTop + height)
        currentTop += height
        height = LINE_HEIGHT
        currentWidth= right - left - PADDING
        underLine?.layout(leftMargin + PADDING,
            currentTop,
            currentWidth,
            currentTop + height + getPx(2))
        currentTop += height + getPx(2) + PADDING
        height = subDescription?.measuredHeight ?: PADDING + 1
        currentWidth= right - left - PADDING
        subDescription?.layout(leftMargin + PADDING,
            currentTop,
            currentWidth,
            currentTop + height + PADDING)
    }


    /**
     * Gravity is reset on every layout pass, so the direction reported by OrientationManager takes
     * effect the next time this view lays out; RTL routes to isLeft, and any other direction
     * routes to isRight.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (OrientationManager.isRtl()) {
            serviceDesctiption?.gravity = Gravity.END
            subDescription?.gravity = Gravity.END
            leaveService?.gravity    = Gravity.END or Gravity.CENTER_VERTICAL
            isLeft(changed, left, top, right, bottom)
        } else {
            serviceDesctiption?.gravity = Gravity.START
            subDescription?.gravity = Gravity.START
            leaveService?.gravity    = Gravity.START or Gravity.CENTER_VERTICAL
            isRight(changed, left, top, right, bottom)
        }
    }

    /**
     * Offers each text child the width minus both insets and caps its height with a StaticLayout
     * built from that child's own text. The exception is leaveService, which is forced to PADDING
     * plus the height of the description text wrapped at the full width. The view takes the
     * incoming spec sizes as its own size, whatever the spec modes are.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // The StaticLayout wraps at width - 2 * PADDING, the same width the child is offered.
        // The layout's height only serves as the AT_MOST cap for the child's height.
        createLayout(width - PADDING * 2, serviceDesctiption)
        serviceDesctiption?.measure(MeasureSpec.makeMeasureSpec(width - PADDING * 2, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(descriptionLayout?.height ?: 0, MeasureSpec.AT_MOST))
        // Rebuilt at the full width because leaveService's exact height below is derived from this
        // layout's height, not from leaveService's own text.
        createLayout(width, serviceDesctiption)
        leaveService?.measure(MeasureSpec.makeMeasureSpec(width - PADDING * 2, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(PADDING + (descriptionLayout?.height ?: 0), MeasureSpec.EXACTLY))
        createLayout(width - PADDING * 2, subDescription)
        subDescription?.measure(MeasureSpec.makeMeasureSpec(width - PADDING * 2, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(descriptionLayout?.height ?: 0, MeasureSpec.AT_MOST))
        // Measured at the full width and one line height; the rectangle it finally gets comes from
        // the placement methods.
        divider?.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(LINE_HEIGHT, MeasureSpec.EXACTLY))
        setMeasuredDimension(width, height)
    }


}
