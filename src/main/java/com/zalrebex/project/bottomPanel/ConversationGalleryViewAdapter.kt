/*
 * Runs the conversation panel's gallery strip, a RecyclerView adapter that shows photo and video
 * entries and lets the user pick them for sending. Selection state is not kept here but in the
 * global GallerySelectedManager: binding reads it to mark tiles, and taps add or remove entries
 * through it. The checks are the media count limit, which is skipped for premium users, and
 * whether the file is on disk. After a tap the delegate gets the new selection and a scroll hint,
 * and the chosen file's thumbnail is put into the shared ImageCache. setItems must run before
 * binding or the notifySelected* calls, because those read mItems with non-null assertions.
 */
package com.zalrebex.project.bottomPanel

import android.content.Context
import android.graphics.Bitmap
import android.os.AsyncTask
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.Categories.getCount
import com.zalrebex.project.core.FileWorker.ImageTransferModel
import com.zalrebex.project.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.project.core.FileWorker.TransferModel
import com.zalrebex.project.core.enums.ObjTypesEnum
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.utils.ObjectType
import com.zalrebex.project.items.ViewHolder
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.sms.gallery.GallerySelectedManager
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.project.screens.sms.gallery.model.VideoEntry
import com.zalrebex.project.screens.utils.ImageCache
import com.zalrebex.project.screens.utils.ImageLoader
import com.zalrebex.project.utils.ChatUtils
import com.zalrebex.project.utils.ProjectUtils
import java.io.File
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * adapterWithHeight is passed unchanged to every ConversationGalleryItem the adapter creates.
 */
class ConversationGalleryViewAdapter(var context: Context, var adapterWithHeight: Int) : androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {
    private val TAG = "myLogs"
    /**
     * Stays null until setItems; getItemCount reports 0 while it is null.
     */
    private var mItems: MutableList<ObjectType>? = null
    private var PHOTO_ENTRY_INT = 0
    private val VIDEO_ENTRY_INT = 1
    /**
     * Set by the click handler; true when the last tap removed a selection. It is passed to
     * onScroll and then triggers a full refresh.
     */
    private var isRemoved = false
    /**
     * Held weakly, so the adapter does not keep its delegate alive; once the delegate is
     * collected, every delegate call becomes a no-op.
     */
    var delegate: WeakReference<ConversationGalleryViewAdapterDelegate>? = null
    /**
     * Must be set from outside and be a LinearLayoutManager for the tap handler to find visible
     * positions; otherwise both positions fall back to 0.
     */
    var layoutManager: androidx.recyclerview.widget.RecyclerView.LayoutManager? = null

    override fun getItemViewType(position: Int): Int {
        // Entry types other than photo and video fall through to 0, the photo value. Every view
        // type builds the same ConversationGalleryItem anyway.
        when (mItems!![position].type) {
            ObjTypesEnum.PHOTO_ENTRY -> {
                return PHOTO_ENTRY_INT
            }
            ObjTypesEnum.VIDEO_ENTRY -> {
                return VIDEO_ENTRY_INT
            }
            else -> {}
        }
        return 0
    }

    override fun getItemCount(): Int {
        var count: Int = 0
        if (mItems != null)
            count += mItems?.size!!

        return count
    }

    fun removeSelected() {
    }

    /**
     * onScroll has an empty default body, so an implementer only has to provide
     * onSelectionChanged.
     */
    interface ConversationGalleryViewAdapterDelegate {
        fun onScroll(position: Int, isRemoved: Boolean) {}
        fun onSelectionChanged(selected: java.util.ArrayList<ImageVideoTransferModel>)
    }

    /**
     * addSelectedItem returns MAX_COUNT_LIMIT, FILE_NOT_EXIST or ADDED_SUCCESSFUL; the click
     * handler also has branches for the other values.
     */
    enum class AddSelectedItemEnum {
        MAX_COUNT_LIMIT, VIDEO_WITH_PHOTO_LIMIT, VIDEO_WITH_VIDEO_LIMIT, ADDED_SUCCESSFUL, ADDED_UNSUCCESSFUL, FILE_NOT_EXIST
    }

    private fun removeSelectedModel(isAddedWithPhoto: ObjectType?) {
        GallerySelectedManager.removeFromList(isAddedWithPhoto)
    }

