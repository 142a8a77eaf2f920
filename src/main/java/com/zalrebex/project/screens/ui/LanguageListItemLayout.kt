/*
 * Stacks a LanguageListItemView and a check icon in one list row and sizes both from the text
 * view's content. configure passes the strings down and shows the icon only when the row is
 * selected. onMeasure must run before onLayout, because both read the text view's height and
 * width, which come from layouts built while measuring.
 */
package com.zalrebex.project.screens.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout

import com.zalrebex.project.getDp

class LanguageListItemLayout(context: Context) : FrameLayout(context) {
    private val iconWidth = getDp(80)
    private val iconHeight = getDp(80)
    private var languageListItemView: LanguageListItemView? = null
    private var checkIcon: CheckIconView? = null

    init {
        this.languageListItemView = LanguageListItemView(context)
        this.checkIcon = CheckIconView(context)
        this.addView(this.languageListItemView)
        this.addView(checkIcon)
    }

    fun configure(languageName: String, languageDefaultName: String, isLastPosition: Boolean, isSelected: Boolean) {
        languageListItemView?.configure(languageName, languageDefaultName, isLastPosition)

        checkIcon?.visibility = if (isSelected) View.VISIBLE else View.GONE
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The text view gets 10dp more height than its content reports, so the divider it draws at
        // getViewHeight stays inside its bounds.
        languageListItemView?.layout(0, 0, languageListItemView?.getViewWidth()?.toInt()!!, languageListItemView?.getViewHeight()?.toInt()!! + getDp(10))
        // The icon's left edge sits 80dp in from this row's right edge; its right and bottom come
        // from the text view's width and height.
        checkIcon?.layout(this.width - iconWidth, 0, languageListItemView?.getViewWidth()?.toInt()!!, languageListItemView?.getViewHeight()?.toInt()!!)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        languageListItemView?.measure(widthMeasureSpec, heightMeasureSpec)
        checkIcon?.measure(widthMeasureSpec, languageListItemView?.getViewHeight()?.toInt()!!)
        setMeasuredDimension(widthMeasureSpec, languageListItemView?.getViewHeight()?.toInt()!!)
    }
}
