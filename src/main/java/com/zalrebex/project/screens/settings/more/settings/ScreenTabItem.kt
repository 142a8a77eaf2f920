/*
 * A settings row view that positions its own children by hand: an icon, a title, an optional
 * description, a divider and a progress spinner. configureItem fills the children. onMeasure wraps
 * the description text to set PARENT_VIEW_HEIGHT, and onLayout then places every child against
 * that height, mirroring the horizontal positions when OrientationManager reports right-to-left.
 * The spinner is created only on the first startAnimation, and measuring and layout skip it until
 * then. setProgress reuses the description as a status line.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.text.Layout
import android.text.StaticLayout
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.utils.ILogView
import com.zalrebex.project.getDp
import com.zalrebex.project.getPx
import com.zalrebex.project.hidden
import com.zalrebex.project.items.ILoadingView
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.SimpleTextView

class ScreenTabItem(context: Context): FrameLayout(context), ILoadingView, ILogView {

    /**
     * The spinner is a square of this size, placed 20dp from the right edge and centred vertically
     * in onLayout.
     */
    private val progressBarWidthHeight: Int = getDp(24)
    private var _progressBar: ProgressBar? = null
    val IMAGE_SIZE: Int = getDp(36)
    val LINE_HEIGHT: Int = getPx(1)
    val MARGIN_TOP: Int = getDp(8)
    /**
     * Recomputed in onMeasure from the description while it is visible; otherwise it is set to
     * 50dp, which is also its starting value.
     */
    var PARENT_VIEW_HEIGHT: Int = getDp(50)

    /**
     * These four are created once in init, so the `!!` uses elsewhere rely on init having run.
     */
    var itemIcon: ImageView? = null
    var itemText: SimpleTextView? = null
    var itemDescription: TextView? = null
    var itemLine: View? = null

    /**
     * Rebuilt on each onMeasure while the description is visible; its line count and height choose
     * PARENT_VIEW_HEIGHT.
     */
    private var descriptionLayout: StaticLayout? = null

    /**
     * Children are added in this order: icon, title, description, divider; the spinner is appended
     * later, on demand.
     */
    init {
        this.setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        createItemIcon()
        createItemText()
        createItemDescription()
        createLine()
    }

    /**
     * Every argument except text and desc must be non-null, or the `!!` throws
     * NullPointerException; the visibility arguments are View visibility constants, and a visible
     * description makes the next measure recompute the row height.
     */
    fun configureItem(text: CharSequence?, desc: CharSequence?, iconResId: Int?, descVisiblity: Int?, lineVisiblity: Int?, changeColor: Boolean?) {
        itemText?.text = (text)
        itemDescription?.text = desc
        itemDescription?.visibility = descVisiblity!!
        if (changeColor!!) {
            itemDescription?.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
            invalidate()
        } else {
            itemDescription?.setTextColor(ContextCompat.getColor(context, R.color.profie_sub_text_color))
        }
        itemIcon?.setImageResource(iconResId!!)
        itemLine?.visibility = lineVisiblity!!
    }

    /**
     * Wraps the description text to availableWidth with normal line spacing and no font padding,
     * stores the result in descriptionLayout, and throws if the view or its text is null.
     */
    private fun createLayout(availableWidth: Int, descTextView: TextView?): Boolean {
        val textString = descTextView?.text
        val len = textString?.length ?: throw NullPointerException()
        descriptionLayout = StaticLayout(textString, 0, len, descTextView!!.paint, availableWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, false)
        return true
    }

    fun createItemIcon() {
        itemIcon = ImageView(context)
        itemIcon?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.menu_low_data_usage))
        addView(itemIcon)
    }

    fun createItemText() {
        itemText = SimpleTextView(context)
        itemText?.textColor = ContextCompat.getColor(context, R.color.color_black)
        // Base size 17 is multiplied by the configured font scale and truncated; for example, a
        // scale of 1.3 gives 22.1, which becomes 22.
        itemText?.textSize = (17 * Engine.getInstance().configurationService.getFloat("FONT_SCALE_SIZE", 1.0f)).toInt()
        itemText?.isElipSizeEnd = false
        itemText?.text = context.resources.getString(R.string.low_bandwidch_mode_title)
        itemText?.gravity = (Gravity.TOP)
        addView(itemText)
    }

    fun createItemDescription() {
        itemDescription = TextView(context)
        itemDescription?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.more_desc_size)?.toFloat() ?: 0f)
        // The description starts hidden, so the row stays 50dp tall until configureItem or
        // setProgress shows it.
        itemDescription?.visibility = View.GONE
        addView(itemDescription)
    }

    fun createLine() {
        itemLine = View(context)
        itemLine?.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color))
        addView(itemLine)
    }

    /**
     * The spinner starts GONE; startAnimation makes it visible.
     */
    private fun createProgressBar() {
        _progressBar = ProgressBar(context)
        _progressBar!!.visibility = View.GONE
        addView(_progressBar!!)
    }

    private fun getHeight(c: Context, text: String, textSize: Int, deviceWidth: Int): Int {
        val view = TextView(c)
        view.text = (text)
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize.toFloat())
        view.measure(MeasureSpec.makeMeasureSpec(deviceWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        return view.measuredHeight
    }

    /**
     * Creates the spinner on first use, so callers never see null.
     */
    private fun getProgressBar(): ProgressBar {
        if (_progressBar == null) {
            createProgressBar()
        }
        return _progressBar!!
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (OrientationManager.isRtl()) {
            this.isLeft(changed, l, t, r, b)
        } else {
            this.isRight(changed, l, t, r, b)
        }
        // Children are placed first, and the spinner only if startAnimation has created it.
        if (_progressBar != null) {
            val rightLeft = getDp(20)
            val h =  measuredHeight
            // `left` holds the top offset that centres the spinner; for example, a 50dp row and a
            // 24dp spinner give (50 - 24) / 2 = 13dp.
            val left = (h - progressBarWidthHeight) / 2
            // `right` holds the spinner's left edge, 20dp plus its width in from the right edge.
            val right = measuredWidth - progressBarWidthHeight - rightLeft
            val pb = getProgressBar()
            pb.layout(right, left, right + progressBarWidthHeight, left + progressBarWidthHeight)
        }
    }

    // Right-to-left layout: icon at the right edge, text to its left
    fun isLeft(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val deviceWidth = r - l
        // Without a description, the title is centred vertically in the row.
        if (itemDescription != null && itemDescription?.visibility == View.GONE) {
            val top = MARGIN_TOP
            // The icon is a 36dp square, 18dp in from the right edge and 8dp from the top.
            itemIcon?.layout(deviceWidth - getDp(18) - IMAGE_SIZE, top, deviceWidth - getDp(18), IMAGE_SIZE + top)
            // For example, a 50dp row and a 20dp-tall title give textTop = 15dp.
            val textTop = (PARENT_VIEW_HEIGHT - itemText!!.textHeightPaint) / 2
            // The title's right edge sits 72dp from the right edge (18 + 36 + 18), and it extends
            // left by its painted width.
            itemText?.layout(deviceWidth - getDp(72) - itemText!!.textWidthPaint, textTop - getDp(2), deviceWidth - getDp(72), textTop + itemText!!.textHeightPaint + getDp(3))
        } else {
            val top = MARGIN_TOP
            itemIcon?.layout(deviceWidth - getDp(18) - IMAGE_SIZE, top, deviceWidth - getDp(18), IMAGE_SIZE + top)
            // With a description, the title is top-aligned at MARGIN_TOP so the description can
            // sit below it.
            itemText?.layout(deviceWidth - getDp(72) - itemText!!.textWidthPaint, top, deviceWidth - getDp(72), itemText!!.textHeightPaint + top + getDp(2))

            itemDescription?.gravity = Gravity.END
            itemDescription?.gravity = Gravity.RIGHT
            // The description spans from 16dp to 72dp short of the right edge, starting just under
            // the title and ending at the row height.
            itemDescription?.layout(getDp(16), top + (itemText!!.textHeightPaint + getDp(2)), deviceWidth - getDp(72), PARENT_VIEW_HEIGHT)
        }
        itemLine?.layout(0, (PARENT_VIEW_HEIGHT) - getPx(2), deviceWidth - getDp(72), PARENT_VIEW_HEIGHT + LINE_HEIGHT)
    }

    // Left-to-right layout: icon at the left edge, text to its right
    fun isRight(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val deviceWidth = r - l
        if (itemDescription != null && itemDescription?.visibility == View.GONE) {
            val top = MARGIN_TOP
            // This mirrors isLeft: the icon is 18dp in from the left edge.
            itemIcon?.layout(getDp(18), top, getDp(18) + IMAGE_SIZE, IMAGE_SIZE + top)
            val textTop = (PARENT_VIEW_HEIGHT - itemText!!.textHeightPaint) / 2
            // The title column starts at IMAGE_SIZE + 36dp = 72dp, matching the 72dp inset used
            // for right-to-left.
            itemText?.layout(IMAGE_SIZE + getDp(18) * 2, textTop, IMAGE_SIZE + getDp(18) * 2 + itemText!!.textWidthPaint, itemText!!.textHeightPaint + textTop + getDp(3))
        } else {
            val top = MARGIN_TOP
            itemIcon?.layout(getDp(18), top, getDp(18) + IMAGE_SIZE, IMAGE_SIZE + top)
            itemText?.layout(IMAGE_SIZE + getDp(18) * 2, top, IMAGE_SIZE + getDp(18) * 2 + itemText!!.textWidthPaint, itemText!!.textHeightPaint + top + getDp(2))

            // The description runs from the title column to the full width.
            itemDescription?.layout(IMAGE_SIZE + getDp(18) * 2, top + (itemText!!.textHeightPaint + getDp(2)), deviceWidth, PARENT_VIEW_HEIGHT)
        }
        // The divider starts under the title column, so it does not run beneath the icon.
        itemLine?.layout(IMAGE_SIZE + getDp(18) * 2, (PARENT_VIEW_HEIGHT) - getPx(2), IMAGE_SIZE + getDp(18) * 2 + deviceWidth, PARENT_VIEW_HEIGHT + LINE_HEIGHT)
    }

    override fun onMeasure(widthMsSpec: Int, heightMsSpec: Int) {

        // The width is taken from the spec whatever its mode.
        var m_width = View.MeasureSpec.getSize(widthMsSpec)

        // A zero width, as an UNSPECIFIED spec can give, falls back to the display width.
        if (m_width <= 0) {
            val displaySize = ProjectUtils.getDisplaySize()
            m_width = displaySize.x
        }

        if (itemIcon != null) {
            itemIcon?.measure(
                MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY)
            )
        }
        itemText?.let {
            // The title is measured exactly to its painted text size, so the bounds that onLayout
            // gives it match.
            it.measure(
                    MeasureSpec.makeMeasureSpec(it.textWidthPaint, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(it.textHeightPaint, MeasureSpec.EXACTLY)
            )
        }
        // Only a VISIBLE description changes the height; INVISIBLE is treated like GONE.
        if (itemDescription != null && itemDescription?.visibility == View.VISIBLE) {
            // The available width is the full width less 88dp, the same width onLayout gives the
            // description in either direction.
            createLayout(m_width - getDp(72) - getDp(16), itemDescription)

            // A single line gives 60dp; more lines give 50dp plus the wrapped height, so three
            // lines totalling 40dp make the row 90dp.
            PARENT_VIEW_HEIGHT = if (descriptionLayout!!.lineCount <= 1) {
                getDp(60)
            } else {
                getDp(50) + descriptionLayout!!.height
            }

            itemDescription?.let {
                it.measure(MeasureSpec.makeMeasureSpec(m_width - getDp(72) - getDp(16), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(descriptionLayout!!.height, MeasureSpec.AT_MOST))
            }

        } else {
            PARENT_VIEW_HEIGHT = getDp(50)
        }
        itemLine?.measure(MeasureSpec.makeMeasureSpec(m_width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(LINE_HEIGHT, MeasureSpec.EXACTLY))
        if (_progressBar != null) {
            getProgressBar().measure(progressBarWidthHeight, progressBarWidthHeight)
        }
        // The reported height ignores heightMsSpec and is always PARENT_VIEW_HEIGHT.
        this.setMeasuredDimension(m_width, PARENT_VIEW_HEIGHT)
    }

    /**
     * Shows the progress text in the description; an empty string hides the description again.
     */
    override fun setProgress(progress: String) {
        itemDescription!!.text = progress
        itemDescription!!.hidden(false)
        if (progress == "") {
            itemDescription!!.hidden(true)
        }
        invalidate()
    }

    /**
     * The first call creates and adds the spinner.
     */
    override fun startAnimation() {
        getProgressBar().visibility = View.VISIBLE
    }

    /**
     * Never creates the spinner; if startAnimation has not run, there is nothing to hide.
     */
    override fun stopAnimation() {
        if (_progressBar != null) {
            _progressBar!!.visibility = View.GONE
        }
    }
}
