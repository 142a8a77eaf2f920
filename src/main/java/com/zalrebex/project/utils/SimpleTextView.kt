/*
 * A lightweight View that draws one CharSequence through a StaticLayout, with optional bitmaps on
 * the left and right. onMeasure builds the layout for the given width, and calcOffset derives
 * textWidth, textHeight and the horizontal offsetX from it. onDraw then places the bitmaps and
 * translates the canvas before drawing the layout. wasLayout records whether a layout pass has run
 * since attach: the text, ellipsis and multi-line setters rebuild the layout at once when it is
 * true, and otherwise only request layout. textWidthPaint and textHeightPaint measure text with
 * the paint so callers can size the view.
 */
package com.zalrebex.project.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.view.Gravity
import android.view.View

import com.zalrebex.project.getDp

import kotlin.math.ceil

class SimpleTextView(context: Context) : View(context), Drawable.Callback {
    /**
     * Set true in onLayout and false on detach, and read by recreateLayoutMaybe.
     */
    private var wasLayout = false
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Gap added to textWidthPaint for the right bitmap.
     */
    private val rightBitmapPadding = getDp(2)
    var layout: Layout? = null
    private var offsetX = 0
    var textWidth = 0
    var textHeight = 0
    var offsetY = 0f
    private var leftBitmap: Bitmap? = null
    private var rightBitmap: Bitmap? = null
    var align: Layout.Alignment = Layout.Alignment.ALIGN_OPPOSITE
    var gravity = Gravity.TOP or Gravity.START
    var leftBitmapPadding = getDp(4)
    /**
     * Cache for textHeightPaint: -1 means not yet computed, and it is reset whenever text changes.
     */
    var _textHeightPaint = -1
    /**
     * Requires a non-null layout and is only called right after createLayout builds one. With zero
     * lines, the previous size and offset values stay as they were.
     */
    private fun calcOffset(width: Int) {
        if (layout!!.lineCount > 0) {
            textWidth = ceil(layout!!.getLineWidth(0).toDouble()).toInt()
            if (!multiLine) {
                textHeight = layout!!.getLineBottom(0)
            } else {
                textHeight = layout!!.getLineBottom(layout!!.lineCount - 1)
            }
            // The default START gravity masked with HORIZONTAL_GRAVITY_MASK equals LEFT, so this
            // branch cancels the first line's left inset.
            if (gravity and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.LEFT) {
                offsetX = -layout!!.getLineLeft(0).toInt()
            } else if (layout!!.getLineLeft(0) == 0f) {
                // With the first line at x 0, the text is pushed to the right edge: width 200 and
                // textWidth 80 give offsetX 120.
                offsetX = width - textWidth
            } else {
                offsetX = getDp(-8)
            }
            offsetX += paddingLeft
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        wasLayout = false
    }

    var textColor: Int
        get() = textPaint.color
        set(value) {
            textPaint.color = value
        }
    /**
     * The setter takes dp and converts it to pixels, while the getter returns the pixel size.
     * Neither one rebuilds the layout.
     */
    var textSize: Int
        get() = textPaint.textSize.toInt()
        set(dp) {
            val size = getDp(dp).toFloat()
            if (size == textPaint.textSize) {
                return
            }
            textPaint.textSize = size
        }

    var isBold: Boolean
        get() = textPaint.isFakeBoldText
        set(value) {
            textPaint.isFakeBoldText = value
        }
    var typeface: Typeface
        get() = textPaint.typeface
        set(value) {
            textPaint.typeface = value
        }

    var isElipSizeEnd = true
        set(value) {
            field = value
            requestLayout()
            recreateLayoutMaybe()
        }
    var text: CharSequence? = null
        set(value) {
            // Compares with equals, so reassigning equal text skips the rebuild and keeps the
            // height cache.
            if (field == value) {
                return
            }
            _textHeightPaint = -1
            field = value
            recreateLayoutMaybe()
        }
    /**
     * Computed once per text: it is 0 for null or empty text, otherwise the measured advance of
     * "Aa" plus the background's top and bottom padding.
     */
    val textHeightPaint: Int
        get() {
            if (_textHeightPaint == -1) {
                if (text == null || text == "") {
                    _textHeightPaint = 0
                } else {
                    val rect = Rect()
                    val textForBounds = text!!
                    textPaint.getTextBounds(textForBounds.toString(), 0, textForBounds.length, rect)
                    val textHeight: Int
                    val backgroundDrawable = background
                    if (backgroundDrawable != null) {
                        val bounds = Rect()
                        backgroundDrawable.getPadding(bounds)
                        textHeight = textPaint.measureText("Aa").toInt() + bounds.top + bounds.bottom
                    } else {
                        textHeight = textPaint.measureText("Aa").toInt()
                    }
                    _textHeightPaint = textHeight
                }
            }
            return _textHeightPaint
        }
    /**
     * Only redraws and does not remeasure, so the layout width ignores the new bitmaps until the
     * next measure.
     */
    fun setCompoundDrawablesWithIntrinsicBounds(left: Bitmap?, right: Bitmap?) {
        leftBitmap = left
        rightBitmap = right
        invalidate()
    }

    /**
     * Before the first layout pass measuredWidth is not usable, so it defers to requestLayout
     * instead of building a layout now.
     */
    private fun recreateLayoutMaybe(): Boolean {
        return if (wasLayout) {
            createLayout(measuredWidth)
        } else {
            requestLayout()
            true
        }
    }

    /**
     * Example: text measuring 50px, a 20px left bitmap with 4dp padding, and a background with 6px
     * left and right padding give 50 + 20 + 4dp + 12.
     */
    val textWidthPaint: Int
        get() {
            var width = 0
            if (text == null || text == "") {
                return 0
            }
            if (leftBitmap != null) {
                width += leftBitmapPadding + leftBitmap!!.width
            }
            if (rightBitmap != null) {
                width += rightBitmapPadding + rightBitmap!!.width
            }
            val backgroundDrawable = background
            if (backgroundDrawable != null) {
                val bounds = Rect()
                backgroundDrawable.getPadding(bounds)
                return textPaint.measureText(text!!.toString()).toInt() + width + bounds.left + bounds.right
            }
            return textPaint.measureText(text!!.toString()).toInt() + width
        }

    override fun hasOverlappingRendering(): Boolean {
        return false
    }

    override fun onDraw(canvas: Canvas) {
        if (layout == null) {
            return
        }
        var bitmapOffsetX: Float = 0F
        // With only a right bitmap, the text starts at x 0 and the bitmap is pinned to the right
        // edge. With both bitmaps, offsetX becomes 10dp plus leftBitmapPadding. Both cases
        // overwrite calcOffset's value until the next createLayout.
        if (rightBitmap != null && leftBitmap == null) {
            offsetX = 0
            bitmapOffsetX = (measuredWidth - rightBitmap!!.width).toFloat()
        } else if (rightBitmap != null && leftBitmap != null) {
            offsetX = getDp(10) + leftBitmapPadding
            bitmapOffsetX = (measuredWidth - rightBitmap!!.width - leftBitmap!!.width).toFloat() - leftBitmapPadding
        }

        if (leftBitmap != null) {
            // The left bitmap is drawn before any translation and centred on the first line: a
            // line bottom of 40 and a height of 20 give y 10.
            canvas.drawBitmap(leftBitmap!!, 0f, (layout!!.getLineBottom(0) / 2 - leftBitmap!!.height / 2).toFloat(), paint)
        }

        // save and restore are paired only when offsetX or offsetY is nonzero.
        if (offsetX != 0 || offsetY != 0f) {
            canvas.save()
            canvas.translate(offsetX.toFloat(), offsetY)
        }
        if (rightBitmap != null) {
            canvas.drawBitmap(rightBitmap!!, bitmapOffsetX, getDp(2).toFloat(), paint)
        }
        if (leftBitmap != null) {
            // Moves the text past the left bitmap and its padding.
            canvas.translate(leftBitmap!!.width + leftBitmapPadding.toFloat(), 0f)
        }
        layout!!.draw(canvas)
        if (offsetX != 0 || offsetY != 0f) {
            canvas.restore()
        }
    }

    /**
     * Only records that a layout pass happened, so later setters can rebuild the layout directly.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        wasLayout = true
    }

    /**
     * Width is always the spec size, whatever its mode. Height is the spec size only for EXACTLY,
     * and otherwise textHeight, even under AT_MOST.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        createLayout(width)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        setMeasuredDimension(width, if (heightMode == MeasureSpec.EXACTLY) height else textHeight)
    }

    /**
     * Ellipsizes to width but lays the text out in width + 8dp. Exceptions are swallowed, leaving
     * the previous layout and offsets in place. It always returns true and invalidates.
     */
    private fun createLayout(width: Int): Boolean {
        if (text != null) {
            try {
                var textToLayout = text!!
                if (isElipSizeEnd) {
                    textToLayout = TextUtils.ellipsize(text, textPaint, width.toFloat(), TextUtils.TruncateAt.END)
                }
                layout = StaticLayout(textToLayout, 0, textToLayout.length, textPaint, width + getDp(8), align,
                        1.0f, 0.0f, false
                )
                calcOffset(width)
            } catch (e: Exception) {
            }
        } else {
            layout = null
            textWidth = 0
            textHeight = 0
        }
        invalidate()
        return true
    }

    /**
     * Switches textHeight between the first line's bottom and the last line's bottom in
     * calcOffset.
     */
    var multiLine = false
        set(multiLineValue) {
            field = multiLineValue
            requestLayout()
            recreateLayoutMaybe()
        }

}
