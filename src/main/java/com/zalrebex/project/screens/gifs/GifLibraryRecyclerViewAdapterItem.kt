/*
 * A grid cell that shows one GIF from a shared list, either as a still thumbnail or as an animated
 * GIF that Glide loads beneath that thumbnail. configureItem binds a position, sizes the cell from
 * the entry's frame and picks a mode: still mode loads the thumbnail through the ImageLoader,
 * while animated mode also starts a Glide request whose listener hides the thumbnail and starts
 * playback 500 ms after the GIF is ready. Tap and long-press handlers look up
 * giphies[boundPosition] when they fire and hand the entry to the delegate. Detaching from the
 * window stops a running animation.
 */
package com.zalrebex.project.screens.gifs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Animatable
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.items.conversationAdapterItems.ConversationItemImageView
import com.zalrebex.project.screens.utils.ImageLoader
import com.zalrebex.project.utils.ProjectUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target

/**
 * Both children are added in init with no positioning rules, the GIF view first and the thumbnail
 * second, so the thumbnail draws on top and hides the GIF until it is made GONE.
 */
class GifLibraryRecyclerViewAdapterItem(context: Context) : RelativeLayout(context) {

    internal var simpleDraweeView: ConversationItemImageView? = null
    internal var thumbView: ImageView? = null
    /**
     * A size in dp, used only for the starting square size in init; configureItem replaces it with
     * the entry's frame size.
     */
    private val ITEM_HEIGHT = 83.5f
    /**
     * A margin in raw pixels, not dp, applied on every side of both children.
     */
    private val FREE_SPACE_BETWEEN_ITEMS = 1

    var delegate: GifLibraryRecyclerViewAdapterItemDelegate? = null
    /**
     * Shared with the click handlers, which index it with boundPosition when they fire rather than
     * when they are created.
     */
    var giphies: ArrayList<GiphyResult> = ArrayList<GiphyResult>()
    private var mFileImageLoader: ImageLoader? = null
    /**
     * Set from outside this class; forces the next animated bind to reload even when the view
     * already holds the same id, and is cleared when that reload starts.
     */
    var configChanged = false
    /**
     * Read later by the delayed runnable, so a cell rebound to still mode within 500 ms keeps its
     * thumbnail.
     */
    private var showGifs = false
    private var boundPosition = 0

    private fun createSimpleDraweeView(params: LayoutParams) {
        simpleDraweeView = ConversationItemImageView(context)
        simpleDraweeView?.visibility = View.GONE
        simpleDraweeView?.layoutParams = params
        simpleDraweeView?.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(simpleDraweeView)
    }

    private fun createThumbView(params: ViewGroup.LayoutParams) {
        thumbView = ImageView(context)
        thumbView?.visibility = View.GONE
        thumbView?.layoutParams = params
        thumbView?.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(thumbView)
    }

    internal fun sendMessagePacketFromPreview(result: GiphyResult) {
        delegate?.sendGif(result)
    }

    init {
        var params = RelativeLayout.LayoutParams(ProjectUtils.dpToPx(ITEM_HEIGHT).toInt(), ProjectUtils.dpToPx(ITEM_HEIGHT).toInt())

        layoutParams = ViewGroup.LayoutParams(ProjectUtils.dpToPx(ITEM_HEIGHT).toInt(), ProjectUtils.dpToPx(ITEM_HEIGHT).toInt())

        createSimpleDraweeView(params)
        createThumbView(params)
        // The loader treats its data as a local file path string and decodes it with
        // BitmapFactory; any other data type fails the cast.
        mFileImageLoader = object : ImageLoader(context, true) {
            override fun processBitmap(data: Any): Bitmap? {
                return BitmapFactory.decodeFile(data as String)
            }
        }
    }

