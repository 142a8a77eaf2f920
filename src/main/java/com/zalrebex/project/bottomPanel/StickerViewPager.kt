/*
 * Supplies the pages of a ViewPager for a sticker panel: each entry in items becomes either a grid
 * of recently used stickers or a page for one sticker bucket, chosen by its smileType.
 * instantiateItem builds each view, sets this adapter as its delegate and adds it to the
 * container, and destroyItem removes it again. Clicks, scroll changes and padding queries from the
 * pages are passed on to the outer delegate, so while delegate is null those calls do nothing. The
 * recent list comes from the sticker service at construction and is re-sorted by last use on each
 * recent click.
 */
package com.zalrebex.project.bottomPanel

import android.content.Context
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.zalrebex.project.core.model.sticker.Bucket
import com.zalrebex.project.core.model.sticker.RecentStickersItem
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.sms.SmilesTabHostStrip
import com.zalrebex.project.screens.sms.smile.interfaces.ISmileItem
import com.zalrebex.project.screens.sms.smile.model.SmileItem
import com.zalrebex.project.screens.sms.smile.model.SmileType
import com.zalrebex.project.screens.stikers.StickerRecentStickersGridAdapter
import java.util.Collections

class StickerViewPager(context: Context) : PagerAdapter(), StickerRecentStickersGridAdapter.OnItemClicked, StickerViewPagerItem.StickerViewPagerItemDelegate, ChatRecentViewBottomAdapterItem.ChatRecentViewBottomAdapterItemDelegate, SmilesTabHostStrip.IconTabProvider {
    /**
     * getItemViewType returns these ordinals, and instantiateItem compares against them to pick
     * the page kind.
     */
    enum class ItemType {
        RECENT, BUCKET
    }

    var recentStickersGridAdapter: StickerRecentStickersGridAdapter? = null
    var delegate: ChatSmileViewBottomAdapterDelegate? = null
    private var context: Context? = null
    var currentPosition = -1
    /**
     * Read from the sticker service in init, then indexed and sorted in place by
     * onRecentItemClick.
     */
    private var stickersItemArrayList: ArrayList<RecentStickersItem>
    var items: ArrayList<ISmileItem> = ArrayList()
    /**
     * Holds only the bucket page built most recently, because each bucket instantiation overwrites
     * it, so setStickerViewsPadding pads just that page.
     */
    private var stickerStickerViewPagerItem: StickerViewPagerItem? = null
    /**
     * Kept so recentViewConfigChange can swap the layout manager on the live recent grid.
     */
    private var recentView: ChatRecentViewBottomAdapterItem? = null
    private var recentLayoutManager: GridLayoutManager? = null

    // Most recently used stickers first
    private fun sortRecentStickers() {
        // Descending by lastUsedTime, e.g. times 500 and 200 give -1, so the 500 item comes first;
        // equal times keep their order.
        Collections.sort(stickersItemArrayList, Comparator<RecentStickersItem> { o1, o2 ->
            if (o1.lastUsedTime > o2.lastUsedTime) {
                return@Comparator -1
            } else if (o1.lastUsedTime < o2.lastUsedTime) {
                return@Comparator 1
            }
            0
        })
    }

    init {
        val stickerService = BaseScreen.getStickerService()
        stickersItemArrayList = stickerService.recentStickersItemArrayList
        this.context = context
    }

    /**
     * Copies the list, so later addItems or addItem calls leave the caller's list untouched; every
     * mutator calls notifyDataSetChanged so the pager rebuilds its pages.
     */
    fun setItems(_items: List<ISmileItem>) {
        items = ArrayList(_items)
        notifyDataSetChanged()
    }

    fun addItems(_items: List<ISmileItem>) {
        items.addAll(_items)
        notifyDataSetChanged()
    }

    fun addItem(_item: ISmileItem) {
        items.add(_item)
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return items.size
    }

