/*
 * Arranges a list of Giphy thumbnails into a justified grid for a RecyclerView. getList turns each
 * entry that has both paths into a GiphyResult whose frame is packed into rows of one fixed height
 * that are stretched or shrunk to fill the frame width. The result replaces giphies and triggers a
 * full rebind. Each bound GifLibraryRecyclerViewAdapterItem gets the whole giphies list plus its
 * position and reports long clicks and sends back here, which pass them on to delegate.
 * startShowGifs is toggled by startGifAnimation and stopGifAnimation, and each change rebinds
 * every item.
 */
package com.zalrebex.project.screens.gifs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.model.sms.Giphy
import com.zalrebex.project.items.ViewHolder
import com.zalrebex.project.screens.utils.ImageLoader
import com.zalrebex.project.utils.ProjectUtils

/**
 * list must not be null, because init dereferences it with !!. width becomes the row width that
 * layout frames, converted with dpToPx, are compared against.
 */
class GifLibraryRecyclerViewAdapter(list: ArrayList<Giphy>?, context: Context, width: Int) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    GifLibraryRecyclerViewAdapterItem.GifLibraryRecyclerViewAdapterItemDelegate {

    var delegate: GifLibraryRecyclerViewAdapterDelegate? = null

    var startShowGifs = false
    private var lastIndex: Int? = 0
    private val LOG = GifLibraryRecyclerViewAdapter::class.java.canonicalName
    /**
     * Items of the row currently being built. getList clears it on every call and restarts it
     * whenever a row is closed.
     */
    private var optionalFrames = ArrayList<GiphyResult>()
    /**
     * Row height in dp. getIndividualItemSize receives it truncated to 83.
     */
    private val ITEM_HEIGHT = 83.5f
    private val FREE_SPACE_BETWEEN_ITEMS = 1

    var giphies = ArrayList<GiphyResult>()
    var configChanged = false

    /**
     * Only its width is read, as the target row width.
     */
    var frame: CGRect = CGRect.RectZero

    private var context: Context? = null

    var layoutManager: GridLayoutManager? = null
    var mFileImageLoader: ImageLoader? = null

    init {
        this.context = context
        frame.size.width = width.toFloat()
        lastIndex = list!!.size - 1

        // Decodes the bitmap straight from the file path it is given.
        mFileImageLoader = object : ImageLoader(context, true) {
            override fun processBitmap(data: Any): Bitmap? {
                return BitmapFactory.decodeFile(data as String)
            }
        }

        update(list)

    }

    /**
     * Scales the width by an integer ratio of heights, so the ratio is truncated. For example,
     * 480x270 with height 83 gives index 3 (270/83) and a width of 160.
     */
    private fun getIndividualItemSize(item: Giphy, height: Int = 120): Int {
        val index = item.height / height
        return (item.width.toDouble() / index).toInt()
    }

    /**
     * getList's return value is discarded. The adapter's state changes only through giphies.
     */
    fun update(giphyResults: ArrayList<Giphy>) {
        getList(giphyResults)
    }


