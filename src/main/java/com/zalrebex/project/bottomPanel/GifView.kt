/*
 * Shows the stored GIF library as a grid in a bottom panel, or a centered two-line empty message
 * when the library holds no GIFs. Both children are built lazily by the recyclerView and
 * noGifLayout getters on first use, and setGifLayoutVisibiliy switches between them while starting
 * or stopping the adapter's GIF animation. While attached to a window the view listens on
 * NotificationCenter: one event resets the grid's bottom padding from the delegate, another
 * reloads GIFs from storage and re-runs the visibility switch. Scrolls, taps and long presses are
 * passed to a GifViewDelegate, and they do nothing while no delegate is set.
 */
package com.zalrebex.project.bottomPanel

import android.content.Context
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.model.sms.Giphy
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.screens.gifs.GifLibraryRecyclerViewAdapter
import com.zalrebex.project.utils.ProjectUtils

class GifView(context: Context, var viewHeight: Int, var spans: Int) : FrameLayout(context), GifLibraryRecyclerViewAdapter.GifLibraryRecyclerViewAdapterDelegate {
    /**
     * Snapshot of stored GIFs taken at construction; init decides which child to show from it, and
     * the adapter is built over this same list.
     */
    var allGif: ArrayList<Giphy> = Engine.getInstance().storageService.getAllGifs()
    private var gifDelegate: GifViewDelegate? = null
    var _recyclerView: RecyclerView? = null
    var _noGifLayout: LinearLayout? = null
    private var gifLibraryRecyclerViewAdapter: GifLibraryRecyclerViewAdapter? = null
    private var gifLayoutManager: GridLayoutManager? = null

