/*
 * Supplies the pages of a ViewPager that previews each picked photo or video with an editable
 * caption. instantiateItem builds a SelectedToEditImageLayout or SelectedToEditVideoLayout for
 * each model, stores it in holderMap under its position, and attaches caption watchers that copy
 * the text into both the model and its gallery entry. In group conversations each gallery object
 * is paired with a GroupMemberTagChooseViewController kept in that class's shared static map. The
 * delegate callbacks find the page at currentScrolledPagePosition and forward the event to that
 * page's controller. Photos are decoded on MainApplication.mainExecutor and shown through
 * mainHandler, where the crop or draw state set earlier by the activity is replayed on the current
 * page.
 */
package com.zalrebex.project.screens.sms.gallery.imageedit

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.media.ExifInterface
import android.os.Build
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.RelativeLayout

import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.bottomPanel.GroupMemberTagChooseViewController
import com.zalrebex.project.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.project.core.FileWorker.VideoTransferModel
import com.zalrebex.project.core.enums.ObjTypesEnum
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.GroupMemberTagChooseViewControllerDelegate
import com.zalrebex.project.screens.sms.gallery.ZangiImageEditActivity
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.project.screens.sms.gallery.model.VideoEntry
import com.zalrebex.project.screens.ui.SelectedToEditImageLayout
import com.zalrebex.project.screens.ui.SelectedToEditVideoLayout
import com.zalrebex.project.screens.widget.PasteEditText

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.HashMap

class ImageEditPagerAdapter : PagerAdapter, GroupMemberTagChooseViewControllerDelegate, PasteEditText.PasteEditTextDelegate {
    private lateinit var mTouchListener: View.OnTouchListener

    private lateinit var mContext: ZangiImageEditActivity
    /**
     * Page source for the mixed photo/video constructor. getCount and getItem dereference it with
     * !!, so it must be non-null before the pager asks for pages; the video-list constructor
     * leaves it null.
     */
    var listAllItems: List<ImageVideoTransferModel>? = null
    private var listItemsVideo: List<VideoEntry>? = null
    private var listItems: List<PhotoEntry>? = null

    private var mediaController: MediaController? = null

    /**
     * Maps a page position to the page view built for it. instantiateItem fills it and destroyItem
     * does not remove entries, so a rebuilt position simply overwrites its old view.
     */
    val holderMap: MutableMap<Int, RelativeLayout> = HashMap()

    private var bul = 0
    private lateinit var inflater: LayoutInflater

    /**
     * Read only inside instantiateItem, together with isInCropState and isInDrawState, to pick the
     * one page whose caption is hidden and whose drawing or cropping is replayed.
     */
    private var currentPagePosition : Int = 0
    /**
     * Every instantiateItem call overwrites this with the caption field of the page it builds, so
     * it holds the most recently built page, which need not be the visible one.
     */
    var description: PasteEditText? = null

    private var isInCropState : Boolean = false
    private var isInDrawState : Boolean = false
    private var drawingActionList : List<DrawingAction>? = null
    /**
     * Like description, this holds the container of the most recently built photo page.
     */
    private var fileNotFoundContainer: LinearLayout? = null

    /**
     * Key into holderMap and listAllItems for cursorIsMoved, didPickMemberForTag and
     * groupMembersTagChooseViewDataSourceChanged; the caller must keep it equal to the page on
     * screen, or those callbacks act on another page.
     */
    var currentScrolledPagePosition = 0

