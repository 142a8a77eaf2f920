/*
 * Shows a chat attachment panel with a horizontal strip of gallery photos and videos at the bottom
 * and a row of five custom-drawn action buttons above it. The button row switches between two sets
 * of buttons depending on whether the adapter reports any selected items, and cross-fades between
 * them when the selection count changes from zero to one or back. When no media is loaded, the
 * panel hides the strip and draws text instead: an empty-gallery message if storage permission is
 * held, or a permission prompt with a tappable button if it is not. Media loads on a background
 * thread and is applied on the UI thread of the conversation activity. Content observers
 * registered while the view is attached trigger reloads. Button actions are forwarded to a weakly
 * held ChatGalleryCallback.
 */
package com.zalrebex.project.bottomPanel

import android.content.Context
import android.content.Intent
import android.database.ContentObserver
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.MediaStore
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.Pair
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ObjectType
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.getDp
import com.zalrebex.project.interfaces.ChatGalleryFragmentListener
import com.zalrebex.project.managers.DrawableManager
import com.zalrebex.project.screens.CallingFragmentActivity
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ImageTextView
import com.zalrebex.project.screens.ImageTextView.ButtonsType
import com.zalrebex.project.screens.ImageTextViewDelegate
import com.zalrebex.project.screens.phone.ScreenVideoCall
import com.zalrebex.project.screens.sms.gallery.GallerySelectedManager
import com.zalrebex.project.screens.sms.gallery.ZangiGalleryServiceImpl
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.project.screens.sms.gallery.model.VideoEntry
import com.zalrebex.project.utils.ProjectUtils

import java.lang.ref.WeakReference

/**
 * thisHeight is the panel height given at construction; onLayout and the text positioning use it
 * instead of the measured height, so the strip is always pinned to its bottom edge.
 */
