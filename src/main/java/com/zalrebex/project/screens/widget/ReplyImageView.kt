/*
 * Loads small bitmaps for reply previews: a contact avatar, an image thumbnail, a type image or a
 * sticker. Each loader looks in the CacheManager memory cache under its own key and shows a hit at
 * once. On a miss it builds a worker item and posts a task to the queue shared with
 * AvatarImageView, which fills the view later. Either way, the previous task of the same kind is
 * cancelled first. The avatar loader tracks its job in task, and the other three share simpleTask.
 */
package com.zalrebex.project.screens.widget

import android.content.Context

import com.zalrebex.project.core.managers.AvatarManager
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.screens.AvatarImageView
import com.zalrebex.project.screens.AvatarImageView.Companion.AwatarWorkerTask
import com.zalrebex.project.screens.AvatarImageView.Companion.AwatarWorkerTaskItem
import com.zalrebex.project.screens.SimpleImageView
import com.zalrebex.project.screens.SimpleImageView.Companion.BitmapWorkerTask
import com.zalrebex.project.screens.SimpleImageView.Companion.BitmapWorkerTaskItem

import java.lang.ref.WeakReference

class ReplyImageView(context: Context) : SimpleImageView(context) {

    fun loadContactAvatarWithNumber(number: String, width: Int, height: Int) {
        // The key joins the number with the size for avatarSizeType, so the same contact at
        // another size is cached separately.
        bitmap = CacheManager.getBitmapFromMemCache(number + AvatarManager.getAvatarSize(avatarSizeType))
        if (bitmap == null) {
            if (task != null) {
                task!!.cancel()
            }

            val workerTaskItem = AwatarWorkerTaskItem().apply {
                this.isCache = true
                this.avatarId = number
                // Weak references let a queued task run without keeping this view or its context
                // alive.
                this.imageView = WeakReference(this@ReplyImageView)
                this.context = WeakReference(getContext())
                this.sizeType = avatarSizeType
            }
            task = AwatarWorkerTask(workerTaskItem)
            AvatarImageView.queue.postRunnable(task!!)
        } else {
            // The task is cancelled even on a cache hit, so a load still pending for an earlier
            // number cannot overwrite the cached bitmap shown now.
            task?.cancel()
            setBitmapToView(bitmap)
        }
    }

    fun loadImageThumb(path: String?, width: Int, height: Int) {
        bitmap = CacheManager.getBitmapFromMemCache(path ?: "")
        if (bitmap == null) {
            if (simpleTask != null) {
                simpleTask!!.cancel()
            }
            val bitmapWorkerTaskItem = BitmapWorkerTaskItem().apply {
                this.isCache = true
                this.path = path
                this.width = width
                this.height = height
                // Only this loader marks the item for reply and asks for center-crop scaling; the
                // type and sticker loaders leave those fields at their defaults.
                this.isForReply = true
                this.scaleType = SimpleImageView.Companion.ScaleType.CENTER_CROP
                this.context = WeakReference(getContext())
                this.imageView = WeakReference(this@ReplyImageView)
            }
            simpleTask = BitmapWorkerTask(bitmapWorkerTaskItem)
            AvatarImageView.queue.postRunnable(simpleTask!!)
        } else {
            simpleTask?.cancel()
            setBitmapToView(bitmap)
        }
    }

    fun loadImageWithType(type: String, width: Int, height: Int) {
        bitmap = CacheManager.getBitmapFromMemCache(type)
        if (bitmap == null) {
            if (simpleTask != null) {
                simpleTask!!.cancel()
            }
            val bitmapWorkerTaskItem = BitmapWorkerTaskItem().apply {
                this.isCache = true
                this.width = width
                this.height = height
                // Here the type string is both the cache key and what the worker loads, and no
                // path is set.
                this.type = type
                this.context = WeakReference(getContext())
                this.imageView = WeakReference(this@ReplyImageView)
            }
            simpleTask = BitmapWorkerTask(bitmapWorkerTaskItem)
            AvatarImageView.queue.postRunnable(simpleTask!!)
        } else {
            simpleTask?.cancel()
            setBitmapToView(bitmap)
        }
    }

    fun loadStickerWithId(stickerInfo: String, width: Int, height: Int) {
        bitmap = CacheManager.getBitmapFromMemCache(stickerInfo)
        if (bitmap == null) {
            if (simpleTask != null) {
                simpleTask!!.cancel()
            }
            val bitmapWorkerTaskItem = BitmapWorkerTaskItem().apply {
                this.isCache = true
                this.width = width
                this.height = height
                // Works like loadImageWithType, but is keyed and loaded by the sticker info
                // string.
                this.stickerInfo = stickerInfo
                this.context = WeakReference(getContext())
                this.imageView = WeakReference(this@ReplyImageView)
            }
            simpleTask = BitmapWorkerTask(bitmapWorkerTaskItem)
            AvatarImageView.queue.postRunnable(simpleTask!!)
        } else {
            simpleTask?.cancel()
            setBitmapToView(bitmap)
        }
    }
}
