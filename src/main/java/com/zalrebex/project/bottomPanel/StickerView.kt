/*
 * Builds a sticker picker: a CoordinatorLayout holding a ViewPager of sticker pages under a header
 * that hosts a SmilesTabHostStrip bound to that pager. The header collapses on scroll from API 21
 * and stays fixed below that. Pages come from loadAsync, which scans the sticker service's buckets
 * on a background executor and queues downloads of missing icon, avatar and preview files. It then
 * replaces every page after the first unRemovableItemCount with one page per bucket whose icon
 * decodes. Attaching to a window registers three broadcast receivers and a recent-sticker observer
 * and starts a load; detaching cancels the task and unregisters them.
 */
package com.zalrebex.project.bottomPanel

import android.animation.AnimatorInflater
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Build
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.model.sticker.Bucket
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.emojies.LayoutHelper
import com.zalrebex.project.extended.dragndrop.DragNDropListActivity
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.phone.ScreenVideoCall
import com.zalrebex.project.screens.sms.SmilesTabHostStrip
import com.zalrebex.project.screens.sms.smile.interfaces.ISmileItem
import com.zalrebex.project.screens.sms.smile.interfaces.SmileScreenManager
import com.zalrebex.project.screens.sms.smile.model.SmileItem
import com.zalrebex.project.screens.sms.smile.model.SmileType
import com.zalrebex.project.screens.stikers.StickersTabActivity
import com.zalrebex.project.utils.AlertDialogUtils
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import java.io.File
import java.util.Locale

/**
 * Implements SmileScreenManager<Any?>, so the Any? overrides of addItem and updateItem cast their
 * argument to ISmileItem and forward to the typed overloads further down.
 */
class StickerView(context: Context, private var thisHeight: Int) : CoordinatorLayout(context), SmileScreenManager<Any?> {

    /**
     * Set by the host after construction; until then sticker clicks and scroll offsets are
     * dropped, and padding and width read as 0.
     */
    interface StickerViewDelegate {
        fun checkBottomTabScroll(dy: Float)
        fun onStickerClick(name: String)
        fun getBottomPadding(): Int
        fun getCurrentWidth(): Int
    }

    /**
     * Created by createViewPager during init, so it is non-null once construction finishes.
     */
    var viewPagerAdapter: StickerViewPager? = null
    /**
     * Set by openActivitis for a nonzero index; while true, the next completed load leaves the
     * current page alone, and onPostExecute then clears it.
     */
    private var settingsItemSelected = false
    /**
     * Holds only the most recently started load, so cancelTask can stop it before a new load
     * starts and on detach.
     */
    private var asyncTask: AsyncTask<*, *, *>? = null
    private var smilesTabHostAdapter: SmilesTabHostStrip? = null
    private var viewPager: ViewPager? = null
    private var collapsingToolbarLayout: CollapsingToolbarLayout? = null
    private var appBar: AppBarLayout? = null
    private var frameLayout: FrameLayout? = null

    /**
     * Chosen once in init; true selects the AppBarLayout header, false the plain FrameLayout
     * header.
     */
    private var widthScrollingToolbar = false
    /**
     * Computed once and appended directly to the bucket key to form a folder name, e.g. key 12
     * gives STICKERS_DIR + "12" + densityName + "/icon.png".
     */
    private val densityName: String = ZangiFileUtils.getDensityName(MainApplication.getMainContext())
    /**
     * Set in the background only when openDownloadedBucket was requested without the retry check;
     * onPostExecute uses it to refresh the first two bucket pages and then clears it.
     */
    private var updateView = false

    var delegate: StickerViewDelegate? = null

    /**
     * cancel(false) does not interrupt a running doInBackground, but AsyncTask drops later
     * publishProgress calls and calls onCancelled instead of onPostExecute, so a superseded load
     * cannot overwrite the pages.
     */
    private fun cancelTask() {
        if (asyncTask != null) {
            if (!asyncTask!!.isCancelled) asyncTask!!.cancel(false)
        }
    }

