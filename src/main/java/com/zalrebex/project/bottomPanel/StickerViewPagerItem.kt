/*
 * Shows one sticker bucket as a page of the bottom panel, in one of two layouts picked by
 * configureItem. A downloaded bucket gets a list of sticker rows built from its bucket boxes on a
 * background thread. Otherwise a scroll view shows the title, a preview image, a download button
 * and a progress bar. A download click checks the network and storage permission, then
 * checkIsFreeToDownload asks the server about the package and either opens the sticker market or
 * starts the bucket load. Progress and failure come back as NotificationCenter notifications
 * matched by bucket name, and a broadcast receiver fills in the preview once its file arrives.
 * Scrolling from either layout is passed to the delegate.
 */
package com.zalrebex.project.bottomPanel

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Build
import android.util.Pair
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.StickerMarketActivity
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.adapter.StickersAdapter
import com.zalrebex.project.core.managers.DeviceManager
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.model.http.StickerListItem
import com.zalrebex.project.core.model.sticker.Bucket
import com.zalrebex.project.core.model.sticker.BucketBox
import com.zalrebex.project.core.services.aws.interfaces.AwsEventCallback
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.services.impl.ZangiStickerServiceImpl
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.stikers.StickerGridItem
import com.zalrebex.project.screens.utils.ImageLoader
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.UIUtils

import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Acts as the StickersAdapter delegate for sticker clicks and as the observer of the list view's
 * scroll deltas; it forwards both to delegateStickerViewPager.
 */