    /**
     * Passes only the vertical delta on to the delegate, as a float; dx is ignored.
     */
    private val onScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            this@GifView.gifDelegate?.checkBottomTabScroll(dy.toFloat())
        }
    }

    init {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, viewHeight
        )
        layoutDirection = View.LAYOUT_DIRECTION_LTR
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isNestedScrollingEnabled = true
        }

        // At construction only one child is created: the grid when GIFs exist, otherwise the empty
        // layout, since the safe calls on the other field do nothing while it is still null.
        if (allGif.size > 0) {
            if (_noGifLayout != null && _noGifLayout?.visibility == View.VISIBLE) {
                _noGifLayout?.visibility = View.GONE
            }
            // Reading recyclerView here builds the grid and its adapter, so the following
            // startGifAnimation reaches a real adapter.
            recyclerView.visibility = View.VISIBLE
            startGifAnimation()
        } else {
            noGifLayout.visibility = View.VISIBLE
            _recyclerView?.visibility = View.GONE
        }
    }

    /**
     * Both observers are registered with this view as owner, so the removeObserver(this) in
     * onDetachedFromWindow drops both; each attach registers them again.
     */
    private fun addObservers() {
        // Goes through the recyclerView getter, so it builds the grid if it is missing; with no
        // delegate the bottom padding falls back to 0.
        val stickerItemParamsChangedObservation: (Any?) -> Unit = {
            recyclerView.setPadding(0, 0, 0, gifDelegate?.getBottomPadding() ?: 0)
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.STICKER_ITEM_PARAMS_CHANGED, stickerItemParamsChangedObservation)

        // allGif must be replaced before setGifLayoutVisibiliy runs, because that method picks
        // grid or empty state from allGif's size.
        val updateBottomSheetGifStateObservation: (Any?) -> Unit = {
            allGif = Engine.getInstance().storageService.getAllGifs()
            this@GifView.gifLibraryRecyclerViewAdapter?.update(Engine.getInstance().storageService.getAllGifs())
            setGifLayoutVisibiliy()
        }

        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.UPDATE_BOTTOM_SHEET_GIF_STATE, updateBottomSheetGifStateObservation)
    }

    /**
     * Builds the grid, adds it as a child of this FrameLayout and creates the adapter over allGif;
     * the adapter's GridLayoutManager is then shared with the RecyclerView through
     * gifLayoutManager.
     */
    private fun createAdapter() {
        _recyclerView = RecyclerView(context)
        _recyclerView?.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, viewHeight
        )
        _recyclerView?.layoutDirection = View.LAYOUT_DIRECTION_LTR
        _recyclerView?.visibility = View.VISIBLE
        _recyclerView?.addOnScrollListener(onScrollListener)
        addView(_recyclerView)
        gifLibraryRecyclerViewAdapter = GifLibraryRecyclerViewAdapter(allGif, context, spans)
        gifLibraryRecyclerViewAdapter?.delegate = this
        gifLibraryRecyclerViewAdapter?.layoutManager = GridLayoutManager(context, spans)
        // Each item spans as many columns as its frame width
        gifLibraryRecyclerViewAdapter?.layoutManager?.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            // Casts each item to GiphyResult and truncates frame.width to a column count, e.g.
            // with 4 spans a width of 2.7 takes 2 columns; GridLayoutManager expects values from 1
            // to the span count.
            override fun getSpanSize(position: Int): Int {
                return (gifLibraryRecyclerViewAdapter!!.giphies[position] as GiphyResult).frame.width.toInt()
            }
        })
        _recyclerView?.adapter = gifLibraryRecyclerViewAdapter
        gifLayoutManager = gifLibraryRecyclerViewAdapter?.layoutManager
        _recyclerView?.layoutManager = gifLayoutManager
    }

    /**
     * Vertical, centered column holding a 17sp title with a 10dp bottom margin and a 12sp
     * description, padded at the bottom by bottom_bar_height (0 if resources are unavailable).
     */
    private fun createNoGifLayout() {
        _noGifLayout = LinearLayout(context)
        val linearLayoutNoStickLayoutParam = RelativeLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        linearLayoutNoStickLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT)
        _noGifLayout?.layoutParams = linearLayoutNoStickLayoutParam
        _noGifLayout?.orientation = LinearLayout.VERTICAL
        _noGifLayout?.gravity = Gravity.CENTER
        _noGifLayout?.setPadding(
            0, 0, 0,
            MainApplication.mainContext.resources?.getDimensionPixelOffset(R.dimen.bottom_bar_height) ?: 0
        )
        val imageAttachIcon = TextView(context)
        val imageAttachIconParam = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        imageAttachIconParam.addRule(RelativeLayout.CENTER_IN_PARENT)
        imageAttachIconParam.bottomMargin = ProjectUtils.dpToPx(10)
        imageAttachIcon.layoutParams = imageAttachIconParam
        imageAttachIcon.gravity = Gravity.CENTER
        imageAttachIcon.text = resources.getString(R.string.no_gifs_title)
        imageAttachIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        imageAttachIcon.setTextColor(ContextCompat.getColor(context, R.color.recent_stick_text_color))
        _noGifLayout?.addView(imageAttachIcon)
        val galleryClickText = TextView(context)
        val galleryClickTextParam = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        galleryClickTextParam.addRule(RelativeLayout.CENTER_IN_PARENT)
        galleryClickText.layoutParams = galleryClickTextParam
        galleryClickText.gravity = Gravity.CENTER
        galleryClickText.text = resources.getString(R.string.no_gifs_desc)
        galleryClickText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        galleryClickText.setTextColor(ContextCompat.getColor(context, R.color.recent_stick_text_color))
        _noGifLayout?.addView(galleryClickText)
        addView(_noGifLayout)
    }

    /**
     * Creates and adds the empty layout on first read; after that the field is never null.
     */
    private val noGifLayout: LinearLayout
        get() {
            if (_noGifLayout == null) {
                createNoGifLayout()
            }
            return _noGifLayout!!
        }

    /**
     * Creates the grid and adapter on first read and adds the grid as a child; later reads return
     * the same instance.
     */
    private val recyclerView: RecyclerView
        get() {
            if (_recyclerView == null) {
                createAdapter()
            }
            return _recyclerView!!
        }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        addObservers()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NotificationCenter.removeObserver(this)
    }

    /**
     * Installs a new GridLayoutManager with spanCount and the same width-based span lookup. If no
     * adapter exists yet, the first steps are skipped and the recyclerView getter builds the grid
     * from the constructor's spans.
     */
    fun reCreateGifState(spanCount: Int, bottomPadding: Int) {
        gifLibraryRecyclerViewAdapter?.layoutManager = GridLayoutManager(context, spanCount)
        gifLibraryRecyclerViewAdapter?.layoutManager?.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return (gifLibraryRecyclerViewAdapter!!.giphies[position] as GiphyResult).frame.width.toInt()
            }
        })
        gifLayoutManager = gifLibraryRecyclerViewAdapter?.layoutManager
        recyclerView.layoutManager = gifLayoutManager
        // Sets only the bottom padding; top, left and right become 0.
        recyclerView.setPadding(0, 0, 0, bottomPadding)
        startGifAnimation()
    }

    /**
     * Passed on to the delegate, and dropped if none is set.
     */
    override fun onLongClick(giphy: GiphyResult) {
        this.gifDelegate?.onGifLongPress(giphy)
    }

    override fun sendGif(giphy: GiphyResult) {
        gifDelegate?.sendGif(giphy)
    }

    /**
     * Each branch builds its child if needed; the empty branch stops the animation before hiding
     * the grid.
     */
    fun setGifLayoutVisibiliy() {
        if (allGif.size > 0) {
            _noGifLayout?.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            startGifAnimation()
        } else {
            stopGifAnimation()
            noGifLayout.visibility = View.VISIBLE
            _recyclerView?.visibility = View.GONE
        }
    }

    /**
     * Does nothing until the adapter has been created.
     */
    fun startGifAnimation() {
        gifLibraryRecyclerViewAdapter?.startGifAnimation()
    }

    fun stopGifAnimation() {
        gifLibraryRecyclerViewAdapter?.stopGifAnimation()
    }

    fun getGifDelegate(): GifViewDelegate? {
        return gifDelegate
    }

    fun setGifDelegate(gifDelegate: GifViewDelegate?) {
        this.gifDelegate = gifDelegate
    }

    fun getGifLibraryRecyclerViewAdapter(): GifLibraryRecyclerViewAdapter? {
        return gifLibraryRecyclerViewAdapter
    }

    /**
     * Only replaces the field; the RecyclerView keeps its current adapter, but the span lookups
     * index whatever adapter this field holds when they run.
     */
    fun setGifLibraryRecyclerViewAdapter(gifLibraryRecyclerViewAdapter: GifLibraryRecyclerViewAdapter?) {
        this.gifLibraryRecyclerViewAdapter = gifLibraryRecyclerViewAdapter
    }

    /**
     * This view calls getBottomPadding for padding, checkBottomTabScroll on scroll, and sendGif
     * and onGifLongPress on item actions.
     */
    interface GifViewDelegate {
        fun getBottomPadding(): Int
        fun checkBottomTabScroll(dy: Float)
        fun getCurrentWidth(): Int
        fun sendGif(giphy: GiphyResult)
        fun onGifLongPress(giphy: GiphyResult)
    }
}
