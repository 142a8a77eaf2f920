package com.zalrebex.project.utils.ui

import android.text.Layout
import android.view.View
import android.view.View.MeasureSpec
import com.zalrebex.project.getDp

/**
 * Measures a getting-started page's four rows to the bands that its onLayout gives them: the full
 * width, and the title's height, then getDp(50), getDp(140) and getDp(50), so each row's gravity
 * centres its text in its band.
 */
fun measureGettingStartedRows(width: Int, titleHeight: Int, pageTitle: View?, title: View?, info: View?, learnMore: View?) {
    val exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
    pageTitle?.measure(exactWidth, MeasureSpec.makeMeasureSpec(titleHeight, MeasureSpec.EXACTLY))
    title?.measure(exactWidth, MeasureSpec.makeMeasureSpec(getDp(50), MeasureSpec.EXACTLY))
    info?.measure(exactWidth, MeasureSpec.makeMeasureSpec(getDp(140), MeasureSpec.EXACTLY))
    learnMore?.measure(exactWidth, MeasureSpec.makeMeasureSpec(getDp(50), MeasureSpec.EXACTLY))
}

/**
 * The title band's height that onLayout gives a page with a wrapped title: the title's lines and
 * getDp(15) under them, or getDp(50) while the title has no height.
 */
fun gettingStartedTitleHeight(titleLayout: Layout?): Int =
    titleLayout?.height?.takeIf { it >= 1 }?.plus(getDp(15)) ?: getDp(50)
