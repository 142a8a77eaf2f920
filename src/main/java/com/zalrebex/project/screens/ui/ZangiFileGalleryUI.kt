/*
 * Builds a gallery album tile in code: a square, center-cropped image with a single-line album
 * name and count beneath it, and thin gray divider lines. The init block creates the children and
 * adds them. onMeasure gives each child a fixed or text-derived size, and onLayout places them by
 * hand using the same text-width rule, so a size change must be made in both passes. The tile's
 * own size comes only from IMAGE_SIZE and TEXT_HEIGHT, not from the parent's measure specs.
 */
package com.zalrebex.project.screens.ui

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.getPx
import com.zalrebex.project.utils.ChatUtils

class ZangiFileGalleryUI(context: Context) : FrameLayout(context) {
    /**
     * Sets both sides of the square photo and feeds into the tile's own width and height.
     */
    val IMAGE_SIZE = getDp(180)
    val TEXT_HEIGHT = getDp(28)
    var lineView: View? = null
    /**
     * Only crateLineView1 assigns this, and init does not call it, so it stays null unless a
     * caller does; every measure and layout call on it uses ?. and skips it while null.
     */
    var lineView1: View? = null
    var photoImageView: ImageView? = null
    var albumName: TextView? = null
    var albumCount: TextView? = null

    fun crateLineView() {
        lineView = View(context).apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.color_middle_gray))
        }
        lineView?.isClickable = false
        addView(lineView)
    }

    fun crateLineView1() {
        lineView1 = View(context).apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.color_middle_gray))
        }
        lineView1?.isClickable = false
        addView(lineView1)
    }

    fun createAlbumName() {
        albumName = TextView(context).apply {
            id = R.id.album_name
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
            isSingleLine = true
            setTextColor(ContextCompat.getColor(context, R.color.color_black))
            textSize = 13f
            text = "fsddddddddddddddd"
        }
        addView(albumName)
    }

    fun createCount() {
        albumCount = TextView(context).apply {
            id = R.id.album_count
            ellipsize = TextUtils.TruncateAt.END
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
            isSingleLine = true
            setTextColor(ContextCompat.getColor(context, R.color.color_black))
            textSize = 13f
        }
        addView(albumCount)
    }

    fun createPhotoImageView() {
        photoImageView = ImageView(context).apply {
            id = R.id.media_photo_image
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        addView(photoImageView)
    }

    /**
     * Only the size part of each spec is read; the mode is ignored, and height is read but not
     * used.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        lineView?.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(
            getPx(1), View.MeasureSpec.EXACTLY))
        lineView1?.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(
            getPx(1), View.MeasureSpec.EXACTLY))
        photoImageView?.measure(View.MeasureSpec.makeMeasureSpec(IMAGE_SIZE, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(IMAGE_SIZE,
            View.MeasureSpec.EXACTLY))
        // Gives the name exactly its text width plus getDp(2). For example, a text width of 50 px
        // yields 50 + getDp(2), measured EXACTLY at TEXT_HEIGHT tall.
        val albumNameSize = ChatUtils.getTextWidth(java.lang.String.valueOf(albumName?.text), albumName?.paint) + getDp(
            2)
        albumName?.measure(View.MeasureSpec.makeMeasureSpec(albumNameSize, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(TEXT_HEIGHT,
            View.MeasureSpec.EXACTLY))
        val albumCountSize = ChatUtils.getTextWidth(java.lang.String.valueOf(albumCount?.text), albumCount?.paint) + getDp(
            2)
        albumCount?.measure(View.MeasureSpec.makeMeasureSpec(albumCountSize, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(TEXT_HEIGHT,
            View.MeasureSpec.EXACTLY))
        // The tile is getDp(5) wider than the photo and TEXT_HEIGHT taller than it, whatever the
        // parent offers.
        setMeasuredDimension(IMAGE_SIZE + getDp(5), IMAGE_SIZE + TEXT_HEIGHT)
    }

    /**
     * Child positions are absolute offsets from the tile's top-left. Only the horizontal extent
     * (right - left) of the given bounds is used.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val padding = getDp(10)
        val padding1 = getDp(3)
        // The top divider is inset getDp(10) from each side and spans top 0 to getDp(1).
        lineView?.layout(padding, 0, width - padding, getDp(1))
        lineView1?.layout(padding1, getDp(2), width - padding1, getDp(4))
        // The photo starts getDp(5) down, below the divider area.
        photoImageView?.layout(0, getDp(5), IMAGE_SIZE, getDp(5) + IMAGE_SIZE)
        val albumNameSize = ChatUtils.getTextWidth(java.lang.String.valueOf(albumName?.text), albumName?.paint) + getDp(
            2)
        val albumCountSize = ChatUtils.getTextWidth(java.lang.String.valueOf(albumCount?.text), albumName?.paint) + getDp(
            2)
        // The right edge adds getDp(10) beyond the measured width, so the laid-out name is wider
        // than it was measured.
        albumName?.layout(
            getDp(8),
            IMAGE_SIZE + getDp(5),
            getDp(8) + albumName!!.measuredWidth + getDp(10),
            IMAGE_SIZE + getDp(5) + TEXT_HEIGHT
        )
        // The count starts where the name's text width ends. With a name text width of 50, its
        // left edge is getDp(8) + 50 + getDp(2).
        albumCount?.layout(
            getDp(8) + albumNameSize,
            IMAGE_SIZE + getDp(5),
            getDp(8) + getDp(10) + getDp(4) + albumNameSize + albumCountSize,
            IMAGE_SIZE + getDp(5) + TEXT_HEIGHT
        )
    }

    /**
     * addView order fixes draw order, so later children (name, then count) draw over earlier ones
     * where they overlap.
     */
    init {
        crateLineView()
        createPhotoImageView()
        createAlbumName()
        createCount()
    }
}
