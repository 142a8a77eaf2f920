/*
 * Draws one square gallery cell: a rounded thumbnail supplied by GalleryImageLoader, a translucent
 * foreground, a checkbox in the top-right corner with a count badge, and a duration label for
 * video entries. configureItem binds an ObjectType, starts the image load, fills the duration and
 * count text, and then applies the selection. The selection shows or hides the count view, which
 * is created lazily. The loader later calls bitmapResult, which stores the bitmap and redraws the
 * cell. onLayout computes the checkbox box that both onDraw and the count view rely on, so drawing
 * depends on a layout pass having run first.
 */
package com.zalrebex.project.bottomPanel

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.view.View
import android.widget.FrameLayout
import com.zalrebex.project.core.enums.ObjTypesEnum
import com.zalrebex.project.core.utils.ObjectType
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.getDp
import com.zalrebex.project.managers.DrawableManager
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.project.screens.sms.gallery.model.VideoEntry
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.SimpleTextView
import java.lang.ref.WeakReference

/**
 * thisWithHeight serves as both the measured width and the measured height, because onMeasure
 * ignores the parent's specs.
 */
class ConversationGalleryItem(context: Context, var thisWithHeight: Int) : FrameLayout(context), GalleryImageLoader.GalleryImageLoaderDelegate {

    /**
     * The loader holds this view only through a WeakReference delegate, so that reference alone
     * does not keep the cell reachable.
     */
    private val loader: GalleryImageLoader
    var source: ObjectType? = null
    /**
     * Stays null until bitmapResult delivers a bitmap; while it is null, onDraw skips the
     * thumbnail.
     */
    private var bitmap: Bitmap? = null
    private var bitmapWidthHeight: Int = 0
    private var bitmapPadding: Int = 0

    private var itemForgroundTranspatent: Drawable? = null
    private var selectedBackground: Drawable? = null
    private var unSelectedIcon: BitmapDrawable? = null
    /**
     * These four fields hold the checkbox box in view coordinates. onLayout computes them, onDraw
     * reads them, and the count view is positioned from them.
     */
    private var selectedIconLeft: Int = 0;
    private var selectedIconTop: Int = 0;
    private var selectedIconRight: Int = 0;
    private var selectedIconBottom: Int = 0;
    private var checkBoxesSize: Int = 0;
    /**
     * The radius is passed straight to addRoundRect, so it is in pixels rather than dp.
     */
    private var radius: Float = 0f
    private var clipPath = Path()
    private var _tvTextCount: SimpleTextView? = null
    /**
     * Holds the badge text. configureItem fills it, and it is copied into tvTextCount only when
     * setSelected(true) runs.
     */
    var selectedItemsCount = ""

    init {
        selectedBackground = DrawableManager.selectedStateBackground
        itemForgroundTranspatent = DrawableManager.itemForgroundTranspatent
        unSelectedIcon = BitmapDrawable(resources, DrawableManager.chatGalleryUnSelectedIcon)
        bitmapWidthHeight = ProjectUtils.dpToPx(105)
        bitmapPadding = ProjectUtils.dpToPx(4)
        radius = 10f
        clipPath = Path()
        checkBoxesSize = 42.getDp()
        selectedItemsCount = ""
        // A FrameLayout skips onDraw by default; clearing this flag makes onDraw run.
        setWillNotDraw(false)
        loader = GalleryImageLoader(context)
        loader.delegate = WeakReference(this)

    }

    /**
     * The loader calls this method. invalidate schedules onDraw to paint the new bitmap, and a
     * null bitmap clears the thumbnail.
     */
    override fun bitmapResult(bitmap: Bitmap?) {
        this.bitmap = bitmap
        invalidate()
    }

    fun configureItem(source: ObjectType, isSelected: Boolean) {
        this.source = source


        // The load finishes later, and its result arrives through bitmapResult.
        loader.loadGalleryImage(source, context)
        // Any type other than PHOTO_ENTRY or VIDEO_ENTRY, and a null type, leaves durationText as
        // it was.
        source.type?.let { objectType ->
            when (objectType) {
                ObjTypesEnum.PHOTO_ENTRY -> {
                    durationText = null
                }
                ObjTypesEnum.VIDEO_ENTRY -> {
                    val duration = (source as VideoEntry).duration
                    durationText = ZangiFileUtils.humanReadableDuration(duration)
                }
                else -> {
                }
            }
        }

        // Only photo and video entries carry a count; for any other source the previous string is
        // kept.
        if (source is PhotoEntry) {
            selectedItemsCount = (source as PhotoEntry).selectedItemsCount.toString()
        }
        if (source is VideoEntry) {
            selectedItemsCount = (source as VideoEntry).selectedItemsCount.toString()
        }

        // This assignment goes through the setSelected override, which reads selectedItemsCount,
        // so the count must be assigned before it.
        this.isSelected = isSelected
    }

    /**
     * Fills the caller's Rect with the extents of the whole text and returns that same Rect.
     */
    fun getTextBounds(text: String, textPaint: TextPaint, bounds: Rect): Rect {
        textPaint.getTextBounds(text, 0, text.length, bounds)
        return bounds
    }