    /**
     * Both branches record the entry under the current conversation jid, which must be non-null
     * here or the assertion throws.
     */
    fun addSelectedModel(isAddedWithPhoto: ObjectType?) {
        if (isAddedWithPhoto == null) {
            return
        }
        val tType = isAddedWithPhoto.type
        when (tType) {
            ObjTypesEnum.PHOTO_ENTRY -> {
                val photoEntry = isAddedWithPhoto as PhotoEntry
                GallerySelectedManager.addToList(photoEntry, ConversationManager.getCurrentJid()!!)
            }
            ObjTypesEnum.VIDEO_ENTRY -> {
                val tVideoEntry = isAddedWithPhoto as VideoEntry
                GallerySelectedManager.addToList(tVideoEntry, ConversationManager.getCurrentJid()!!)
            }
            else -> {}
        }
    }

    /**
     * Replaces the whole selection with the given models. Each one is matched against mItems by
     * image or video id, and the list slot is overwritten with the given object before it is
     * recorded. The delegate gets the rebuilt list, and all rows rebind. This costs one pass over
     * mItems for each selected model.
     */
    fun notifySelectedItems(selectedItems: MutableList<ImageVideoTransferModel>) {
        cleareSelectedModels()
        for (element in selectedItems) {
            var size = mItems?.size!!
            for (i in 0..size - 1) {
                if (element is ImageTransferModel) {
                    // An element that is an ImageTransferModel is cast straight to PhotoEntry, so
                    // only PhotoEntry instances may take this branch; anything else goes to the
                    // VideoEntry cast.
                    val img = element as PhotoEntry
                    if (mItems?.get(i) is PhotoEntry) {
                        if ((mItems?.get(i) as PhotoEntry).imageId == img.imageId) {
                            mItems?.set(i, img)
                            addSelectedModel(img)
                        }
                    }
                } else {
                    val vdIdo = element as VideoEntry
                    if (mItems?.get(i) is VideoEntry) {
                        if ((mItems?.get(i) as VideoEntry).videoId == vdIdo.videoId) {
                            mItems?.set(i, vdIdo)
                            addSelectedModel(vdIdo)
                        }
                    }
                }
            }
        }
        delegate?.get()?.onSelectionChanged(GallerySelectedManager.gallerySelectedArray)
        notifyDataSetChanged()
    }

    /**
     * Photo-only form of notifySelectedItems. Entries whose imageId is not in mItems are not added
     * to the selection at all.
     */
    fun notifySelectedImages(selectedItems: MutableList<PhotoEntry>) {
        cleareSelectedModels()
        for (element in selectedItems) {
            var size = mItems?.size!!
            for (i in 0..size - 1) {
                if (mItems?.get(i) is PhotoEntry) {
                    if ((mItems?.get(i) as PhotoEntry).imageId == element.imageId) {
                        mItems?.set(i, element)
                        addSelectedModel(element)
                    }
                }
            }
        }
        delegate?.get()?.onSelectionChanged(GallerySelectedManager.gallerySelectedArray)
        notifyDataSetChanged()
    }

    /**
     * Video-only form of notifySelectedItems, matching on videoId.
     */
    fun notifySelectedVideos(selectedVideos: MutableList<VideoEntry>) {
        cleareSelectedModels()
        for (element in selectedVideos) {
            var size = mItems?.size!!
            for (i in 0..size - 1) {
                if (mItems?.get(i) is VideoEntry) {
                    if ((mItems?.get(i) as VideoEntry).videoId == element.videoId) {
                        mItems?.set(i, element)
                        addSelectedModel(element)
                    }
                }
            }
        }
        delegate?.get()?.onSelectionChanged(GallerySelectedManager.gallerySelectedArray)
        notifyDataSetChanged()
    }

    fun cleareSelectedModels() {
        GallerySelectedManager.removeAllList()
    }

    /**
     * The flag chooses which manager call empties the selection: removeAllList when true, clearAll
     * when false. In both cases the delegate is notified and every row rebinds.
     */
    fun clearSelectedItems(isNotifeyData: Boolean = true) {
        if (isNotifeyData) {
            GallerySelectedManager.removeAllList()
        } else {
            GallerySelectedManager.clearAll()
        }
        delegate?.get()?.onSelectionChanged(GallerySelectedManager.gallerySelectedArray)
        notifyDataSetChanged()
    }