    /**
     * Both methods rely on instantiateItem returning the page View itself as the key object.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    fun getItemViewType(position: Int): Int {
        val smileType = items[position].smileType
        return when (smileType) {
            SmileType.RECENT -> ItemType.RECENT.ordinal
            SmileType.BUCKET -> ItemType.BUCKET.ordinal
            else -> 0
        }
    }

    override fun getPageIconDrawable(position: Int): SmileItem {
        return items[position] as SmileItem
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val itemType = getItemViewType(position)
        var view: View? = View(context)
        if (itemType == ItemType.RECENT.ordinal) {
            val recentViewBottomAdapterItem = ChatRecentViewBottomAdapterItem(
                context!!
            )
            view = recentViewBottomAdapterItem
            recentViewBottomAdapterItem.tag = "RECENT"
            recentViewBottomAdapterItem.delegate = this
            // One grid adapter is kept across rebuilds of the recent page; later builds refresh
            // its data from the service instead of creating a new adapter.
            if (recentStickersGridAdapter == null) {
                recentStickersGridAdapter = StickerRecentStickersGridAdapter(this, stickersItemArrayList, context)
            } else {
                recentStickersGridAdapter?.setData(BaseScreen.getStickerService().getRecentStickersItemArrayList())
            }
            // Rotation is null when there is no activity reference or it has been cleared, which
            // falls through to the 3-column grid.
            val rotation = if (ConversationManager.activity != null) ConversationManager.activity?.get()?.getWindowManager()?.getDefaultDisplay()?.getRotation() else null
            // In landscape the column count comes from the adapter
            recentLayoutManager = if (rotation == null || rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_270) {
                GridLayoutManager(context, 3)
            } else {
                GridLayoutManager(context, recentStickersGridAdapter?.getStickerCountOnScreen(true) ?: 3)
            }
            // The same listener instance is added on each rebuild, so its y counter is shared by
            // all recent grids.
            recentViewBottomAdapterItem.addOnScrollListener(onScrollListener)
            recentViewBottomAdapterItem.setAdapter(recentStickersGridAdapter)
            recentViewBottomAdapterItem.layoutManager = recentLayoutManager
            recentView = recentViewBottomAdapterItem
            if (recentStickersGridAdapter != null) {
                recentStickersGridAdapter?.notifyDataSetChanged()
            }
        } else if (itemType == ItemType.BUCKET.ordinal) {
            stickerStickerViewPagerItem = StickerViewPagerItem(context!!)
            stickerStickerViewPagerItem?.tag = "BUCKET$position"
            stickerStickerViewPagerItem?.delegateStickerViewPager = this
            val item = items[position] as SmileItem
            val bucket = item.bucket
            // Reported each time the page is built while the bucket is still unseen; the flag
            // itself is not changed here.
            if (!bucket.isStickerSeen) {
                delegate?.bucketIsSeen(position, bucket)
            }
            stickerStickerViewPagerItem?.configureItem(bucket)
            view = stickerStickerViewPagerItem
        }
        collection.addView(view)
        return view!!
    }

    private val onScrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        // Counts scroll callbacks since the toolbar was last shown. E.g. on the 16th callback with
        // dy = -10 (an upward scroll), the toolbar is shown and the count resets; a dy of -5 would
        // not trigger it.
        var y = 0
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            y++
            delegate?.checkBottomTabScroll(dy.toFloat())
            if (dy < -6 && y > 15) {
                delegate?.showCollapsingToolbar()
                y = 0
            }
        }
    }
    override fun onStickerClick(name: String) {
        delegate?.onStickerClick(name)
    }

    override fun onRecentItemClick(position: Int) {
        // Ignores positions past the end, e.g. with 4 items, positions 0 to 3 are handled and 4
        // returns.
        if (position > stickersItemArrayList.size - 1) {
            return
        }
        val item = stickersItemArrayList[position]
        if (item != null) {
            BaseScreen.getStickerService().addRecentStickerListItem(item, true)
            val stickerData = BaseScreen.getStickerService().getStickerDataFromInfo(item.fileName)
            if (stickerData != null) {
                val stickerName = stickerData.getStickName(false)
                delegate?.onStickerClick(stickerName)
                // Only when the sticker data resolves: the clicked item gets the current time and
                // the sort moves it to the front, e.g. index 5 becomes index 0, and then the grid
                // redraws.
                item.lastUsedTime = System.currentTimeMillis()
                sortRecentStickers()
                recentStickersGridAdapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * Every tab may be scrolled to.
     */
    override fun canScrollToTab(tabIndex: Int): Boolean {
        return true
    }

    /**
     * Repeats the rotation rule from instantiateItem, so the live recent grid picks up the new
     * column count after a configuration change.
     */
    override fun recentViewConfigChange() {
        val rotation: Int? = if (ConversationManager.activity != null) ConversationManager.activity?.get()?.getWindowManager()?.getDefaultDisplay()?.getRotation() else null
        recentLayoutManager = if (rotation == null || rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_270) {
            GridLayoutManager(context, 3)
        } else {
            GridLayoutManager(context, recentStickersGridAdapter?.getStickerCountOnScreen(true) ?: 3)
        }
        recentView?.setLayoutManager(recentLayoutManager)
        recentStickersGridAdapter?.notifyDataSetChanged()
    }

    override fun checkBottomTabScroll(dy: Float) {
        delegate?.checkBottomTabScroll(dy)
    }

    /**
     * Falls back to 0 when no delegate is set.
     */
    override fun getBottomPadding(): Int {
        return delegate?.getBottomPadding() ?: 0
    }

    override fun showCollapsingToolbar() {
        delegate?.showCollapsingToolbar()
    }

    interface ChatSmileViewBottomAdapterDelegate {
        fun onStickerClick(name: String)
        fun getCurrentWidth(): Int
        fun checkBottomTabScroll(dy: Float)
        fun getBottomPadding(): Int
        fun showCollapsingToolbar()
        fun bucketIsSeen(position: Int, bucket: Bucket)
    }

    fun setStickerViewsPadding(padding: Int) {
        stickerStickerViewPagerItem?.setPadding(0, 0, 0, padding)
    }
}