    /**
     * This property is declared after the first init block. Kotlin runs initializers in
     * declaration order, so the init block below sees it already constructed.
     */
    private val durationTextPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var durationText: String? = null

    init {
        durationTextPaint.color = Color.WHITE
        durationTextPaint.style = Paint.Style.FILL
        durationTextPaint.textSize = ProjectUtils.dpToPx(15).toFloat()
        durationTextPaint.typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * The view is created on first access, added as a child and started hidden. onLayout and
     * onMeasure check _tvTextCount directly so that they do not create it.
     */
    val tvTextCount: SimpleTextView
        get() {
            if (_tvTextCount == null) {
                _tvTextCount = SimpleTextView(context)
                _tvTextCount!!.textColor = Color.WHITE
                _tvTextCount!!.textSize = 14
                _tvTextCount!!.visibility = View.GONE
                _tvTextCount!!.typeface = Typeface.DEFAULT_BOLD
                addView(_tvTextCount)
            }
            return _tvTextCount!!
        }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        if (canvas == null) return

        // With a 4dp padding and a 105dp edge, the thumbnail, the clip and the foreground share a
        // 101dp square that starts 4dp in from the top-left corner.
        val left = bitmapPadding
        val top = bitmapPadding
        val right = bitmapWidthHeight
        val bottom = bitmapWidthHeight

        val rectF = RectF(
            bitmapPadding.toFloat(),
            bitmapPadding.toFloat(),
            bitmapWidthHeight.toFloat(),
            bitmapWidthHeight.toFloat()
        )

        clipPath.addRoundRect(rectF, radius, radius, Path.Direction.CW)
        // The clip limits all later drawing in this pass to the rounded rectangle, including the
        // checkbox and the duration text.
        canvas.clipPath(clipPath)

        // The bitmap is drawn at its own size without scaling; only the clip bounds it.
        bitmap?.let {
            canvas.drawBitmap(it, bitmapPadding.toFloat(), bitmapPadding.toFloat(), null)
        }

        itemForgroundTranspatent?.let {
            it.setBounds(left, top, right, bottom)
            it.draw(canvas)
        }

        // A non-null selectedBackground marks the item as selected. The empty checkbox is drawn
        // first, then the selection drawable inset 8dp on each side, so a 42dp box yields a 26dp
        // square.
        if (selectedBackground != null) {
            unSelectedIcon?.let {
                it.setBounds(selectedIconLeft, selectedIconTop, selectedIconRight, selectedIconBottom)
                it.draw(canvas)
            }
            val padding = 8.getDp()

            selectedBackground?.let {
                it.setBounds(
                    selectedIconLeft + padding, selectedIconTop + padding,
                    selectedIconRight - padding, selectedIconBottom - padding
                )
                it.draw(canvas)
            }
        } else {
            // In the unselected state only the empty checkbox is drawn.
            unSelectedIcon?.let {
                it.setBounds(selectedIconLeft, selectedIconTop, selectedIconRight, selectedIconBottom)
                it.draw(canvas)
            }
        }

        selectedBackground?.draw(canvas)

        // drawText's y value is the baseline, so the label's baseline sits 30dp from the top, and
        // the text starts 16dp from the left.
        durationText?.let {
            canvas.drawText(
                it,
                0,
                it.length,
                16.getDp().toFloat(),
                30.getDp().toFloat(),
                durationTextPaint
            )
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // The checkbox sits flush with the right edge. For example, a 113dp-wide view gives left
        // 71dp and right 113dp, with top at the 4dp padding and bottom at 46dp.
        selectedIconLeft = right - left - checkBoxesSize
        selectedIconTop = bitmapPadding;
        selectedIconRight = selectedIconLeft + checkBoxesSize;
        selectedIconBottom = selectedIconTop + checkBoxesSize;

        // Centers the count inside the checkbox by offsetting it by half the free space; its right
        // and bottom edges are the checkbox's edges.
        if (_tvTextCount != null && _tvTextCount!!.visibility == View.VISIBLE) {
            tvTextCount.layout(
                this.selectedIconLeft + (checkBoxesSize - tvTextCount.textWidth) / 2,
                this.selectedIconTop + (checkBoxesSize - tvTextCount.textHeight) / 2,
                this.selectedIconRight,
                this.selectedIconBottom
            )
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (_tvTextCount != null && _tvTextCount!!.visibility == View.VISIBLE) {
            tvTextCount.measure(20.getDp(), 20.getDp())
        }
        // The size is always a square of thisWithHeight, whatever the parent offers.
        setMeasuredDimension(thisWithHeight, thisWithHeight)
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)

        if (selected) {
            // Reloads the shared drawable, because deselecting nulls this field and onDraw treats
            // the field as the selection flag.
            selectedBackground = DrawableManager.selectedStateBackground
            tvTextCount.visibility = View.VISIBLE
            tvTextCount.text = selectedItemsCount
        } else {
            // Uses the backing field so that an unselected item never creates the count view.
            _tvTextCount?.let {
                it.visibility = View.GONE
            }

            selectedBackground = null
        }
    }
}
