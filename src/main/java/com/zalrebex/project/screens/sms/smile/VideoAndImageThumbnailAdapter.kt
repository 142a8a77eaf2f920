/*
 * A RecyclerView adapter that shows a grid of image or video thumbnails from a fixed list and
 * marks the ones picked in the shared GallerySelectedManager. The isVideo flag, read once at
 * construction, chooses which ImageLoader fills every cell. Each bind loads the thumbnail, paints
 * the selection overlay and sets padding by column. A tap first tells the weakly held delegate,
 * then repaints the overlay so it matches the selection state after the delegate has handled the
 * tap.
 */
package com.zalrebex.project.screens.sms.smile

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.core.utils.ObjectType
import com.zalrebex.project.items.ViewHolder
import com.zalrebex.project.screens.sms.gallery.GallerySelectedManager
import com.zalrebex.project.screens.ui.GalleryImageAndVideoThumnalsAdapterUi
import com.zalrebex.project.screens.utils.AlbumsThumbnailsLoader
import com.zalrebex.project.screens.utils.ImageLoader
import com.zalrebex.project.screens.utils.VideoThumbnailsLoader

import java.lang.ref.WeakReference

/**
 * The delegate is held through a WeakReference, so the adapter does not keep its listener alive,
 * and a tap is dropped once the referent has been collected.
 */
internal class VideoAndImageThumbnailAdapter<T : ObjectType>(val context: Context, val delegate: WeakReference<VideoAndImageThumbnailAdapterDelegate<T>>? = null, val list: List<T>, isVideo: Boolean = false) : RecyclerView.Adapter<ViewHolder>() {

    /**
     * This is assigned in init and never set back to null, which is why fillImageOutgoingView can
     * use !! on it.
     */
    private var albumsThumbnailsLoader: ImageLoader? = null

    init {
        albumsThumbnailsLoader = if (isVideo) {
            VideoThumbnailsLoader(context).apply {
                setLoadingImage(R.drawable.video)
            }
        } else {
            AlbumsThumbnailsLoader(context).apply {
                setLoadingImage(R.drawable.file_not_found)
            }
        }
    }


    /**
     * Loads the thumbnail for this item into thumbImages through the loader chosen in init,
     * passing def_imade_tumb as a third drawable.
     */
    private fun fillImageOutgoingView(type: T, view: GalleryImageAndVideoThumnalsAdapterUi, position: Int) {
        albumsThumbnailsLoader!!.loadImage(type, view.thumbImages, R.drawable.def_imade_tumb)
    }

    /**
     * Reads the shared selection state on every call, so the same cell can show a different
     * overlay after a tap without being rebound.
     */
    private fun updateImageOutgoingView(type: T, view: GalleryImageAndVideoThumnalsAdapterUi, position: Int) {
        if (GallerySelectedManager.isContains(type)) {
            // The ARGB value is a translucent white wash that dims a selected thumbnail.
            view.selectedView?.setBackgroundColor(Color.parseColor("#88FFFFFF"))
            view.selectedIcon?.visibility = View.VISIBLE
        } else {
            view.selectedView?.setBackgroundColor(Color.parseColor("#001976D1"))
            view.selectedIcon?.visibility = View.GONE
        }
        // The views are redrawn so the new overlay colour shows at once.
        view.thumbImages?.invalidate()
        view.selectedView?.invalidate()
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = holder.itemView as GalleryImageAndVideoThumnalsAdapterUi
        item.tag = holder
        fillImageOutgoingView(list[position], item, position)
        updateImageOutgoingView(list[position], item, position)
        // The padding repeats every three cells. Position 0 gives 1, so only the right side is
        // padded. Position 1 gives 2, so both sides are padded. Position 2 gives 0, so only the
        // left side is padded.
        val i = (position + 1) % 3
        when (i) {
            0 -> item.setPadding(getDp(2), getDp(3), 0, 0)
            1 -> item.setPadding(0, getDp(3), getDp(2), 0)
            2 -> item.setPadding(getDp(2), getDp(3), getDp(2), 0)
        }
        item.setOnClickListener {
            // The position is captured at bind time. The delegate runs before the repaint so that
            // any change it makes to the selection is shown.
            delegate?.get()?.onClick(list[position])
            try {
                item?.let {
                    updateImageOutgoingView(list[position], item, position)
                }
            } catch (e: Exception) {
                // If the repaint throws, the whole list is rebound instead.
                notifyDataSetChanged()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = GalleryImageAndVideoThumnalsAdapterUi(context).apply {
            // Each cell is created in code rather than inflated and fills its parent in both
            // directions.
            layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        }
        return ViewHolder(v)
    }
}
