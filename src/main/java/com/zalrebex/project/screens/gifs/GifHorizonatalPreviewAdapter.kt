/*
 * Shows GIF search results as a horizontal strip: each cell first loads a still thumbnail, then
 * swaps in the animated GIF. onBindViewHolder sizes the cell from the result's frame to keep the
 * aspect ratio and loads the thumbnail with Glide. Only once the thumbnail is ready does it start
 * the loading animation, load the GIF and attach the tap and long-press handlers. A tap sends the
 * GIF into ConversationManager's current conversation. Long presses and requests for the next page
 * of results go to the delegate, and update appends the pages that come back.
 */
package com.zalrebex.project.screens.gifs

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.annotation.RequiresApi
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.services.impl.IStorageService
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.utils.ProjectUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

class GifHorizonatalPreviewAdapter(giphyResults: List<GiphyResult>, var context: Context) : RecyclerView.Adapter<GifHorizonatalPreviewAdapter.ViewHolder>() {
    val TAG = GifHorizonatalPreviewAdapter::class.java.canonicalName
    /**
     * Optional; while null, long presses and load-more requests are dropped.
     */
    var delegate: GifHorizonatalPreviewAdapterDelegate? = null
    private val storageService: IStorageService = Engine.getInstance().storageService
    /**
     * Page size: the next page is asked for at searchOffset + OFFSET.
     */
    private val OFFSET = 25

    /**
     * Both offsets are only read in this class, so they must be set from outside for load-more to
     * move on.
     */
    var lastSearchOffset = 0
    var searchOffset = 0

    /**
     * The constructor list is copied into this list, so later changes to the caller's list don't
     * show here.
     */
    var giphyResults: ArrayList<GiphyResult> = arrayListOf()

    init {
        this.giphyResults.addAll(giphyResults)
    }

    private fun dpToPx(dp: Int, context: Context): Int {
        val density = context.resources
                .displayMetrics
                .xdpi / DisplayMetrics.DENSITY_DEFAULT
        return Math.round(dp * density)
    }

    override fun getItemCount(): Int {
        return giphyResults.size
    }

    fun clearDataSource() {
        giphyResults.clear()
        notifyDataSetChanged()
    }

    /**
     * Appends rather than replaces, so paged results join the end; call clearDataSource first for
     * a new query.
     */
    fun update(giphyResults: List<GiphyResult>) {
        this.giphyResults.addAll(giphyResults)
        notifyDataSetChanged()
    }