    /**
     * Video-list constructor: keeps the entries and bul and takes a LayoutInflater from the
     * activity; listAllItems stays null here.
     */
    constructor(
        listItemsVideo: List<VideoEntry>?,
        mContext: ZangiImageEditActivity,
        mTouchListener: View.OnTouchListener,
        bul: Int
    ) : super() {
        this.listItemsVideo = listItemsVideo
        this.mContext = mContext
        this.mTouchListener = mTouchListener
        this.bul = bul
        this.inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    /**
     * Constructor for mixed photo and video models; bul is fixed to -111.
     */
    constructor(listAllItems: List<ImageVideoTransferModel>?, _context: ZangiImageEditActivity, _mTouchListener: View.OnTouchListener) : super() {
        this.listAllItems = listAllItems
        this.mContext = _context
        this.mTouchListener = _mTouchListener
        this.bul = -111
    }

    fun setCurrentPagePosition(currentPagePosition: Int) {
        this.currentPagePosition = currentPagePosition
    }

    fun setIsInCropState(isInCropState: Boolean) {
        this.isInCropState = isInCropState
    }

    fun setIsInDrawState(isInDrawState: Boolean) {
        this.isInDrawState = isInDrawState
    }

    /**
     * These setters only store values. Existing pages do not change until the pager builds them
     * again, which notifyDataSetChanged triggers for every page because getItemPosition returns
     * POSITION_NONE.
     */
    fun setDrawingActionList(drawingActionList: List<DrawingAction>?) {
        this.drawingActionList = drawingActionList
    }

    /**
     * Does nothing without a current conversation or outside a group. It looks up the controller
     * already registered for the model's gallery object and binds it to the page layout and its
     * caption field with this adapter as delegate; if no controller is registered, the safe call
     * skips it.
     */
    private fun configureGroupMemberTagChooseViewController(model: ImageVideoTransferModel?, position: Int) {
        val currentConversation = ConversationManager.currentConversation ?: return

        if (currentConversation.isGroup() == false) {
            return
        }
        // The class of the stored page decides which caption field is handed to the controller:
        // descriptionEditText for photos, descriptionEditTextVideo for videos.
        val holderIsImage = holderMap[position] is SelectedToEditImageLayout

        if (holderIsImage) {
            val selectedToEditImageLayout = holderMap[position] as SelectedToEditImageLayout
            GroupMemberTagChooseViewController.map[model?.galleryObject]?.configureGroupMemberTagChooseViewController(selectedToEditImageLayout, currentConversation, selectedToEditImageLayout.descriptionEditText, this)
        } else {
            val holderIsVideo = holderMap[position] is SelectedToEditVideoLayout
            if (holderIsVideo) {
                val selectedToEditVideoLayout = holderMap[position] as SelectedToEditVideoLayout
                GroupMemberTagChooseViewController.map[model?.galleryObject]?.configureGroupMemberTagChooseViewController(selectedToEditVideoLayout, currentConversation, selectedToEditVideoLayout.descriptionEditTextVideo, this)
            }
        }
    }

    /**
     * Turns the EXIF orientation into degrees: ROTATE_90 gives 90, ROTATE_180 gives 180,
     * ROTATE_270 gives 270. A missing tag defaults to NORMAL, and NORMAL, mirrored values and any
     * exception (for example an unreadable file) all give 0.
     */
    fun getCameraPhotoOrientation(imagePath: String): Int {
        var rotate = 0
        try {
            val imageFile = File(imagePath)
            val exif = ExifInterface(imageFile.absolutePath)
            val orientation = exif.getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL
            )

            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_270 -> rotate = 270
                ExifInterface.ORIENTATION_ROTATE_180 -> rotate = 180
                ExifInterface.ORIENTATION_ROTATE_90 -> rotate = 90
            }

            Log.i("RotateImage", "Exif orientation: $orientation")
            Log.i("RotateImage", "Rotate value: $rotate")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return rotate
    }

    /**
     * Registers a fresh controller for the model's gallery object and replaces any existing one.
     * With a null model or gallery object, only the null-keyed entry is removed and nothing is
     * added.
     */
    private fun createGalleryObjectMapFromTag(model: ImageVideoTransferModel?, position: Int) {
        val objectGroupMemberTagChooseViewController = GroupMemberTagChooseViewController(
            R.color.transparent_action_bar_color,
            R.color.transparent_color,
            R.color.color_white
        )
        val map = GroupMemberTagChooseViewController.map
        if (map.containsKey(model?.galleryObject)) {
            map.remove(model?.galleryObject)
        }
        model?.galleryObject?.let { map[it] = objectGroupMemberTagChooseViewController }
    }

