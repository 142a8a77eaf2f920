/*
 * Draws a settings-style row: a title on the left and an optional description right-aligned on the
 * right, both painted straight onto the canvas. A progress bar is created only when needed and is
 * shown or hidden through the ILoadingView calls. Setting description requests layout, so
 * onMeasure refreshes descriptionRect. getDescriptionFrame then uses that rect to right-align the
 * text and to limit the title's width. The row ignores its parent's specs and always measures to
 * screen width by 49dp.
 */
package com.zalrebex.project.items

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.text.TextPaint
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.getDp
import com.zalrebex.project.managers.PaintManager
import com.zalrebex.project.screens.BaseScreen

class InfoAdditionalItem(context: Context?, resourceTextId: Int, private var isTitleColorBlue: Boolean = false) : LinearLayout(context), ILoadingView {
    private val leftRightMargin = 25f.getDp()
    private val progressBarWidthHeight = 24.getDp()
    var title = ""
    private var _description = ""
    /**
     * Filled with the description's text bounds in onMeasure and read by the frame and draw code.
     */
    private var descriptionRect = Rect()
    /**
     * Stays null until startAnimation first needs it; onMeasure and onLayout skip it while it is
     * null.
     */
    private var _progressBar: ProgressBar? = null

    init {
        title = context?.resources?.getString(resourceTextId) ?: ""
        setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
    }

    private fun createProgressBar() {
        _progressBar = ProgressBar(context).apply {
            visibility = View.GONE
        }
        addView(_progressBar)
    }

    private fun getDescriptionFrame(): CGRect {
        // With a 75px margin, a 1080px width and a 200px-wide text, x = 1080 − 75 − 200 = 805, so
        // the text ends at the margin. The y value is used as a baseline.
        return CGRect(measuredWidth - leftRightMargin - descriptionRect.width(), (measuredHeight / 2 + 15f), descriptionRect.width().toFloat(), descriptionRect.height().toFloat())
    }

    private fun getDescriptionPaint(): Paint {
        return PaintManager.infoAdditionalItemDescPaint
    }

    private fun getProgressBar(): ProgressBar {
        if (_progressBar == null) {
            createProgressBar()
        }
        return _progressBar!!
    }

    private fun getTitilePaint(): TextPaint {
        return if (isTitleColorBlue) {
            PaintManager.infoAdditionalItemPaintBlue
        } else {
            // The black paint is shared, so its colour is reset from the resource on every call.
            PaintManager.infoAdditionalItemPaintBlack.apply {
                setColor(ContextCompat.getColor(context, R.color.conversation_messages_text_color))
            }
        }
    }

    private  fun getTitleFrame(): CGRect {
        // Zero height: only minX and minY are used, as the text baseline.
        return CGRect(leftRightMargin, measuredHeight / 2 + 15f, measuredWidth - 2 * leftRightMargin, 0f)
    }

    private fun resolveDefaultSize(spec: Int): Int {
        // Every branch returns the size bits. For the raw pixel counts passed from onMeasure, the
        // mode bits are zero, so 1080 in gives 1080 out.
        return when (MeasureSpec.getMode(spec)) {
            MeasureSpec.UNSPECIFIED -> MeasureSpec.getSize(spec)
            MeasureSpec.AT_MOST -> MeasureSpec.getSize(spec)
            MeasureSpec.EXACTLY -> MeasureSpec.getSize(spec)
            else -> MeasureSpec.getSize(spec)
        }
    }

    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)
        // The title is cut with an ellipsis where the description starts, minus 24dp. With no
        // description the rect is empty, so the limit becomes measuredWidth minus the margin.
        val text = TextUtils.ellipsize(title, getTitilePaint(), (getDescriptionFrame().minX - 24.getDp()), TextUtils.TruncateAt.END)
        canvas?.drawText(text as String, getTitleFrame().minX, getTitleFrame().minY, getTitilePaint())
        if (description != "") {
            canvas?.drawText(description, getDescriptionFrame().minX, getDescriptionFrame().minY, getDescriptionPaint())
        }
    }

    var description: String
        get() = _description
        set(value) {
            _description = value
            // Layout must rerun so onMeasure recomputes descriptionRect before the next draw uses
            // it.
            requestLayout()
        }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (_progressBar != null) {
            val right = 20.getDp()
            // The bar is a 24dp square, 20dp from the right edge and centred vertically.
            val top = (measuredHeight - progressBarWidthHeight) / 2
            val left = measuredWidth - progressBarWidthHeight - right
            getProgressBar().layout(left, top, left + progressBarWidthHeight, top + progressBarWidthHeight)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (description != "") {
            getDescriptionPaint().getTextBounds(description, 0, description.length, descriptionRect)
        } else {
            descriptionRect.setEmpty()
        }
        if (_progressBar != null) {
            getProgressBar().measure(progressBarWidthHeight, progressBarWidthHeight)
        }
        // The incoming specs are ignored: width is the configured screen width and height is 49dp.
        setMeasuredDimension(resolveDefaultSize(BaseScreen.getConfigurationService().getScreenWidth()), resolveDefaultSize(49.getDp()))
    }

    override fun startAnimation() {
        // The first call creates and attaches the bar.
        getProgressBar().visibility = View.VISIBLE
    }

    override fun stopAnimation() {
        // Does not create the bar; it is a no-op before any start.
        _progressBar?.visibility = View.GONE
    }
}