    /**
     * Reads the shared list from GallerySelectedManager on each access; the adapter keeps no copy.
     */
    val selectedItems: List<ImageVideoTransferModel> get() {
        return GallerySelectedManager.gallerySelectedArray
    }

    /**
     * Always returns true. The delegate is told here only when the selection has become empty; the
     * tap handler sends its own notification afterwards.
     */
    fun removeSelectedItem(item: ObjectType?): Boolean {
        removeSelectedModel(item)
        if (GallerySelectedManager.gallerySelectedArray.getCount() == 0) {
            delegate?.get()?.onSelectionChanged(GallerySelectedManager.gallerySelectedArray)
        }
        return true
    }

    /**
     * The count limit is checked before the file. With a limit of 10 and 10 entries already
     * chosen, a non-premium user gets MAX_COUNT_LIMIT even if the file is missing, while a premium
     * user goes on to the file check.
     */
    private fun addSelectedItem(item: ObjectType): AddSelectedItemEnum {
        val maxCount = ProjectUtils.getMaxCountForSendMedia()
        if (GallerySelectedManager.gallerySelectedArray.size >= maxCount) {
            if (!PremiumManager.isPremium) {
                return AddSelectedItemEnum.MAX_COUNT_LIMIT
            }
        }
        if (!checkFileExist(item)) {
            return AddSelectedItemEnum.FILE_NOT_EXIST
        }

        addSelectedModel(item)
        delegate?.get()?.onSelectionChanged(GallerySelectedManager.gallerySelectedArray)
        return AddSelectedItemEnum.ADDED_SUCCESSFUL
    }

    /**
     * Photo and video entries are checked by their path on disk; a null item fails, and any other
     * entry type passes.
     */
    private fun checkFileExist(item: ObjectType?): Boolean {
        var result = false

        if (item == null) {
            return false
        }

        val tType = item.type
        when (tType) {
            ObjTypesEnum.PHOTO_ENTRY -> {
                val photoEntry = item as PhotoEntry
                val file = File(photoEntry.path)
                result = file.exists()
            }
            ObjTypesEnum.VIDEO_ENTRY -> {
                val tVideoEntry = item as VideoEntry
                val file = File(tVideoEntry.path)
                result = file.exists()
            }
            else -> result = true
        }

        return result
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): androidx.recyclerview.widget.RecyclerView.ViewHolder {
        val item = ConversationGalleryItem(context, adapterWithHeight)
        return ViewHolder(item)
    }