    /**
     * Needs viewPager already created, because the tab strip is bound to it with viewPager!!;
     * createView runs createViewPager first for that reason.
     */
    private fun createCollapsingView() {
        if (widthScrollingToolbar) {
            appBar = AppBarLayout(context)
            appBar?.setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
            appBar?.fitsSystemWindows = true
            appBar?.targetElevation = 0f
            // stateListAnimator requires API 21, which is why this branch only runs when init set
            // the flag on SDK 21 and later.
            appBar?.stateListAnimator = AnimatorInflater.loadStateListAnimator(context, R.drawable.appbar_always_elevated)
            appBar?.addOnOffsetChangedListener(appBarOffsetChangedListener)
            // The header is full width with a height of 40 in LayoutHelper's units.
            addView(appBar, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, 40))
        } else {
            frameLayout = FrameLayout(context)
            frameLayout?.setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
            frameLayout?.fitsSystemWindows = true
            addView(frameLayout, LayoutHelper.createLinear(ViewGroup.LayoutParams.MATCH_PARENT, 40))
        }
        if (widthScrollingToolbar) {
            val coordinatorParams = AppBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            collapsingToolbarLayout = CollapsingToolbarLayout(context)
            // SCROLL moves the header off screen as the pager scrolls up; SNAP settles it fully
            // shown or fully hidden when the scroll stops.
            coordinatorParams.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP
            collapsingToolbarLayout?.layoutParams = coordinatorParams
            appBar?.addView(collapsingToolbarLayout)
        } else {
            // No scroll flags on this path, so the tab strip stays in place.
            val layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            collapsingToolbarLayout = CollapsingToolbarLayout(context)
            collapsingToolbarLayout?.layoutParams = layoutParams
            frameLayout?.addView(collapsingToolbarLayout)
        }
        smilesTabHostAdapter = SmilesTabHostStrip(context, this)
        smilesTabHostAdapter?.setViewPager(viewPager!!)
        collapsingToolbarLayout?.addView(smilesTabHostAdapter)
    }

    private fun createView() {
        createViewPager()
        createCollapsingView()
    }

    // Fades the tab strip out while the app bar collapses
    private val appBarOffsetChangedListener = object : AppBarLayout.OnOffsetChangedListener {
        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
            // y runs from 0 to minus totalScrollRange as the bar collapses, so seekPosition runs
            // from 0 to -1 and alpha is 1 + 3 × seekPosition. With a range of 120 and y at -20,
            // seekPosition is -1/6 and alpha is 0.5; alpha reaches 0 at one third collapsed.
            val seekPosition = appBarLayout.y / (appBar?.totalScrollRange ?: 0)
            collapsingToolbarLayout?.alpha = 1 - seekPosition * -3.0f
        }
    }

    private fun createViewPager() {
        viewPager = ViewPager(context)
        // ScrollingViewBehavior lays the pager out below the AppBarLayout and passes its nested
        // scrolls to the bar, which is what drives the SCROLL and SNAP flags.
        val viewPagerParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            behavior = AppBarLayout.ScrollingViewBehavior()
        }
        viewPager?.layoutParams = viewPagerParams
        viewPager?.id = R.id.view_pager_emoji

        addView(viewPager)
        viewPagerAdapter = StickerViewPager(context)

        // Keeps one page on each side of the current one instantiated.
        viewPager?.offscreenPageLimit = 1
        viewPager?.adapter = viewPagerAdapter
        viewPagerAdapter?.delegate = object : StickerViewPager.ChatSmileViewBottomAdapterDelegate {
            override fun bucketIsSeen(pos: Int, bucket: Bucket) {
                // Created lazily on the first report; keyed by page position, so a later report
                // for the same position replaces the entry.
                if (bucketSeenMap == null) {
                    bucketSeenMap = HashMap()
                }
                bucketSeenMap!![pos] = VisibleBucket(bucket, true)
            }

            override fun onStickerClick(name: String) {
                delegate?.onStickerClick(name)
            }

            override fun getBottomPadding(): Int {
                return if (this@StickerView.delegate != null) delegate!!.getBottomPadding() else 0
            }

            override fun getCurrentWidth(): Int {
                return if (delegate != null) delegate!!.getCurrentWidth() else 0
            }

            override fun checkBottomTabScroll(offset: Float) {
                if (delegate != null) delegate!!.checkBottomTabScroll(offset)
            }

            // height minus bottom equals minus top, so this is nonzero whenever the bar is
            // scrolled partly or fully off, and only then is it animated back open.
            override fun showCollapsingToolbar() {
                if ((appBar?.height ?: 0) - (appBar?.bottom
                        ?: 0) != 0)
                    appBar?.setExpanded(true, true)
            }

        }

        // Added first, so it counts among the leading pages that removeAllBuckets keeps across
        // reloads.
        if (Constants.IS_RECENT_STIKERS_TAB_VISIBLE) addItem(SmileItem(SmileType.RECENT))
    }

    /**
     * Reloads only when the extra is true, passing the market flag as openDownloadedBucket; with
     * the market on, the load lands on the first bucket page and refreshes the first two bucket
     * views.
     */
    private var updateTabHostReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val updateSticker = intent.getBooleanExtra(Constants.UPDATE_VIEW_AFTER_DOWNLOAD, false)
            if (updateSticker) loadAsync(false, Constants.IS_STICKER_MARKET_ENABLED)
        }
    }

    /**
     * Any broadcast on this action reloads with neither the retry check nor the jump to the bucket
     * page.
     */
    private var featuredBucketDownloadReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            loadAsync(false, false)
        }
    }

    /**
     * Reloads only when the "download_complite" extra is true; other broadcasts on this action are
     * ignored.
     */
    private var stickerDownloadReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val isDownloadComplited = intent.getBooleanExtra("download_complite", false)
            if (isDownloadComplited) {
                loadAsync(false, false)
            }
        }

    }

    /**
     * Registers on whichever activity ConversationManager holds at attach time; every attach
     * registers again, matched by the unregister calls on detach.
     */
    private fun initReceivers() {
        ConversationManager.activity?.get()?.registerReceiver(featuredBucketDownloadReceiver, IntentFilter(Constants.STICKER_FEATURED_BUCKET_COMPLETE))
        ConversationManager.activity?.get()?.registerReceiver(updateTabHostReceiver, IntentFilter(Constants.STICKER_BUCKET_IS_READY))
        ConversationManager.activity?.get()!!.registerReceiver(stickerDownloadReceiver, IntentFilter(Constants.DOWNLOAD_SINGL_STICKER))
    }

    /**
     * Keeps the first unRemovableItemCount pages and drops the rest, e.g. [RECENT, bucket 3,
     * bucket 7] becomes [RECENT].
     */
    fun removeAllBuckets() {
        if (viewPagerAdapter != null) {
            val tempViews = viewPagerAdapter!!.items
            if (viewPagerAdapter != null) viewPagerAdapter!!.setItems(tempViews.subList(0, unRemovableItemCount))
        }
    }

    @SuppressLint("StaticFieldLeak")
    private fun loadAsync(withCheck: Boolean, openDownloadedBucket: Boolean) {
        cancelTask()
        asyncTask = object : AsyncTask<Void, Any, Bucket?>() {
            override fun doInBackground(vararg params: Void?): Bucket? {
                // Reset at the start so a value left by an earlier run cannot carry over.
                updateView = false
                val stickerService = BaseScreen.getStickerService()
                val buckets = stickerService.getAllBuckets()
                Log.i("tomas", "           ${buckets.size}")
                val _items = ArrayList<ISmileItem>()
                // Marks only the bucket whose files are being fetched in this pass
                var startDownload = false
                for (b in buckets) {
                    // Fake or hidden buckets get no page and trigger no download.
                    if (!b.isFake && b.isShow) {
                        val bucketKey = b.key
                        var download = false
                        // A downloaded bucket that is not info-only skips the file checks; only
                        // its icon is decoded below.
                        if (!b.isForInfoOnly && b.isDownloaded) {
                            download = true
                        } else {
                            val iconPath = File(PathManager.STICKERS_DIR + bucketKey + densityName + "/icon.png")
                            val avatarPath = File(BaseScreen.getStickerService().getBucketAvatarPath("" + bucketKey))
                            val bigPreviewPath = File(PathManager.STICKERS_DIR + bucketKey + densityName + "/preview.jpg")
                            // The icon must both exist and decode; a missing or unreadable icon is
                            // queued for download. The avatar and preview are each queued
                            // separately when missing.
                            download = iconPath.exists() && BitmapFactory.decodeFile(iconPath.absolutePath) != null
                            if (!download) {
                                BaseScreen.getStickerService().downloadSingleSticker(bucketKey.toString() + densityName, "icon.png", "")
                            }

                            if (!avatarPath.exists()) BaseScreen.getStickerService().downloadSingleSticker(bucketKey.toString() + densityName, "avatar.png", "")
                            if (!bigPreviewPath.exists()) BaseScreen.getStickerService().downloadSingleSticker(bucketKey.toString() + densityName, "preview.jpg", "")
                            // Set for every bucket that takes this path, even when all three files
                            // were already present, and reset at the end of each loop pass.
                            startDownload = true
                        }

                        if (download) {
                            val bitmap = BitmapFactory.decodeFile(PathManager.STICKERS_DIR + b.key + densityName + "/icon.png")
                            // The native bucket is added even if its icon fails to decode. Any
                            // other bucket with an undecodable icon is marked not downloaded, so
                            // the next load sends it through the file checks.
                            if (b.key == Constants.NATIVE_STICKER_BUCKET_KAY || bitmap != null)
                                _items.add(SmileItem(SmileType.BUCKET, b, startDownload))
                            else BaseScreen.getStickerService().updateBucketIsDownloaded(b.id, false)
                            // The bitmap only serves as a decode check, so it is released right
                            // away.
                            bitmap?.recycle()
                        }
                    }
                    startDownload = false
                }
                // onProgressUpdate reads these by position: values[0] is the page list and
                // values[1] the flag.
                publishProgress(_items, false)
                // Only with the market on and the network online: returns the first bucket that is
                // neither downloaded nor info-only. That happens only when no downloads are
                // running, the alert was never dismissed with "Later", and
                // ScreenVideoCall.fromVideo is false. For [A downloaded, B not, C not] it returns
                // B.
                if (withCheck && Constants.IS_STICKER_MARKET_ENABLED) {
                    if (Engine.getInstance().networkService.isOnline) {
                        for (bucket in buckets) {
                            if (!bucket.isDownloaded && !bucket.isForInfoOnly) {
                                if (BaseScreen.getStickerService().getDownloadingItems().size == 0) {
                                    if (!BaseScreen.getStorageService().getBooleanSetting(Constants.BUCKET_REDOWNLOAD_SHOWN, BaseScreen.getConfigurationService()
                                            .getBoolean(Constants.BUCKET_REDOWNLOAD_SHOWN, false)) && !ScreenVideoCall.fromVideo)
                                        return bucket
                                }
                            }
                        }
                    }
                } else {
                    // Reached only when the retry check was not requested or the market is off, so
                    // updateView being true and a non-null result never coincide.
                    if (openDownloadedBucket) updateView = true
                }
                return null
            }

            override fun onProgressUpdate(vararg values: Any?) {
                super.onProgressUpdate(*values)
                // Without an activity the page update is skipped, though the task keeps running.
                if (ConversationManager.activity?.get() == null) return
                // Existing bucket pages are dropped before the new list is added, so each load
                // replaces them; an empty list leaves only the leading pages, since addItems
                // returns early.
                removeAllBuckets()
                if (values[0] != null) {
                    addItems(values[0] as List<ISmileItem>, values[1] as Boolean)
                    smilesTabHostAdapter?.notifyDataSetChanged()
                    viewPagerAdapter?.notifyDataSetChanged()
                }
            }

            override fun onPostExecute(result: Bucket?) {
                super.onPostExecute(result)
                // updateView is always false when a bucket is returned, so the alert shows for
                // every returned bucket; isStickerSeen is set on that Bucket object.
                if (result != null && !updateView) {
                    showRetryDownloadBucketAlert(R.string.retry_download_text, result)
                    result.isStickerSeen = true
                }
                // Lands on deltaWhenStickerMarketEnabled, the first bucket page, when
                // openDownloadedBucket is set, otherwise on page 0. Skipped while the view is
                // hidden or after openActivitis set settingsItemSelected.
                if (!settingsItemSelected && visibility == View.VISIBLE) viewPager?.setCurrentItem(if (openDownloadedBucket) deltaWhenStickerMarketEnabled else 0)
                if (openDownloadedBucket && updateView) {
                    val stickerService = BaseScreen.getStickerService()
                    val buckets = stickerService.getAllBuckets()
                    // Pages are tagged "BUCKET" plus their index; with a delta of 1, "BUCKET1" and
                    // "BUCKET2" are reconfigured with the first two buckets from a fresh
                    // getAllBuckets, so two or more buckets are expected here.
                    val firstBucketView = viewPager!!.findViewWithTag<View>("BUCKET${deltaWhenStickerMarketEnabled}")
                    if (firstBucketView is StickerViewPagerItem) firstBucketView.configureItem(buckets[0])
                    val secondBucketView = viewPager!!.findViewWithTag<View>("BUCKET${deltaWhenStickerMarketEnabled + 1}")
                    if (secondBucketView is StickerViewPagerItem) secondBucketView.configureItem(buckets[1])
                    updateView = false
                }
                // Cleared after every completed load, so the settings flag affects only one load.
                settingsItemSelected = false
            }
        }.executeOnExecutor(MainApplication.getMainExecutor())
    }

    private fun openStickersTabActivity() {
        val stickerTabIntent = Intent(ConversationManager.activity?.get(), StickersTabActivity::class.java)
        ConversationManager.activity?.get()!!.startActivity(stickerTabIntent)
    }

    /**
     * The cast throws for null or a non-ISmileItem argument; Kotlin resolves the call to the typed
     * overload, not back to this method.
     */
    override fun addItem(item: Any?) {
        addItem(item as ISmileItem)
    }

    /**
     * withSticker is ignored, and an empty list never reaches the adapter.
     */
    override fun addItems(_items: List<ISmileItem>, withSticker: Boolean) {
        if (_items.isEmpty()) return
        viewPagerAdapter?.addItems(_items)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        initReceivers()
        loadAsync(Constants.IS_STICKER_MARKET_ENABLED, false)
        // Refreshes the recent grid from the sticker service's recent list and redraws it; when
        // the adapter has no recent grid, nothing changes.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.ADD_NEW_RECENT_STICKER, {
            if (viewPagerAdapter != null) {
                val adapter = viewPagerAdapter!!.recentStickersGridAdapter
                if (adapter != null) {
                    adapter.data = BaseScreen.getStickerService().getRecentStickersItemArrayList()
                }
            }

            if (viewPagerAdapter != null) {
                val adapter = viewPagerAdapter!!.recentStickersGridAdapter
                adapter?.notifyDataSetChanged()
            }

        })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelled first, so a load still running cannot publish pages into the detached view.
        cancelTask()
        NotificationCenter.removeObserver(this)
        // Unregisters from whichever activity ConversationManager returns now. Registration
        // happens on each attach.
        if (updateTabHostReceiver != null) {
            ConversationManager.activity?.get()?.unregisterReceiver(updateTabHostReceiver)
        }
        if (featuredBucketDownloadReceiver != null) {
            ConversationManager.activity?.get()?.unregisterReceiver(featuredBucketDownloadReceiver)
        }
        if (stickerDownloadReceiver != null) {
            ConversationManager.activity?.get()?.unregisterReceiver(stickerDownloadReceiver)
        }

    }

    companion object {
        /**
         * Number of leading pages removeAllBuckets keeps; as a companion var it is shared by every
         * StickerView.
         */
        var unRemovableItemCount = 1
        /**
         * Index of the first bucket page, fixed when the class is first loaded.
         */
        var deltaWhenStickerMarketEnabled = if (Constants.IS_STICKER_MARKET_ENABLED) 1 else 0
    }

    /**
     * Maps a page position to the VisibleBucket reported for it; stays null until the pager
     * reports its first seen bucket.
     */
    private var bucketSeenMap:HashMap<Int, VisibleBucket>? = null

    /**
     * Kotlin runs property initializers and init blocks in declaration order, so this block must
     * stay below the listener, receiver and bucketSeenMap properties; moved higher, createView
     * would see them still null.
     */
    init {
        // Only API 21 and later get the collapsing AppBarLayout header.
        if (Build.VERSION.SDK_INT >= 21) widthScrollingToolbar = true
        createView()
    }

    /**
     * Same test as the pager's showCollapsingToolbar: the bar animates open only when its top is
     * not 0.
     */
    internal fun setExpanded() {
        if ((appBar?.height ?: 0) - (appBar?.bottom ?: 0) != 0) {
            appBar?.setExpanded(true, true)
        }
    }

    override fun updateItem(item: Any?) {
        updateItem(item as ISmileItem?)
    }

    fun addItem(item: ISmileItem) {
        viewPagerAdapter?.addItem(item)
    }

    /**
     * id is an index into the adapter's page list, not a bucket id.
     */
    override fun removeItem(id: Int) {
        viewPagerAdapter?.let {
            it.items?.removeAt(id)
            it.notifyDataSetChanged()
        }
    }

    /**
     * Replaces the first page matching item by type, and for BUCKET pages also by bucket key. With
     * pages [RECENT, bucket 3, bucket 7], a bucket 7 item replaces index 2; a null item or no
     * match changes nothing.
     */
    fun updateItem(item: ISmileItem?) {
        if (item == null) return
        var updatePosition = -1
        val viewPagerItems = viewPagerAdapter!!.items
        for (i in viewPagerItems.indices) {
            val pagerItem = viewPagerItems[i]
            // Only BUCKET pages can match; every other type, even an equal one, gives false.
            val neededItem = pagerItem.smileType === item.smileType && if (pagerItem.smileType != null) when (pagerItem.smileType) {
                SmileType.BUCKET -> (pagerItem as SmileItem).bucket.key == (item as SmileItem).bucket.key
                else -> false
            } else false

            if (neededItem) {
                updatePosition = i
                break
            }
        }

        if (updatePosition != -1) {
            viewPagerAdapter?.let {
                it.items?.set(updatePosition, item)
                it.notifyDataSetChanged()
            }
        }
    }

    /**
     * Does nothing when ConversationManager holds no activity; the dialog cannot be dismissed
     * without choosing a button.
     */
    fun showRetryDownloadBucketAlert(text: Int, bucket: Bucket) {
        val activity: FragmentActivity? = ConversationManager.activity?.get()
        if (activity != null) {
            val builder = AlertDialogUtils.getAlertDialog(activity)
            builder.setTitle(R.string.titel_zangi)
            builder.setMessage(text)
            builder.setCancelable(false)
            // "Later" stores BUCKET_REDOWNLOAD_SHOWN as true, which the background check reads, so
            // later loads stop offering the retry.
            builder.setNegativeButton(activity.getString(R.string.later_txt).uppercase(Locale.getDefault())) { _, _ ->
                BaseScreen.getStorageService().setSettings(Constants.BUCKET_REDOWNLOAD_SHOWN, true.toString())
            }

            // "Retry" loads key + ".zip" from the folder key + density name, with the density
            // worked out from the activity rather than from densityName.
            builder.setPositiveButton(activity.getString(R.string.retry_btn).uppercase(Locale.getDefault())) { _, _ ->
                BaseScreen.getStickerService().loadStickersBucket(bucket.key.toString() + ZangiFileUtils.getDensityName(activity), bucket.key.toString() + ".zip", "", bucket.key, activity, null)
            }

            val alert = builder.create()
            alert.show()
            val window = alert.window
            // Sized after show() so the width from getAlertSize applies to the dialog's window.
            window!!.setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT)
            AlertDialogUtils.setCurrentDialog(alert)
        }
    }

    /**
     * Index 0 opens the sticker store when online; any other index opens the drag-and-drop list.
     */
    fun openActivitis(idx: Int) {
        if (idx != 0) {
            // Stops the next completed load from changing the page when the user comes back.
            settingsItemSelected = true
            val intent = Intent(ConversationManager.activity?.get(), DragNDropListActivity::class.java)
            ConversationManager.activity?.get()!!.startActivity(intent)
        } else {
            if (Engine.getInstance().networkService.isOnline) {
                // If hasPermission returns true, the store opens now; otherwise the callback opens
                // it once the permission is reported available.
                if (ZangiPermissionUtils.hasPermission(ConversationManager.activity?.get(), ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE, true, object : ZangiPermissionUtils.OnPermissionResult {
                        override fun onResult(permissionNotAvailableItems: ArrayList<Pair<String, Boolean>>, isPermissionAvailable: Boolean) {
                            if (isPermissionAvailable) openStickersTabActivity()
                        }
                    })) {
                    openStickersTabActivity()
                }
            } else BaseScreen.showCustomToast(context, R.string.not_connected)
        }
    }
}
