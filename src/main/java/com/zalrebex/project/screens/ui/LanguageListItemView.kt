/*
 * Draws one language row as two stacked text items, the name above its default name, with a
 * divider under them unless the row is last. Measuring rebuilds both text layouts from the width
 * spec. Layout turns their heights and fixed paddings into frames whose top edges act as
 * baselines. getViewHeight and getViewWidth let the parent size this view from the same layouts.
 */
package com.zalrebex.project.screens.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View

import androidx.core.content.ContextCompat

import com.zalrebex.project.getDp
import com.zalrebex.project.R

class LanguageListItemView(context: Context) : View(context) {
    private val languageName = LanguageItem()
    private val languageDefaultName = LanguageItem()
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val linePaddingLeft = getDp(10)
    private val linePaddingRight = getDp(10)
    private var linePaddingBottom = getDp(4)
    private val textPaddingLeft = getDp(10)
    private val textPaddingRight = getDp(10)
    private val textPaddingTop = getDp(16)
    private var textPaddingBottom: Int = 0
    private var linePaddingTop: Int = 0
    private val lineWidth = getDp(0.4f)
    private val selectedImageWidth = getDp(80)

    private val rectlanguageDefault = Rect()
    private val rectlanguageName = Rect()
    private var isLastPosition = false

    init {
        languageDefaultName.text = ""
        languageDefaultName.setTextSize(context.resources.getDimension(R.dimen.language_default_name_text_size))
        languageDefaultName.setColor(ContextCompat.getColor(context, R.color.color_black_text_color))

        languageName.text = ""
        languageName.setColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        languageName.setTextSize(context.resources.getDimension(R.dimen.language_name_text_size))
        linePaint.color = resources.getColor(R.color.choose_language_color)
        linePaint.strokeWidth = lineWidth
    }

    /**
     * Only invalidate is called, so the new strings are drawn at once, but their layouts and sizes
     * are rebuilt only on the next measure pass.
     */
    fun configure(name: String, defaultName: String, isLast: Boolean) {
        languageName.text = name
        languageDefaultName.text = defaultName
        isLastPosition = isLast
        invalidate()
    }

    /**
     * Sums both text heights plus the top and bottom paddings; with two 40 px layouts and paddings
     * of 16 and 4 px this gives 40 + 40 + 16 + 4 = 100.
     */
    fun getViewHeight() : Float{
        return ((languageDefaultName.getHeight() + languageName.getHeight() + textPaddingTop + linePaddingBottom).toFloat())
    }

    fun getViewWidth() : Float{
        // Only the default name's layout width counts, and that equals the width spec size given
        // to measure.
        return languageDefaultName.getWidth().toFloat()
    }

    override fun onDraw(canvas: Canvas?) {
        languageName.draw(canvas)
        languageDefaultName.draw(canvas)

        if (isLastPosition) {
            return
        }
        // The line runs from the left padding to the name layout's width minus the right padding,
        // at y = getViewHeight, the bottom of the text content.
        canvas?.drawLine(linePaddingLeft.toFloat(), getViewHeight(), (languageName.getWidth() - linePaddingRight).toFloat(), getViewHeight(), linePaint)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        rectlanguageName.left = linePaddingLeft
        // The name's baseline goes at twice the top padding, because LanguageItem.draw treats
        // frame.top as the baseline.
        rectlanguageName.top = textPaddingTop * 2
        rectlanguageName.right = linePaddingRight - selectedImageWidth
        rectlanguageName.bottom = languageName.getHeight() + textPaddingTop

        rectlanguageDefault.left = linePaddingLeft
        // The default name's baseline sits one name-layout height below the name's baseline.
        rectlanguageDefault.top = languageName.getHeight() + (textPaddingTop * 2)
        rectlanguageDefault.right = linePaddingRight - selectedImageWidth
        rectlanguageDefault.bottom = getViewHeight().toInt() + linePaddingBottom


        languageName.layout(rectlanguageName.left, rectlanguageName.top, rectlanguageName.right, rectlanguageName.bottom)
        languageDefaultName.layout(rectlanguageDefault.left, rectlanguageDefault.top, rectlanguageDefault.right, rectlanguageDefault.bottom)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Both items must be measured here before getViewHeight or onLayout read their heights.
        languageName.measure(widthMeasureSpec, heightMeasureSpec)
        languageDefaultName.measure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

}