    override fun onBindViewHolder(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder, position: Int) {
        // Each tile's x position is stored on its model at bind time; the tap handler later
        // overwrites nearby models with the tapped tile's x.
        val item = holder.itemView as ConversationGalleryItem
        var itemSelected = isItemSelected(mItems!![position])
        item.configureItem(mItems!![position], itemSelected)
        if (mItems!![position] is PhotoEntry) {
            (mItems!![position] as PhotoEntry).positionX = item.getX()
        } else if (mItems!![position] is VideoEntry) {
            (mItems!![position] as VideoEntry).positionX = item.getX()
        }
        // The listener captures the position from bind time, so a removal calls
        // notifyDataSetChanged to rebind every row with fresh positions.
        item.setOnClickListener {
            var isAddedWithPhoto = false
            if (isItemSelected(item.source)) {
                // Counts must be shifted before the entry leaves the manager, because
                // decrementItemCount walks the selected list. removeSelectedItem returns true, so
                // a removal always leaves the tile unselected.
                decrementItemCount(position)
                isAddedWithPhoto = !removeSelectedItem(item.source)
                this.isRemoved = true
            } else {
                isRemoved = false
                val addSelectedItemEnum = addSelectedItem(item.source!!)

                when (addSelectedItemEnum) {
                    AddSelectedItemEnum.ADDED_SUCCESSFUL -> {
                        isAddedWithPhoto = true
                    }
                    AddSelectedItemEnum.VIDEO_WITH_PHOTO_LIMIT -> {
                        isAddedWithPhoto = false
                        BaseScreen.showCustomToast(MainApplication.getMainContext(), R.string.gallery_image_or_video_limit)


                    }
                    AddSelectedItemEnum.VIDEO_WITH_VIDEO_LIMIT -> {
                        isAddedWithPhoto = false
                        BaseScreen.showCustomToast(MainApplication.getMainContext(), R.string.gallery_video_limit)


                    }
                    AddSelectedItemEnum.MAX_COUNT_LIMIT -> {
                        val format = String.format(Locale.getDefault(), MainApplication.getMainContext().getString(R.string.gallery_selected_items_limit), ProjectUtils.getMaxCountForSendMedia())
                        BaseScreen.showCustomToast(MainApplication.getMainContext(), format)
                        // A limit hit returns early, so the delegate calls, count update and
                        // thumbnail work below are skipped, and the tile keeps its state.
                        return@setOnClickListener
                    }
                    AddSelectedItemEnum.FILE_NOT_EXIST -> {
                        isAddedWithPhoto = false
                        BaseScreen.showCustomToast(MainApplication.getMainContext(), R.string.file_not_found_desc)
                    }
                    else -> isAddedWithPhoto = false
                }
            }
            var linearLayoutManager: LinearLayoutManager? = layoutManager as? LinearLayoutManager
            var lastVisibleItemPosition = if (linearLayoutManager != null) linearLayoutManager!!.findLastVisibleItemPosition() else 0
            var firstVisibleItemPosition = if (linearLayoutManager != null) linearLayoutManager!!.findFirstVisibleItemPosition() else 0
            // The first visible model, and the one just past the last visible row, take the tapped
            // tile's x. The bounds check keeps the look-ahead index below the item count.
            if (mItems!![firstVisibleItemPosition] is PhotoEntry) {
                (mItems!![firstVisibleItemPosition] as PhotoEntry).positionX = item.getX()
            } else if (mItems!![firstVisibleItemPosition] is VideoEntry) {
                (mItems!![firstVisibleItemPosition] as VideoEntry).positionX = item.getX()
            }

            if (lastVisibleItemPosition + 1 < getItemCount()) {
                if (mItems!![lastVisibleItemPosition + 1] is PhotoEntry) {
                    (mItems!![lastVisibleItemPosition + 1] as PhotoEntry).positionX = item.getX()
                } else if (mItems!![lastVisibleItemPosition + 1] is VideoEntry) {
                    (mItems!![lastVisibleItemPosition + 1] as VideoEntry).positionX = item.getX()
                }
            }
            delegate?.get()?.onSelectionChanged(GallerySelectedManager.gallerySelectedArray)


            delegate?.get()?.onScroll(position, isRemoved)



            // The tile and its model both store the selection size after the change. For example,
            // the third pick gets 3, which decrementItemCount later uses as that entry's rank.
            item.selectedItemsCount = GallerySelectedManager.gallerySelectedArray.size.toString()
            if (mItems!![position] is PhotoEntry) {
                (mItems!![position] as PhotoEntry).selectedItemsCount = GallerySelectedManager.gallerySelectedArray.size

            } else if (mItems!![position] is VideoEntry) {
                (mItems!![position] as VideoEntry).selectedItemsCount = GallerySelectedManager.gallerySelectedArray.size
            }

            item.setSelected(isAddedWithPhoto)
            // Before a thumbnail is built, the cache is looked up under the key
            // R.id.item.toString(). If a bitmap is found there, a mutable copy is filed under the
            // source path; otherwise GetThumnail builds one in the background.
            if (isAddedWithPhoto) {
                // Reuse the cached item bitmap for the selected file, or build a thumbnail in the background
                val source = item.source
                if (source is VideoEntry) {
                    var imageCache = ImageLoader.getImageCache();
                    var btm = imageCache.getBitmapFromMemCache(R.id.item.toString())
                    if (btm != null) {
                        var bitmapCopy = btm!!.copy(btm!!.config, true)
                        imageCache?.addBitmapToCache(source.path, bitmapCopy);
                    } else
                        GetThumnail(source.path, true).execute()
                } else if (source is PhotoEntry) {
                    var imageCache = ImageLoader.getImageCache();
                    var btm = imageCache.getBitmapFromMemCache(R.id.item.toString())
                    if (btm != null) {
                        var bitmapCopy = btm!!.copy(btm!!.config, true)
                        imageCache?.addBitmapToCache(source.path, bitmapCopy);
                    } else
                        GetThumnail(source.path, false).execute()
                }
            }
            if (isRemoved) {
                this.notifyDataSetChanged()
            }
        }
    }

