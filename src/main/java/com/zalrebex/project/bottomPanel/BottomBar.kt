/*
 * A self-drawn icon bar: it paints a row of tab icons and a top divider line straight onto its
 * canvas, and turns taps on those icons into state changes. onLayout places fixed icon frames:
 * three icons centred around the middle, one near each side edge. onDraw uses bottomBarState to
 * choose the selected or unselected drawable for each slot, then paints them into those frames.
 * onTouchEvent hit-tests the same frames, updates the state, calls the delegate and invalidates so
 * the next draw shows the change. The drawables, sizes and paint sit in the companion object, so
 * every instance shares them.
 */
package com.zalrebex.project.bottomPanel

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.view.MotionEvent
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.managers.DrawableManager
import com.zalrebex.project.voice.managers.VoiceManager

/**
 * It adds no child views; every icon is a Drawable painted by onDraw, so the icon positions come
 * only from onLayout.
 */
class BottomBar(context: Context) : ViewGroup(context) {

    /* State Types Properties */

    enum class BottomBarState {
        SMILE,
        GIF,
        STICKER,
        SEARCHEMOJI
    }

    /* State Routing Properties */

    var bottomBarState = BottomBarState.SMILE


    /* Frame Properties */
    private var showDeleteAndSearchButton = false
    /**
     * Set in onLayout and used only as the length of the top divider, so it stays 0 until the
     * first layout.
     */
    private var viewWidth = 0
    private val smilesDrawableFrame = Rect()
    private val searchDrawableFrame = Rect()
    private val gifsDrawableFrame = Rect()
    private val stickerDrawableFrame = Rect()
    private val deleteDrawableFrame = Rect()

    /**
     * stateClick follows each state change made by a tap; deleteClick is called only for an
     * ACTION_DOWN inside the delete frame.
     */
    interface BottomBarDelegate {
        fun stateClick()

        fun deleteClick()
    }

    /* Initializtion Properties */

    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        // A ViewGroup skips onDraw by default; without this call none of the icons would be
        // painted.
        setWillNotDraw(false)

