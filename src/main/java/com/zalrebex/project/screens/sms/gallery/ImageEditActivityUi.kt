/*
 * Builds every view in code inside a RelativeLayout on black. The pager fills the screen, and the
 * bottom bars, thumbnail strip, gallery button, rotate button and tool column are laid over it.
 * The drawing tools, the draw menu and the rotate button start hidden. The cancel, send, rotate,
 * draw-cancel and draw-done buttons share one listener that passes their fixed resource id on.
 * Palette and stroke-width changes both write into drawPaint and redraw a round preview that
 * matches the current stroke.
 */
package com.zalrebex.project.screens.sms.gallery

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.sms.gallery.imageedit.ColorPaletteSeekBar
import com.zalrebex.project.screens.sms.gallery.imageedit.ColorPaletteSeekBarListener

/**
 * The views of the image editor: the pages of the picked images, the strip of thumbnails with the
 * gallery button, the cancel/send bar, and the drawing tools (colour palette, stroke width,
 * cancel/done/rotate buttons). Button taps go to the delegate by view id; the colour and stroke
 * width chosen are kept in drawPaint.
 */
class ImageEditActivityUi(context: Context) : RelativeLayout(context), ColorPaletteSeekBarListener {

    /**
     * Receives the fixed R.id of the tapped button: bottom_bar_cancle, bottom_bar_confirm,
     * rotate_btn, cancel_draw_btn or done_draw_btn.
     */
    interface ImageEditActivityUiDelegate {
        fun clickFunctionality(buttonId: Int)
    }

    /** A ViewPager whose swiping can be switched off. */
    class PagingViewPager(context: Context) : ViewPager(context) {
        private var pagingEnabled = true

        fun setPagingEnabled(enabled: Boolean) {
            pagingEnabled = enabled
        }

        /**
         * When paging is off, both methods return false without calling ViewPager. Not
         * intercepting leaves the gesture to the child views, and not handling touches stops
         * swipes.
         */
        override fun onTouchEvent(ev: MotionEvent): Boolean = pagingEnabled && super.onTouchEvent(ev)

        override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = pagingEnabled && super.onInterceptTouchEvent(ev)
    }

    /**
     * Taps are dropped while no delegate is set.
     */
    var delegate: ImageEditActivityUiDelegate? = null
    var sendAsSingleMessage = false

    val drawPaint = Paint().apply {
        isAntiAlias = true
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        strokeWidth = getDp(6).toFloat()
    }

    private val clickListener = OnClickListener { v -> delegate?.clickFunctionality(v.id) }