    /**
     * Return the gif width that should be rendered.
     * @param position The position of GIF
     * @param maximumHeight The available height for the gif
     */
    private fun getIndividualItemSize(position: Int, maximumHeight: Int = 120): Int {
        // Example: a 480x270 frame at maximumHeight 120 gives 270/120 = 2.25, then 480/2.25 =
        // 213.33, returned as 213.
        val height = giphyResults[position].frame.height
        val width = giphyResults[position].frame.width
        /** scales the width so the aspect ratio is kept at the given height **/
        val desiredWidth = (width / (height / maximumHeight.toDouble()))
        return desiredWidth.toInt()
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A recycled holder may still have an earlier GIF request in flight; clearing it and
        // resetting visibility stops an old GIF showing in the reused cell.
        Glide.with(context).clear(holder.gifView)
        holder.gifView.visibility = View.GONE
        holder.simpleDraweeView.visibility = View.VISIBLE

        // The width is passed on as dp, and the cell height is fixed at 100 dp.
        val itemWidth = getIndividualItemSize(position)
        val params = RelativeLayout.LayoutParams(ProjectUtils.dpToPx(itemWidth), ProjectUtils.dpToPx(100))
        holder.simpleDraweeView.layoutParams = params

        // Everything below runs only after the thumbnail succeeds, so a failed thumbnail leaves
        // the cell with no GIF load and no tap handlers.
        val listener = object : RequestListener<Bitmap?> {
            override fun onResourceReady(resource: Bitmap, model: Any, target: Target<Bitmap?>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                holder.loadingView.visibility = VISIBLE
                holder.loadingView.playAnimation()

                holder.gifView.visibility = VISIBLE
                holder.simpleDraweeView.visibility = VISIBLE

                // The GIF view gets the same size as the thumbnail, so swapping one for the other
                // doesn't shift the row.
                val params = RelativeLayout.LayoutParams(ProjectUtils.dpToPx(itemWidth), ProjectUtils.dpToPx(100))
                holder.gifView.layoutParams = params

                val listener = object : RequestListener<GifDrawable?> {
                    override fun onResourceReady(resource: GifDrawable, model: Any, target: Target<GifDrawable?>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                        holder.loadingView.visibility = GONE
                        holder.loadingView.cancelAnimation()

                        holder.simpleDraweeView.visibility = GONE
                        holder.gifView.visibility = VISIBLE
                        // Returning false lets Glide still put the GIF into the target view.
                        return false
                    }

                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<GifDrawable?>, isFirstResource: Boolean): Boolean {
                        return false
                    }
                }

                try {
                    // Uses the holder's current position rather than the bound one, since the
                    // holder may have moved by the time the thumbnail arrives; errors here are
                    // caught and logged.
                    Glide.with(context).asGif().load(giphyResults.get(holder.adapterPosition).urlGif).listener(listener).into(holder.gifView)
                } catch (e: Exception) {
                    Log.e(TAG, "Crash when scrolling gif")
                    Log.e(TAG, e.localizedMessage)
                }

                holder.gifView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The loading view is hidden only once the GIF is ready, so taps before
                        // then do nothing.
                        if (holder.loadingView.visibility == GONE) {
                            if (ConversationManager.currentConversation != null) {
                                val position = holder.adapterPosition
                                // checkNumberIsBlocked returns true when sending is allowed; it
                                // shows the blocked-contact alert and returns false otherwise.
                                if (position != RecyclerView.NO_POSITION && checkNumberIsBlocked(ConversationManager.currentConversation!!.e164number)) {
                                    val giphyResult = giphyResults.get(position)
                                    // The send runs on the main executor, and the pending reply
                                    // message is cleared afterwards so it is attached to this one
                                    // GIF only.
                                    MainApplication.getMainExecutor().execute(object : Runnable {
                                        override fun run() {
                                            Engine.getInstance().getMessagingService().sendGif(giphyResult, ConversationManager.currentConversation!!.conversationJid, ConversationManager.currentConversation!!.isGroup, true, ConversationManager.mReplyMessage)
                                            ConversationManager.mReplyMessage = null
                                        }
                                    })
                                }
                            }
                        }
                    }
                })

                holder.gifView.setOnLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(v: View): Boolean {
                        if (delegate != null) {
                            delegate!!.onGifLongPress(giphyResults.get(holder.adapterPosition))
                        }
                        // Returning true consumes the long press, so no tap follows it.
                        return true
                    }
                })

                // Returning false lets Glide put the bitmap into the thumbnail view.
                return false
            }

            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap?>, isFirstResource: Boolean): Boolean {
                return false
            }
        }

        Glide.with(context).asBitmap().load(giphyResults.get(position).urlThumb).listener(listener).into(holder.simpleDraweeView)

        //Loadmore logic
        if (position >= 20 && position > giphyResults.size - 5) {
            if (lastSearchOffset != searchOffset + OFFSET) {
                if (giphyResults.size == searchOffset + OFFSET) {
                    if (delegate != null) delegate!!.updateSearch(searchOffset + OFFSET)
                }
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.gifs_recycler_view_item, viewGroup, false)
        return ViewHolder(view)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var simpleDraweeView: ImageView
        var gifView: ImageView
        var loadingView: LottieAnimationView

        init {
            simpleDraweeView = itemView.findViewById(R.id.taburetka)
            gifView = itemView.findViewById(R.id.taburetka_gif)

            loadingView = itemView.findViewById(R.id.media_animation_view)
            // The Lottie asset is set once per holder here, not on every bind.
            loadingView.setAnimation("loading.json")
        }
    }

    fun checkNumberIsBlocked(number: String?): Boolean {
        // A null or one-character number skips the block lookup and is allowed.
        if (number != null && number.length > 1) {
            if (Engine.getInstance().getZangiBlockContactService().getZangiBlockNumber(number) != null) {
                CallHelper.blockedContactCallOrSendMessageAlert(ConversationManager.activity?.get(), number, null)
                return false
            }
        }
        return true
    }

    interface GifHorizonatalPreviewAdapterDelegate {
        fun onGifLongPress(giphyResult: GiphyResult)

        fun updateSearch(offset: Int)
    }

    companion object {
        var gifsKeyintent = "gifKeyForItem"
    }
}