class ChatGalleryView(context: Context, private var thisHeight: Int) : FrameLayout(context),
    ConversationGalleryViewAdapter.ConversationGalleryViewAdapterDelegate, ChatGalleryFragmentListener, ImageTextViewDelegate,
    View.OnTouchListener {

    /**
     * True while the adapter has at least one selected item (set in onSelectionChanged). It picks
     * which button list is measured, laid out, drawn and given touches.
     */
    private var isSelectedMode = false
    /**
     * Set by isDifferenceSelectedItemsCount only when the selection count crosses between 0 and 1.
     * While true, dispatchDraw draws both button lists so they can fade into each other.
     */
    var isAnimation = false
    /**
     * Snapshot of the adapter's selection, taken when the gallery or preview button is pressed.
     * onAttachedToWindow reads it to leave selected mode when it has become empty.
     */
    private var mSelectedItems: ArrayList<ImageVideoTransferModel>? = null
    /**
     * Every use goes through get(), so once the host is collected, each button action becomes a
     * no-op instead of keeping the host alive.
     */
    private var mChatGalleryCallback: WeakReference<ChatGalleryCallback>? = null
    private var selectedStateBackground = DrawableManager.chatGalleryItemBackground
    /**
     * Count seen on the previous call to isDifferenceSelectedItemsCount, used to detect the 0↔1
     * transition.
     */
    private var lastSelectedItemCount = 0

    /**
     * Non-null only between registration in onAttachedToWindow and onDetachedFromWindow. The null
     * checks stop a second attach from registering a duplicate observer.
     */
    private var externalObserver: ExternalObserver? = null
    private var internalObserver: InternalObserver? = null
    private var lastTimeOfCall: Long = 0
    private val sizes =
        ProjectUtils.getRealSize(MainApplication.mainContext)
    /**
     * Smaller of the two sizes from getRealSize, so the button row spacing and text wrap widths
     * are the same in portrait and landscape.
     */
    private val deviceMinWidth = Math.min(sizes[0], sizes[1])
    /**
     * A non-null noPhotoVideoTitle marks the empty-gallery state and a non-null permissionText
     * marks the permission state. onLayout and dispatchDraw use these as switches;
     * loadGalleryPhotosAlbums sets at most one of them.
     */
    private var noPhotoVideoTitle: String? = null
    private var noPhotoVideoDescription: String? = null
    private var permissionText: String? = null
    private var permissionBtnText: String? = null
    /**
     * Also serves as the permission button's hit area. dispatchDraw sets its bounds, and both
     * touch handlers test touches against those bounds.
     */
    private var permissionBtnBackground: Drawable? = null
    /**
     * StaticLayouts built by the create*Layout methods and drawn in dispatchDraw. A stale layout
     * stays set, but it is only drawn while its matching text field is non-empty.
     */
    private var emptyViewTitleLayout: StaticLayout? = null
    private var turnOnLayout: StaticLayout? = null
    private var emptyViewDescriptionLayout: StaticLayout? = null
    private var descriptionLayout: StaticLayout? = null
    private var textMaxPadding: Int = 0
    private var permissionDescriptionPadding: Int = 0
    private var descriptionsTextPadding: Int = 0
    private var deviceWidth: Int = 0
    private var chatGalleryRecycler: RecyclerView? = null
    private var adapter: ConversationGalleryViewAdapter? = null
    /**
     * Time of the last reload done by ExternalObserver; with thresholdTime it limits how often
     * external media changes cause reloads.
     */
    private var lastTimeOfUpdate: Long = 0
    private var thresholdTime: Long = 0

    /**
     * Text and permission-button coordinates written in onLayout and read in dispatchDraw, so a
     * layout pass must run before they are drawn correctly.
     */
    private var titlesTextLeft: Int = 0
    private var titlesTextTop: Int = 0
    private var descriptionsLayoutLeft: Int = 0
    private var descriptionsLayoutTop: Int = 0
    private var descriptionsLayoutRight: Int = 0
    private var descriptionsLayoutBottom: Int = 0

    /**
     * Running rectangle of the next button slot. onLayout sets it to the first slot and then
     * advances it by one button width plus one gap for each button.
     */
    private var allDrawablesTop = 0
    private var allDrawablesBottom: Int = 0
    private var allDrawablesLeft: Int = 0
    private var allDrawablesRight: Int = 0
    private var drawablesSize = 0
    /**
     * Overwritten in init by the five-button spacing formula.
     */
    private var drawablePadding : Int = 10
    private var adapterPadding = 0
    private var textsHeight = 0
    private var adapterWithHeight = 0
    private var cancelItem: ImageTextView? = null

    private val buttonsInSelectedMode = ArrayList<ImageTextView>()
    private val unselectedModeButtons = ArrayList<ImageTextView>()
    /**
     * Replaced as a whole by the loader thread. getScrolledSpace indexes into it by adapter
     * position, so it must match what the adapter holds.
     */
    private var items: ArrayList<ObjectType> = ArrayList<ObjectType>()

    /**
     * False only when there are no items and storage permission is missing; then no buttons are
     * measured, laid out or drawn.
     */
    private var hasPermissionAndFiles = false
     init {
        // Dimensions are read first because the spacing formula below and the button measuring
        // depend on them. createView must run before loadGalleryPhotosAlbums, which uses the
        // adapter and the recycler.
        textMaxPadding = context.resources?.getDimension(R.dimen.bottom_sheet_gallery_view_margin)?.toInt() ?: 0
        permissionDescriptionPadding = getDp(16)
        descriptionsTextPadding = getDp(10)
        drawablesSize = context.resources.getDimensionPixelOffset(R.dimen.bottom_sheet_icons_background_size)
        drawablePadding = 10
        adapterPadding = getDp(11)
        textsHeight = getDp(30)
        adapterWithHeight = getDp(15)
        hasPermissionAndFiles = true
        // Clears the flag that lets a ViewGroup skip its own drawing, so the buttons and text
        // painted in dispatchDraw always get a pass.
        setWillNotDraw(false)
        setBackgroundColor(ContextCompat.getColor(context , R.color.background_color))

        // Splits the leftover width into six equal gaps around five buttons. For example,
        // deviceMinWidth 1080 and drawablesSize 150 give (1080 − 750) / 6 = 55 px per gap.
        drawablePadding = (deviceMinWidth - drawablesSize  * 5) / 6
        val outValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)

        setOnTouchListener(this)
        createView()
        loadGalleryPhotosAlbums()
        // Used by ExternalObserver: another reload is allowed only once 10000 ms have passed since
        // the last completed one.
        thresholdTime = 10000L
    }

    /**
     * The contact picker opens only from inside the lambda that askContactPermissionIfNeeded
     * invokes.
     */
    private fun contactButtonFunctional() {
        ContactsManager.askContactPermissionIfNeeded(true) {
            mChatGalleryCallback?.get()?.openSendContactActivity()
        }
    }

    /**
     * Wraps the text at maxWidth with normal alignment, line spacing multiplier 1 and no extra
     * spacing. The result is stored in a field for dispatchDraw, and the method always returns
     * true. The other three create methods follow the same pattern.
     */
    fun createTurnOnLayout(maxWidth: Int, text: String, paint: TextPaint): Boolean {
        turnOnLayout = StaticLayout(text, 0, text.length, paint, maxWidth, android.text.Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        return true
    }

    /**
     * Title of the empty-gallery state; loadGalleryPhotosAlbums sizes maxWidth to the text's own
     * width so it stays on one line.
     */
    fun createEmptyViewTitleLayout(maxWidth: Int, text: String, paint: TextPaint): Boolean {
        emptyViewTitleLayout = StaticLayout(text, 0, text.length, paint, maxWidth, android.text.Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        return true
    }

    /**
     * Body text of the empty-gallery state, wrapped to deviceMinWidth minus the side padding.
     */
    fun createEmptyViewDescriptionLayout(maxWidth: Int, text: String, paint: TextPaint): Boolean {
        emptyViewDescriptionLayout = StaticLayout(text, 0, text.length, paint, maxWidth, android.text.Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        return true
    }

    /**
     * Message text of the permission prompt, drawn above the permission button.
     */
    fun createDescLayout(maxWidth: Int, text: String, paint: TextPaint): Boolean {
        descriptionLayout = StaticLayout(text, 0, text.length, paint, maxWidth, android.text.Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        return true
    }

    /**
     * The recycler is added as this layout's child. The adapter and recycler share one horizontal
     * LinearLayoutManager, so the adapter can query the same visible range this view scrolls.
     */
    private fun createView() {
        chatGalleryRecycler = RecyclerView(context)
        addView(chatGalleryRecycler)
        
        val layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        // getDp(105) replaces the getDp(15) set in init. It is both the item size given to the
        // adapter and the one-step scroll distance in getScrolledSpace.
        adapterWithHeight = getDp(105)
        adapter = ConversationGalleryViewAdapter(context, adapterWithHeight)
        adapter?.layoutManager = layoutManager
        chatGalleryRecycler?.layoutManager = layoutManager
        chatGalleryRecycler?.adapter = adapter
        // Delegate is held weakly, so the adapter does not keep this view alive. Selection and
        // scroll events come back through onSelectionChanged and onScroll.
        adapter?.delegate = WeakReference(this)

        // Builds both button lists only after the adapter exists, so every button is ready before
        // the first layout pass.
        initButtonsList()
    }


    override fun clearSelectedItems(animate: Boolean) {
        adapter?.clearSelectedItems(animate)
    }
    override fun getSelectedItemsCount(): Int {
        return adapter?.selectedItems?.size ?:0
    }
    /**
     * Casts the adapter's selectedItems to a non-null list; this relies on the adapter that
     * createView sets during init.
     */
    override fun getSelectedItems(): MutableList<ImageVideoTransferModel> {
        return adapter?.selectedItems as MutableList<ImageVideoTransferModel>
    }

    /**
     * Plays the open-screen sound, then hands the host a bundle with the current chat's jid and
     * group flag. The edited result returns through the IMAGE_VIDEO_EDIT_ACTIVITY notification
     * observed in onAttachedToWindow.
     */
    private fun editFloatingBtnOnClick() {
        Engine.getInstance().soundService.initOpenScreenSound(R.raw.open_screen)
        Engine.getInstance().soundService.startOpenScreenSound()
        val b = Bundle()
        b.putString("DESTINATION_NUMBER_KEY", ZangiEngine.getInstance().messagingService.currChat.conversationJid)
        b.putBoolean("IS_FOR_GROUP", ZangiEngine.getInstance().messagingService.currChat.isGroup)

        mSelectedItems = adapter?.selectedItems as ArrayList<ImageVideoTransferModel>
        mChatGalleryCallback?.get()?.openEditGalleryActivity(b)
    }

    /**
     * Copies the current selection into GallerySelectedManager, clearing it first so entries from
     * an earlier visit do not remain, so the full gallery screen opens with the same items
     * selected. HAVE_SELECTED_LIST tells it to read that list.
     */
    private fun galleryFloatingBtnOnClick() {
        Engine.getInstance().soundService.initOpenScreenSound(R.raw.open_screen)
        Engine.getInstance().soundService.startOpenScreenSound()
        val b = Bundle()
        mSelectedItems = adapter?.selectedItems as ArrayList<ImageVideoTransferModel>
        GallerySelectedManager.clearAll()
        // Entries without a galleryObject are skipped, so the manager can hold fewer items than
        // the selection.
        mSelectedItems!!.forEach {
            if (it.galleryObject != null) {
                GallerySelectedManager.addToList(it.galleryObject!!, ZangiEngine.getInstance().messagingService.currChat.conversationJid)
            }
        }
        b.putBoolean("HAVE_SELECTED_LIST", true)
        b.putString("DESTINATION_NUMBER_KEY", ZangiEngine.getInstance().messagingService.currChat.conversationJid)
        b.putBoolean("IS_FOR_GROUP", ZangiEngine.getInstance().messagingService.currChat.isGroup)
        mChatGalleryCallback?.get()?.openFileGalleryActivity(b)
    }

    /**
     * When hasPermission returns true, the file picker opens at once. Otherwise the result
     * callback opens it later, only if all requested permissions were granted.
     */
    private fun fileTransferFunctional() {
        if (ZangiPermissionUtils.hasPermission(ConversationManager.activity?.get(), ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE, true, object : ZangiPermissionUtils.OnPermissionResult{
                override fun onResult(hasAllPermissions: ArrayList<Pair<String, Boolean>>, allPermissionsGranted: Boolean) {
                    if (allPermissionsGranted){
                        mChatGalleryCallback?.get()?.openNativeFiles()
                    }
                }

            }))
        {
            mChatGalleryCallback?.get()?.openNativeFiles()
        }
    }

    /**
     * Same permission flow as fileTransferFunctional, but for storage replaced by location and
     * ending in the location screen.
     */
    private fun locationButtonFunctional() {
        if (ZangiPermissionUtils.hasPermission(ConversationManager.activity?.get(), ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_LOCATION, true, object : ZangiPermissionUtils.OnPermissionResult{
                override fun onResult(hasAllPermissions: ArrayList<Pair<String, Boolean>>, allPermissionsGranted: Boolean) {
                    if (allPermissionsGranted){
                        mChatGalleryCallback?.get()?.openLocationActivity()
                    }
                }

            }))
        {
            mChatGalleryCallback?.get()?.openLocationActivity()
        }
    }

    /**
     * Returns the horizontal pixel distance for smoothScrollBy toward adapter position scrollTo.
     * It compares scrollTo with the middle of the visible range: with first 3 and last 7, the
     * count is 4 and the middle is 7 − 2 = 5. A target of 5 returns 0, a later target scrolls
     * forward, and an earlier one scrolls back.
     */
    private fun getScrolledSpace(scrollTo: Int): Int {
        val layoutManager = chatGalleryRecycler?.layoutManager as? LinearLayoutManager
        val firstVisibleView = layoutManager?.findFirstVisibleItemPosition() ?: 0
        val lastVisibleView = layoutManager?.findLastVisibleItemPosition() ?: 0
        val visibleViewCount = lastVisibleView - firstVisibleView
        val currentButtonPosition = lastVisibleView - visibleViewCount / 2
        var space = adapterWithHeight


        when {
            currentButtonPosition == scrollTo -> return 0
            currentButtonPosition < scrollTo -> {
                // Items are taken to overflow the view when (visible count + 1) item widths exceed
                // this view's width. Only then, and only if a next item exists, is the exact
                // overshoot of that next item computed from its positionX. Otherwise the step is a
                // single item width.
                if ((visibleViewCount + 1) * adapterWithHeight - this.width > 0 && lastVisibleView + 1 < items.size) {
                    val item = items[(lastVisibleView + 1)]
                    var w = when (item) {
                        is PhotoEntry -> item.positionX
                        is VideoEntry -> item.positionX
                        else -> 0
                    }
                    w = (w.toInt() + space)
                    val returnSpace = w - this.width
                    // Adds 7dp past the item's right edge so it ends up fully in view, not flush
                    // against the border.
                    return adapterWithHeight + returnSpace + getDp(7)
                }
                return space
            }
            else -> {
                // Starts from this view's x and adds the first visible item's positionX to find
                // how far that item is clipped on the left.
                var currentPosition = x.toInt()
                val item = items[firstVisibleView]
                currentPosition += when (item) {
                    is PhotoEntry -> item.positionX.toInt()
                    is VideoEntry -> item.positionX.toInt()
                    else -> 0
                }
                return if (currentPosition < 0) {
                    // Simplifies to currentPosition − space. For example, with space 315 and
                    // currentPosition −40, the result is −355, scrolling back one item plus the
                    // clipped 40 px.
                    val returnSpace = -(space * 2 - (currentPosition + space))
                    return returnSpace
                } else {
                    -space
                }
            }
        }
    }


    fun setChatGalleryListener(_chatGalleryCallback: ChatGalleryCallback) {
        this.mChatGalleryCallback = WeakReference(_chatGalleryCallback)
    }

    /**
     * Leaves selected mode if the last snapshot became empty while the view was detached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (mSelectedItems != null && mSelectedItems!!.size == 0)
            isSelectedMode = false

        // Registration runs on the executor rather than the UI thread. External media is watched
        // with descendants included and internal media without. Exceptions are swallowed, so a
        // failed registration just leaves the panel without automatic reloads.
        MainApplication.mainExecutor.execute {
            try {
                if (externalObserver == null) {

                    externalObserver = ExternalObserver()
                    MainApplication.mainContext.contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, externalObserver!!)
                    MainApplication.mainContext.contentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, externalObserver!!)
                }
            } catch (e: Exception) {
            }

            try {
                if (internalObserver == null) {
                    internalObserver = InternalObserver()
                    MainApplication.mainContext.contentResolver.registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI, false, internalObserver!!)
                    MainApplication.mainContext.contentResolver.registerContentObserver(MediaStore.Video.Media.INTERNAL_CONTENT_URI, false, internalObserver!!)
                }
            } catch (e: Exception) {
            }

        }

        // When the edit screen returns an Intent and GallerySelectedManager holds items, those
        // items become the adapter's selection and the manager is cleared. Any other result drops
        // the whole selection.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.IMAGE_VIDEO_EDIT_ACTIVITY) { o ->
            if (o is Intent && GallerySelectedManager.gallerySelectedArray != null && GallerySelectedManager.gallerySelectedArray!!.isNotEmpty()) {
                adapter?.notifySelectedItems(GallerySelectedManager.gallerySelectedArray!!)
                GallerySelectedManager.clearAll()
            } else {
                mSelectedItems?.clear()
                adapter?.removeSelected()
                adapter?.notifyDataSetChanged()
            }
        }

    }

    /**
     * Removes the notification observer and both content observers, and nulls them so the next
     * attach registers new ones. This is done before super.
     */
    override fun onDetachedFromWindow() {
        NotificationCenter.removeObserver(this)
        externalObserver?.let { MainApplication.mainContext.contentResolver.unregisterContentObserver(it) }
        externalObserver = null
        internalObserver?.let { MainApplication.mainContext.contentResolver.unregisterContentObserver(it) }
        internalObserver = null
        super.onDetachedFromWindow()
    }

    /**
     * With a null Handler, onChange arrives on a binder thread. This observer reloads on every
     * change without the throttling ExternalObserver applies.
     */
    internal inner class InternalObserver : ContentObserver(null) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            ZangiGalleryServiceImpl.getInstance().clearItems()
            loadGalleryPhotosAlbums()
        }
    }

    internal inner class ExternalObserver : ContentObserver(null) {
        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)

            // Reload at most once per thresholdTime, after a short delay
            lastTimeOfCall = System.currentTimeMillis()
            // lastTimeOfUpdate starts at 0, so the first change always passes. After a reload at t
            // = 100000, a change at 105000 is ignored and one at 111000 schedules a reload.
            // lastTimeOfUpdate is only set when the delayed reload actually runs.
            val delta = lastTimeOfCall - lastTimeOfUpdate
            if (delta > thresholdTime) {
                MainApplication.mainHandler.postDelayed({
                    ZangiGalleryServiceImpl.getInstance().clearItems()
                    loadGalleryPhotosAlbums()
                    lastTimeOfUpdate = System.currentTimeMillis()
                }, 2000)
            }
        }
    }

    /**
     * Registered as this view's own touch listener. A down event inside the permission button asks
     * for storage permission, reloads on grant and is consumed. Every other event is offered to
     * the active button list, and the method returns false either way.
     */
    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
        if (permissionBtnBackground != null && motionEvent != null) {
            if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                if (permissionBtnBackground!!.bounds.contains(motionEvent.x.toInt(), motionEvent.y.toInt())) {
                    ZangiPermissionUtils.hasPermission(context, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE, true, object : ZangiPermissionUtils.OnPermissionResult{
                            override fun onResult(hasAllPermissions: ArrayList<Pair<String, Boolean>>, allPermissionsGranted: Boolean) {
                                if (allPermissionsGranted){
                                    updateGalleryAlbom()
                                }
                            }

                        })
                    return true
                }
            }
        }

        if (isSelectedMode) {
            buttonsInSelectedMode.forEach {
                // Stops at the first button that handles the event, so one touch reaches at most
                // one button.
                if (it.onTouchEvent(motionEvent)) {
                    return false
                }
            }
        } else {
            unselectedModeButtons.forEach {
                if (it.onTouchEvent(motionEvent)) {
                    return false
                }
            }
        }

        return false
    }

    /**
     * Routes taps from the ImageTextViews by their ButtonsType; GALLERY and FILE appear in both
     * lists and behave the same in either mode.
     */
    override fun onImageTextViewTap(tag: ButtonsType) {
        when (tag) {
            ButtonsType.CAMERA -> {
                // While a video call screen exists, came from video and shows the chat, the camera
                // is reported as busy instead of being opened.
                if (CallingFragmentActivity.getInstance() != null &&
                    ScreenVideoCall.fromVideo &&
                    ScreenVideoCall.chatFragmentIsVisible
                ) {
                    context?.let {
                        Toast.makeText(it, it.getString(R.string.camera_busy), Toast.LENGTH_SHORT).show()
                    }
                } else {
                    mChatGalleryCallback?.get()?.takePhotoVideoFunctionality()
                }
            }
            ButtonsType.GALLERY -> galleryFloatingBtnOnClick()
            ButtonsType.LOCATION -> locationButtonFunctional()
            ButtonsType.FILE -> fileTransferFunctional()
            ButtonsType.CONTACT -> contactButtonFunctional()
            // Clears the adapter's selection with animation; the panel leaves selected mode only
            // when onSelectionChanged reports an empty list.
            ButtonsType.CANCEL -> clearSelectedItems(true)
            ButtonsType.PREVIEW -> editFloatingBtnOnClick()
            // ORIGINAL_FILE follows the same path as FILE.
            ButtonsType.ORIGINAL_FILE -> fileTransferFunctional()
            ButtonsType.SEND -> mChatGalleryCallback?.get()?.sendSelectedFiles()
            else -> {}
        }
    }

    /**
     * super draws the recycler first, so the buttons and text are painted over it. In the four
     * button cases, the list for the current mode gets isSwitchSelectedOrUnselectedMode = true and
     * the other gets false. During animation, frames keep being requested while a leaving button
     * is above alpha 0 or an entering one is below 255.
     */
    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)
        if (canvas == null) {
            return
        }

        if (hasPermissionAndFiles) {
            if (isSelectedMode) {
                if (isAnimation) {
                    unselectedModeButtons.forEach {
                        it.isSwitchSelectedOrUnselectedMode = false
                        it.isAnimation = isAnimation
                        it.onDraw(canvas)
                        // Resets the running slot to the first position after each button; the
                        // buttons keep the positions they received in onLayout.
                        allDrawablesLeft = (deviceWidth - deviceMinWidth) / 2 + drawablePadding
                        allDrawablesRight = allDrawablesLeft + drawablesSize
                        if (it.alpha> 0) {
                            postInvalidate()
                        }
                    }

                    buttonsInSelectedMode.forEach {
                        it.isSwitchSelectedOrUnselectedMode = true
                        it.isAnimation = isAnimation
                        it.onDraw(canvas)
                        allDrawablesLeft = (deviceWidth - deviceMinWidth) / 2 + drawablePadding
                        allDrawablesRight = allDrawablesLeft + drawablesSize
                        if (it.alpha < 255 ) {
                            postInvalidate()
                        }
                    }
                } else {
                    // Steady state: only the active list is drawn, forced to full alpha so an
                    // interrupted fade never leaves it half visible.
                    buttonsInSelectedMode.forEach {
                        it.isAnimation = isAnimation
                        it.alpha = 255
                        it.isSwitchSelectedOrUnselectedMode = true
                        it.onDraw(canvas)
                        allDrawablesLeft = (deviceWidth - deviceMinWidth) / 2 + drawablePadding
                        allDrawablesRight = allDrawablesLeft + drawablesSize
                    }
                }
            } else {
                if (isAnimation) {
                    unselectedModeButtons.forEach {
                        it.isSwitchSelectedOrUnselectedMode = true
                        it.isAnimation = isAnimation
                        it.onDraw(canvas)
                        allDrawablesLeft = (deviceWidth - deviceMinWidth) / 2 + drawablePadding
                        allDrawablesRight = allDrawablesLeft + drawablesSize
                        if (it.alpha < 255) {
                            postInvalidate()
                        }
                    }
                    buttonsInSelectedMode.forEach {
                        it.isSwitchSelectedOrUnselectedMode = false
                        it.isAnimation = isAnimation
                        it.onDraw(canvas)
                        allDrawablesLeft = (deviceWidth - deviceMinWidth) / 2 + drawablePadding
                        allDrawablesRight = allDrawablesLeft + drawablesSize
                        if (it.alpha > 0) {
                            postInvalidate()
                        }
                    }
                    
                } else {
                    unselectedModeButtons.forEach {
                        it.isAnimation = isAnimation
                        it.alpha = 255
                        it.isSwitchSelectedOrUnselectedMode = true
                        it.onDraw(canvas)
                        allDrawablesLeft = (deviceWidth - deviceMinWidth) / 2 + drawablePadding
                        allDrawablesRight = allDrawablesLeft + drawablesSize
                    }
                }
            }

        }

        // The paints use Paint.Align.CENTER, so translating by half the width centres each line.
        // The button background bounds are widened by descriptionsTextPadding on the left and top;
        // onLayout already added it on the right and bottom. The touch handlers test these same
        // bounds.
        if (!TextUtils.isEmpty(permissionText)) {
            canvas.translate(titlesTextLeft.toFloat(), titlesTextTop.toFloat())
            descriptionLayout?.draw(canvas)
            canvas.translate(-titlesTextLeft.toFloat(), -titlesTextTop.toFloat())

            if (permissionBtnText != null) {
                if (permissionBtnBackground != null) {
                    permissionBtnBackground!!.setBounds(descriptionsLayoutLeft - descriptionsTextPadding,
                        descriptionsLayoutTop - descriptionsTextPadding,
                        descriptionsLayoutRight,
                        descriptionsLayoutBottom)
                    permissionBtnBackground!!.draw(canvas)
                }

                canvas.translate(descriptionsLayoutLeft.toFloat(), descriptionsLayoutTop.toFloat())
                turnOnLayout?.draw(canvas)
            }
        }

        // Draws the empty-gallery title centred, then moves to the description offsets computed in
        // onLayout and draws the body text there.
        if (!TextUtils.isEmpty(noPhotoVideoTitle)) {
            canvas.translate(titlesTextLeft.toFloat(), titlesTextTop.toFloat())
            emptyViewTitleLayout?.draw(canvas)
            canvas.translate(-descriptionsTextPadding.toFloat(), -titlesTextTop.toFloat())

            canvas.translate(descriptionsLayoutLeft.toFloat(), descriptionsLayoutTop.toFloat())
            emptyViewDescriptionLayout?.draw(canvas)
        }

    }

    /**
     * Catches a down event on the permission button before the recycler or buttons see it. All
     * other events go through normal dispatch, which reaches onTouch for the button row.
     */
    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        if (permissionBtnBackground != null && event != null && event.action == MotionEvent.ACTION_DOWN) {
            if (permissionBtnBackground!!.bounds.contains(event.x.toInt(), event.y.toInt())) {
                ZangiPermissionUtils.hasPermission(context, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE, true, object : ZangiPermissionUtils.OnPermissionResult{
                        override fun onResult(hasAllPermissions: ArrayList<Pair<String, Boolean>>, allPermissionsGranted: Boolean) {
                            if (allPermissionsGranted){
                                updateGalleryAlbom()
                            }
                        }

                    })
                return true
            }
        }

        return super.dispatchTouchEvent(event)
    }

    /**
     * deviceWidth is this view's own width, not the screen's; the button row is centred in it.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        deviceWidth = right - left


        val chatGalleryRecycler = chatGalleryRecycler
        // Comparing with this view's own visibility skips laying out the recycler while it is GONE
        // in the empty or permission state.
        if (chatGalleryRecycler != null && chatGalleryRecycler.visibility == visibility) {
            // Pins the recycler to the bottom, raised by adapterPadding. For example, thisHeight
            // 900, a 315 px strip and 33 px padding give top 552 and bottom 867.
            val top = thisHeight - chatGalleryRecycler.measuredHeight
            chatGalleryRecycler.layout(left, top - adapterPadding, right, thisHeight - adapterPadding)
        }

        if (!TextUtils.isEmpty(noPhotoVideoTitle)) {
            // In the empty state the icons sit 70 px from the top, leaving room for the text
            // below. Otherwise they are centred in the space above the strip: with 900, 315, 150
            // and 90 the result is 585 / 2 − 240 / 2 = 172.
            allDrawablesTop = 70
        } else allDrawablesTop = (thisHeight - (chatGalleryRecycler?.measuredHeight ?: 0)) / 2 - (drawablesSize + textsHeight) / 2
            allDrawablesBottom = allDrawablesTop + drawablesSize
            // Centres the deviceMinWidth band inside the view and skips one gap. For example,
            // width 1920, minimum 1080 and gap 55 give 420 + 55 = 475.
            allDrawablesLeft = (deviceWidth - deviceMinWidth) / 2 + drawablePadding
            allDrawablesRight = allDrawablesLeft + drawablesSize

        if (hasPermissionAndFiles) {
            if (isSelectedMode) {
                // Sets the fade start values: the list being left starts opaque and the list being
                // entered starts invisible. Only the active list then gets slots, each 205 px
                // apart when the size is 150 and the gap is 55.
                unselectedModeButtons.forEach { it.alpha = 255 }
                buttonsInSelectedMode.forEach { it.alpha = 0 }
                buttonsInSelectedMode.forEach {
                    it.onLayout(allDrawablesLeft, allDrawablesTop, allDrawablesRight, allDrawablesBottom)
                    allDrawablesLeft = allDrawablesRight + drawablePadding
                    allDrawablesRight = allDrawablesLeft + drawablesSize
                }

            } else {
                buttonsInSelectedMode.forEach { it.alpha = 255 }
                unselectedModeButtons.forEach { it.alpha = 0 }
                unselectedModeButtons.forEach {
                    it.onLayout(allDrawablesLeft, allDrawablesTop, allDrawablesRight, allDrawablesBottom)
                    allDrawablesLeft = allDrawablesRight + drawablePadding
                    allDrawablesRight = allDrawablesLeft + drawablesSize
                }
            }
        }

        if (!TextUtils.isEmpty(permissionText)) {
            // Centres the permission message vertically and raises it by 40dp. The button goes
            // 40dp below the message, and its rectangle is widened by descriptionsTextPadding on
            // the right and bottom to frame the label.
            titlesTextTop = (thisHeight - (descriptionLayout?.height ?: 0)) / 2 - getDp(40)
            titlesTextLeft = deviceWidth / 2
            descriptionsLayoutLeft = (deviceWidth - (turnOnLayout?.width ?: 0)) / 2
            descriptionsLayoutTop = titlesTextTop + (descriptionLayout?.height ?: 0)    + getDp(40)
            descriptionsLayoutRight = descriptionsLayoutLeft + (turnOnLayout?.width ?: 0) + descriptionsTextPadding
            descriptionsLayoutBottom = descriptionsLayoutTop + (turnOnLayout?.height ?: 0) + descriptionsTextPadding
        }

        if (!TextUtils.isEmpty(noPhotoVideoTitle)) {
            // Puts the title below the icon row, offset by its own height plus 20dp.
            titlesTextTop = allDrawablesBottom + (emptyViewTitleLayout?.height ?: 0) + getDp(20)
            titlesTextLeft = deviceWidth / 2

            // Reduces to permissionDescriptionPadding − descriptionsTextPadding, for example 16dp
            // − 10dp = 6dp from the left edge.
            descriptionsLayoutLeft = (deviceWidth - (deviceWidth - permissionDescriptionPadding * 2)) / 2- descriptionsTextPadding
            descriptionsLayoutTop = titlesTextTop + (emptyViewDescriptionLayout?.height ?: 0)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measures the recycler only while it matches this view's visibility, and only the active
        // button list. Each button is capped at its icon width plus text padding on both sides,
        // and at textsHeight in height.
        if (chatGalleryRecycler != null && chatGalleryRecycler?.visibility == visibility) {
            chatGalleryRecycler!!.measure(MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(heightMeasureSpec, MeasureSpec.AT_MOST))
        }
        if (hasPermissionAndFiles) {
            if (isSelectedMode) {
                buttonsInSelectedMode.forEach {
                    it.onMeasure(
                            MeasureSpec.makeMeasureSpec(drawablesSize + textMaxPadding * 2, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(textsHeight, MeasureSpec.AT_MOST)
                    )
                }
            } else {
                unselectedModeButtons.forEach {
                    it.onMeasure(
                            MeasureSpec.makeMeasureSpec(drawablesSize + textMaxPadding * 2, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(textsHeight, MeasureSpec.AT_MOST)
                    )
                }
            }
        }
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Enables the cross-fade only on a 0↔1 change of the selected count. A change such as 1→3
     * turns it off, and an unchanged count leaves the flag and the stored count as they are.
     */
    fun isDifferenceSelectedItemsCount() {
        val currentSelectedItemCount = getSelectedItemsCount()
        if (this.lastSelectedItemCount == currentSelectedItemCount) {
            return
        }
        if (this.lastSelectedItemCount == 0 && currentSelectedItemCount == 1) {
            isAnimation = true
            this.lastSelectedItemCount = currentSelectedItemCount
        } else if (this.lastSelectedItemCount == 1 && currentSelectedItemCount == 0) {
            isAnimation = true
            this.lastSelectedItemCount = currentSelectedItemCount
        } else {
            isAnimation = false
            this.lastSelectedItemCount = currentSelectedItemCount
        }
    }

    /**
     * Fills each list with five buttons, the count the spacing formula in init assumes. List order
     * is the left-to-right slot order used by onLayout.
     */
    private fun initButtonsList() {
        unselectedModeButtons.add(ImageTextView(
            context,
            context.getString(R.string.camera),
            BitmapDrawable(resources, DrawableManager.takePhotoBtnIcon),
            DrawableManager.takePhotoBackground,
            ButtonsType.CAMERA,
            this
        ))
        unselectedModeButtons.add(ImageTextView(
            context,
            context.getString(R.string.gallery_title),
            BitmapDrawable(resources, DrawableManager.galleryFloatingDrawable),
            selectedStateBackground,
            ButtonsType.GALLERY,
            this
        ))
        unselectedModeButtons.add(ImageTextView(
            context,
            context.getString(R.string.locaion),
            BitmapDrawable(resources, DrawableManager.createLocationDrawable),
            DrawableManager.locationBackground,
            ButtonsType.LOCATION,
            this
        ))
        unselectedModeButtons.add(ImageTextView(
            context,
            context.getString(R.string.file_title),
            BitmapDrawable(resources, DrawableManager.filesOpenDrawable),
            DrawableManager.fileBackground,
            ButtonsType.FILE,
            this
        ))
        unselectedModeButtons.add(ImageTextView(
            context,
            context.getString(R.string.contact_message),
            BitmapDrawable(resources, DrawableManager.createContactsDrawable),
            DrawableManager.contactBackground,
            ButtonsType.CONTACT,
            this
        ))

        // The cancel button starts without text; onSelectionChanged writes the selected count into
        // it. It uses larger bold text and its own padding.
        cancelItem =  ImageTextView(
            context,
            "",
            DrawableManager.cancelSelectedDrawable,
            DrawableManager.cancelBackground,
            ButtonsType.CANCEL,
            this
        )?.also {
            it.textSize = 18
            it.drawablePadding = getDp(12)
            it.textTop = it.drawablePadding + getDp(6)
            it.isBold = true
            it.isCancelButton = true
            buttonsInSelectedMode.add(it)
        }
        buttonsInSelectedMode.add(ImageTextView(
            context,
            context.getString(R.string.gallery_title),
            BitmapDrawable(resources, DrawableManager.galleryFloatingDrawable),
            selectedStateBackground,
            ButtonsType.GALLERY,
            this
        ))
        buttonsInSelectedMode.add(ImageTextView(
            context,
            context.getString(R.string.preview),
            BitmapDrawable(resources, DrawableManager.editFloatingBtnIcon),
            selectedStateBackground,
            ButtonsType.PREVIEW,
            this
        ))
        buttonsInSelectedMode.add(ImageTextView(
            context,
            context.getString(R.string.file_title),
            BitmapDrawable(resources, DrawableManager.filesOpenDrawable),
            selectedStateBackground,
            ButtonsType.FILE,
            this
        ))
        buttonsInSelectedMode.add(ImageTextView(
            context,
            context.getString(R.string.send),
            BitmapDrawable(resources, DrawableManager.sendMessageDrawable),
            DrawableManager.sendBtnBackgroundDrawable,
            ButtonsType.SEND,
            this
        ))

    }

    /**
     * Reads the gallery service's current items on a new thread, using an empty list for null,
     * then applies the result on the conversation activity's UI thread. If that activity is gone,
     * nothing is applied. Exceptions on the UI side are swallowed, so a failure leaves the
     * previous state on screen.
     */
    fun loadGalleryPhotosAlbums() {
        Thread {

            items = (ZangiGalleryServiceImpl.getInstance().items as ArrayList<ObjectType>?) ?: ArrayList<ObjectType>()
            Log.i("sssssssssss", "items.size == ${items.size}")

            ConversationManager.activity?.get()?.runOnUiThread {
                try {
                    if (items.isEmpty()) {
                        // With no items, the permission check picks between the empty-gallery text
                        // and the permission prompt. It is called with a null result callback.
                        if (ZangiPermissionUtils.hasPermission(ConversationManager.activity?.get(), ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE, false, null)) {
                            this.hasPermissionAndFiles = true
                            chatGalleryRecycler?.visibility = View.GONE
                            noPhotoVideoTitle = resources.getString(R.string.no_data_available_gallery_title)
                            noPhotoVideoDescription = resources.getString(R.string.no_data_available_gallery_body)
                            permissionText = null
                            permissionBtnText = null
                            permissionBtnBackground = null

                            var paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
                            paint.color = Color.BLACK
                            paint.textSize = 45f
                            paint.typeface = Typeface.DEFAULT_BOLD
                            paint.textAlign = Paint.Align.CENTER
                            paint.style = Paint.Style.FILL
                            // The title layout gets exactly the text's measured width plus 2dp, so
                            // it stays on one line.
                            val titleLabelSize = getTextWidth(noPhotoVideoTitle as String, paint, Rect())
                            createEmptyViewTitleLayout(titleLabelSize, noPhotoVideoTitle as String, paint)

                            paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
                            paint.color = Color.BLACK
                            paint.textSize = 35f
                            paint.textAlign = Paint.Align.CENTER
                            paint.style = Paint.Style.FILL
                            val descLabelSize =  deviceMinWidth - permissionDescriptionPadding * 2
                            createEmptyViewDescriptionLayout(descLabelSize, noPhotoVideoDescription as String, paint)
                        } else {
                            chatGalleryRecycler?.visibility = View.GONE
                            // Turning this off hides the whole button row while the permission
                            // prompt is shown.
                            hasPermissionAndFiles = false
                            noPhotoVideoTitle = null
                            noPhotoVideoTitle = null
                            permissionText = resources.getString(R.string.chat_gallery_fragment_storage_perm_message)
                            permissionBtnText = resources.getString(R.string.permission_contacts_button_text)
                            permissionBtnBackground = DrawableManager.permissionBtnBackground

                            var paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
                            paint.color = Color.BLACK
                            paint.textSize = 40f
                            paint.textAlign = Paint.Align.CENTER
                            paint.style = Paint.Style.FILL
                            val descLabelSize = deviceMinWidth - permissionDescriptionPadding * 2
                            createDescLayout(descLabelSize, permissionText as String, paint)

                            paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
                            paint.color = Color.WHITE
                            paint.textSize = 40f
                            paint.style = Paint.Style.FILL
                            // The button label is wrapped at its own width, which onLayout then
                            // uses to size and centre the button rectangle.
                            val btnLabelSize = getTextWidth(permissionBtnText as String, paint, Rect())
                            createTurnOnLayout(btnLabelSize, permissionBtnText as String, paint)
                        }
                    } else {
                        // With items present, the strip is shown and every text state is cleared,
                        // so dispatchDraw draws only the buttons.
                        this.hasPermissionAndFiles = true
                        chatGalleryRecycler?.visibility = View.VISIBLE
                        descriptionLayout = null
                        noPhotoVideoTitle = null
                        noPhotoVideoTitle = null
                        permissionText = null
                        permissionBtnText = null
                        permissionBtnBackground = null
                    }

                    // The adapter receives the new list in all three branches, including an empty
                    // one.
                    if (ConversationManager.activity != null) {
                        adapter?.setItems(items)
                        adapter?.notifyDataSetChanged()
                    }
                } catch (e : Exception) {}
            }

        }.start()

    }

    /**
     * Fills the given Rect with the text's bounds and returns their width plus 2dp.
     */
    fun getTextWidth(text: String, textPaint: TextPaint, bounds: Rect): Int {
        textPaint.getTextBounds(text, 0, text.length, bounds)
        return bounds.width() + getDp(2)
    }

    /**
     * Shows the count taken from the adapter on the cancel button, not the size of the passed
     * list. It then updates the animation flag and redraws.
     */
    override fun onSelectionChanged(items: ArrayList<ImageVideoTransferModel>) {
        if (items!= null && items.size > 0) {
            isSelectedMode = true
            cancelItem?.text = getSelectedItemsCount().toString()
        } else {
            isSelectedMode = false
            cancelItem?.text = ""
        }
        isDifferenceSelectedItemsCount()
        invalidate()
    }

    /**
     * offsetY is used as the target adapter position, and the strip scrolls only horizontally.
     */
    override fun onScroll(offsetY: Int, scrollToEnd: Boolean) {
        chatGalleryRecycler?.smoothScrollBy(getScrolledSpace(offsetY), 0)
    }

    /**
     * Clears the service's cached items first so the reload reads fresh data instead of the old
     * list.
     */
    fun updateGalleryAlbom() {
        ZangiGalleryServiceImpl.getInstance().clearItems()
        loadGalleryPhotosAlbums()
    }

    /**
     * Host-side actions called by the panel, each through the weak reference, so none runs once
     * the host is gone.
     */
    interface ChatGalleryCallback {
        fun takePhotoVideoFunctionality()

        fun sendSelectedFiles()

        fun openFileGalleryActivity(bundle: Bundle?)

        fun openEditGalleryActivity(bundle: Bundle)

        fun openNativeFiles()

        fun openLocationActivity()

        fun openSendContactActivity()
    }
}
