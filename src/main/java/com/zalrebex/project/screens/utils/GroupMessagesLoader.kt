/*
 * Turns the messages of a grouped gallery message into rounded thumbnail bitmaps and passes each
 * one, with its index, to a weakly held delegate. loadGalleryImage takes the message from the main
 * message or a shared id map. It answers memory-cache hits at once on the calling thread, and
 * otherwise queues a GroupMessagesTask on a pool that every loader shares. The task loads a
 * missing message from storage, picks a slot size from the layout case, then decodes or builds the
 * bitmap. It caches the bitmap and posts the result to the main thread, where it also records the
 * message in the map. Slot sizes are lazily computed companion values that reset() clears, so all
 * loaders share them.
 */
package com.zalrebex.project.screens.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import android.text.TextUtils
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.getDp
import com.zalrebex.project.items.conversationAdapterItems.MessageResult
import com.zalrebex.project.managers.DrawableManager
import com.zalrebex.project.utils.ProjectUtils
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class GroupMessagesLoader {
    private var task: Companion.GroupMessagesTask? = null
    /**
     * Messages already loaded, keyed by database id. The map is created on the first load, filled
     * by tasks on the main thread and refreshed by the update observer.
     */
    var messagesMap: HashMap<Long, ZangiMessage>? = null
    /**
     * Held weakly, so once the delegate has been collected its results are simply dropped.
     */
    var delegate: WeakReference<GroupMessagesLoaderDelegate>? = null
    private val bitmapCallback: BitmapCallBack

    init {
        // Replaces a stored message with its updated copy, but only when the id is positive and
        // already in the map, so an update never adds a new entry.
        NotificationCenter.addObserver(
            this,
            NotificationCenter.NotificationType.UPDATE_CHILDE_MESSAGE
        ) { data ->
            if (data is ZangiMessage) {
                val message = data
                if (message.id > 0 && messagesMap != null && messagesMap!![message.id] != null) {
                    messagesMap!![message.id] = data
                }
            }
        }

        // Tasks report through this callback rather than to the delegate directly, and the
        // delegate is looked up again for every result.
        bitmapCallback = object : BitmapCallBack {
            override fun onBitmapReady(result: MessageResult) {
                delegate?.get()?.bitmapResult(result)
            }
        }
    }

    /**
     * Only the latest task is tracked; cancelling marks it so its result is not delivered.
     */
    fun cancel() {
        task?.cancel()
    }

    fun loadGalleryImage(
        messageId: Long,
        isVerticalImage: Boolean,
        index: Int,
        messageCount: Int,
        mainMessage: ZangiMessage,
        isSecondVerticalImage: Boolean,
    ) {
        if (messagesMap == null) {
            messagesMap = HashMap()
        }
        // The main message stands for itself when its id is the requested one; any other id must
        // already be in the map to skip the storage lookup.
        var message: ZangiMessage? = mainMessage
        if (mainMessage.id != messageId) {
            message = messagesMap!![messageId]
        }

        // The message is unknown here, so the task gets null data and loads it by messageId in the
        // background.
        if (message == null) {
            reset()
            task = Companion.GroupMessagesTask(null, messageId, bitmapCallback, isVerticalImage, isSecondVerticalImage, index, messageCount, mainMessage, messagesMap!!)
            task?.let { executorService.execute(it) }
        } else {
            // A cache hit is answered synchronously and cancels the pending task, so a later
            // background result cannot follow this one.
            val bitmap = CacheManager.getBitmapFromMemCache(message.msgId!!)
            if (bitmap != null) {
                cancel()
                delegate?.get()?.bitmapResult(MessageResult(bitmap, message, index, message.id, null, File(PathManager.TEMP_DIR + "" + message.msgId + ".jpg").exists()))
            } else {
                reset()
                task = Companion.GroupMessagesTask(message, messageId, bitmapCallback, isVerticalImage, isSecondVerticalImage, index, messageCount, mainMessage, messagesMap!!)
                task?.let { executorService.execute(it) }
            }
        }
    }

    /**
     * Clears the shared size cache so the next access reads the screen size again; this affects
     * every loader, since the fields live in the companion.
     */
    fun reset() {
        _intActivitySizes = null
        _horizontalImageWidth = null
        _horizontalImageHeight = null
        _verticalImageWidth = null
        _verticalImageHeight = null
        _bitmapMinWidthHeight = null
    }



    companion object {
        var roundPx = getDp(7)
        private var imagesPadding = getDp(2)


        /**
         * One pool serves all loaders, and its threads are created at normal priority.
         */
        private var executorService: ThreadPoolExecutor = ThreadPoolExecutor(
            10,
            10.coerceAtLeast(2 * Runtime.getRuntime().availableProcessors() - 1),
            500,
            TimeUnit.MILLISECONDS,
            LinkedBlockingQueue(),
            ThreadFactory { runnable: Runnable ->
                val t = Thread(runnable)
                t.priority = Thread.NORM_PRIORITY
                t
            }
        )

        /**
         * Side of a half-width square slot: half the horizontal width minus half the gap, so two
         * slots and the gap fill one row. A width of 810 with a 6 px gap gives 405 - 3 = 402.
         */
        private var _bitmapMinWidthHeight: Int? = null
        private val bitmapMinWidthHeight: Int
            get() {
                var value = _bitmapMinWidthHeight
                if (value == null) {
                    value = horizontalImageWidth / 2 - imagesPadding / 2
                    _bitmapMinWidthHeight = value
                }
                return value
            }

        private var _horizontalImageHeight: Int? = null
        val horizontalImageHeight: Int
            get() {
                var value = _horizontalImageHeight
                if (value == null) {
                    // The division runs first and truncates, so a width of 810 gives 11 * 50 =
                    // 550.
                    value = 11 * (horizontalImageWidth / 16)
                    _horizontalImageHeight = value
                }
                return value
            }

        var _horizontalImageWidth: Int? = null
        val horizontalImageWidth: Int
            get() {
                var value = _horizontalImageWidth
                if (value == null) {
                    val sizes = intActivitySizes
                    // Three quarters of the shorter of the two sizes, so the value does not depend
                    // on which side comes first; 1080 and 2340 give 810.
                    value = sizes[0].coerceAtMost(sizes[1]) * 75 / 100
                    _horizontalImageWidth = value
                }
                return value
            }

        private var _intActivitySizes: IntArray? = null
        val intActivitySizes: IntArray
            get() {
                var value = _intActivitySizes
                if (value == null) {
                    value = ProjectUtils.getScreenWithAndHeigth()
                    _intActivitySizes = value
                }
                return value
            }

        private var _verticalImageHeight: Int? = null
        val verticalImageHeight: Int
            get() {
                var value = _verticalImageHeight
                if (value == null) {
                    // A vertical slot is the horizontal slot turned a quarter, so its height is
                    // the horizontal width and its width is the horizontal height.
                    value = horizontalImageWidth
                    _verticalImageHeight = value
                }
                return value
            }

        private var _verticalImageWidth: Int? = null
        val verticalImageWidth: Int
            get() {
                var value = _verticalImageWidth
                if (value == null) {
                    value = horizontalImageHeight
                    _verticalImageWidth = value
                }
                return value
            }


        /**
         * Runs on the pool to produce the bitmap for one slot; data is null when the message still
         * has to be read from storage by dbID.
         */
        private class GroupMessagesTask(
            var data: ZangiMessage?,
            var dbID: Long,
            val bitmapCallBack: BitmapCallBack,
            val firstIsHorizontal: Boolean,
            val secondIsHorizontal: Boolean,
            val index: Int,
            val messagesCount: Int,
            var mainMessage: ZangiMessage,
            var messagesMap: HashMap<Long, ZangiMessage>,
        ) : Runnable {
            private var runningThread: Thread? = null
            /**
             * Read from both the pool thread and the main thread, so it is atomic.
             */
            private var isCancelled: AtomicBoolean
            private var fileExist = true


            init {
                isCancelled = AtomicBoolean(false)
            }

            /**
             * Interrupts the worker only when called off the main thread, and any exception is
             * ignored, so cancelling never throws.
             */
            fun cancel() {

                try {
                    isCancelled.set(true)
                    if (runningThread != null && Looper.myLooper() != Looper.getMainLooper()) {
                        runningThread!!.interrupt()
                    }
                } catch (e: Exception) {
                }
            }

            override fun run() {

                // A task cancelled while still queued does no work.
                if (isCancelled.get()) { return }
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    runningThread = Thread.currentThread()
                    // Clears any interrupt left on the reused pool thread so it does not disturb
                    // this run.
                    Thread.interrupted()
                }
                var bitmap: Bitmap? = null

                if (data == null) {
                    // A loaded message is attached to the main message and given its chat, so
                    // later lookups see it as part of the group.
                    data = Engine.getInstance().storageService.getMessageByDbID(dbID)
                    if (data != null) {
                        mainMessage.addGroupMessageItem(data!!)
                        data?.chat = mainMessage.chat
                    }
                }

                if (data == null) {
                    // The message was not found in storage, so the group id list is rebuilt
                    // without it, each remaining id written as "id/id,". For ids 5, 7, 9 with dbID
                    // 7 this gives "5/5,9/9,", and an empty result leaves the old value in place.
                    // A null bitmap and id -1 are then posted, and nothing is stored in the map.
                    val groupMessagesIds: StringBuilder = StringBuilder()
                    val messagesIdsList = mainMessage.messagesIdsList
                    if (messagesIdsList != null) {

                        for (dbid in messagesIdsList) {
                            if (dbid != dbID) {
                                groupMessagesIds.append(dbid.toString()).append("/").append(dbid).append(",")
                            }
                        }
                    }
                    if (!TextUtils.isEmpty(groupMessagesIds)) { mainMessage.groupMessagesIds = groupMessagesIds.toString() }
                    MainApplication.mainHandler.post { bitmapCallBack.onBitmapReady(MessageResult(bitmap, data, index, (if (data != null) data!!.id else (-1).toLong()), null, false)) }
                    return
                }

                val f = File(data?.thumbPath)
                fileExist = f.exists()

                if (bitmap == null) {
                    var w = 0
                    var h = 0
                    // Slot size depends on the group layout; a single message fills a horizontal
                    // or vertical slot.
                    if (messagesCount == 1) {
                        if (firstIsHorizontal) {
                            w = horizontalImageWidth
                            h = horizontalImageHeight
                        } else {
                            w = verticalImageWidth
                            h = verticalImageHeight
                        }
                    } else if (messagesCount == 2 && (index == 0 || index == 1)) {
                        if (firstIsHorizontal && secondIsHorizontal) {
                            w = horizontalImageWidth
                            h = bitmapMinWidthHeight
                        } else if (!firstIsHorizontal && !secondIsHorizontal) {
                            w = bitmapMinWidthHeight
                            h = verticalImageHeight
                        } else {
                            w = bitmapMinWidthHeight
                            h = bitmapMinWidthHeight
                        }
                    } else if (index == 0) {
                        if (firstIsHorizontal) {
                            if (messagesCount % 2 != 0) {
                                w = horizontalImageWidth
                                h = horizontalImageHeight
                            } else {
                                w = bitmapMinWidthHeight
                                h = bitmapMinWidthHeight
                            }
                        } else {
                            if (messagesCount % 2 != 0) {
                                w = bitmapMinWidthHeight
                                h = verticalImageHeight
                            } else {
                                w = bitmapMinWidthHeight
                                h = bitmapMinWidthHeight
                            }
                        }
                    } else {
                        w = bitmapMinWidthHeight
                        h = bitmapMinWidthHeight
                    }
                    // A missing thumbnail is replaced by the trash drawable scaled to the slot,
                    // which is skipped when the slot size is not positive.
                    if (fileExist) {
                        bitmap = BitmapFactory.decodeFile(f.absolutePath)
                        bitmap = ZangiFileUtils.getRoundedBitmap(bitmap, w, h, w, h, roundPx)
                    } else {
                        if (w > 0 && h > 0) {
                            bitmap = Bitmap.createScaledBitmap(DrawableManager.trashDrawable!!, w, h, false)
                            bitmap = ZangiFileUtils.getRoundedBitmap(bitmap, w, h, w, h, roundPx)
                        }
                    }
                    if (bitmap != null) {
                        // Cached under msgId, the key loadGalleryImage checks before it starts a
                        // task.
                        CacheManager.addBitmapToMemoryCache(data!!.msgId!!, bitmap)
                    }
                }

                // Checked before posting and again on the main thread, since cancel may arrive in
                // between.
                if (isCancelled.get()) { return }
                // Local copies give the posted lambda fixed values instead of the mutable fields.
                val data = data
                val bitmap1 = bitmap

                MainApplication.mainHandler.post {

                    if (isCancelled.get()) {
                        return@post
                    }
                    // Tasks write to the map only here, on the main thread; data is non-null
                    // because the null case returned earlier.
                    messagesMap[dbID] = data!!
                    bitmapCallBack.onBitmapReady(MessageResult(bitmap1, data, index, data.id, null, fileExist))
                }
            }

        }




    }


    /**
     * Receives each bitmap result, whether from a cache hit or from a task.
     */
    interface GroupMessagesLoaderDelegate {
        fun bitmapResult(result: MessageResult)
    }

    /**
     * Carries results from tasks to the loader, which forwards them to its delegate.
     */
    interface BitmapCallBack {
        fun onBitmapReady(result: MessageResult)
    }
}
