/*
 * Edits and sends a batch of chosen photos and videos to a chat. The items are read from
 * GallerySelectedManager into mSelectedItems, which feeds a page adapter and a thumbnail strip,
 * and the page listener keeps the two in step. On a photo page the user can draw, where each
 * finger stroke becomes an overlay view plus a DrawingAction, or crop, where a HighlightView over
 * the page's CropImageView marks a region that can be rotated. Leaving either mode through done
 * runs SaveEditImageAsync, which draws the strokes or cuts the crop into a file under the temp
 * folder and points the item's model at that file. Confirm moves edited files to the incoming
 * folder and sends everything on a background executor. Back leaves the screen, and onDestroy
 * deletes temp files unless needToDelete was cleared; the mode flags, strokes and crop rect
 * survive recreation through the saved-state bundle.
 */
package com.zalrebex.project.screens.sms.gallery

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.bottomPanel.GroupMemberTagChooseViewController
import com.zalrebex.project.core.FileWorker.FileTransferGalleryHelper
import com.zalrebex.project.core.FileWorker.ImageTransferModel
import com.zalrebex.project.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.project.core.FileWorker.VideoTransferModel
import com.zalrebex.project.core.enums.ObjTypesEnum
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.services.impl.ZangiMessagingService
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ObjectType
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.keypadUtils.ZKeyboardHeightProvider
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.sms.gallery.enums.AdditionalSettingsKeys
import com.zalrebex.project.screens.sms.gallery.enums.DestinationType
import com.zalrebex.project.screens.sms.gallery.enums.WorkType
import com.zalrebex.project.screens.sms.gallery.imageedit.CropImageView
import com.zalrebex.project.screens.sms.gallery.imageedit.DrawingAction
import com.zalrebex.project.screens.sms.gallery.imageedit.DrawingImageView
import com.zalrebex.project.screens.sms.gallery.imageedit.HighlightView
import com.zalrebex.project.screens.sms.gallery.imageedit.ImageEditPagerAdapter
import com.zalrebex.project.screens.sms.gallery.imageedit.ImageEditRecyclerAdapter
import com.zalrebex.project.screens.sms.gallery.imageedit.MonitoredActivity
import com.zalrebex.project.screens.sms.gallery.imageedit.PathParcelable
import com.zalrebex.project.screens.sms.gallery.interfaces.GalleryScreenManager
import com.zalrebex.project.screens.sms.gallery.interfaces.SelectionChangeListener
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.project.screens.sms.gallery.model.VideoEntry
import com.zalrebex.project.utils.ProjectUtils
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.concurrent.CountDownLatch

