package com.zalrebex.project.screens.ui

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.project.R
import com.zalrebex.project.getDp

/**
 * A cell of the gallery's album grid: the album cover, with its name and item count on a dark
 * strip along the bottom.
 */
class GalleryImagesAndVideoFoldersUI(context: Context) : FrameLayout(context) {

    init {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, getDp(160))
        addView(ImageView(context).apply {
            id = R.id.media_photo_image
            scaleType = ImageView.ScaleType.CENTER_CROP
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val strip = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(0x80000000.toInt())
            setPadding(getDp(8), getDp(4), getDp(8), getDp(4))
        }
        strip.addView(label(R.id.album_name), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        strip.addView(label(R.id.album_count), LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        addView(strip, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    private fun label(viewId: Int) = TextView(context).apply {
        id = viewId
        setTextColor(Color.WHITE)
        maxLines = 1
    }
}