    /**
     * The id falls back to -1 for any other entry type. Such an item counts as selected only if a
     * transfer model carries galleryId -1.
     */
    private fun isItemSelected(item: ObjectType?): Boolean {
        var imageId = -1
        if (item is PhotoEntry) {
            imageId = item.imageId!!
        } else if (item is VideoEntry) {
            imageId = item.videoId!!
        }
        return getTransferModel(imageId) != null
    }

    private fun getTransferModel(galleryId: Int): TransferModel? {
        // Matches on galleryId among ImageVideoTransferModel entries; the first match wins.
        return GallerySelectedManager.gallerySelectedArray.firstOrNull({ (it is ImageVideoTransferModel) && it.galleryId == galleryId })
    }

    /**
     * Gives the position of a photo entry in the selected list, or -1 for videos, other types or
     * no match.
     */
    private fun indexOf(item: ObjectType): Int {
        val photoEntry = item as? PhotoEntry
        if (photoEntry != null) {
            val imageId = photoEntry.imageId
            var length = GallerySelectedManager.gallerySelectedArray.getCount()
            for (i in 0..length.minus(1)) {
                val model = GallerySelectedManager.gallerySelectedArray[i] as? ImageVideoTransferModel
                if (model != null && model.galleryId == imageId) {
                    return i
                }
            }
        }
        return -1
    }

    /**
     * Closes the gap left by a removed entry. Every selected entry whose rank is above the removed
     * one drops by one, and the removed entry keeps its own rank. For example, removing the entry
     * ranked 2 from ranks 1, 2 and 3 leaves 1, 2 and 2 until it is taken out.
     */
    private fun decrementItemCount(position: Int) {
        var sPosition = -1
        // sPosition stays -1 when the tapped model is neither a photo nor a video, and then every
        // selected entry with a rank of 0 or more is decremented.
        sPosition = if (mItems!!.get(position) is PhotoEntry) (mItems!!.get(position) as? PhotoEntry)?.selectedItemsCount!! else sPosition
        sPosition = if (mItems!!.get(position) is VideoEntry) (mItems!!.get(position) as? VideoEntry)?.selectedItemsCount!! else sPosition

        var length = GallerySelectedManager.gallerySelectedArray.getCount()
        for (i in 0..length.minus(1)) {
            // The selected list must hold only ImageVideoTransferModel entries here; this cast is
            // not a safe cast and throws on anything else.
            val item = (GallerySelectedManager.gallerySelectedArray[i] as ImageVideoTransferModel)?.galleryObject
            if (item is PhotoEntry) {
                if (sPosition < item?.selectedItemsCount!!) {
                    if (item?.selectedItemsCount!! != -1)
                        item?.selectedItemsCount = item?.selectedItemsCount!! - 1
                }
            }
            if (item is VideoEntry) {
                if (sPosition < item?.selectedItemsCount!!) {
                    if (item?.selectedItemsCount!! != -1)
                        item?.selectedItemsCount = item?.selectedItemsCount!! - 1
                }
            }
        }
    }

    /**
     * Keeps a reference to the caller's list rather than a copy. The notifySelected* methods and
     * bind write into that same list.
     */
    fun setItems(_items: MutableList<ObjectType>) {
        mItems = _items
        notifyDataSetChanged()
    }

    /**
     * A null isVideo is treated as false, so the thumbnail is built as an image.
     */
    private class GetThumnail(private val filePath: String, private val isVideo: Boolean?) : AsyncTask<Void, Void, Void>() {
        private val _imageCache: ImageCache = ImageLoader.getImageCache()

        override fun doInBackground(vararg voids: Void?): Void? {
            // The cache is checked again on the background thread, so a path that already has a
            // bitmap is not rebuilt. The result is cached under the file path, even when thumbnail
            // creation returns null.
            var ss = _imageCache.getBitmapFromMemCache(filePath)
            if (ss == null) {
                var bitmap: Bitmap? = ChatUtils.createThumbnails(filePath, isVideo == true)
                _imageCache.addBitmapToCache(filePath, bitmap)
            }
            return null
        }
    }
}