class ZangiImageEditActivity : MonitoredActivity(),
    GalleryScreenManager,
    ImageEditActivityUi.ImageEditActivityUiDelegate,
    CropImageViewDelegate,
    ZKeyboardHeightObserver {

    /**
     * Rotation in degrees, copied from imageView after each rotate or crop cancel. It is written
     * to the bundle only while cropping, so onCreate restores it together with CROP_RECT.
     */
    var rotationAngel: Int = 0

    /**
     * Bitmap being cropped. It is taken from the page's drawable when cropping starts and replaced
     * by the rotated bitmap on each rotate; onSaveBtnClicked cuts the crop out of it.
     */
    private var bitmap: Bitmap? = null
    /**
     * Crop region in bitmap pixels. Null means no region yet, and Cropper.makeDefault then fills
     * in a centred default; it is set back to null whenever crop mode is left.
     */
    private var cropRect: RectF? = null
    /**
     * True while strokes on the current page are being recorded. The touch listener ignores events
     * unless this or isInWritheState is set, and paging is disabled meanwhile.
     */
    var isInDrawState: Boolean = false
    var isRotateInProgress = false

    private var isInWritheState: Boolean = false

    /**
     * CropImageView of the current page. setTouchListenerMode looks it up again each time a mode
     * starts, so until then it can still point to a page shown earlier.
     */
    var imageView: CropImageView? = null
    var cropView: HighlightView? = null
    /**
     * Layout of the current page. It holds the image view as child 0 and one DrawingImageView per
     * stroke after it; undo, cancel and save all rely on that order when they remove children from
     * index 1.
     */
    private var drawingLayout: RelativeLayout? = null
    private var dView: DrawingImageView? = null
    private var isInCropState: Boolean = false
    private var uiView: ImageEditActivityUi? = null
    private var menuActionBar: Menu? = null
    var viewParAdapter: ImageEditPagerAdapter? = null
    var imageEditRecyclerAdapter: ImageEditRecyclerAdapter? = null
    /**
     * Index of the current page, updated by onPageSelected. The remove button, onSaveInstanceState
     * and onResume treat it as the current item.
     */
    private var mRecyclerViewLastPosition = 0
    private var mDestinationNumber: String? = null
    private var isFroGroup = false
    /**
     * Set when a stroke starts. While it is set, leaving draw mode or entering crop mode first
     * saves the strokes into the image, and onPause drops the overlay views. It is cleared after a
     * save, after undoing down to zero strokes, or on cancel.
     */
    private var needToSave: Boolean = false
    /**
     * Decides whether onDestroy deletes the items' files under PathManager.TEMP_DIR. It starts
     * true, so a plain back out removes temp files; opening the gallery, confirming and
     * onSaveInstanceState clear it so the files outlive this instance.
     */
    private var needToDelete: Boolean = true
    /**
     * One entry per finished stroke, in drawing order, kept paired with the overlay views in
     * drawingLayout. It goes through the bundle on recreation, and SaveEditImageAsync receives
     * this same list, draws it onto the bitmap and clears it.
     */
    private var drawingActionList: MutableList<DrawingAction>? = ArrayList()
    /**
     * Created together with the activity on the main thread, so crop runnables, the scale reset
     * and background job results posted here run on the UI thread.
     */
    val handler = Handler()

    var mClickListener: View.OnClickListener = View.OnClickListener { v ->
        when (v?.id) {
            // Opens the gallery picker to add items. The current selection is copied into
            // GallerySelectedManager so the picker starts from it, and the result arrives in
            // onActivityResult.
            R.id.gallery_button -> {
                // Keeps temp files if this instance is destroyed while the picker is open, since
                // the returned selection can still refer to them.
                needToDelete = false
                val args = Bundle()
                // The destination is taken from the messaging service's current chat, not from
                // mDestinationNumber.
                args.putString("DESTINATION_NUMBER_KEY", ZangiEngine.getInstance().messagingService.currChat.conversationJid)
                args.putBoolean("IS_FOR_GROUP", ZangiEngine.getInstance().messagingService.currChat.isGroup)
                if (mSelectedItems.isNotEmpty()) {
                    args.putBoolean("HAVE_SELECTED_LIST", true)
                }
                GallerySelectedManager.clearAll()
                GallerySelectedManager.addAll(mSelectedItems)
                Engine.getInstance().screenService.openZangiFileGalleryActivityForResult(this, DestinationType.SELECT_IMAGE_AND_VIDEO, VIDEO_PICKER_REQUEST_CODE, args)
            }

            // Removes the item on the current page from both the shared selection and the local
            // list, then deletes its file if it lives under TEMP_DIR.
            R.id.remove_btn -> {
                val item = GallerySelectedManager.removeFromList(mRecyclerViewLastPosition)
                mSelectedItems.remove(item)
                // The tag chooser's map is keyed by gallery object, so the removed item's entry is
                // dropped here too.
                GroupMemberTagChooseViewController.map.remove(item?.galleryObject)
                val type = item?.galleryObject?.type

                if ((item != null && type != null) && type == ObjTypesEnum.PHOTO_ENTRY) {
                    val photoEntry = (item.galleryObject as PhotoEntry)
                    if (photoEntry.path.startsWith(PathManager.TEMP_DIR)) {
                        File(photoEntry.path).delete()
                    }
                } else {
                    val videoEntry = (item!!.galleryObject as VideoEntry)
                    if (videoEntry.path.startsWith(PathManager.TEMP_DIR)) {
                        File(videoEntry.path).delete()
                    }
                }

                // With the last item removed there is nothing left to show, so the screen closes
                // the same way as a back press.
                if (mSelectedItems.isEmpty()) {
                    onBackPressed()
                }
                viewParAdapter?.notifyDataSetChanged()
                // The range update starts at the removed index and runs to the end, so later
                // thumbnails rebind with their new indexes. For example, with 5 items, removing
                // index 2 leaves 4 and refreshes positions 2 and 3 (count 4 - 2 = 2).
                imageEditRecyclerAdapter?.notifyItemRemoved(mRecyclerViewLastPosition)
                imageEditRecyclerAdapter
                    ?.notifyItemRangeChanged(mRecyclerViewLastPosition, mSelectedItems.size - mRecyclerViewLastPosition)

                isVisiblityGalleryButton()
            }
        }

    }

    private val onPageChangeListener = object : ViewPager.OnPageChangeListener {
        // Runs again and again during a swipe. It records the page at position, asks the adapter
        // to refresh that page's caption while the keyboard is open, and has the adapter stop
        // video playback for it.
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            viewParAdapter?.currentScrolledPagePosition = position


            val imageVideoModel = viewParAdapter?.listAllItems?.get(position)
            if (isKeypadOpened) {
                // A page with no gallery object matches this first branch, so it gets the video
                // request.
                if (imageVideoModel?.galleryObject == null || imageVideoModel?.galleryObject is VideoEntry) {
                    viewParAdapter?.updateTextDescriptionVideoRequest(position)
                } else if (imageVideoModel?.galleryObject == null || imageVideoModel?.galleryObject is PhotoEntry) {
                    viewParAdapter?.updateTextDescriptionImageRequest(position)
                }
            }
            viewParAdapter?.stopCurrentVideo(position, myViewPager)
        }

        // Keeps the thumbnail strip ahead of the pager. Moving forward scrolls the strip to two
        // items past the new page, and moving back scrolls to two items before it. For example,
        // going from page 2 to 3 with 10 items scrolls to 5 (5 <= 10), and going from 4 back to 3
        // scrolls to 1. The comparison reads the last position before it is overwritten below.
        override fun onPageSelected(position: Int) {
            viewParAdapter?.currentScrolledPagePosition = position
            iconsVisibility(position)
            if (mRecyclerViewLastPosition < position) {
                if ((position + 2) <= mSelectedItems.size) {
                    uiView?.mRecyclerView?.smoothScrollToPosition(position + 2)
                }
            } else {
                if (position > 1) {
                    uiView?.mRecyclerView?.smoothScrollToPosition(position - 2)
                }
            }

            mRecyclerViewLastPosition = position

            imageEditRecyclerAdapter?.setSelectedItemPosition(position)



        }

        override fun onPageScrollStateChanged(state: Int) {

        }
    }

    /**
     * Working list of models, shared by reference with both adapters. It is refilled from
     * GallerySelectedManager in onCreate and onActivityResult.
     */
    private val mSelectedItems: ArrayList<ImageVideoTransferModel> = ArrayList()

    @SuppressLint("ClickableViewAccessibility")
    private val mTouchListener = object : View.OnTouchListener {
        // Installed on the page's drawing layout in draw mode. Returning false outside drawing
        // lets the gesture go elsewhere. Returning true on ACTION_DOWN is what makes Android
        // deliver the MOVE and UP events of the same gesture to this listener.
        override fun onTouch(v: View?, event: MotionEvent): Boolean {
            if (!isInDrawState && !isInWritheState) {
                return false
            }
            val x = event.x
            val y = event.y
            when (event.action) {
                // Each new stroke gets its own DrawingImageView overlay added on top of the
                // layout, so undoing one stroke means removing one child.
                MotionEvent.ACTION_DOWN -> {
                    uiView?.mColorPaletteSeekBar?.visibility = View.GONE
                    uiView?.mStrokeWidthSeekBar?.visibility = View.GONE
                    uiView?.mStrokeWidthShow?.visibility = View.GONE
                    uiView?.mDrawButtonsMenu?.visibility = View.GONE
                    supportActionBar?.hide()
                    if (isInDrawState) {
                        needToSave = true
                        drawingLayout = v as RelativeLayout
                        dView = createDrawingView(drawingLayout!!)
                        dView?.touch_start(x, y)
                    }
                }

                // Brings back the drawing controls and records the finished stroke with the
                // overlay's size and the paint colour and width in use. That lets it be redrawn at
                // save time or after recreation.
                MotionEvent.ACTION_UP -> {
                    uiView?.colorPaletteSeekBar?.visibility = View.VISIBLE
                    uiView?.strokeWidthSeekBar?.visibility = View.VISIBLE
                    uiView?.strokeWidthShow?.visibility = View.VISIBLE
                    uiView?.drawButtonsMenu?.visibility = View.VISIBLE
                    uiView?.bottomBar?.visibility = View.GONE
                    supportActionBar?.show()

                    if (isInDrawState) {
                        drawingActionList?.let {
                            val path: PathParcelable? = dView?.touch_up()
                            it.add(
                                DrawingAction(
                                    path,
                                    dView?.width ?: 0,
                                    dView?.height ?: 0,
                                    uiView?.drawPaint?.color ?: Color.WHITE,
                                    uiView?.drawPaint?.strokeWidth ?: 0.0f,
                                    DrawingAction.ActionType.DRAW
                                )
                            )
                        }
                        // With no list there is nothing to update, but the event is still
                        // consumed.
                        val size = drawingActionList?.size ?: return true
                        // The undo item appears once the first stroke is recorded; backStep hides
                        // it again when the list becomes empty.
                        if (size == 1) {
                            val menuItem = menuActionBar?.findItem(R.id.back_item)
                            menuItem?.isVisible = true
                        }
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    if (isInDrawState) {
                        dView?.touch_move(x, y)
                    }
                }

                else -> {}
            }
            return true
        }
    }

    /**
     * Both are read through uiView on every access, so they stay null until onCreate has built the
     * layout.
     */
    val myViewPager: ViewPager?
        get() = uiView?.mViewPager

    val myRecyclerView: RecyclerView?
        get() = uiView?.mRecyclerView

    fun getIsInDrawState(): Boolean {
        return isInDrawState
    }

    override fun setDestinationNumber(mDestinationNumber: String?) {
        this.mDestinationNumber = mDestinationNumber
    }

    override fun getDestinationNumber(): String? {
        return mDestinationNumber
    }

    override fun setForGroup(isForGroup: Boolean) {
        this.isFroGroup = isForGroup
    }

    override fun isForGroup(): Boolean {
        return isFroGroup
    }

    /**
     * Handles the buttons of ImageEditActivityUi, chosen by view id.
     */
    override fun clickFunctionality(buttonId: Int) {
        when (buttonId) {
            R.id.bottom_bar_confirm -> {
                // Disabled at once so repeated taps cannot start a second send; the activity
                // finishes at the end of this branch.
                uiView?.tvConfirm?.isClickable = false
                needToDelete = false
                for (i in 0 until mSelectedItems.size) {
                    val medModel = mSelectedItems[i]
                    // Only photo models are handled in this loop; videos are sent as they are.
                    if (medModel is ImageTransferModel) {
                        if (needToDelete) {
                            needToDelete = false
                        }
                        if (isInDrawState && needToSave) {
                            saveEditImage(null, true)
                            isInDrawState = false
                            needToSave = false
                            // The save runs on AsyncTask's serial executor. The task queued after it
                            // confirms again once the save has posted its result, so the send takes
                            // the saved image and the save's dialog is dismissed before finish().
                            AsyncTask.SERIAL_EXECUTOR.execute { runOnUiThread { clickFunctionality(buttonId) } }
                            return
                        }

                        val photoEntry = medModel.galleryObject as PhotoEntry
                        // An edited file whose path starts with ZANGI_EDIT is moved. The part
                        // after the first slash is appended to PathManager.INCOMING_DIR,
                        // editedPath is pointed at the result, and then the file is copied there
                        // and the old one deleted.
                        if (!TextUtils.isEmpty(photoEntry.editedPath)) {
                            if (photoEntry.editedPath!!.startsWith(ZANGI_EDIT)) {
                                val newName =
                                    photoEntry.editedPath!!.substring(photoEntry.editedPath!!.indexOf("/") + 1)
                                val newPath = PathManager.INCOMING_DIR + newName
                                val oldPath = photoEntry.editedPath
                                photoEntry.editedPath = newPath
                                val old = File(oldPath)
                                val newFile = File(newPath)
                                try {
                                    ZangiFileUtils.copyFile(old, newFile)
                                    old.delete()
                                } catch (e: IOException) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                }
                // Sending runs on MainApplication.mainExecutor and continues after finish() below.
                // The destination number is passed as params[0].
                sendAllItem()
                // Tells the conversation screen, if it still exists, to drop its reply view when
                // this screen returns.
                ConversationManager.conversationScreenRef?.get()?.isForceDeleteReplyView = true
                setResult(Activity.RESULT_OK)
                finish()
            }
            R.id.bottom_bar_cancle -> {
                hideKeyPad()
                onBackPressed()
            }
            // Done ends whichever mode is active. In draw mode, leaving through
            // changeViewsVisibilityFromDraw saves any pending strokes; otherwise the crop is cut
            // out and saved, and the crop UI is closed.
            R.id.done_draw_btn -> {
                if (isInDrawState) {
                    isInDrawState = false
                    menuActionBar?.findItem(R.id.draw_item)?.setIcon(R.drawable.unselected_menu_item_draw)
                    supportActionBar?.setDisplayHomeAsUpEnabled(true)
                    changeViewsVisibilityFromDraw(isInDrawState)
                } else {
                    onSaveBtnClicked()
                    changeViewsVisibilityFromCrop(false, true)
                    cropRect = null
                    isInCropState = false
                }
                // Both branches end with touch handling off on the image view and no listener on
                // the layout, so the page responds normally again.
                imageView?.setOnTouchEvent(false, false)
                drawingLayout?.setOnTouchListener(null)
            }
            // Cancel drops the edit in progress: all strokes in draw mode, or the rotation and
            // crop region in crop mode.
            R.id.cancel_draw_btn -> {
                if (isInDrawState) {
                    cancelDraw()
                } else {
                    cancelCrop()
                }
            }
            // Turns the image with -90 and maps the crop rectangle into the rotated bitmap so the
            // same region stays selected. The flag ignores further taps until it is cleared
            // outside this method.
            R.id.rotate_btn -> {

                if (isRotateInProgress) {
                    return
                }
                isRotateInProgress = true

                imageView?.removeHighlightView()
                bitmap = imageView?.rotateBitmap(-90)
                rotationAngel = imageView?.rotationAngel ?: 0
                setCropViewLayoutParams(true)

                // For a rotated bitmap of height H the new rectangle is: left = old top, top = H -
                // old right, right = left + old height, bottom = top + old width. Example: a
                // 1000x800 image with crop (100,80,900,720) becomes 800x1000, so H = 1000 and the
                // new crop is (80,100,720,900). The old top and H - old right are cut to whole
                // pixels.
                val top = cropRect?.top?.toInt() ?: 0

                val oldLeft = top.toFloat()
                val oldRight = ((bitmap?.height ?: 0) - (cropRect?.right ?: 0F)).toInt().toFloat()
                val oldTop = (cropRect?.height() ?: 0F) + oldLeft
                val oldBottom = oldRight + (cropRect?.width() ?: 0F)

                cropRect = RectF(
                    oldLeft,
                    oldRight,
                    oldTop,
                    oldBottom
                )

                // The highlight view is rebuilt from the new cropRect, because the old one was
                // removed before rotating.
                createHighlightView()
            }
        }
    }

    /**
     * Cuts the highlight view's rectangle out of the current bitmap, which is the rotated one if
     * the image was rotated. It then resets the image view's rotation and highlight views and
     * hands the result to saveEditImage to be written and shown. It does nothing without a
     * highlight view or a bitmap.
     */
    private fun onSaveBtnClicked() {

        cropView?.let {
            if (bitmap == null) {
                return
            }
            val croppedRect = it.cropRect ?: Rect()
            val result =
                Bitmap.createBitmap(bitmap!!, croppedRect.left, croppedRect.top, croppedRect.width(), croppedRect.height())
            imageView?.resetRotationAngel()

            if (result != null) {
                imageView?.setImageRotateBitmapResetBase(true)
                imageView?.highlightViews?.clear()
            }
            saveEditImage(result, false)
        }
    }

    override fun getMaxSelectionCount(): Int {
        return ProjectUtils.getMaxCountForSendMedia()
    }

    override fun setPagingEnable(enable: Boolean) {
        uiView?.mViewPager?.setPagingEnabled(enable)
    }

    /**
     * Enters crop mode on the current page. Touches go to the image view, its drawable's bitmap
     * becomes the source, the strip is hidden and the crop controls shown, then the highlight view
     * is built. The draw flags are cleared first so the two modes never overlap.
     */
    fun startCropping(animate: Boolean) {

        setTouchListenerMode(TouchListenerMode.CropMode)
        val drawable: BitmapDrawable? = (imageView?.drawable as BitmapDrawable?)
        isInDrawState = false
        isInWritheState = false
        isInCropState = true
        bitmap = drawable?.bitmap
        changeViewsVisibilityFromCrop(true, animate)
        createHighlightView()

    }

    /**
     * Skipped while the activity is finishing or when there is no bitmap. The image base is reset
     * before CropImageView.startBackgroundJob runs CreateHighlightViewRunnable with this activity
     * and handler.
     */
    private fun createHighlightView() {

        if (isFinishing) {
            return
        }
        if (bitmap == null) {
            return
        }
        imageView?.setImageRotateBitmapResetBase(true)
        CropImageView.startBackgroundJob(this, CreateHighlightViewRunnable(this), handler)
    }

    /**
     * Gives the highlight-view and crop runnables access to the activity's bitmap, cropRect and
     * image view.
     */
    inner class Cropper {
        val activity: ZangiImageEditActivity get() = this@ZangiImageEditActivity
        // Centers a crop rectangle of 4/5 of the image unless one is already set.
        fun makeDefault() {
            if (bitmap == null) {
                return
            }


            val hv = HighlightView(imageView)
            val width = bitmap?.width ?: 0
            val height = bitmap?.height ?: 0
            val imageRect = Rect(0, 0, width, height)

            // Example: a 1000x800 bitmap gives an 800x640 crop at (100,80), so the rectangle is
            // (100,80,900,720). Integer division truncates; width 999 gives a 799-wide crop at x =
            // 100.
            if (cropRect == null) {
                val cropWidth = width * 4 / 5
                val cropHeight = height * 4 / 5

                val x = (width - cropWidth) / 2

                val y = (height - cropHeight) / 2

                cropRect = RectF(x.toFloat(), y.toFloat(), (x + cropWidth).toFloat(), (y + cropHeight).toFloat())
            }

            // The highlight view gets the image view's unrotated matrix, the full bitmap bounds
            // and cropRect, and is then added to the image view.
            hv.setup(imageView?.unrotatedMatrix, imageRect, cropRect, false)
            imageView?.add(hv)
        }

        /**
         * Posts CropRunnable to the main-thread handler, so the crop runs after the current
         * message finishes.
         */
        fun crop() {
            handler.post(CropRunnable(this@Cropper))
        }

    }

    enum class TouchListenerMode {
        CropMode, DrawMode
    }

    /**
     * Finds the current page by its tag, VIEW_PAGE followed by the pager index (for example
     * "view_page_name2" for page 2), then its drawing_layout and image_view. Precondition: the
     * current page view must be attached, since the lookups are cast without a null check.
     */
    private fun setTouchListenerMode(touchListenerMode: TouchListenerMode) {

        drawingLayout = uiView?.mViewPager?.findViewWithTag<View>("$VIEW_PAGE${uiView?.mViewPager?.currentItem}")
            ?.findViewById<View>(R.id.drawing_layout) as RelativeLayout

        imageView = drawingLayout!!.findViewById<View>(R.id.image_view) as CropImageView
        when (touchListenerMode) {
            // Crop mode lets the image view handle touches itself; draw mode sends them to
            // mTouchListener on the layout.
            TouchListenerMode.CropMode -> {
                imageView!!.setOnTouchEvent(true, false)
                drawingLayout!!.setOnTouchListener(null)
            }
            TouchListenerMode.DrawMode -> {
                imageView!!.setOnTouchEvent(false, true)
                drawingLayout!!.setOnTouchListener(mTouchListener)
            }
        }
    }

    /**
     * state true shows the crop controls and false hides them. Paging is disabled while cropping
     * so swipes cannot change the page under the crop. On entry, pending strokes are saved first
     * so the crop works on an image that already includes them.
     */
    private fun changeViewsVisibilityFromCrop(state: Boolean, needToAnimate: Boolean) {


        uiView?.mViewPager?.setPagingEnabled(!state)

        if (state) {
            if (needToAnimate) {
                // The strip, gallery button and caption slide out, and the action bar hides, only
                // when needToAnimate is set.
                val slideUp = AnimationUtils.loadAnimation(this, R.anim.translate_anim_down)
                startViewAnimation(slideUp, state)
                supportActionBar?.hide()
            }

            if (menuActionBar != null) {
                menuActionBar!!.findItem(R.id.back_item)?.isVisible = false
            }
            if (menuActionBar != null) {
                menuActionBar!!.findItem(R.id.draw_item)?.setIcon(R.drawable.ic_brush)
            }
            uiView?.drawButtonsMenu?.visibility = View.VISIBLE
            uiView?.rotateImageBtn?.visibility = View.VISIBLE
            uiView?.bottomBar?.visibility = View.GONE
            if (needToSave) {
                needToSave = false
                saveEditImage(null, false)
            }
        } else {
            supportActionBar?.show()
            val slideUp = AnimationUtils.loadAnimation(this, R.anim.translate_anim_up)
            startViewAnimation(slideUp, state)

            uiView?.mDrawButtonsMenu?.visibility = View.GONE
            uiView?.rotateImageBtn?.visibility = View.GONE
            uiView?.bottomBar?.visibility = View.VISIBLE

            // Leaving crop mode takes the highlight view off the image view.
            imageView?.removeHighlightView()
        }
        // On entry a 60dp bottom margin may be added if the image is too tall; on exit all margins
        // are reset.
        setCropViewLayoutParams(state)

        uiView?.mColorPaletteSeekBar?.visibility = View.GONE
        uiView?.mStrokeWidthSeekBar?.visibility = View.GONE
        uiView?.mStrokeWidthShow?.visibility = View.GONE
    }

    /**
     * Shows or hides the drawing controls. On entry the UI's colour and width controls are set
     * from the current paint; on exit, pending strokes are saved and the undo item is hidden.
     */
    private fun changeViewsVisibilityFromDraw(state: Boolean) {


        uiView?.mViewPager?.setPagingEnabled(!state)

        if (state) {

            uiView?.colorPaletteSeekBar?.visibility = View.VISIBLE
            uiView?.strokeWidthSeekBar?.visibility = View.VISIBLE
            uiView?.strokeWidthShow?.visibility = View.VISIBLE
            uiView?.drawButtonsMenu?.visibility = View.VISIBLE
            uiView?.bottomBar?.visibility = View.GONE

            uiView?.setColorChange(uiView?.drawPaint?.color ?: Color.WHITE)
            // -1 is passed when no paint is available.
            uiView?.setStrokeWidthChange(uiView?.drawPaint?.strokeWidth?.toInt() ?: -1)

            val slideUp = AnimationUtils.loadAnimation(this, R.anim.translate_anim_down)
            startViewAnimation(slideUp, state)

        } else {

            uiView?.mColorPaletteSeekBar?.visibility = View.GONE
            uiView?.mStrokeWidthSeekBar?.visibility = View.GONE
            uiView?.mStrokeWidthShow?.visibility = View.GONE
            uiView?.mDrawButtonsMenu?.visibility = View.GONE
            uiView?.bottomBar?.visibility = View.VISIBLE

            val slideUp = AnimationUtils.loadAnimation(this, R.anim.translate_anim_up)
            startViewAnimation(slideUp, state)
            if (needToSave) {
                needToSave = false
                saveEditImage(null, false)
            }

            if (menuActionBar != null) {
                menuActionBar!!.findItem(R.id.back_item)?.isVisible = false
            }
        }
    }

    /**
     * Runs one animation on the strip, the gallery button and the current page's caption. Hiding
     * happens when the animation ends, so the views are seen sliding out; showing happens when it
     * starts, so they are seen sliding in.
     */
    private fun startViewAnimation(slideAnimation: Animation, hideView: Boolean) {

        val captionEditText = uiView?.mViewPager?.findViewWithTag<View>("$VIEW_PAGE${uiView?.mViewPager?.currentItem}")
            ?.let { it.findViewById<View>(R.id.description_edit_text) as EditText }
        slideAnimation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {

            }

            override fun onAnimationEnd(animation: Animation) {
                if (hideView){
                    uiView?.mRecyclerView?.visibility = View.GONE
                    uiView?.galleryButton?.visibility = View.GONE
                    captionEditText?.visibility = View.GONE
                }

            }

            override fun onAnimationStart(animation: Animation?) {
                if (!hideView) {
                    uiView?.mRecyclerView?.visibility = View.VISIBLE
                    isVisiblityGalleryButton()
                    captionEditText?.visibility = View.VISIBLE
                }
            }
        })
        uiView?.mRecyclerView?.startAnimation(slideAnimation)
        uiView?.galleryButton?.startAnimation(slideAnimation)
        captionEditText?.startAnimation(slideAnimation)

    }

    /**
     * The overlay takes the layout's size and shares the UI's paint. It is added as the newest
     * child, so it sits on top.
     */
    private fun createDrawingView(v: RelativeLayout): DrawingImageView {
        var drawingView = DrawingImageView(
            this,
            uiView?.drawPaint,
            ViewGroup.LayoutParams(v.width, v.height)
        )
        v.addView(drawingView)
        return drawingView
    }

    /**
     * Builds the UI, sets the window and status bar flags, restores either the saved state or the
     * intent extras, loads the selection and wires the adapters and listeners. A restored draw or
     * crop mode is shown by hiding the strip and gallery button directly.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uiView = ImageEditActivityUi(this).also {
            it.delegate = this
        }
        setContentView(uiView)

        supportActionBar?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                supportActionBar?.setBackgroundDrawable(null)
            } else {
                supportActionBar?.setBackgroundDrawable(null)
            }
        }

        // On KitKat the status bar is made translucent. From Lollipop the flag is cleared again
        // and a resource colour is set instead, while LAYOUT_STABLE and LAYOUT_FULLSCREEN keep the
        // layout running under the status bar.
        if (Build.VERSION.SDK_INT in Build.VERSION_CODES.KITKAT..Build.VERSION_CODES.KITKAT_WATCH) {
            setWindowFlag(
                this,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                true
            )
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){

            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN


        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setWindowFlag(
                this,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                false
            )
            window.statusBarColor = ContextCompat.getColor(MainApplication.mainContext, R.color.color_black_transparent_40)
        }

        val intent = intent

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Pan mode shifts the window up when the keyboard opens instead of resizing it, so the
            // pager keeps its size while a caption is typed.
            window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
            )
        }

        // Saved state wins over the intent. After recreation the destination, current page, mode
        // flags, strokes and paint colour come from the bundle, and the crop rect and rotation
        // only if crop mode was active.
        if (savedInstanceState != null) {
            setDestinationNumber(savedInstanceState.getString("DESTINATION_NUMBER_KEY"))
            setForGroup(savedInstanceState.getBoolean("IS_FOR_GROUP", false))
            mRecyclerViewLastPosition = savedInstanceState.getInt(CURRENT_VIEW_POSITION)
            isInDrawState = savedInstanceState.getBoolean(IN_DRAW_STATE)
            needToSave = savedInstanceState.getBoolean(NEED_TO_SAVE)
            drawingActionList = savedInstanceState.getParcelableArrayList(DRAWING_ACTION_LIST)
            uiView?.drawPaint?.color = savedInstanceState.getInt(STROKE_COLOR)

            isInCropState = savedInstanceState.getBoolean(IN_CROP_STATE)
            if (isInCropState) {
                cropRect = savedInstanceState.getParcelable<RectF>(CROP_RECT)
                rotationAngel = savedInstanceState.getInt(IMAGE_VIEW_ROTATION)
            }
        } else if (intent != null) {
            val data = intent.extras
            if (data != null) {
                setDestinationNumber(data.getString("DESTINATION_NUMBER_KEY"))
                setForGroup(data.getBoolean("IS_FOR_GROUP", false))
            }
        }
        // The selection is read from the shared GallerySelectedManager, not from the intent, so
        // the caller fills it before starting this screen.
        mSelectedItems.clear()
        mSelectedItems.addAll(GallerySelectedManager.gallerySelectedArray)

        // Only the first item is checked for a missing file, and only when it is an image model.
        if (mSelectedItems.isNotEmpty() && mSelectedItems[0] is ImageTransferModel) {
            checkFirstItemHasBitmap()
        }

        viewParAdapter = ImageEditPagerAdapter(mSelectedItems, this, mTouchListener)

        imageEditRecyclerAdapter = ImageEditRecyclerAdapter(this, mSelectedItems, -111)
        uiView?.mRecyclerView?.adapter = imageEditRecyclerAdapter
        uiView?.mViewPager?.adapter = viewParAdapter
        // Keeps up to three pages on each side of the current one alive.
        uiView?.mViewPager?.offscreenPageLimit = 3
        uiView?.mViewPager?.addOnPageChangeListener(onPageChangeListener)

        uiView?.galleryButton?.setOnClickListener(mClickListener)
        if (isInDrawState) {
            uiView?.colorPaletteSeekBar?.visibility = View.VISIBLE
            uiView?.strokeWidthSeekBar?.visibility = View.VISIBLE
            uiView?.strokeWidthShow?.visibility = View.VISIBLE
            uiView?.drawButtonsMenu?.visibility = View.VISIBLE
            uiView?.bottomBar?.visibility = View.GONE

            uiView?.mRecyclerView?.visibility = View.GONE
            uiView?.galleryButton?.visibility = View.GONE
            uiView?.mViewPager?.setPagingEnabled(false)
        } else if (isInCropState) {
            uiView?.mRecyclerView?.visibility = View.GONE
            uiView?.galleryButton?.visibility = View.GONE
            supportActionBar?.hide()
        }
        // The provider is stored in the companion and so is shared across instances. Starting it
        // is posted, so it runs after the content view is attached; the observer is set in
        // onResume and removed in onPause.
        keyboardHeightProvider = ZKeyboardHeightProvider(this, uiView)
        uiView?.post(KeyboardHeightStarter)
    }

    /**
     * When the picker returns OK, the whole selection is reloaded from GallerySelectedManager and
     * the new list is pushed to both adapters. The picker was started with
     * VIDEO_PICKER_REQUEST_CODE, which has the same value 1001, so this check matches it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == PHOTO_PICKER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val allSelectedItems: List<ImageVideoTransferModel> = GallerySelectedManager.gallerySelectedArray
            mSelectedItems.clear()
            mSelectedItems.addAll(allSelectedItems)
            imageEditRecyclerAdapter?.setListItems(mSelectedItems)
            viewParAdapter?.listAllItems = mSelectedItems
            imageEditRecyclerAdapter?.notifyDataSetChanged()
            viewParAdapter?.notifyDataSetChanged()
            isVisiblityGalleryButton()
        }
    }

    /**
     * Sets or clears the given flag bits and applies the attributes again; all other flags keep
     * their values.
     */
    private fun setWindowFlag(activity: Activity, bits: Int, on: Boolean) {
        val win = activity.window
        val winParams = win.attributes
        if (on) {
            winParams.flags = winParams.flags or bits
        } else {
            winParams.flags = winParams.flags and bits.inv()
        }
        win.attributes = winParams
    }

    /**
     * The menu is built again after recreation too, so the undo item and the draw icon are set
     * here from the restored stroke list and draw flag.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.edit_and_send_file_menu, menu)
        menuActionBar = menu
        if (drawingActionList != null && drawingActionList!!.size > 0) {
            if (menuActionBar != null) {
                menuActionBar!!.findItem(R.id.back_item)?.isVisible = true
            }
        }
        if (isInDrawState) {
            if (menuActionBar != null) {
                menuActionBar!!.findItem(R.id.draw_item)?.setIcon(R.drawable.selected_menu_item_draw)
            }
            if (supportActionBar != null) {
                supportActionBar?.setDisplayHomeAsUpEnabled(false)
            }
        }
        // Icons start from the first item.
        iconsVisibility(0)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Sets the menu items and strip visibility for the item at position, only outside draw and
     * crop mode. Crop and draw are offered only for photos whose file exists, never for videos. A
     * missing file also hides the strip and the gallery button.
     */
    private fun iconsVisibility(position: Int) {
        if (mSelectedItems.isNotEmpty() && !isInDrawState && !isInCropState) {
            val medModel = mSelectedItems[position]
            if (medModel.galleryObject is PhotoEntry) {
                val photoEntry = medModel.galleryObject as PhotoEntry
                if (!photoEntry.isFileExist) {
                    if (menuActionBar != null) {
                        menuActionBar!!.findItem(R.id.crop_item)?.isVisible = false
                    }
                    if (menuActionBar != null) {
                        menuActionBar!!.findItem(R.id.draw_item)?.isVisible = false
                    }
                    uiView?.galleryButton?.visibility = View.GONE
                    uiView?.mRecyclerView?.visibility = View.GONE
                } else {
                    if (menuActionBar != null) {
                        menuActionBar!!.findItem(R.id.crop_item)?.isVisible = true
                    }
                    if (menuActionBar != null) {
                        menuActionBar!!.findItem(R.id.draw_item)?.isVisible = true
                    }
                    isVisiblityGalleryButton()
                    uiView?.mRecyclerView?.visibility = View.VISIBLE
                }
            } else if (medModel.galleryObject is VideoEntry) {
                if (menuActionBar != null) {
                    menuActionBar!!.findItem(R.id.crop_item)?.isVisible = false
                }
                if (menuActionBar != null) {
                    menuActionBar!!.findItem(R.id.draw_item)?.isVisible = false
                }
                val videoEntry = medModel.galleryObject as VideoEntry
                if (!videoEntry.isFileExist) {
                    uiView?.galleryButton?.visibility = View.GONE
                    uiView?.mRecyclerView?.visibility = View.GONE
                } else {
                    isVisiblityGalleryButton()
                    uiView?.mRecyclerView?.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * The gallery button shows only outside crop and draw mode, and only when the strip does not
     * hold exactly 30 items.
     */
    private fun isVisiblityGalleryButton() {
        if (imageEditRecyclerAdapter!!.itemCount != 30 && !isInCropState && !isInDrawState) {
            uiView?.galleryButton?.visibility = View.VISIBLE
        } else {
            uiView?.galleryButton?.visibility = View.GONE
        }

    }

    /**
     * draw_item toggles draw mode. On entry the image is recentred if it sits at scale 1, the
     * page's layout starts receiving touches and the drawing controls slide in; a second tap
     * cancels the drawing.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.draw_item -> {
                if (isInDrawState) {
                    cancelDraw()
                } else {
                    handler.post {
                        if (imageView?.scale == 1f) {
                            imageView?.resetScale()
                            imageView?.center()
                        }
                        CountDownLatch(1).countDown()
                    }
                    setTouchListenerMode(TouchListenerMode.DrawMode)
                    isInDrawState = true
                    if (isInWritheState) {
                        isInWritheState = false
                    }
                    item.setIcon(R.drawable.selected_menu_item_draw)
                    if (supportActionBar != null) {
                        supportActionBar?.setDisplayHomeAsUpEnabled(false)
                    }
                    changeViewsVisibilityFromDraw(isInDrawState)
                }
            }
            R.id.crop_item -> startCropping(true)
            R.id.back_item -> backStep(item)
            // Up acts like the back button after hiding the keyboard.
            android.R.id.home -> {
                hideKeyPad()
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Undoes the last stroke by removing the top overlay child and the last DrawingAction
     * together, keeping the two in step. Child 0 is the image, so with only one child nothing is
     * removed.
     */
    private fun backStep(item: MenuItem) {
        if (!isInDrawState)
            return

        drawingLayout = uiView?.mViewPager?.findViewWithTag<View>("$VIEW_PAGE${uiView?.mViewPager?.currentItem}")
            ?.findViewById<View>(R.id.drawing_layout) as RelativeLayout

        val childCount = drawingLayout!!.childCount
        if (childCount - 1 > 0) {
            drawingLayout?.removeViewAt(childCount - 1)
        } else {
            return
        }

        try {
            drawingActionList?.removeAt((drawingActionList?.size ?: 0) - 1)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // With no strokes left the undo item is hidden and there is nothing to save.
        drawingActionList?.let {
            if (it.size == 0) {
                item.isVisible = false
                needToSave = false
            }
        }

    }

    /**
     * Drops every stroke on the current page. It removes all overlays above child 0 and clears the
     * list and needToSave before calling changeViewsVisibilityFromDraw, so leaving draw mode from
     * here saves nothing.
     */
    private fun cancelDraw() {
        imageView?.setOnTouchEvent(false, false)
        drawingLayout?.setOnTouchListener(null)
        isInDrawState = false
        if (menuActionBar != null) {
            menuActionBar!!.findItem(R.id.draw_item)?.setIcon(R.drawable.unselected_menu_item_draw)
        }
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        drawingLayout = uiView?.mViewPager?.findViewWithTag<View>("$VIEW_PAGE${uiView?.mViewPager?.currentItem}")
            ?.findViewById<View>(R.id.drawing_layout) as RelativeLayout

        val numChildren = drawingLayout!!.childCount
        if (numChildren > 1) {
            drawingLayout!!.removeViews(1, numChildren - 1)
        }

        drawingActionList?.let { it.clear() }
        needToSave = false
        supportActionBar?.show()
        changeViewsVisibilityFromDraw(isInDrawState)
    }

    /**
     * Leaves crop mode and turns the image back to 0 degrees by rotating 360 minus the current
     * angle; for example, at 270 it rotates by 90. The crop rect is dropped so the next crop
     * starts from the default.
     */
    private fun cancelCrop() {
        imageView?.setOnTouchEvent(false, false)
        drawingLayout?.setOnTouchListener(null)
        changeViewsVisibilityFromCrop(false, true)
        if (imageView == null || imageView!!.rotationAngel != 0) {
            imageView?.rotateBitmap(360 - (imageView?.rotationAngel ?: 0))
        }

        rotationAngel = imageView?.rotationAngel ?: 0
        cropRect = null
        isInCropState = false

    }

    /**
     * Saves the current page's image through SaveEditImageAsync: either its strokes drawn onto it,
     * or the given cropped bitmap. The overlay views are removed first because the task redraws
     * the strokes from drawingActionList onto the bitmap; numChildren is the count before removal.
     * Nothing happens if no layout is found.
     */
    private fun saveEditImage(bitmapToSave: Bitmap?, toClearBitmap: Boolean) {
        if (drawingLayout == null) {
            drawingLayout = uiView?.mViewPager?.findViewWithTag<View>("$VIEW_PAGE${uiView?.mViewPager?.currentItem}")
                ?.findViewById<View>(R.id.drawing_layout) as RelativeLayout?
        }

        var imageView: ImageView? = null

        if (drawingLayout != null) {
            imageView = drawingLayout!!.findViewById(R.id.image_view)
            var numChildren = drawingLayout!!.childCount
            if (numChildren > 1) {
                drawingLayout!!.removeViews(1, numChildren - 1)
            }
            // The task receives this same drawingActionList object, so its clear() also empties
            // the activity's list. The image view is passed through the execute() params.
            SaveEditImageAsync(this, bitmapToSave, toClearBitmap, numChildren, uiView?.mViewPager?.currentItem ?: -1, drawingActionList ?: ArrayList(), mSelectedItems, imageEditRecyclerAdapter!!).execute(
                this,
                imageView
            )
        }
    }

    /**
     * Hides the keyboard for the view that has focus; with no focused view it just returns.
     */
    private fun hideKeyPad() {
        val imm: InputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        val view: View = currentFocus ?: return
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun hideKeyPad(view: View?) {
        if (view != null) {
            val imm: InputMethodManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Clears every item's description. Files under TEMP_DIR are deleted only while needToDelete is
     * still set, which means the screen was left without confirming, opening the gallery or saving
     * state.
     */
    override fun onDestroy() {
        Log.d(TAG, "Destroy")
        for (medModel in mSelectedItems) {
            if (medModel.galleryObject is PhotoEntry) {
                val photoEntry = medModel.galleryObject as PhotoEntry
                photoEntry.description = ""
                if (needToDelete && photoEntry.path.startsWith(PathManager.TEMP_DIR)) {
                    File(photoEntry.path).delete()
                }
            } else {
                val videoEntry = medModel.galleryObject as VideoEntry
                videoEntry.description = ""
                if (needToDelete && videoEntry.path.startsWith(PathManager.TEMP_DIR)) {
                    File(videoEntry.path).delete()
                }
            }
        }
        super.onDestroy()

        keyboardHeightProvider?.close()
    }

    /**
     * With unsaved strokes the overlay views are removed; the strokes stay in drawingActionList,
     * and onResume hands them to the page adapter. Keyboard updates stop until onResume.
     */
    override fun onPause() {
        super.onPause()
        if (needToSave) {
            drawingLayout = getDrawingLayout()


            val numChildren = drawingLayout!!.childCount
            if (numChildren > 1) {
                drawingLayout?.removeViews(1, numChildren - 1)
            }

        }

        keyboardHeightProvider?.setKeyboardHeightObserver(null)

    }

    /**
     * needToDelete is cleared because a recreated instance reloads the same items and needs their
     * temp files.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        needToDelete = false
        outState.putString("DESTINATION_NUMBER_KEY", mDestinationNumber)
        outState.putBoolean("IS_FOR_GROUP", isFroGroup)
        outState.putInt(CURRENT_VIEW_POSITION, mRecyclerViewLastPosition)
        outState.putBoolean(IN_DRAW_STATE, isInDrawState)
        outState.putBoolean(NEED_TO_SAVE, needToSave)
        outState.putInt(STROKE_COLOR, uiView?.drawPaint?.color ?: Color.WHITE)
        // Rotation and crop rect are written only in crop mode, matching the restore in onCreate.
        outState.putParcelableArrayList(DRAWING_ACTION_LIST, drawingActionList as ArrayList<out Parcelable>?)

        outState.putBoolean(IN_CROP_STATE, isInCropState)
        if (isInCropState) {
            outState.putInt(IMAGE_VIEW_ROTATION, imageView?.rotationAngel ?: 0)
            outState.putParcelable(CROP_RECT, cropRect)
        }
    }

    /**
     * Gives the page adapter the restored strokes and mode for the saved page, then rebinds all
     * pages so the adapter can apply them.
     */
    override fun onResume() {
        super.onResume()
        if (drawingActionList != null && !drawingActionList!!.isEmpty()) {
            viewParAdapter?.setDrawingActionList(drawingActionList)
        }
        if (isInDrawState) {
            viewParAdapter?.setCurrentPagePosition(mRecyclerViewLastPosition)
            viewParAdapter?.setIsInDrawState(isInDrawState)
        }
        if (isInCropState) {
            viewParAdapter?.setCurrentPagePosition(mRecyclerViewLastPosition)
            viewParAdapter?.setIsInCropState(isInCropState)
        }

        isVisiblityGalleryButton()
        viewParAdapter?.notifyDataSetChanged()

        keyboardHeightProvider?.setKeyboardHeightObserver(this)
    }

    /**
     * In draw mode, back only cancels the drawing. Otherwise it plays the close-panel sound, posts
     * IMAGE_VIDEO_EDIT_ACTIVITY with an empty intent, and returns RESULT_OK with that intent
     * before finishing.
     */
    override fun onBackPressed() {
        if (isInDrawState) {
            cancelDraw()
        } else {
            Engine.getInstance().soundService.initClosePanelSound(R.raw.close_panel)
            Engine.getInstance().soundService.startClosePanelSound()
            val intent = Intent()
            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.IMAGE_VIDEO_EDIT_ACTIVITY, intent)
            setResult(Activity.RESULT_OK, intent)
            super.onBackPressed()
        }
    }

    /**
     * Lets the page adapter drop the gallery objects it has mapped from view tags.
     */
    override fun onStop() {
        super.onStop()
        viewParAdapter?.removeGalleryObjectMapFromTag()
    }

    /**
     * When toLongView is set, the change is posted so the image view has its measured height. If
     * the view is taller than the screen height minus 60dp, a 60dp bottom margin is added; for
     * example, on a 1920px screen where dpToPx(60) is 180, the limit is 1740px. Otherwise all
     * margins are set to 0. In both cases the view stays horizontally centred.
     */
    private fun setCropViewLayoutParams(toLongView: Boolean) {
        if (toLongView) {
            imageView?.post(object : Runnable {
                override fun run() {
                    val viewParams = ViewGroup.MarginLayoutParams(imageView?.layoutParams)
                    val display = windowManager.defaultDisplay
                    val size = Point()
                    display.getSize(size)
                    if (imageView?.height ?: 0 > size.y - ProjectUtils.dpToPx(60)) {
                        viewParams.setMargins(ProjectUtils.dpToPx(0), ProjectUtils.dpToPx(0), ProjectUtils.dpToPx(0), ProjectUtils.dpToPx(60))
                    }
                    val layoutParams = RelativeLayout.LayoutParams(viewParams)
                    layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
                    imageView?.layoutParams = layoutParams
                }
            })
        } else {
            val viewParams = ViewGroup.MarginLayoutParams(imageView?.layoutParams)
            viewParams.setMargins(ProjectUtils.dpToPx(0), ProjectUtils.dpToPx(0), ProjectUtils.dpToPx(0), ProjectUtils.dpToPx(0))
            val layoutParams = RelativeLayout.LayoutParams(viewParams)
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
            imageView?.layoutParams = layoutParams
        }
    }

    private fun getDrawingLayout(): RelativeLayout {
        val drawingLayout = uiView?.mViewPager?.findViewWithTag<View>("$VIEW_PAGE${uiView?.mViewPager?.currentItem}")
            ?.findViewById<View>(R.id.drawing_layout) as RelativeLayout

        return drawingLayout
    }

    /**
     * Saves one page in the background. execute() runs it on the serial executor, which the
     * confirm path relies on. The progress dialog is created in the constructor on the UI thread
     * and dismissed in onPostExecute.
     */
    private class SaveEditImageAsync(context: Context, internal var bitmap: Bitmap?, internal var toClearBitmap: Boolean?, internal var childCount: Int, internal var currentPosition: Int, private val drawingActionList: List<DrawingAction>, private val mSelectItems: List<ImageVideoTransferModel>, private val imageEditRecyclerAdapter: ImageEditRecyclerAdapter) :
        AsyncTask<Any, Void, Any?>() {
        internal var path: String? = null
        internal var bitmapToSave: Bitmap? = null
        /**
         * ProgressDialog.show already displays the dialog; onPreExecute shows it again.
         */
        internal var dialog: ProgressDialog = ProgressDialog.show(context, null, context.resources.getString(R.string.please_wait), true, false)

        init {
            bitmapToSave = bitmap
        }

        override fun onPreExecute() {
            super.onPreExecute()
            dialog.show()
        }

        /**
         * For an image model: with no bitmap given, it loads the edited file, or the original if
         * there is none, scaled with IMAGE_MAX_SIZE. It then makes the bitmap mutable, draws the
         * strokes onto it, writes it and points the model at the new file. params[0] is the
         * Context.
         */
        override fun doInBackground(vararg params: Any?): Any? {
            if (mSelectItems[currentPosition] is ImageTransferModel) {
                val photoEntry: PhotoEntry = mSelectItems[currentPosition].galleryObject as PhotoEntry
                if (bitmapToSave == null) {
                    try {
                        bitmapToSave = ZangiFileUtils.scaleImage(
                            if (!TextUtils.isEmpty(photoEntry.editedPath)) photoEntry.editedPath else photoEntry.path,
                            IMAGE_MAX_SIZE
                        )
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

                if (bitmapToSave != null && !bitmapToSave!!.isMutable) {
                    Log.d(TAG, "not mutable")
                    bitmapToSave = ZangiFileUtils.convertBitmapToMutable(bitmapToSave)
                }

                if (drawingActionList.isNotEmpty()) {
                    bitmapToSave = DrawingImageView.drawByCanvasOnBitmap(params[0] as Context, bitmapToSave, drawingActionList)
                    (drawingActionList as MutableList).clear()
                }

                // The part of the path after the first slash is reused only if it starts with
                // ZANGI_EDIT; otherwise getUniqueImageName makes a new name.
                var initialName = photoEntry.path.substring(photoEntry.path.indexOf("/") + 1)
                if (!initialName.startsWith(ZANGI_EDIT)) {
                    initialName = getUniqueImageName()
                }

                path = saveBitmap(bitmapToSave, initialName, toClearBitmap ?: false)
                (mSelectItems[currentPosition] as ImageTransferModel).takeIf { path != null }?.let {
                    it._remove()
                    it.removed = false
                    it.imageUrl = path
                    it.transferBean = null
                    val galleryObject = it.galleryObject as PhotoEntry
                    galleryObject.editedPath = path
                    // The model gets the new file and a fresh msgId derived from the current time,
                    // and is prepared before the save ends, so a send after it finds it ready.
                    it.msgId = "msgId" + System.currentTimeMillis()
                    it.prepare()
                }
            }
            // params[1] is the ImageView passed to execute(). It is handed through to onPostExecute,
            // which runs on the UI thread and is the only place the view is touched.
            return params[1]
        }

        /**
         * Runs on the UI thread: shows the saved bitmap on the page, refreshes that thumbnail and
         * closes the dialog.
         */
        override fun onPostExecute(result: Any?) {
            super.onPostExecute(result)
            val imageView: ImageView = result as ImageView

            imageView.setImageBitmap(bitmapToSave)
            bitmap = bitmapToSave

            imageEditRecyclerAdapter.notifyItemChanged(currentPosition)


            dialog.dismiss()
        }
    }

    /**
     * Sends each video as its own message to params[0], with its description and the current reply
     * target. A null group flag counts as false.
     */
    private class SendVideoMessageAsync(private val list: List<VideoEntry>, private val isForGroup: Boolean?) : AsyncTask<String, String, Void>() {
        override fun doInBackground(vararg params: String?): Void? {
            for (videoEntry in list) {
                val message = ZangiMessagingService.generateVideoMessage(
                    params[0],
                    AppUserManager.userEmail,
                    videoEntry.path,
                    videoEntry.description,
                    isForGroup ?: false
                )
                Engine.getInstance().messagingService.sendFile(message, ConversationManager.mReplyMessage)
            }
            return null
        }
    }

    /**
     * Posted to the UI thread from the send tasks, since the Toast is made there.
     */
    private inner class MissingFileRunnable(val context: Context) : Runnable {
        override fun run() {
            Toast.makeText(context, R.string.file_does_not_exists, Toast.LENGTH_LONG).show()
        }
    }

    private inner class SeperatedMissingFileRunnable(val context: Context) : Runnable {
        override fun run() {
            Toast.makeText(context, R.string.file_does_not_exists, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Sends the selection through each model's createMessageToDBAndSendFile. Any model whose
     * transfer file is missing is skipped and reported, and afterwards GallerySelectedManager is
     * emptied.
     */
    inner class SendAllItemsAsync(
        private val list: List<ImageVideoTransferModel>,
        private val isForGroup: Boolean,
        val context: Context
    ) : AsyncTask<String, String, Void>() {
        override fun doInBackground(vararg params: String?): Void? {
            for (medModel in list) {
                val file = File(medModel.transferBean?.fileUrl)
                if (!file.exists()) {
                    runOnUiThread(MissingFileRunnable(context))
                    continue
                }
                // Each item is linked to the message being replied to, if there is one.
                medModel.replyId = ConversationManager.mReplyMessage?.msgId
                medModel.createMessageToDBAndSendFile()
            }
            GallerySelectedManager.clearAll()

            return null
        }
    }

    /**
     * Used when the UI asks for each item to be sent as a separate message. Photos use the edited
     * file if there is one, videos their original path, and each goes to params[0] with its
     * description.
     */
    @SuppressLint("StaticFieldLeak")
    inner class SendAllItemsAsyncWithSeperated(
        private val list: List<ImageVideoTransferModel>,
        private val isForGroup: Boolean,
        val context: Context
    ) : AsyncTask<String, String, Void>() {
        override fun doInBackground(vararg params: String?): Void? {
            for (medModel in list) {
                if (medModel is ImageTransferModel) {
                    val photoEntry = medModel.galleryObject as PhotoEntry
                    val imagePath = if (!TextUtils.isEmpty(photoEntry.editedPath)) photoEntry.editedPath else photoEntry.path
                    val message = ZangiMessagingService.generateImageMessage(
                        params[0],
                        AppUserManager.userEmail,
                        imagePath,
                        photoEntry.description,
                        isForGroup
                    )
                    val f = File(message.filePath)
                    if (!f.exists()) {
                        runOnUiThread(SeperatedMissingFileRunnable(context))
                        continue
                    }
                    // As in SendAllItemsAsync, a missing file triggers the toast, and the
                    // message is skipped.
                    Engine.getInstance().messagingService.sendFile(message, ConversationManager.mReplyMessage)

                } else {
                    val videoEntry = medModel.galleryObject as VideoEntry
                    val message = ZangiMessagingService.generateVideoMessage(
                        params[0],
                        AppUserManager.userEmail,
                        videoEntry.path,
                        videoEntry.description,
                        isForGroup
                    )
                    Engine.getInstance().messagingService.sendFile(message, ConversationManager.mReplyMessage)
                }


            }

            return null
        }
    }

    /**
     * Chooses the send task from the UI's sendAsSingleMessage setting. Both tasks run on
     * MainApplication.mainExecutor, not on the serial executor used for saving.
     */
    private fun sendAllItem() {
        if (uiView?.sendAsSingleMessage == true) {
            SendAllItemsAsyncWithSeperated(
                mSelectedItems,
                isFroGroup,
                this@ZangiImageEditActivity
            ).executeOnExecutor(MainApplication.mainExecutor, getDestinationNumber())
        } else {
            SendAllItemsAsync(
                mSelectedItems,
                isFroGroup,
                this@ZangiImageEditActivity
            ).executeOnExecutor(MainApplication.mainExecutor, getDestinationNumber())
        }
    }

    /**
     * Marks the first item as missing when its file does not exist; it never sets the flag back to
     * true. iconsVisibility reads this flag.
     */
    private fun checkFirstItemHasBitmap() {
        val galleryObject = mSelectedItems[0].galleryObject

        if (galleryObject is PhotoEntry) {
            val file = File(galleryObject.path)
            if (!file.exists()) {
                galleryObject.isFileExist = false
            }
        } else if (galleryObject is VideoEntry) {
            val file = File(galleryObject.path)
            if (!file.exists()) {
                galleryObject.isFileExist = false
            }
        }
    }

    /**
     * Any positive height counts as open. The flag is static, so all instances share it.
     */
    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        isKeypadOpened = height > 0
    }

    /**
     * This screen keeps no selection of its own through GalleryScreenManager; these overrides
     * return false, zero or null, or do nothing.
     */
    override fun addSelectedImage(_photoEntry: PhotoEntry): Boolean {
        return false
    }

    override fun addSelectedVideo(_videoEntry: VideoEntry): Boolean {
        return false
    }

    override fun back() {}

    override fun clearAllSelectedItems() {}

    override fun getAllSelectedItemsCount(): Int {
        return 0
    }

    override fun getDestinationType(): DestinationType? {
        return null
    }

    override fun getSelectedImages(): List<ImageVideoTransferModel>? {
        return null
    }

    override fun getSelectedImagesCount(): Int {
        return 0
    }

    override fun getSelectedVideos(): List<VideoTransferModel>? {
        return null
    }

    override fun getSelectedVideosCount(): Int {
        return 0
    }

    override fun goBackFirstScreen() {}

    override fun isContainsGalleryObject(objectType: ObjectType): Boolean {
        return false
    }

    override fun registerUpdateEvent(_listener: SelectionChangeListener) {}

    override fun removeSelectedImage(_photoEntry: ObjectType) {}

    override fun removeSelectedVideo(_videoEntry: VideoEntry) {}

    override fun setActionBarTitle(titleRes: Int) {}

    override fun setActionBarTitle(_title: CharSequence) {}

    override fun setBottomSelectionViewVisibility(visible: Boolean) {}

    override fun setDestinationType(_destinationType: DestinationType) {}

    override fun show(_workType: WorkType, _additionalArgs: HashMap<AdditionalSettingsKeys, Any>) {}

    override fun unregisterUpdateEvent(_listener: SelectionChangeListener) {}

    companion object {
        /**
         * Static state: it survives activity recreation and is shared by all instances.
         */
        private var isKeypadOpened = false
        var keyboardHeightProvider: ZKeyboardHeightProvider? = null

        private val TAG: String? = ZangiImageEditActivity::class.java.canonicalName
        /**
         * Tag prefix of the pages; the page at index n is found by VIEW_PAGE followed by n.
         */
        var VIEW_PAGE = "view_page_name"
        /**
         * Prefix of the names given to edited images. A file whose name after the first slash
         * starts with it is reused on save and moved on confirm.
         */
        var ZANGI_EDIT = "Zangi_Editor"
        private const val CURRENT_VIEW_POSITION = "CURRENT_VIEW_POSITION"
        private const val DRAWING_ACTION_LIST = "DRAWING_ACTION_LIST"
        private const val STROKE_COLOR = "STROKE_COLOR"
        private const val IN_DRAW_STATE = "IN_DRAW_STATE"
        private const val IN_CROP_STATE = "IN_CROP_STATE"
        private const val CROP_RECT = "CROP_RECT"
        private const val IMAGE_VIEW_ROTATION = "IMAGE_VIEW_ROTATION"
        private const val NEED_TO_SAVE = "NEED_TO_SAVE"
        /**
         * Size limit passed to ZangiFileUtils.scaleImage when a page's image is loaded for saving.
         */
        val IMAGE_MAX_SIZE = 1920
        private const val PHOTO_PICKER_REQUEST_CODE = 1001
        private const val VIDEO_PICKER_REQUEST_CODE = 1001

        /**
         * Builds ZANGI_EDIT plus digits plus ".jpg" from the current time in milliseconds,
         * dropping the first three digits and the last one. For example, "1234567890123" gives
         * "Zangi_Editor456789012.jpg". Two times that differ only in the last digit give the same
         * name.
         */
        private fun getUniqueImageName(): String {
            val timeStamp = System.currentTimeMillis().toString()
            val imageFileName = timeStamp.substring(3, timeStamp.length - 1)
            return ZangiImageEditActivity.ZANGI_EDIT + imageFileName + ".jpg"
        }

        /**
         * Writes bitmap to TEMP_DIR + fileName, deleting any file of that name first, then may
         * copy it to the device gallery depending on the "AUSTOSAVE_SETTINGS" setting, which
         * defaults to true. It returns the path, or null when bitmap is null or an IOException
         * occurs. recycle is passed on to writeBitmapToFile.
         */
        private fun saveBitmap(bitmap: Bitmap?, fileName: String, recycle: Boolean): String? {
            var imageUrl: String? = null
            if (bitmap != null) {
                var file = File(PathManager.TEMP_DIR + fileName)
                try {
                    if (file.exists()) file.delete()
                    ZangiFileUtils.writeBitmapToFile(PathManager.TEMP_DIR + fileName, bitmap, recycle)
                    val savedPath = PathManager.TEMP_DIR + fileName
                    FileTransferGalleryHelper.saveImageToGalleryIfNeeded(
                        ZangiEngine.getInstance().configurationService.getBoolean(
                            "AUSTOSAVE_SETTINGS", true
                        ), null, savedPath
                    )
                    imageUrl = savedPath
                } catch (e: IOException) {
                    Log.e(TAG, "e = $e")
                }
            }
            return imageUrl
        }
    }

}