    /**
     * Caption-cursor callback, forwarded to the controller of the page at
     * currentScrolledPagePosition. The !! requires a current conversation, and pages whose layout
     * has no model are skipped.
     */
    override fun cursorIsMoved() {
        val currentConversation = ConversationManager.currentConversation!!

        if (currentConversation.isGroup == false) {
            return
        }

        val holderIsImage = holderMap[currentScrolledPagePosition] is SelectedToEditImageLayout

        if (holderIsImage) {
            val selectedToEditImageLayout = holderMap[currentScrolledPagePosition] as? SelectedToEditImageLayout
                    ?: return

            if (selectedToEditImageLayout.model != null) {
                GroupMemberTagChooseViewController.map[selectedToEditImageLayout.model?.galleryObject]?.cursorIsMoved()
            }
        } else {
            val holderIsVideo = holderMap[currentScrolledPagePosition] is SelectedToEditVideoLayout

            if (holderIsVideo) {
                val selectedToEditVideoLayout = holderMap[currentScrolledPagePosition] as? SelectedToEditVideoLayout
                        ?: return

                if (selectedToEditVideoLayout.model != null) {
                    GroupMemberTagChooseViewController.map[selectedToEditVideoLayout.model?.galleryObject]?.cursorIsMoved()
                }
            }
        }

    }

    /**
     * The object is the RelativeLayout that instantiateItem returned; only the view is detached
     * and the holderMap entry stays.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as RelativeLayout)
    }

    /**
     * Stores the text with the picked member tag as the caption of the model at
     * currentScrolledPagePosition. List.get throws if that position is outside listAllItems.
     */
    override fun didPickMemberForTag(text: Editable) {
        val currentConversation = ConversationManager.currentConversation!!

        if (currentConversation.isGroup == false) {
            return
        }
        listAllItems?.get(currentScrolledPagePosition)?.caption = text.toString()
    }

    override fun getCount(): Int {
        return listAllItems!!.size
    }

    fun getItem(position: Int): Any {
        return listAllItems!![position]
    }

