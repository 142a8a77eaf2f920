/*
 * Shows cache entries in a RecyclerView that fills the frame, with a message text view centred
 * over it for an empty cache; the text view starts hidden. The list is added before the text, so
 * the text draws on top of it. Measuring and layout both size the text from its paint width and
 * height.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.utils.SimpleTextView

class CacheFragmentUi(context: Context) : FrameLayout(context) {

    var recyclerView: RecyclerView? = null
    var emptyCacheInfo: SimpleTextView? = null

    init {
        createRecyclerView()
        createEmptyCacheInfo()
    }

    /**
     * Text size is 16 times the stored font scale, truncated to an int, so a scale of 1.25 gives
     * 20 and 1.1 gives 17.
     */
    fun createEmptyCacheInfo(){
        emptyCacheInfo = SimpleTextView(context)
        emptyCacheInfo?.id = R.id.cache_empty_info
        emptyCacheInfo?.textSize = (16 * Engine.getInstance().configurationService.getFloat("FONT_SCALE_SIZE", 1.0f)).toInt()
        emptyCacheInfo?.textColor = ContextCompat.getColor(context, R.color.primary_text_color_in_settings_page)
        emptyCacheInfo?.text = context.resources.getString(R.string.empty_cache_info)
        emptyCacheInfo?.setVisibility(GONE)
        addView(emptyCacheInfo)
    }

    fun createRecyclerView() {
        recyclerView = RecyclerView(context)
        recyclerView?.id = R.id.cache_recycler_view
        recyclerView?.setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        addView(recyclerView)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val height = bottom - top
        val width = right - left

        recyclerView?.layout(0, 0, width, height)

        // Center the empty-cache text within the view
        val x = (width - emptyCacheInfo?.textWidthPaint!!) / 2
        val textHeight = emptyCacheInfo?.textHeightPaint!!
        // With a frame 600 high and text 40 high, y is 280, so the top edge of the text sits 280
        // from the top of the frame.
        val y = (height - textHeight) / 2
        emptyCacheInfo?.let {
            // The bottom edge gets getDp(2) of extra room below the text's paint height.
            it.layout(x, y, x + it.textWidthPaint!!, y + it.textHeightPaint!! + getDp(2))
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        // The list is always measured at exactly the frame's width and height.
        recyclerView?.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )

        emptyCacheInfo?.let { infoView ->
            val layoutWidth = infoView.textWidthPaint!!
            // AT_MOST lets the text view be narrower than its paint width, but never wider.
            val widthSpec = MeasureSpec.makeMeasureSpec(layoutWidth, MeasureSpec.AT_MOST)
            infoView.measure(widthSpec, MeasureSpec.makeMeasureSpec(infoView.textHeightPaint!!, MeasureSpec.AT_MOST))
        }

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }
}
