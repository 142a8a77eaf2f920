/*
 * Holds the process-wide selection of gallery photos and videos. Each selected item is wrapped in
 * a transfer model that starts preparing at once. The model is kept in gallerySelectedArray in
 * selection order, in the photo or video list by kind, and in gallerySelectedMap keyed by gallery
 * id. Most public methods lock on this object. Removal asks the model to remove itself and then
 * drops it from every collection.
 */
package com.zalrebex.project.screens.sms.gallery

import com.zalrebex.project.core.FileWorker.ImageTransferModel
import com.zalrebex.project.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.project.core.FileWorker.VideoTransferModel
import com.zalrebex.project.core.enums.ObjTypesEnum
import com.zalrebex.project.core.utils.ObjectType
import com.zalrebex.project.screens.sms.gallery.model.PhotoEntry
import com.zalrebex.project.screens.sms.gallery.model.VideoEntry

object GallerySelectedManager {
    val gallerySelectedMap: HashMap<Int, ImageVideoTransferModel> =
        HashMap<Int, ImageVideoTransferModel>()
    val gallerySelectedArray: ArrayList<ImageVideoTransferModel> =
        ArrayList<ImageVideoTransferModel>()
    val gallerySelectedVideos: ArrayList<ImageVideoTransferModel> =
        ArrayList<ImageVideoTransferModel>()
    val gallerySelectedPhotos: ArrayList<ImageVideoTransferModel> =
        ArrayList<ImageVideoTransferModel>()

    private fun addImageToList(entry: PhotoEntry, conversationId: String) {
        val imageVideoTransferModel = ImageTransferModel()
        imageVideoTransferModel.galleryObject = entry
        imageVideoTransferModel.galleryId = entry.imageId
        imageVideoTransferModel.imageUrl = entry.path
        imageVideoTransferModel.conversationId = conversationId
        imageVideoTransferModel.prepareAsync()
        addModel(imageVideoTransferModel)
        gallerySelectedMap[entry.imageId] = imageVideoTransferModel
    }

    /**
     * Adds to the full list and the photo list only. It leaves the map untouched and takes no lock
     * of its own.
     */
    fun addModel(model: ImageVideoTransferModel) {
        gallerySelectedArray.add(model)
        gallerySelectedPhotos.add(model)
    }

    private fun addVideoToList(videoEntry: VideoEntry, conversationId: String) {
        val videoTransferModel = VideoTransferModel()
        videoTransferModel.galleryObject = videoEntry
        videoTransferModel.galleryId = videoEntry.videoId
        videoTransferModel.videoUrl = videoEntry.path
        videoTransferModel.conversationId = conversationId
        videoTransferModel.prepareAsync()
        gallerySelectedArray.add(videoTransferModel)
        gallerySelectedVideos.add(videoTransferModel)
        gallerySelectedMap[videoEntry.videoId] = videoTransferModel
    }

    /**
     * Items whose galleryObject type is PHOTO_ENTRY go to photos. Any other item, including one
     * with a null galleryObject, is cast to VideoEntry, and that cast throws if it is not one.
     */
    fun addAll(list: ArrayList<ImageVideoTransferModel>) = synchronized(this) {
        gallerySelectedArray.addAll(list)
        list.forEach {
            if (it.galleryObject?.type == ObjTypesEnum.PHOTO_ENTRY) {
                gallerySelectedPhotos.add(it)
                gallerySelectedMap[(it.galleryObject as PhotoEntry).imageId] = it
            } else {
                gallerySelectedVideos.add(it)
                gallerySelectedMap[(it.galleryObject as VideoEntry).videoId] = it
            }
        }
    }

    /**
     * Types other than VideoEntry and PhotoEntry are ignored.
     */
    fun addToList(objectType: ObjectType, conversationId: String) = synchronized(this) {
        if (objectType is VideoEntry) {
            addVideoToList(objectType, conversationId)
        } else if (objectType is PhotoEntry) {
            addImageToList(objectType, conversationId)
        }
    }

    fun clearAll() = synchronized(this) {
        gallerySelectedArray.clear()
        gallerySelectedPhotos.clear()
        gallerySelectedVideos.clear()
        gallerySelectedMap.clear()
    }

    private fun getGalleryId(`object`: ObjectType?): Int = when (`object`) {
        is VideoEntry -> `object`.videoId
        is PhotoEntry -> `object`.imageId
        else -> -1
    }

    /**
     * Matches by gallery id only, so a null type (id -1) matches any stored item whose
     * galleryObject is null or of another type.
     */
    fun isContains(type: ObjectType?): Boolean = synchronized(this) {
        gallerySelectedArray.find {
            getGalleryId(it.galleryObject) == getGalleryId(type)
        }?.let { return true } ?: false
    }

    /**
     * Each model's remove runs under the lock, and the lists are then cleared under a second lock.
     */
    fun removeAllList() {
        synchronized(this) {
            for (model in gallerySelectedArray) {
                model.remove()
            }
        }
        clearAll()
    }

    fun removeFromList(type: ObjectType?) {
        val model = synchronized(this) {
            val image = getGalleryId(type)
            // An id of -1, or an id not in the map, yields null, which the model overload ignores.
            return@synchronized if (image != -1) gallerySelectedMap[image] else null
        }
        removeFromList(model)
    }

    /**
     * Drops the model from every collection without calling its remove, and takes no lock of its
     * own.
     */
    fun removeModel(model: ImageVideoTransferModel?) {
        model ?: return
        gallerySelectedArray.remove(model)
        gallerySelectedPhotos.remove(model)
        gallerySelectedVideos.remove(model)
        gallerySelectedMap.remove(model.galleryId)
    }

    fun removeFromList(model: ImageVideoTransferModel?) {
        model ?: return
        synchronized(this) {
            model.remove()
            removeModel(model)
        }
    }

    fun removeFromList(i: Int): ImageVideoTransferModel? {
        // The bounds check runs outside the lock. If the list shrank in between, getOrNull returns
        // null and nothing is removed.
        if (i < 0 || i >= gallerySelectedArray.size) {
            return null
        }
        val model = synchronized(this) {
            gallerySelectedArray.getOrNull(i)
        }
        removeFromList(model)
        return model
    }
}