        // linePaint belongs to the companion, so each new instance sets the same shared paint
        // again.
        linePaint.color = ContextCompat.getColor(MainApplication.mainContext, R.color.conversationview_unread_message_divider_line_color)
        linePaint.strokeWidth = 0.4f
    }

    /* Draw Methods */

    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) {
            return
        }
        canvas.drawLine(0f, 0f, viewWidth.toFloat(), 0.4f, linePaint)

        // Only SMILE turns on the delete and search icons. The flag set here is also what
        // onTouchEvent reads, so hit-testing follows the state of the last draw.
        when (bottomBarState) {
            BottomBarState.SMILE -> {
                gifsDrawable = unselectedGifsDrawable
                stickerDrawable = unselectedStickerDrawable
                smilesDrawable = selectedSmilesDrawable
                searchDrawable = unselectedSearchDrawable
                showDeleteAndSearchButton = true
            }
            BottomBarState.GIF -> {
                gifsDrawable = selectedGifsDrawable
                stickerDrawable = unselectedStickerDrawable
                smilesDrawable = unselectedSmilesDrawable
                searchDrawable = unselectedSearchDrawable
                showDeleteAndSearchButton = false
            }
            BottomBarState.STICKER -> {
                gifsDrawable = unselectedGifsDrawable
                stickerDrawable = selectedStickerDrawable
                smilesDrawable = unselectedSmilesDrawable
                searchDrawable = unselectedSearchDrawable
                showDeleteAndSearchButton = false
            }
            BottomBarState.SEARCHEMOJI -> {
                searchDrawable = selectedSearchDrawable
                gifsDrawable = unselectedGifsDrawable
                stickerDrawable = unselectedStickerDrawable
                smilesDrawable = unselectedSmilesDrawable
                showDeleteAndSearchButton = false
            }
        }

        // The middle frame is laid out even when the flag is off; the slot is then left empty and
        // ignores taps.
        if (Constants.IS_GIF_ENABLED){
            gifsDrawable?.bounds = gifsDrawableFrame
            gifsDrawable?.draw(canvas)
        }
        smilesDrawable?.bounds = smilesDrawableFrame
        smilesDrawable?.draw(canvas)

        stickerDrawable?.bounds = stickerDrawableFrame
        stickerDrawable?.draw(canvas)

        // The delete and search icons appear only in the SMILE state.
        if (showDeleteAndSearchButton){
            deleteDrawable.bounds = deleteDrawableFrame
            deleteDrawable.draw(canvas)

            searchDrawable?.bounds = searchDrawableFrame
            searchDrawable?.draw(canvas)
        }
    }

    /**
     * Worked example with width 720, height 120, size 64 and padding 24: the middle frame is
     * 328..392 across and 28..92 down, the left frame is 240..304, the right frame is 416..480 and
     * the search frame starts at 32.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val halfWidth = width / 2

        viewWidth = width

        gifsDrawableFrame.left = halfWidth - drawablesSize / 2
        // The frame is centred vertically in the view's own height; b - t is used because t is
        // relative to the parent.
        gifsDrawableFrame.top = (b - t - drawablesSize) / 2
        gifsDrawableFrame.right = gifsDrawableFrame.left + drawablesSize
        gifsDrawableFrame.bottom = gifsDrawableFrame.top + drawablesSize

        smilesDrawableFrame.left = gifsDrawableFrame.left - drawablesSize - drawablePadding
        smilesDrawableFrame.top = gifsDrawableFrame.top
        smilesDrawableFrame.right = smilesDrawableFrame.left + drawablesSize
        smilesDrawableFrame.bottom = gifsDrawableFrame.bottom

        stickerDrawableFrame.left = gifsDrawableFrame.right + drawablePadding
        stickerDrawableFrame.top = gifsDrawableFrame.top
        stickerDrawableFrame.right = stickerDrawableFrame.left + drawablesSize
        stickerDrawableFrame.bottom = gifsDrawableFrame.bottom

        // The delete icon sits half an icon in from the right edge. With width 720 and size 64,
        // left is 624.
        deleteDrawableFrame.left = width - drawablesSize - drawablesSize / 2
        deleteDrawableFrame.top = gifsDrawableFrame.top
        deleteDrawableFrame.right = deleteDrawableFrame.left + drawablesSize
        deleteDrawableFrame.bottom = gifsDrawableFrame.bottom

        // Search mirrors delete and sits half an icon in from the left edge.
        searchDrawableFrame.left = drawablesSize / 2
        searchDrawableFrame.top = gifsDrawableFrame.top
        searchDrawableFrame.right = searchDrawableFrame.left + drawablesSize
        searchDrawableFrame.bottom = gifsDrawableFrame.bottom
    }

    /* Interactive Methods */

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return false
        }
        // Returning false while recording means the bar takes no part in the gesture.
        if (VoiceManager.isRecording()) {
            return false
        }

        // Each check below runs separately on the same point, but the frames do not overlap, so
        // one event matches at most one of them.
        if (Constants.IS_GIF_ENABLED && gifsDrawableFrame.contains(event.x.toInt(), event.y.toInt())){
            bottomBarState = BottomBarState.GIF
            bottomBarDelegate?.stateClick()
            invalidate()
        }


        if (smilesDrawableFrame.contains(event.x.toInt(), event.y.toInt())){
            bottomBarState = BottomBarState.SMILE
            bottomBarDelegate?.stateClick()
            invalidate()
        }

        if (stickerDrawableFrame.contains(event.x.toInt(), event.y.toInt())){
            bottomBarState = BottomBarState.STICKER
            bottomBarDelegate?.stateClick()
            invalidate()
        }

        // Limited to ACTION_DOWN, so a press calls deleteClick once, not again on later events of
        // the same gesture.
        if (showDeleteAndSearchButton && event.action == MotionEvent.ACTION_DOWN) {
            if (deleteDrawableFrame.contains(event.x.toInt(), event.y.toInt())) {
                bottomBarDelegate?.deleteClick()
            }
        }

        if (showDeleteAndSearchButton && searchDrawableFrame.contains(event.x.toInt(), event.y.toInt())){
            bottomBarState = BottomBarState.SEARCHEMOJI
            invalidate()
            bottomBarDelegate?.stateClick()
        }


        // Every non-null event is consumed while not recording, even outside the icons, so the
        // rest of the gesture comes back to this view.
        return true
    }

    var bottomBarDelegate: BottomBarDelegate? = null


    companion object {
        /**
         * These hold the drawables currently shown and are reassigned on every onDraw; any
         * instance's draw changes them for all instances.
         */
        var gifsDrawable: Drawable? = null
        var searchDrawable: Drawable? = null
        var smilesDrawable: Drawable? = null
        var stickerDrawable: Drawable? = null


        /**
         * Read once, when the companion first loads; if DrawableManager has not set these by then,
         * the !! throws and the class cannot be used.
         */
        val unselectedSmilesDrawable: Drawable =
            DrawableManager.unselectedSmilesDrawable!!
        val selectedSmilesDrawable: Drawable =
            DrawableManager.selectedSmilesDrawable!!

        val unselectedGifsDrawable: Drawable =
            DrawableManager.unselectedGifsDrawable!!
        val selectedGifsDrawable: Drawable =
            DrawableManager.selectedGifsDrawable!!

        val unselectedStickerDrawable: Drawable =
            DrawableManager.unselectedStickerDrawable!!
        val selectedStickerDrawable: Drawable =
            DrawableManager.selectedStickerDrawable!!

        val unselectedSearchDrawable: Drawable =
            DrawableManager.unselectedSearchDrawable!!
        val selectedSearchDrawable: Drawable =
            DrawableManager.selectedSearchDrawable!!

        val deleteDrawable =
            DrawableManager.deleteDrawable!!

        /* Constants */

        val drawablesSize = 32.getDp()
        /**
         * This is the gap between the three centred icons; it is not used for the side icons.
         */
        val drawablePadding = 12.getDp()
        /**
         * A single paint for the divider, shared by all instances.
         */
        private var linePaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    }

}
