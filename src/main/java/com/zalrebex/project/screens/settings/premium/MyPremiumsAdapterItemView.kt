/*
 * Draws one premium plan row straight onto a canvas at a fixed 120dp height. onMeasure wraps the
 * description in a StaticLayout three quarters of the width wide and measures text bounds for the
 * title, price and period. onDraw then picks one of two mirrored layouts using the RTL flag
 * captured at construction. Both drawing paths need the bounds from measurement, so nothing is
 * drawn before the first measure pass. Setting an item only stores it and invalidates; the bounds
 * and layout come from whatever item is set when onMeasure runs.
 */
package com.zalrebex.project.screens.settings.premium

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.view.View
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.getDp
import com.zalrebex.project.managers.PaintManager

class MyPremiumsAdapterItemView(context: Context): View(context) {
    //props

    private val itemHeight = 120.getDp()
    private val titlePaint = PaintManager.paintMyPremiumsItemTitle
    private val descriptionPaint = PaintManager.paintMyPremiumsItemDescription
    /**
     * This is read once when the view is constructed, so a direction change after that has no
     * effect on the view.
     */
    private var isRTL = OrientationManager.isRtl()
    private lateinit var titleRect: Rect
    private lateinit var descriptionRect: Rect
    private lateinit var priceTextRect: Rect
    private lateinit var priceTextTimeRect: Rect
    private var item: MyPremiumAdapterDataSource? = null
    /**
     * This is built in onMeasure and drawn after a canvas translate in both draw paths.
     */
    private var staticLayout: StaticLayout? = null

    //methods
    private fun createRects(width: Int) {
        // The rects are assigned even when item is null, so they are initialized after the first
        // measure and keep zero size in that case.
        titleRect = Rect()
        descriptionRect = Rect()
        priceTextRect = Rect()
        priceTextTimeRect = Rect()

        item?.let {
            var string = it.title
            var count = string.count()
            titlePaint.getTextBounds(string, 0, count, titleRect)

            string = it.description
            count = string.count()
            descriptionPaint.getTextBounds(string, 0, count, descriptionRect)

            string = it.priceText
            count = string.count()
            // The price is measured with the title paint and the period with the description
            // paint, matching the paints used to draw them.
            titlePaint.getTextBounds(string, 0, count, priceTextRect)

            string = it.priceTime
            count = string.count()
            descriptionPaint.getTextBounds(string, 0, count, priceTextTimeRect)
        }
    }

    private fun createStaticLayout(width: Int) {
        item?.let {
            val descriptionText = it.description
            val descriptionTextCount = descriptionText.count()
            // The width divides before it multiplies: for 401 px, 401/4 = 100, and 100*3 = 300.
            staticLayout = StaticLayout(descriptionText, 0, descriptionTextCount, descriptionPaint,
                width/4*3, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        }
    }

    private fun leftDraw(item: MyPremiumAdapterDataSource, canvas: Canvas) {
        if (this::titleRect.isInitialized) {
            // The title is right-aligned, with its x set to the view width minus the measured text
            // width. Its baseline y equals the height of the title bounds.
            var titleX = width - titleRect.width()
            canvas.drawText(item.title, titleX.toFloat(), titleRect.height().toFloat(), titlePaint)

            // The price row starts 12dp below the title height.
            var priceTextY = titleRect.height() + 12.getDp()

            // This centres the price over the period text. For example, a period 80 px wide and a
            // price 40 px wide give x = 20.
            val xx = (priceTextTimeRect.width() - priceTextRect.width())/2

            canvas.drawText(item.priceText, xx.toFloat(), (priceTextY + priceTextRect.height()).toFloat(), titlePaint)

            // The period baseline sits two price heights plus 12dp below the top of the price row.
            val descriptionPriceTextY = priceTextY + (priceTextRect.height() * 2) + 12F.getDp()

            canvas.drawText(item.priceTime, 0F, descriptionPriceTextY.toFloat(), descriptionPaint)

            // This shifts the canvas so the description block ends at the right edge and starts at
            // the top of the price row.
            canvas.translate((width - staticLayout!!.width).toFloat(), priceTextY.toFloat())
            staticLayout?.draw(canvas)
        }
    }

    /**
     * This mirrors leftDraw: the title goes at the left edge, the price and period align to the
     * right edge, and the description starts at x = 0.
     */
    private fun rightDraw(item: MyPremiumAdapterDataSource, canvas: Canvas) {
        if (this::titleRect.isInitialized) {
            canvas.drawText(item.title, 0F, titleRect.height().toFloat(), titlePaint)

            val priceTextY = titleRect.height() + 12.getDp()

            // The price is centred within the period's right-hand column. For width 300, period 80
            // and price 40, x = 300 - 80 + 20 = 240.
            canvas.drawText(item.priceText, (width - priceTextTimeRect.width() + (priceTextTimeRect.width() - priceTextRect.width())/2).toFloat(),
                (priceTextY + priceTextRect.height()).toFloat(), titlePaint)

            val descriptionPriceTextY = priceTextY + (priceTextRect.height() * 2) + 12F.getDp()

            canvas.drawText(item.priceTime, (width - priceTextTimeRect.width()).toFloat(), descriptionPriceTextY.toFloat(), descriptionPaint)

            canvas.translate(0F, priceTextY.toFloat())
            staticLayout?.draw(canvas)
        }
    }

    private fun setItem(item: MyPremiumAdapterDataSource?) {
        this.item = item
        invalidate()
    }


    //UI
    fun configureItem(item: MyPremiumAdapterDataSource?) {
        setItem(item)
    }

    //override methods
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width comes from the spec whatever its mode. The height is always itemHeight, and
        // the height spec is ignored.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        createStaticLayout(width)
        createRects(width)
        setMeasuredDimension(width, itemHeight)

    }

    override fun onDraw(canvas: Canvas?) {
        val item = this.item
        if (item != null && canvas != null) {
            // When the RTL flag is set, leftDraw is used and right-aligns the title. Otherwise
            // rightDraw puts the title at x = 0.
            if (isRTL) {
                leftDraw(item, canvas)
            } else {
                rightDraw(item, canvas)
            }
        } else {
            super.onDraw(canvas)
        }
    }
}