    // Lays the gifs out in rows of equal height, widening or narrowing the items of a row so it fills the frame width.
    private fun getList(list: ArrayList<Giphy>): ArrayList<Giphy> {

        val values = ArrayList<GiphyResult>()
        optionalFrames.clear()
        // Both values only ever decrease within a row. maxWidth ends up as the narrowest width
        // seen, capped at 300, while minWidth is capped at 1000.
        var minWidth: Float = 1000f
        var maxWidth = 300f


        for (i in 0 until list.size) {
            val thumbnail = list[i]
            // Entries that lack either path are skipped, so giphies can be shorter than the input
            // list.
            if (thumbnail.path != null && thumbnail.thumbPath != null) {
                val value = GiphyResult(
                    thumbnail.id,
                    thumbnail.path,
                    thumbnail.thumbPath,
                    thumbnail.width.toFloat(),
                    thumbnail.height.toFloat(),
                    CGRect(
                        0f,
                        0f,
                        ProjectUtils.dpToPx(getIndividualItemSize(thumbnail, ITEM_HEIGHT.toInt())).toFloat(),
                        ProjectUtils.dpToPx(ITEM_HEIGHT)
                    )
                )
                values.add(value)
                // No single item may be wider than a row.
                if (value.frame.width > frame.width) {
                    value.frame.size.width = frame.width
                }
                // A zero width falls back to the current maxWidth, so the item still takes up
                // space.
                if (value.frame.width == 0f) {
                    value.frame.size.width = maxWidth
                }
                if (maxWidth > value.frame.width) {
                    maxWidth = value.frame.width
                }
                if (value.frame.width < minWidth) {
                    minWidth = value.frame.width
                }
                if (values.size > 1) {
                    val previusFrame = values[values.size - 2].frame
                    var thisFrame = value.frame
                    // The comparison is strict: an item that would end exactly at the row edge
                    // triggers the overflow handling instead of being appended.
                    if (previusFrame.maxX + value.frame.width < frame.width) {
                        thisFrame.origin.x = previusFrame.maxX
                        thisFrame.origin.y = previusFrame.origin.y
                        value.frame = thisFrame
                        optionalFrames.add(value)
                    } else {
                        // The overflow is split across the row's items plus the new one. For
                        // example, with a frame width of 1000, a previous maxX of 900, a new width
                        // of 200 and three row items, the overflow is 100 and dx is 100/4 = 25.
                        val dx =
                            (values[values.size - 2].frame.maxX + value.frame.width - frame.width) / (optionalFrames.size + 1)
                        // Shrinking is chosen only if the narrowest width minus dx stays above
                        // maxWidth. For example, widths 400 and 350 with maxWidth 300 and dx 25
                        // leave 325, so the row shrinks.
                        if (minWidth - dx <= maxWidth) {
                            // The row can't shrink enough: stretch its items and start a new row
                            val freeSpace =
                                frame.width - values[values.size - 2].frame.maxX
                            // optionalFrames is never empty here, because the first kept item
                            // always seeds it. For example, 100 px of free space over three items
                            // adds about 33.3 px to each.
                            val freeSpacePerFrame =
                                freeSpace / optionalFrames.size
                            var newY: Float = 0f
                            // Each widened item is re-chained after its predecessor. newY ends as
                            // the bottom edge of the row, which becomes the new row's top.
                            for (j in 0 until optionalFrames.size) {
                                val frame = optionalFrames[j]
                                frame.frame.size.width += freeSpacePerFrame
                                if (j != 0) {
                                    frame.frame.origin.x = optionalFrames[j - 1].frame.maxX
                                    frame.frame.origin.y = optionalFrames[j - 1].frame.origin.y
                                }
                                newY = frame.frame.maxY
                            }
                            var thisFrame = value.frame
                            thisFrame.origin.x = 0f
                            thisFrame.origin.y = newY
                            value.frame = thisFrame
                            // The width trackers restart from the item that opens the new row.
                            maxWidth = if (300f > value.frame.size.width) value.frame.size.width
                            else 300f
                            minWidth = value.frame.size.width
                            optionalFrames.clear()
                            optionalFrames.add(value)

                        } else {
                            // Shrink the row's items so the new one still fits into it
                            for (k in 0 until optionalFrames.size) {
                                val frame = optionalFrames[k]
                                frame.frame.size.width -= dx
                                if (frame.frame.width < minWidth) {
                                    minWidth = frame.frame.width
                                }
                                if (k != 0) frame.frame.origin.x = optionalFrames[k - 1].frame.maxX
                                if (k == (optionalFrames.size - 1)) {
                                    value.frame.size.width -= dx
                                    if (value.frame.width < minWidth) {
                                        minWidth = value.frame.width
                                    }
                                    value.frame.origin.x = frame.frame.maxX
                                    value.frame.origin.y = frame.frame.origin.y
                                }
                            }
                            optionalFrames.add(value)
                        }
                    }
                } else {
                    optionalFrames.clear()
                    var thisFrame = value.frame
                    thisFrame.origin.x = 0f
                    thisFrame.origin.y = 0f
                    value.frame = thisFrame
                    optionalFrames.add(value)
                }
            }
        }

        // The list is replaced as a whole, and every visible item rebinds against the new frames.
        giphies = values
        notifyDataSetChanged()

        // The return value is always a new empty list, not the laid-out items.
        return ArrayList()
    }

    override fun getItemCount(): Int {
        return giphies.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder always wraps a
        // GifLibraryRecyclerViewAdapterItem.
        val vh = holder.itemView as GifLibraryRecyclerViewAdapterItem
        vh.configChanged = configChanged
        // configChanged is handed to every item bound and cleared once the last position binds, so
        // setting it affects one pass down to the end of the list.
        if (position == itemCount - 1) {
            configChanged = false
        }
        vh.configureItem(startShowGifs, giphies, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // context is assigned in init, so it is non-null by the time views are created.
        val recyclerViewAdapterItem = GifLibraryRecyclerViewAdapterItem(context!!)
        recyclerViewAdapterItem.delegate = this
        return ViewHolder(recyclerViewAdapterItem)
    }

    override fun onLongClick(result: GiphyResult) {
        delegate?.onLongClick(result)
    }

    override fun sendGif(result: GiphyResult) {
        delegate?.sendGif(result)
    }

    interface GifLibraryRecyclerViewAdapterDelegate {
        fun onLongClick(result: GiphyResult)
        fun sendGif(result: GiphyResult)
    }

    /**
     * Calling this while already started does nothing. With a delay, the refresh posted 200 ms
     * later runs only if the animation has not been stopped in the meantime.
     */
    fun startGifAnimation(needDelay: Boolean = true) {
        if (!startShowGifs) {
            startShowGifs = true
            if (needDelay) {
                MainApplication.mainHandler.postDelayed(Runnable {
                    if (startShowGifs) {
                        notifyDataSetChanged()
                    }
                }, 200)
            } else {
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Clears the flag and rebinds all items, but only if the animation was running.
     */
    fun stopGifAnimation() {
        if (startShowGifs) {
            startShowGifs = false
            notifyDataSetChanged()
        }
    }
}