    val mViewPager = PagingViewPager(context).apply { id = View.generateViewId() }
    val mRecyclerView = RecyclerView(context).apply {
        id = View.generateViewId()
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }
    val galleryButton = ImageView(context).apply {
        id = R.id.gallery_button
        setImageResource(R.drawable.gallery_button_conversation_screen)
    }
    val tvConfirm = TextView(context).apply {
        id = R.id.bottom_bar_confirm
        setText(R.string.send)
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        setOnClickListener(clickListener)
    }
    /**
     * A width of 0 with weight 1 on both buttons splits the bar into equal halves. Its generated
     * id is what the ABOVE rules for the thumbnail strip and the gallery button refer to.
     */
    val bottomBar = LinearLayout(context).apply {
        id = View.generateViewId()
        orientation = LinearLayout.HORIZONTAL
        setBackgroundColor(Color.BLACK)
        addView(TextView(context).apply {
            id = R.id.bottom_bar_cancle
            setText(R.string.cancel)
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            setOnClickListener(clickListener)
        }, LinearLayout.LayoutParams(0, getDp(48), 1f))
        addView(tvConfirm, LinearLayout.LayoutParams(0, getDp(48), 1f))
    }
    val rotateImageBtn = ImageView(context).apply {
        id = R.id.rotate_btn
        setImageResource(android.R.drawable.ic_menu_rotate)
        setOnClickListener(clickListener)
        visibility = View.GONE
    }
    /**
     * Aligned to the bottom like bottomBar, so the two share the same place; this menu starts
     * hidden.
     */
    val drawButtonsMenu = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        visibility = View.GONE
        addView(TextView(context).apply {
            id = R.id.cancel_draw_btn
            setTextColor(Color.WHITE)
            setText(R.string.cancel)
            setOnClickListener(clickListener)
        }, LinearLayout.LayoutParams(0, getDp(48), 1f))
        addView(TextView(context).apply {
            id = R.id.done_draw_btn
            setTextColor(Color.WHITE)
            setText(R.string.done_btn)
            setOnClickListener(clickListener)
        }, LinearLayout.LayoutParams(0, getDp(48), 1f))
    }
    val colorPaletteSeekBar = ColorPaletteSeekBar(context).apply { visibility = View.GONE }
    val strokeWidthShow = View(context).apply { visibility = View.GONE }
    /**
     * Progress is in the same units as drawPaint.strokeWidth, so a progress value is a width as it
     * stands. The maximum is getDp(30), and the start value is the paint's initial width.
     */
    val strokeWidthSeekBar = SeekBar(context).apply {
        visibility = View.GONE
        max = getDp(30)
        progress = drawPaint.strokeWidth.toInt()
    }

    val mDrawButtonsMenu get() = drawButtonsMenu
    val mColorPaletteSeekBar get() = colorPaletteSeekBar
    val mStrokeWidthSeekBar get() = strokeWidthSeekBar
    val mStrokeWidthShow get() = strokeWidthShow

    init {
        setBackgroundColor(Color.BLACK)
        // Children added later are drawn above earlier ones, so the full-screen pager goes first
        // and everything else overlays it.
        addView(mViewPager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(bottomBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { addRule(ALIGN_PARENT_BOTTOM) })
        addView(drawButtonsMenu, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { addRule(ALIGN_PARENT_BOTTOM) })
        addView(mRecyclerView, LayoutParams(LayoutParams.MATCH_PARENT, getDp(64)).apply {
            addRule(ABOVE, bottomBar.id)
            // Leaves room at the end for the gallery button, which is getDp(64) wide and sits at
            // the same height.
            marginEnd = getDp(64)
        })
        addView(galleryButton, LayoutParams(getDp(64), getDp(64)).apply {
            addRule(ABOVE, bottomBar.id)
            addRule(ALIGN_PARENT_END)
        })
        addView(rotateImageBtn, LayoutParams(getDp(48), getDp(48)).apply { addRule(ALIGN_PARENT_TOP); addRule(ALIGN_PARENT_START) })
        val tools = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(colorPaletteSeekBar, LinearLayout.LayoutParams(getDp(240), getDp(32)))
            addView(strokeWidthSeekBar, LinearLayout.LayoutParams(getDp(240), getDp(32)))
            addView(strokeWidthShow, LinearLayout.LayoutParams(getDp(30), getDp(30)))
        }
        addView(tools, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply {
            addRule(ALIGN_PARENT_TOP)
            addRule(CENTER_HORIZONTAL)
        })
        colorPaletteSeekBar.setListener(this)
        strokeWidthSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags apply a width here. setStrokeWidthChange sets progress itself,
                // and that change arrives with fromUser false, so it does not recurse.
                if (fromUser) setStrokeWidthChange(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        // Must come after strokeWidthShow is added to tools, because updateStrokeWidthShow edits
        // its existing layoutParams, which are null until it is added.
        updateStrokeWidthShow()
    }

    override fun setColorChange(color: Int) {
        drawPaint.color = color
        // Repaints the preview dot in the new colour.
        updateStrokeWidthShow()
    }

    /** A width below 1 keeps the current one. */
    fun setStrokeWidthChange(width: Int) {
        if (width >= 1) drawPaint.strokeWidth = width.toFloat()
        // Moves the bar back to the width actually kept, so dragging to 0 at width 18 leaves both
        // the paint and the bar at 18.
        strokeWidthSeekBar.progress = drawPaint.strokeWidth.toInt()
        updateStrokeWidthShow()
    }

    private fun updateStrokeWidthShow() {
        val size = drawPaint.strokeWidth.toInt()
        // The preview becomes a circle whose diameter in pixels equals the stroke width, replacing
        // the getDp(30) square given in init.
        strokeWidthShow.layoutParams = strokeWidthShow.layoutParams.apply {
            width = size
            height = size
        }
        strokeWidthShow.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(drawPaint.color)
            setSize(size, size)
        }
    }
}
