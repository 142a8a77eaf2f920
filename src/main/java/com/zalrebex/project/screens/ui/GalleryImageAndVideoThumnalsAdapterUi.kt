/*
 * Builds one fixed-size square gallery thumbnail cell in code: an image, a full-size overlay view
 * and a small check icon in the top-right corner. init adds them in that order, so the overlay
 * draws above the image and the icon above both. onMeasure and onLayout ignore the parent's
 * constraints and size everything from IMAGE_SIZE and SELECTED_ICON_SIZE; the icon starts GONE and
 * the overlay VISIBLE.
 */
package com.zalrebex.project.screens.ui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.getDp

class GalleryImageAndVideoThumnalsAdapterUi(context: Context) : FrameLayout(context) {

    var thumbImages: ImageView? = null
    var selectedView: View? = null
    var selectedIcon: ImageView? = null

    private val IMAGE_SIZE = getDp(120)
    private val SELECTED_ICON_SIZE = getDp(25)

    init {
        createThumbImage()
        createSelectedView()
        createSelectedIcon()
    }

    fun createThumbImage() {
        thumbImages = ImageView(context)
        thumbImages?.id = R.id.thumbImage
        thumbImages?.scaleType = ImageView.ScaleType.CENTER_CROP

        addView(thumbImages)
    }

    fun createSelectedView() {
        selectedView = View(context)
        selectedView?.id = R.id.selected_image
        selectedView?.background = ContextCompat.getDrawable(context, R.drawable.def_imade_tumb)
        selectedView?.visibility = View.VISIBLE

        addView(selectedView)
    }

    fun createSelectedIcon() {
        selectedIcon = ImageView(context)
        selectedIcon?.id = R.id.selected_icon
        selectedIcon?.scaleType = ImageView.ScaleType.CENTER_INSIDE
        selectedIcon?.setImageResource(R.drawable.check_box_checked)
        selectedIcon?.visibility = View.GONE

        addView(selectedIcon)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // FrameLayout's own pass positions the children first; the explicit layout calls below
        // then replace those positions.
        super.onLayout(changed, left, top, right, bottom)

        thumbImages?.layout(0, 0, IMAGE_SIZE, IMAGE_SIZE)

        selectedView?.layout(0, 0, IMAGE_SIZE, IMAGE_SIZE)

        // Insets the icon by 10 from the top and right edges: counting in getDp arguments, it
        // spans 85–110 across and 10–35 down in a 120 cell.
        selectedIcon?.layout(IMAGE_SIZE - SELECTED_ICON_SIZE - getDp(10), getDp(10), IMAGE_SIZE - getDp(10), SELECTED_ICON_SIZE + getDp(10))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        thumbImages?.measure(MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY))

        selectedView?.measure(MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(IMAGE_SIZE, MeasureSpec.EXACTLY))

        selectedIcon?.measure(MeasureSpec.makeMeasureSpec(SELECTED_ICON_SIZE, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(SELECTED_ICON_SIZE, MeasureSpec.EXACTLY))

        // Reports IMAGE_SIZE square whatever the specs say, so the cell never stretches to fill a
        // wider grid column.
        setMeasuredDimension(IMAGE_SIZE, IMAGE_SIZE)
    }
}