    fun configureItem(startShowGifs: Boolean, giphies: ArrayList<GiphyResult>, position: Int) {
        this.giphies = giphies
        showGifs = startShowGifs
        boundPosition = position
        // Throws IndexOutOfBoundsException if position is outside the list.
        val result = this.giphies[position]

        // Frame sizes are truncated to whole pixels, e.g. 120.7 becomes 120.
        val params = RelativeLayout.LayoutParams(result.frame.width.toInt(), result.frame.height.toInt())

        layoutParams = params
        // This is the same object just assigned to the cell, so the 1 px margins apply to the cell
        // and to simpleDraweeView alike.
        params.setMargins(FREE_SPACE_BETWEEN_ITEMS, FREE_SPACE_BETWEEN_ITEMS, FREE_SPACE_BETWEEN_ITEMS, FREE_SPACE_BETWEEN_ITEMS)
        simpleDraweeView?.layoutParams = params

        if (!startShowGifs) {
            simpleDraweeView?.visibility = View.GONE
            val drawable = simpleDraweeView?.drawable
            if (drawable is Animatable) {
                val animatable = drawable as Animatable
                if (animatable.isRunning) {
                    animatable.stop()
                }
            }
            thumbView?.visibility = View.VISIBLE
            // The thumbnail is inset by the margin on every side: a 120×90 frame gives a 118×88
            // view with 1 px around it.
            val thumbParams = RelativeLayout.LayoutParams(result.frame.width.toInt() - FREE_SPACE_BETWEEN_ITEMS * 2, result.frame.height.toInt() - FREE_SPACE_BETWEEN_ITEMS * 2)
            thumbParams.rightMargin = FREE_SPACE_BETWEEN_ITEMS
            thumbParams.leftMargin = FREE_SPACE_BETWEEN_ITEMS
            thumbParams.topMargin = FREE_SPACE_BETWEEN_ITEMS
            thumbParams.bottomMargin = FREE_SPACE_BETWEEN_ITEMS
            thumbView?.layoutParams = thumbParams
            thumbView?.tag = result.id
            mFileImageLoader?.loadImage(result.urlGif, thumbView, 0)
        } else {
            // The thumbnail stays visible over the GIF view until the load listener hides it.
            thumbView?.visibility = View.VISIBLE
            val thumbParams = RelativeLayout.LayoutParams(result.frame.width.toInt() - FREE_SPACE_BETWEEN_ITEMS * 2, result.frame.height.toInt() - FREE_SPACE_BETWEEN_ITEMS * 2)
            thumbParams.rightMargin = FREE_SPACE_BETWEEN_ITEMS
            thumbParams.leftMargin = FREE_SPACE_BETWEEN_ITEMS
            thumbParams.topMargin = FREE_SPACE_BETWEEN_ITEMS
            thumbParams.bottomMargin = FREE_SPACE_BETWEEN_ITEMS
            thumbView?.layoutParams = thumbParams

            simpleDraweeView?.visibility = View.VISIBLE

            // Reload only when the view shows another GIF or the configuration has changed
            if (simpleDraweeView?.imageTag != result.id || configChanged) {
                configChanged = false
                simpleDraweeView?.imageTag = result.id
                // Both callbacks return false, so Glide still handles the result itself by setting
                // the drawable or taking its error path.
                val listener = object : RequestListener<GifDrawable> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<GifDrawable>, isFirstResource: Boolean): Boolean {
                        return false
                    }

                    override fun onResourceReady(resource: GifDrawable, model: Any, target: Target<GifDrawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                        // The check guards against a recycled cell that was rebound to another GIF
                        // or switched to still mode during the 500 ms delay.
                        MainApplication.mainHandler.postDelayed(Runnable {
                            if (showGifs && simpleDraweeView?.imageTag == result.id) {
                                thumbView?.visibility = View.GONE
                                val drawable = simpleDraweeView?.drawable
                                if (drawable is Animatable) {
                                    val anim = drawable as Animatable
                                    anim.start()
                                }
                            }
                        }, 500)

                        return false
                    }

                }
                if (simpleDraweeView != null) {
                    // The override makes Glide decode at the frame size, truncated to Int.
                    val mRequestManager: RequestOptions = RequestOptions()

                    val requestBuilder: RequestBuilder<GifDrawable> = Glide.with(
                            context).asGif().apply(mRequestManager.override(result.frame.size.width.toInt(), result.frame.size.height.toInt())).load(result.urlGif).listener(listener)

                    requestBuilder.into(simpleDraweeView!!)
                }
                simpleDraweeView?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // If the storage permission is missing, the callback sends the GIF once it
                        // is granted. If it is already held, the direct call below sends it. Both
                        // paths read boundPosition at that moment.
                        val hasPermission = ZangiPermissionUtils.hasPermission(context, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE, false, object : ZangiPermissionUtils.OnPermissionResult {
                            override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, result: Boolean) {
                                if (result) {
                                    sendMessagePacketFromPreview(this@GifLibraryRecyclerViewAdapterItem.giphies[boundPosition])
                                }
                            }
                        })

                        if (hasPermission) {
                            sendMessagePacketFromPreview(this@GifLibraryRecyclerViewAdapterItem.giphies[boundPosition])
                        }
                    }

                })
                simpleDraweeView?.setOnLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(v: View?): Boolean {
                        // Returning true consumes the long press, so no tap follows it.
                        delegate?.onLongClick(this@GifLibraryRecyclerViewAdapterItem.giphies[boundPosition])
                        return true
                    }

                })
                // Starts whatever Animatable the view holds right after the request is issued.
                val drawable = simpleDraweeView?.drawable
                if (drawable is Animatable) {
                    val anim = drawable as Animatable
                    anim.start()
                }
            }
        }

    }

    /**
     * Stops playback only; the Glide request and the click listeners are left in place.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        val drawable = simpleDraweeView?.drawable
        if (drawable is Animatable) {
            val animatable = drawable as Animatable
            if (animatable.isRunning) {
                animatable.stop()
            }
        }
    }

    /**
     * sendGif is called on a tap once the permission is held; onLongClick is called on a long
     * press. Each receives the entry at the cell's current bound position.
     */
    interface GifLibraryRecyclerViewAdapterItemDelegate {
        fun sendGif(giphy: GiphyResult)
        fun onLongClick(giphy: GiphyResult)
    }
}
