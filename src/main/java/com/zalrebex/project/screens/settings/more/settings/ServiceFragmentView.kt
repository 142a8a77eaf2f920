/*
 * Screen body that shows one of several service list states: a centred progress bar, a text for
 * when no service is joined, or a bold heading above a RecyclerView of joined services. The text
 * and list children start GONE, while the progress bar keeps its default visibility. onLayout
 * positions only the children that are visible at that moment. onMeasure sizes every child,
 * bounding the no-service text's height with a StaticLayout, and claims the full offered size.
 * isLeft handles right-to-left layout and isRight handles left-to-right.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.getDp
import com.zalrebex.project.utils.SimpleTextView

class ServiceFragmentView(context: Context) : FrameLayout(context) {
    val PROGRESS_BAR_SIZE = 50.getDp()
    val PADDING = 16.getDp()
    val PADDINGTOP = 24.getDp()
    /**
     * Read once at construction, so onLayout does not pick up a direction change made later.
     */
    val isRtl = OrientationManager.isRtl()

    var progressBar: ProgressBar? = null
    var notJoinedService: TextView? = null
    var joinedDesc: SimpleTextView? = null
    var joinedServiceRecyclerView: RecyclerView? = null
    /**
     * Rebuilt in onMeasure from the no-service text. It is read only to bound that text view's
     * height.
     */
    private var descriptionLayout: StaticLayout? = null

    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        createProgressBar(context)
        createnotJoinedSerevice(context)
        createjoinedDesc(context)
        createjoinedServiceRecyclerView(context)
    }

    private fun createnotJoinedSerevice(context: Context) {
        notJoinedService = TextView(context)
        notJoinedService?.text = context.resources.getString(R.string.services_text)
        notJoinedService?.setVisibility(View.GONE);
        notJoinedService?.let {
            it.textSize = 14f * Engine.getInstance().configurationService.getFloat("FONT_SCALE_SIZE", 1f)
        }
        notJoinedService?.let {
            it.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        }
        addView(notJoinedService)
    }

    private fun createjoinedDesc(context: Context) {
        joinedDesc = SimpleTextView(context);
        joinedDesc?.text = context.resources.getString(R.string.connected_services)
        joinedDesc?.let { it.textColor = ContextCompat.getColor(context, R.color.defoult_textview_color) }
        joinedDesc?.setVisibility(View.GONE);
        joinedDesc?.typeface = Typeface.DEFAULT_BOLD;
        joinedDesc?.let { it.textColor = ContextCompat.getColor(context, R.color.app_main_color) }
        joinedDesc?.let {
            // The base size 14 is scaled by FONT_SCALE_SIZE and truncated to an Int.
            it.textSize = (14 * Engine.getInstance().configurationService.getFloat("FONT_SCALE_SIZE", 1f)).toInt()
        }

        addView(joinedDesc)
    }

    private fun createjoinedServiceRecyclerView(context: Context){
        joinedServiceRecyclerView = RecyclerView(context);
        joinedServiceRecyclerView?.setVisibility(View.GONE);
        val layoutManager = LinearLayoutManager(context);
        // A LinearLayoutManager lays items out vertically by default.
        joinedServiceRecyclerView?.layoutManager = (layoutManager)
        addView(joinedServiceRecyclerView)
    }
    private fun createjoinedServiceLayout(context: Context){

    }

    /**
     * Wraps the text at the given width so that its line count fixes a height. The !! calls throw
     * if the view or its text is null, and the method always returns true.
     */
    private fun createLayout(width: Int, textView: TextView?): Boolean {
        descriptionLayout =
            StaticLayout(
                textView?.text,
                0,
                textView?.text!!.length,
                textView!!.paint,
                width,
                Layout.Alignment.ALIGN_NORMAL,
                1.0f,
                0.0f,
                false
            )
        return true
    }

    private fun createProgressBar(context: Context) {
        progressBar = ProgressBar(context)
        addView(progressBar)
    }

    fun isLeft(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var l: Int
        var t: Int
        var r: Int
        var b: Int
        val height = bottom - top
        val width = right - left

        if (progressBar != null && progressBar?.getVisibility() == View.VISIBLE) {
            // Centres the square bar: a width of 1080, a height of 1920 and a size of 150 give l =
            // 465, t = 885, r = 615 and b = 1035.
            l = (width / 2) - (PROGRESS_BAR_SIZE / 2)
            t = (height / 2) - (PROGRESS_BAR_SIZE / 2)
            r = l + PROGRESS_BAR_SIZE
            b = t + PROGRESS_BAR_SIZE

            progressBar?.layout(l, t, r, b)
        }

        if (notJoinedService != null && notJoinedService?.visibility == View.VISIBLE) {
            l = PADDING
            t = PADDINGTOP
            r = width - PADDING
            // The no-service text fills the area from the top padding down to the bottom, inset by
            // PADDING on both sides. The gravity set in onLayout aligns its lines.
            b = height

            notJoinedService?.layout(l, t, r, b)
        }

        if (joinedDesc != null && joinedDesc?.visibility == View.VISIBLE) {
            // Right-aligned heading: it ends PADDING from the right edge and is as wide as its
            // painted text.
            l = width - PADDING - (joinedDesc?.textWidthPaint ?: 1)
            t = PADDINGTOP
            r = width - PADDING
            b = t + (joinedDesc?.textHeightPaint ?: 1)

            joinedDesc?.layout(l, t, r, b)
            l = PADDING
            // The list starts PADDINGTOP below the heading. With a PADDINGTOP of 72 and a text
            // height of 50, the heading spans 72 to 122 and the list top is 194. The list is laid
            // out only while the heading is visible.
            t = b + PADDINGTOP
            r = width - PADDING
            b = height

            joinedServiceRecyclerView?.layout(l, t, r, b)
        }

    }

    fun isRight(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var l: Int
        var t: Int
        var r: Int
        var b: Int
        val height = bottom - top
        val width = right - left

        if (progressBar != null && progressBar?.getVisibility() == View.VISIBLE) {
            l = (width / 2) - (PROGRESS_BAR_SIZE / 2)
            t = (height / 2) - (PROGRESS_BAR_SIZE / 2)
            r = l + PROGRESS_BAR_SIZE
            b = t + PROGRESS_BAR_SIZE

            progressBar?.layout(l, t, r, b)
        }

        if (notJoinedService != null && notJoinedService?.visibility == View.VISIBLE) {
            l = PADDING
            t = PADDINGTOP
            r = width - PADDING
            b = height

            notJoinedService?.layout(l, t, r, b)
        }

        if (joinedDesc != null && joinedDesc?.visibility == View.VISIBLE) {
            // In left-to-right mode, the heading spans the full inset width rather than its text
            // width.
            l = PADDING
            t = PADDINGTOP
            r = width - PADDING
            b = t + (joinedDesc?.textHeightPaint ?: 1)
            joinedDesc?.layout(l, t, r, b)
            l = PADDING
            t = b + PADDINGTOP
            r = width - PADDING
            b = height

            joinedServiceRecyclerView?.layout(l, t, r, b)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (isRtl) {
            // Gravity is set before the children are placed, so the no-service text aligns with
            // the reading direction.
            notJoinedService?.gravity = Gravity.END
            isLeft(changed, left, top, right, bottom)
        } else {
            notJoinedService?.gravity = Gravity.START
            isRight(changed, left, top, right, bottom)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        val specHeightSize = MeasureSpec.getSize(heightMeasureSpec);

        progressBar?.measure(
            MeasureSpec.makeMeasureSpec(PROGRESS_BAR_SIZE, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(PROGRESS_BAR_SIZE, MeasureSpec.EXACTLY)
        )

        // Rebuilds descriptionLayout at the full width. Its height then caps the measured height
        // of the no-service text.
        createLayout(specWidthSize, notJoinedService)
        notJoinedService?.measure(
            MeasureSpec.makeMeasureSpec(specWidthSize - PADDING * 2, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(descriptionLayout?.height ?: 1, MeasureSpec.AT_MOST)
        )
        // The heading is capped at its painted width but forced to the full offered height, and so
        // is the list below it.
        joinedDesc?.measure(
                    MeasureSpec.makeMeasureSpec((joinedDesc?.textWidthPaint ?: 1), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(specHeightSize, MeasureSpec.EXACTLY)
        )
        joinedServiceRecyclerView?.measure(
            MeasureSpec.makeMeasureSpec(specWidthSize - PADDING * 2, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(specHeightSize, MeasureSpec.EXACTLY)
        )

        // The view always takes exactly the offered width and height, whatever its children need.
        this.setMeasuredDimension(specWidthSize, specHeightSize);
    }

}