    /**
     * Reporting every page as gone makes notifyDataSetChanged destroy and rebuild all pages, which
     * is how new crop, draw and caption state reaches pages that already exist.
     */
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }

    /**
     * Recomputes the tag chooser's frame from the current page layout and its model, then
     * invalidates the layout so the chooser is redrawn at the new size when its data changes.
     */
    override fun groupMembersTagChooseViewDataSourceChanged() {
        val currentConversation = ConversationManager.currentConversation!!

        if (currentConversation.isGroup == false) {
            return
        }

        val holderIsImage = holderMap[currentScrolledPagePosition] is SelectedToEditImageLayout

        if (holderIsImage) {
            val selectedToEditImageLayout = holderMap[currentScrolledPagePosition] as? SelectedToEditImageLayout
                    ?: return

            if (selectedToEditImageLayout.model != null) {
                GroupMemberTagChooseViewController.map[selectedToEditImageLayout.model!!.galleryObject]?.frame = selectedToEditImageLayout.getGroupMemberTagChooseViewFrame(selectedToEditImageLayout.model!!)
                selectedToEditImageLayout.invalidate()
            }
        } else {
            val holderIsVideo = holderMap[currentScrolledPagePosition] is SelectedToEditVideoLayout
            if (holderIsVideo) {
                val selectedToEditVideoLayout = holderMap[currentScrolledPagePosition] as? SelectedToEditVideoLayout
                if (selectedToEditVideoLayout?.model != null) {
                    GroupMemberTagChooseViewController.map[selectedToEditVideoLayout.model?.galleryObject]?.frame = selectedToEditVideoLayout.getGroupMemberTagChooseViewFrame(selectedToEditVideoLayout.model!!)
                    selectedToEditVideoLayout.invalidate()
                }
            }
        }
    }

    /**
     * Each model must be a VIDEO_ENTRY or a PHOTO_ENTRY. For any other type nothing is stored in
     * holderMap, and the final !! throws.
     */
    @SuppressLint("ClickableViewAccessibility", "CheckResult")
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val model = getItem(position) as ImageVideoTransferModel
        if(model.galleryObject!!.getType() == ObjTypesEnum.VIDEO_ENTRY) {
            val selectedView = SelectedToEditVideoLayout(mContext)
            // Stored before configuration so that configureGroupMemberTagChooseViewController at
            // the end finds this page.
            holderMap[position] = selectedView
            selectedView.model = model
            val videoEntry = model.galleryObject as VideoEntry

            description = selectedView.descriptionEditTextVideo
            description?.setText(model.caption)

            mediaController = MediaController(mContext)

            // A WeakReference, so the caption field does not hold a strong reference to the
            // adapter.
            selectedView.descriptionEditTextVideo.delegate = WeakReference(this)

            // Whether the file exists decides between a playable preview and the not-found
            // container; videoEntry.path must be non-null.
            val videoFile: File  =  File(videoEntry?.path!!)
            if (videoFile.exists()){
                videoEntry?.setFileExist(true)
                // Keeps the caption on the model and on the VideoEntry in step on each edit. In
                // groups it also tells the tag controller so member suggestions follow the typing.
                selectedView.descriptionEditTextVideo.addTextChangedListener(object : TextWatcher{
                    override fun afterTextChanged(s: Editable) {
                        videoEntry.description = s.toString()
                        model.caption = s.toString()
                        val currentConversation = ConversationManager.currentConversation!!

                        if (currentConversation.isGroup) {
                            GroupMemberTagChooseViewController.map[model.galleryObject]?.textChanged()
                        }
                        selectedView.requestLayout()
                    }
                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    }
                })

                // A newly created VideoView is not playing, so the play button is shown at first.
                if (!selectedView.videoView.isPlaying()) {
                    selectedView.playButtonVideoView.visibility = View.VISIBLE
                }
                selectedView.videoView.setVideoPath(videoEntry?.path)
                // Clears the thumbnail background so it no longer covers the playing video, then
                // attaches the shared MediaController and hides the play button before starting
                // playback.
                selectedView.playButtonVideoView.setOnClickListener {
                    setVideoBackground(null, selectedView)
                    selectedView.videoView.setMediaController(mediaController)
                    selectedView.playButtonVideoView.visibility = View.GONE
                    val f = File(videoEntry?.path)
                    if (!f.exists()) {
                        selectedView.videoView.setVideoPath(videoEntry?.path)
                    }
                    selectedView.videoView.start()
                }
                // Loads the MINI_KIND thumbnail by MediaStore id (videoId must be non-null). It is
                // shown as the background until play is pressed and shown again when playback
                // completes.
                val bmThumbnail = MediaStore.Video.Thumbnails.getThumbnail(mContext.contentResolver, videoEntry?.videoId!!.toLong(), MediaStore.Video.Thumbnails.MINI_KIND, null)
                setVideoBackground(bmThumbnail, selectedView)
                setVideoCompleteListener(bmThumbnail, selectedView)

            } else {
                // A missing video hides both the caption and the player container and shows the
                // not-found container.
                videoEntry?.setFileExist(false)
                selectedView.descriptionEditTextVideo.setVisibility(View.GONE)
                selectedView.filExistContainer.setVisibility(View.GONE)
                selectedView.fileNotFoundContainer!!.visibility = View.VISIBLE
            }
            container.addView(selectedView)
        } else if (model.galleryObject!!.getType() == ObjTypesEnum.PHOTO_ENTRY) {
            val selectedView = SelectedToEditImageLayout(mContext)
            holderMap[position] = selectedView
            selectedView.model = model
            val imageView = selectedView.imageView
            imageView?.delegate = mContext
            description = selectedView.descriptionEditText
            description?.delegate = WeakReference(this@ImageEditPagerAdapter)
            fileNotFoundContainer = selectedView.fileNotFoundContainer
            val drawingLayout = selectedView.drawingLayout

            if (description != null) {
                val photoEntry = model.galleryObject as PhotoEntry
                description?.setText(model.caption)
                description?.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(editable: Editable) {
                        model.caption = editable.toString()
                        photoEntry.description = editable.toString()
                        val currentConversation = ConversationManager.currentConversation!!

                        if (currentConversation.isGroup) {
                            GroupMemberTagChooseViewController.map[model.galleryObject]?.textChanged()
                        }
                        selectedView.requestLayout()
                    }

                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                    }
                })
            }
            // The caption stays hidden only on the current page, and only while cropping or
            // drawing.
            if ((isInDrawState || isInCropState) && currentPagePosition == position) {
                description?.setVisibility(View.INVISIBLE)
            }
            val photoEntry = model.galleryObject as PhotoEntry
            // The edited copy is preferred so a rebuilt page shows earlier edits. A null or empty
            // editedPath falls back to the original path.
            val pathEdited: String = if (!TextUtils.isEmpty(photoEntry.editedPath)) {
                photoEntry.editedPath
            } else {
                photoEntry.path
            }

            val editedFile: File = File(pathEdited)
            if (!editedFile.exists()) {
                photoEntry.setFileExist(false)
                description?.setVisibility(View.GONE)
                fileNotFoundContainer?.setVisibility(View.VISIBLE)
                imageView?.setVisibility(View.GONE)
            } else {
                photoEntry.setFileExist(true)
                imageView?.setVisibility(View.VISIBLE)
                description?.setVisibility(View.VISIBLE)
                fileNotFoundContainer?.setVisibility(View.GONE)
                // Decoding runs off the main thread, scaled to IMAGE_MAX_SIZE. The result is
                // applied through mainHandler because views may only be changed on the main
                // thread. An IOException is only printed, and the page keeps its visible but empty
                // image view.
                MainApplication.mainExecutor.execute {
                    try {
                        val bitmap = ZangiFileUtils.scaleImageWithPerformance(pathEdited, ZangiImageEditActivity.IMAGE_MAX_SIZE)
                        MainApplication.mainHandler.post(Runnable {
                                // A file that cannot be decoded is shown as not found.
                                if (bitmap == null) {
                                    photoEntry.setFileExist(false)
                                    selectedView.descriptionEditText?.setVisibility(View.GONE)
                                    selectedView.fileNotFoundContainer?.setVisibility(View.VISIBLE)
                                    imageView?.setVisibility(View.GONE)
                                    return@Runnable
                                }
                                // The rotation comes from the EXIF data of the same file that was
                                // decoded.
                                imageView?.setRotatedBitmap(bitmap, getCameraPhotoOrientation(pathEdited))
                                if (isInDrawState
                                    && currentPagePosition == position
                                    && drawingActionList != null
                                    && !drawingActionList!!.isEmpty()
                                ) {
                                    // Each saved stroke is replayed at the ratio of the current
                                    // view width to the width it was drawn at. For example, a
                                    // stroke drawn at 540 px on a view now 1080 px wide is scaled
                                    // by 2.0.
                                    val imageHeight = imageView!!.height
                                    val imageWidth = imageView.width
                                    drawingActionList?.forEach {
                                        val drawingImageView = DrawingImageView(mContext, it.color, it.strokeWidth, ViewGroup.LayoutParams(imageWidth, imageHeight))
                                        drawingLayout.addView(drawingImageView)
                                        drawingImageView.drawByPath(it.getPath(), imageWidth.toFloat() / it.width.toFloat())
                                    }
                                } else if (isInCropState
                                    && currentPagePosition == position
                                ) {
                                    // Restarts cropping on the rebuilt current page once its
                                    // bitmap is in place.
                                    mContext.startCropping(false)
                                }
                        })
                    } catch (ex: IOException) {
                        ex.printStackTrace()
                    }
                }
            }

            container.addView(selectedView)
            // The page is tagged with ZangiImageEditActivity.VIEW_PAGE combined with its position,
            // which ties the view to that position.
            selectedView.setTag(ZangiImageEditActivity.VIEW_PAGE + position)
        }
        // Runs for both page types, after holderMap has the new page, so the group tag controller
        // is attached to it.
        configureGroupMemberTagChooseViewController(model, position)
        return holderMap[position]!!
    }

    /**
     * Because GroupMemberTagChooseViewController.map is shared and static, its entries outlive the
     * adapter. This resets and removes the entry for every item, and a null list makes it a no-op.
     */
    fun removeGalleryObjectMapFromTag() {

        val listAllItem = listAllItems ?: return

        listAllItem.forEach {
            val holderMapKey = it.galleryObject
            GroupMemberTagChooseViewController.map[holderMapKey]?.ressetController()
            GroupMemberTagChooseViewController.map.remove(holderMapKey)
        }
    }

    /**
     * An identity check is enough because instantiateItem returns the page view itself as the key
     * object.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return `object` === view
    }

    @SuppressLint("ClickableViewAccessibility")
    fun setPlayButtonListener(filePath: String?, selectedView: SelectedToEditVideoLayout) {
        selectedView.playButtonVideoView.setOnClickListener {
            setVideoBackground(null, selectedView)
            selectedView.videoView.setMediaController(mediaController)
            selectedView.playButtonVideoView.visibility = View.GONE
            val f = File(filePath)
            if (!f.exists()) {
                selectedView.videoView.setVideoPath(filePath)
            }
            selectedView.videoView.start()
        }
    }

    /**
     * A null bitmap clears the background. The version branch chooses between the background
     * property (API 16+) and the older setter, and each path requests a layout.
     */
    fun setVideoBackground(bitmap: Bitmap?, selectedView: SelectedToEditVideoLayout) {
        if (bitmap != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                selectedView.videoView.background = BitmapDrawable(bitmap)
                selectedView.videoView.requestLayout()
            } else {
                selectedView.videoView.setBackgroundDrawable(BitmapDrawable(bitmap))
                selectedView.videoView.requestLayout()
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                selectedView.videoView.background = null
                selectedView.videoView.requestLayout()
            } else {
                selectedView.videoView.setBackgroundDrawable(null)
                selectedView.videoView.requestLayout()
            }
        }
    }

    /**
     * On completion the page returns to its state before play: thumbnail shown, controller
     * detached, play button visible.
     */
    fun setVideoCompleteListener(bitmap: Bitmap?, selectedView: SelectedToEditVideoLayout) {
        selectedView.videoView.setOnCompletionListener {
            setVideoBackground(bitmap, selectedView)
            selectedView.videoView.setMediaController(null)
            selectedView.playButtonVideoView.visibility = View.VISIBLE
        }
    }

    /**
     * Pauses the video on the pager's current item, shows its play button again and detaches the
     * controller. It does nothing without a pager or items, or when the current item is not a
     * VideoTransferModel.
     */
    fun stopCurrentVideo(position: Int, viewPager: ViewPager?) {
        if (viewPager != null) {
            if (listAllItems != null) {
                if (listAllItems!![viewPager.currentItem] is VideoTransferModel) {
                    // a page without a holder is treated like a video page
                    val holderIsVideo = holderMap[position] is SelectedToEditVideoLayout?

                    if (holderIsVideo) {
                        val layout = holderMap[viewPager.currentItem] as SelectedToEditVideoLayout?
                        if (mediaController!!.isShowing) {
                            mediaController!!.hide()
                        }
                        // Both branches pause the same way; the second also covers a player that
                        // is playing but reports it cannot pause.
                        if (layout != null && layout.videoView.canPause()) {
                            layout.videoView.pause()
                            layout.playButtonVideoView.visibility = View.VISIBLE
                            layout.videoView.setMediaController(null)

                        } else if (layout != null && layout.videoView.isPlaying()) {
                            layout.videoView.pause()
                            layout.playButtonVideoView.visibility = View.VISIBLE
                            layout.videoView.setMediaController(null)
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives focus to the caption of the photo page at position. Other page types and positions not
     * yet built fail the type check and are ignored.
     */
    fun updateTextDescriptionImageRequest(position: Int) {
        val holderIsImage = holderMap[position] is SelectedToEditImageLayout

        if (holderIsImage) {
            val layout = holderMap[position] as? SelectedToEditImageLayout
            if (layout != null) {
                layout.descriptionEditText?.requestFocus()
            }
        }
    }

    /**
     * Same as updateTextDescriptionImageRequest, but for the caption field of a video page.
     */
    fun updateTextDescriptionVideoRequest(position: Int) {
        val holderIsVideo = holderMap[position] is SelectedToEditVideoLayout

        if (holderIsVideo) {
            val layout = holderMap[position] as? SelectedToEditVideoLayout
            if (layout != null) {
                layout.descriptionEditTextVideo?.requestFocus()
            }
        }

    }
}