class StickerViewPagerItem constructor(context: Context) : CoordinatorLayout(context), StickersAdapter.StickersAdapterDelegate,
    ObservableListView.ListViewObserver {

    /**
     * Every call on the delegate is null-safe, so nothing is forwarded while it is unset, and the
     * bottom padding falls back to 0.
     */
    var delegateStickerViewPager: StickerViewPagerItemDelegate? = null
    var imageView: ImageView? = null
    /**
     * Holds the key of the configured bucket, or -1 when configureItem gets null; it is passed to
     * StickersAdapter as a Long.
     */
    var _id: Int = 0

    private var downloadBtn: AppCompatButton? = null
    private var tvStickerName: TextView? = null
    private var forInfoContainer: LinearLayout? = null
    /**
     * configureItem replaces this receiver on each call, after unregistering the previous one.
     */
    private var stickerDownloadReciver: BroadcastReceiver? = null

    /**
     * Kept so that onConfigurationChanged can rebuild the page with the same bucket.
     */
    private var bucket: Bucket? = null
    internal var stickersListView: ObservableListView? = null
    internal var downloadProgressBar: ProgressBar? = null
    private var scrollView: NestedScrollView? = null
    internal var tvProgress: TextView? = null
    /**
     * Appended to the bucket key to form the preview directory name, so key 12 resolves to
     * STICKERS_DIR + "12" + densityName + "/preview.jpg".
     */
    private val densityName = ZangiFileUtils.getDensityName(MainApplication.mainContext)

    /**
     * First element of getRealSize, used as the minimum scale target for preview bitmaps; the
     * loader uses 0 if it is null.
     */
    private var realSizes:Int? = null

    private var imageLoader: ImageLoader? = null

    /**
     * The list view is added before the scroll view, so the scroll view comes later in the child
     * order; configureItem keeps only one of the two visible.
     */
    init {
        this.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        createStickersListView()
        createIsNotDownloadedView(context)
        realSizes =  ProjectUtils.getRealSize(context)[0]
        // Decodes each requested path with scaleImageMinimum; an IOException is swallowed and
        // yields a null bitmap.
        imageLoader = object : ImageLoader(MainApplication.mainContext, false) {
            override fun processBitmap(data: Any): Bitmap? {
                try {
                    return ZangiFileUtils.scaleImageMinimum(data as String, realSizes ?: 0)
                } catch (ex: IOException) {
                }

                return null
            }
        }
    }

    /**
     * Runs from onAttachedToWindow and reapplies the delegate's bottom padding whenever the
     * sticker item parameters change.
     */
    private fun addObservers() {
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.STICKER_ITEM_PARAMS_CHANGED) {
            this.setPadding(0, 0, 0, delegateStickerViewPager?.getBottomPadding() ?: 0)
        }
    }

    /**
     * Runs the paid-package check on MainApplication.mainExecutor and leaves the download button
     * visible again on every outcome that does not start a download.
     */
    internal fun checkIsFreeToDownload(buckName: String, sName: String, msgId: String, groupId: Int, activity: Activity?, awsEventCallback: AwsEventCallback?) {
        object : AsyncTask<Void, Void, ServiceResult<StickerListItem>>() {

            override fun onPreExecute() {
                // Reports progress -1 before any network work, so the callback knows the request
                // has started.
                awsEventCallback?.onProgress(-1, 0)
            }

            override fun doInBackground(vararg voids: Void): ServiceResult<StickerListItem>? {
                // The stored device language "default" is replaced by the result of
                // checkLocaleLanguage on the system locale before it is sent to the server.
                var language = DeviceManager.getDeviceLanguage
                if ("default" == language) {
                    language = ZangiEngineUtils.checkLocaleLanguage(Locale.getDefault().language)
                }
                return ZangiHTTPServices.getInstance().getStickerPackage(groupId.toString(), language, false, "android")
            }

            override fun onPostExecute(result: ServiceResult<StickerListItem>?) {
                super.onPostExecute(result)
                // A null result or a null body means the server could not be reached: a toast is
                // shown and the download button comes back.
                if (result != null && result.body != null) {
                    val isFree = result.body!!.free!!
                    // A package that is neither free nor purchased is not downloaded; the user is
                    // sent to the market instead.
                    if (!isFree && !result.body!!.purchased!!) {
                        if (activity != null && !activity.isFinishing) {
                            awsEventCallback?.onFailed(-1)
                            val engine = Engine.getInstance()
                            // Stores the group id under STICKERS_GROUP_ID in the configuration
                            // service before launching the market activity.
                            engine.configurationService.putInt(Constants.STICKERS_GROUP_ID, groupId)
                            val intent = Intent(activity, StickerMarketActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            activity.startActivity(intent)
                        }
                        // Runs even when the activity is finishing, so the page never stays stuck
                        // in the progress state.
                        setDownloadAndProgressVisibility(true)
                        return
                    } else {
                        // A free or purchased package goes to loadStickersBucket with the same
                        // arguments and callback.
                        BaseScreen.getStickerService().loadStickersBucket(buckName, sName, msgId, groupId, activity, awsEventCallback)
                    }
                } else {
                    BaseScreen.showCustomToast(ConversationManager.activity?.get(), R.string.not_connected_system_error)
                    setDownloadAndProgressVisibility(true)
                }
            }
        }.executeOnExecutor(MainApplication.mainExecutor)
    }

    /**
     * Both the progress text and the button are centred in the same RelativeLayout and overlap;
     * setDownloadAndProgressVisibility makes sure only one of them is visible.
     */
    private fun createDownloadState() {
        val state = RelativeLayout(context)
        state.id = R.id.bottom_sheet_sticker_download
        state.minimumHeight = ProjectUtils.dpToPx(50)
        state.setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL
        state.layoutParams = layoutParams
        forInfoContainer?.addView(state)

        tvProgress = TextView(context)
        tvProgress?.setTextColor(ContextCompat.getColor(context, R.color.app_main_blue_color))
        tvProgress?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        tvProgress?.layoutParams = params
        state.addView(tvProgress)

        downloadBtn = AppCompatButton(context)
        downloadBtn?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        downloadBtn?.text = resources.getString(R.string.download_button_txt).uppercase()
        val downloadButtonParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        downloadButtonParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        downloadBtn?.layoutParams = downloadButtonParams
        state.addView(downloadBtn)
        UIUtils.setButtonTintPressed(downloadBtn, context, R.color.app_main_blue_color, R.color.app_gray_2)
    }

    /**
     * Holds the preview image, filled either by imageLoader or by the download broadcast receiver.
     */
    private fun createImageView() {
        imageView = ImageView(context)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        imageView?.scaleType = ImageView.ScaleType.FIT_CENTER
        imageView?.layoutParams = params
        forInfoContainer?.addView(imageView)
    }

    private fun createIsNotDownloadedView(context: Context) {
        // Passes the vertical scroll change to the delegate; scrolling from t 120 to t 150 reports
        // 30, scrolling back reports -30.
        scrollView = object : NestedScrollView(context) {

            override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldT: Int) {
                val diff = t - oldT
                delegateStickerViewPager?.checkBottomTabScroll(diff.toFloat())
            }
        }

        val absRelLayout = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        scrollView?.layoutParams = absRelLayout
        scrollView?.visibility = View.GONE
        // The container must exist before the create* calls below, because each one adds its view
        // to it through a null-safe call and would otherwise add nothing.
        forInfoContainer = LinearLayout(context)
        forInfoContainer?.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        forInfoContainer?.orientation = LinearLayout.VERTICAL
        // The calls set the vertical order: progress bar, sticker name, download state row, then
        // the preview image.
        createProgressBar()
        createTvStickerName()
        createDownloadState()
        createImageView()
        scrollView?.addView(forInfoContainer!!)
        this.addView(scrollView)
    }

    private fun createProgressBar() {
        // The horizontal style gives a determinate bar; its maximum is 100 so that percent values
        // can be assigned directly.
        downloadProgressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            downloadProgressBar?.progressDrawable = resources.getDrawable(R.drawable.custom_progress_bar_horizontal, context.theme)
        } else {
            downloadProgressBar?.progressDrawable = resources.getDrawable(R.drawable.custom_progress_bar_horizontal)
        }
        downloadProgressBar?.minimumHeight = ProjectUtils.dpToPx(2)
        downloadProgressBar?.max = 100
        downloadProgressBar?.visibility = View.GONE
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ProjectUtils.dpToPx(2))
        downloadProgressBar?.layoutParams = params
        forInfoContainer?.addView(downloadProgressBar)
    }

    /**
     * The list for downloaded buckets; with observer set to this, its scroll deltas reach onScroll
     * and then the delegate.
     */
    private fun createStickersListView() {
        stickersListView = ObservableListView(context)
        stickersListView?.id = R.id.stickers_list_view
        val params = CoordinatorLayout.LayoutParams(CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT)
        stickersListView?.layoutParams = params
        stickersListView?.layoutDirection = View.LAYOUT_DIRECTION_LTR
        stickersListView?.isClickable = false
        stickersListView?.divider = ContextCompat.getDrawable(context, R.color.color_dark_gray_full_trans)
        stickersListView?.visibility = View.GONE
        stickersListView?.observer = this
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            stickersListView?.isNestedScrollingEnabled = true
        }
        this.addView(stickersListView)

        stickersListView?.setOnScrollListener(object : AbsListView.OnScrollListener {

            private var mLastFirstVisibleItem: Int = 0

            // Scrolling back up shows the collapsing toolbar again
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // Only backward scrolling counts: a first visible item going from 5 to 3 shows the
                // toolbar, while going from 3 to 5 only updates the stored index.
                if (mLastFirstVisibleItem > firstVisibleItem) {
                    delegateStickerViewPager?.showCollapsingToolbar()
                }
                mLastFirstVisibleItem = firstVisibleItem
            }

            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {

            }

        })
    }

    private fun createTvStickerName() {
        tvStickerName = TextView(context)
        tvStickerName?.id = R.id.bottom_sheet_sticker_image
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        layoutParams.topMargin = ProjectUtils.dpToPx(12)
        tvStickerName?.layoutParams = layoutParams
        tvStickerName?.setTextColor(ContextCompat.getColor(context, R.color.color_text_dark))
        tvStickerName?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        forInfoContainer?.addView(tvStickerName)
    }

    /**
     * Posts to the UI thread because it is called from AsyncTask callbacks and from download
     * notifications. true shows the button and hides the progress; false does the reverse.
     */
    internal fun setDownloadAndProgressVisibility(visible: Boolean) {
        BaseScreen.getScreenService().runOnUiThread(object : Runnable {
            override fun run() {
                if (visible) {
                    tvProgress?.visibility = View.GONE
                    downloadProgressBar?.visibility = View.GONE
                    downloadBtn?.visibility = View.VISIBLE
                } else {
                    tvProgress?.visibility = View.VISIBLE
                    downloadProgressBar?.visibility = View.VISIBLE
                    downloadBtn?.visibility = View.GONE
                }
            }
        })
    }

    /**
     * Binds a bucket to this reused page; it is also called again on configuration changes, so
     * every part of it must be safe to repeat.
     */
    fun configureItem(bucketItem: Bucket?) {
        _id = bucketItem?.key ?: -1
        bucket = bucketItem
        // Padding is set here as well as in the notification observer, so a freshly configured
        // page starts with the right bottom inset.
        this.setPadding(0, 0, 0,delegateStickerViewPager?.getBottomPadding() ?: 0)
        val items = ArrayList<ArrayList<StickerGridItem>>()
        if (bucketItem != null) {
            // Only a bucket that is downloaded and not for info only gets the sticker list; every
            // other bucket gets the info and download view.
            if (bucketItem.isDownloaded && !bucketItem.isForInfoOnly) {
                scrollView?.visibility = View.GONE
                stickersListView?.visibility = View.VISIBLE

                // Bucket boxes are read off the main thread, and the rows and adapter are built
                // back on mainHandler.
                AsyncTask.THREAD_POOL_EXECUTOR.execute {
                    val bucketBoxByBucketID: List<BucketBox> = Engine.getInstance().zangiStickerService.getAllBucketBoxesByBucketId(bucketItem.id)
                    MainApplication.mainHandler.post {
                        bucketBoxByBucketID.forEach {
                            val images = it.images
                            val row = ArrayList<StickerGridItem>()
                            images.forEach {
                                val gridItem = StickerGridItem()
                                gridItem.posX = it.getxPosition()
                                gridItem.posY = it.getyPosition()
                                gridItem.fileHeight = it.getyCount()
                                gridItem.filewidht = it.getxCount()
                                gridItem.filePath = it.filePath
                                row.add(gridItem)
                                // A row is added only when its size equals the box's image count,
                                // that is after its last image, so a box with no images adds no
                                // row.
                                if (row.size == images.size) {
                                    items.add(row)
                                }
                            }
                        }

                        // A new adapter is created each time, so calling configureItem again drops
                        // the old rows instead of appending to them.
                        val adapter = StickersAdapter(MainApplication.mainContext, items, ConversationManager.activity?.get(), _id.toLong())
                        adapter.delegate = this
                        stickersListView?.adapter = adapter
                        adapter.notifyDataSetChanged()
                    }
                }
            } else {
                val file = File(PathManager.STICKERS_DIR + bucketItem.key + densityName + "/preview.jpg")
                // If the preview is missing, only a single-file download is requested here; the
                // receiver registered below shows the image when that download's broadcast
                // arrives.
                if (file.exists() && file.absolutePath.isNotEmpty()) {
                    imageLoader?.loadImage(file.absolutePath, imageView,0)
                } else {
                    val zangiEngine = ZangiEngine.getInstance()
                    zangiEngine.zangiStickerService.downloadSingleSticker(bucketItem.key.toString() + densityName, "preview.jpg", "")
                }
                tvStickerName?.text = bucketItem.title

                // This name takes its density from the activity, while the preview path uses
                // densityName from the main context.
                val bucketName = bucketItem.key.toString() + ZangiFileUtils.getDensityName(ConversationManager.activity?.get())
                val sName = bucketItem.key.toString() + ".zip"

                // Handles only failures (isComplete false) of this bucket and shows the download
                // button again.
                NotificationCenter.addObserver(this, NotificationCenter.NotificationType.STICKER_DOWNLOAD_COMPLETE) { param ->
                    val notification = param as ZangiStickerServiceImpl.SitckerNotification
                    if (!notification.isComplete) {
                        if (notification.bucket == bucketName) {
                            setDownloadAndProgressVisibility(true)
                        }
                    }
                }

                NotificationCenter.addObserver(this, NotificationCenter.NotificationType.STICKER_DOWNLOAD_PROGRESS) { param ->
                    val notification = param as ZangiStickerServiceImpl.SitckerNotification
                    if (bucketName == notification.bucket) {
                        // "%2d%%" pads to two characters, so progress 7 becomes " 7%" and 100
                        // becomes "100%".
                        val msg = String.format(Locale.getDefault(), "%2d%%", notification.progress)
                        // The bar only moves forward, and a lower, stale value is ignored, but the
                        // view still switches to the progress state.
                        if ((downloadProgressBar?.progress ?: 0) < notification.progress) {
                            tvProgress?.text = msg
                            downloadProgressBar?.progress = notification.progress.toInt()
                        }
                        setDownloadAndProgressVisibility(false)
                    }
                }

                downloadBtn?.setOnClickListener {
                    val engine = Engine.getInstance()
                    val network = engine.networkService
                    // When offline, only a toast is shown and nothing else changes.
                    if (network.isOnline) {
                        // If the permission is already granted, the branch below resets the
                        // display to 0% and starts the check at once. Otherwise the callback
                        // starts the check after a grant, without resetting the progress display.
                        if (ZangiPermissionUtils.hasPermission(ConversationManager.activity?.get(), ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE, true,
                                object : ZangiPermissionUtils.OnPermissionResult {
                                    override fun onResult(deniedPermissions: java.util.ArrayList<Pair<String, Boolean>>, requestCode: Boolean) {
                                        if (requestCode) {
                                            checkIsFreeToDownload(bucketName, sName, "", bucketItem.key, ConversationManager.activity?.get(), null)
                                        }
                                    }
                                })) {
                            val msg = String.format(Locale.getDefault(), "%2d%%", 0)
                            tvProgress?.text = msg
                            downloadProgressBar?.progress = 0
                            setDownloadAndProgressVisibility(false)
                            checkIsFreeToDownload(bucketName, sName, "", bucketItem.key, ConversationManager.activity?.get(), null)
                        }
                    } else {
                        BaseScreen.showCustomToast(context, R.string.not_connected)
                    }
                }
                // Switches to the info layout after all listeners are wired.
                scrollView?.visibility = View.VISIBLE
                stickersListView?.visibility = View.GONE
            }
        }

        // Unregisters the previous receiver; an IllegalArgumentException, thrown when it is not
        // registered, is ignored.
        stickerDownloadReciver?.let {
            try {
                ConversationManager.activity?.get()?.unregisterReceiver(it)
            } catch (e: IllegalArgumentException) {
            }
        }
        // Shows the preview image once its single-file download finishes
        stickerDownloadReciver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val isDownload = intent.getBooleanExtra("download_complite", false)
                val name = intent.getStringExtra("fileName")
                // Reacts to any finished single download named preview.jpg, but it rebuilds the
                // path from this page's key, so it shows nothing unless this bucket's preview file
                // exists.
                if (isDownload && name == "preview.jpg") {
                    val file = File(PathManager.STICKERS_DIR + "" + bucketItem?.key + densityName + "/" + "preview.jpg")
                    if (file.exists()) {
                        val bmp = BitmapFactory.decodeFile(file.absolutePath)
                        imageView?.setImageBitmap(bmp)
                    }
                }
            }
        }
        // Registered on the activity, not on this view's context, with the single-sticker download
        // action.
        ConversationManager.activity?.get()?.registerReceiver(stickerDownloadReciver, IntentFilter(Constants.DOWNLOAD_SINGL_STICKER))
    }

    /**
     * Only the padding observer is added here; the download observers are added only by
     * configureItem.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        addObservers()
    }

    /**
     * Rebuilds the page for the stored bucket before the superclass handles the change.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        configureItem(bucket)
        super.onConfigurationChanged(newConfig)
    }

    /**
     * Removes every NotificationCenter observer of this view, including the download observers
     * that configureItem added.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        ConversationManager.activity?.get()?.unregisterReceiver(stickerDownloadReciver)
        NotificationCenter.removeObserver(this)
    }

    /**
     * Forwards the list view's scroll delta to the same delegate method that the scroll view uses.
     */
    override fun onScroll(dy: Float) {
        delegateStickerViewPager?.checkBottomTabScroll(dy)
    }

    /**
     * Passes the clicked sticker's name from the adapter to the delegate.
     */
    override fun onStickerCilck(name: String) {
        delegateStickerViewPager?.onStickerClick(name)
    }

    /**
     * Implemented by the host pager: it receives scroll deltas and sticker clicks, shows the
     * collapsing toolbar on backward list scrolls and supplies the page's bottom padding.
     */
    interface StickerViewPagerItemDelegate {
        fun checkBottomTabScroll(value: Float)
        fun onStickerClick(name: String)
        fun showCollapsingToolbar()
        fun getBottomPadding(): Int
    }
}
