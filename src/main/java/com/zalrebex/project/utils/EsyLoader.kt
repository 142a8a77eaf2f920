/*
 * Loads avatar bitmaps into ImageViews through two cache layers: an in-memory cache held by
 * CacheManager and a DiskLruCache in the app cache directory. loadAvatar turns the conversation id
 * into a key and shows a memory hit at once. On a miss it shows the placeholder and queues a
 * BitmapWorkerTask on the shared pool. The task checks the disk cache, then builds a bitmap from a
 * stored avatar file, a contact picture or an initials tile, transforms it, caches contact-derived
 * results and sets it on the main thread. Disk reads and check-then-write are serialised on
 * mDiskCacheLock.
 */
package com.zalrebex.project.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.text.TextUtils
import android.widget.ImageView
import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.sms.ZangiGroup
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiContactUtils
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.screens.utils.InitialsAvatarBitmap
import com.jakewharton.disklrucache.DiskLruCache
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

object EsyLoader {

    private var TAG = javaClass.getSimpleName()

    /**
     * Lazy, so the dimension is read on first use, from the worker threads that build tiles or
     * contact photos; the pixel value is truncated by toInt().
     */
    private val TILE_SIZE: Int by lazy {
        Engine.getInstance().getMainContext().resources.getDimension(R.dimen.letter_tile_size).toInt()
    }

    private const val DISK_CACHE_SIZE = 1024L * 1024 * 20 // 20MB
    private const val mCompressQuality = 100
    private val mCompressFormat = Bitmap.CompressFormat.PNG
    private const val IO_BUFFER_SIZE = 8 * 1024
    /**
     * Strips every character outside digits, lowercase a–z and hyphen, so "Abc+1-23@x" becomes
     * "bc1-23x"; every cache key in both layers goes through this.
     */
    private const val regex = "[^0-9a-z-]*"
    /**
     * Keeps digits only, so "+1 (555)" becomes "1555".
     */
    private const val regexWOAlphabet = "[^0-9]*"
    /**
     * Keys this long or longer are never looked up in or written to either cache by loadAvatar or
     * the task; they are rebuilt on every load.
     */
    private const val mapKeySymbolLimit = 40
    /**
     * Matches any string with no digits, including the empty one; used on single characters in
     * getContactAvatar to tell digits apart from other characters.
     */
    var patternsForNumbers: Pattern = Pattern.compile(regexWOAlphabet)

    /**
     * With an unbounded LinkedBlockingQueue the pool never grows past its 10 core threads, because
     * ThreadPoolExecutor adds threads only when the queue is full. Extra tasks wait in FIFO order,
     * and the 500 ms keep-alive applies only to threads above the core size.
     */
    private val executorService = ThreadPoolExecutor(
        10,
        Math.max(10, 2 * Runtime.getRuntime().availableProcessors() - 1),
        500, TimeUnit.MILLISECONDS,
        LinkedBlockingQueue(),
        ThreadFactory { r ->
            val t = Thread(r)
            t.priority = Thread.NORM_PRIORITY
            t
        })

    private lateinit var mDiskLruCache: DiskLruCache
    /**
     * Guards getBitmapFromDiskCache and the contains-then-put step in addBitmapToCache so two
     * tasks for one key cannot both write the entry.
     */
    private val mDiskCacheLock = Any()

    /**
     * Runs on first access to the object. The cache is opened with app version 1 and one value per
     * entry.
     */
    init {
        TAG = javaClass.simpleName
        val cacheDir = getDiskCacheDir()
        mDiskLruCache = DiskLruCache.open(cacheDir, 1, 1, DISK_CACHE_SIZE)
        // The stored flag defaults to true, so a fresh install wipes the disk cache once. The flag
        // is cleared before the wipe. The cache is then reopened because DiskLruCache.delete()
        // closes it and removes its files.
        if (isClearAvatarFromDisk()) {
            setClearAvatarFromDisk(false)
            cleareDiskCache()

            mDiskLruCache = DiskLruCache.open(cacheDir, 1, 1, DISK_CACHE_SIZE)
        }
    }

    /**
     * Falls back to PathManager.CACHE_DIR when there is no main context or it reports no cache
     * directory.
     */
    private fun getDiskCacheDir(): File {
        val context = Engine.getInstance().getMainContext()
        var file: File
        if (context != null && context.getCacheDir() != null) {
            file = context.getCacheDir()
        } else {
            file = File(PathManager.CACHE_DIR)
        }
        return file
    }

    /**
     * Loads an avatar for the specified chat or contact into the given ImageView view.
     * If no avatar is found, the initials of the name are generated and loaded.
     *
     * @param view            the ImageView to load the avatar into
     * @param vcardName       display name used for the initials when no picture is found
     * @param resourceId      the identifier of the placeholder avatar
     */
    fun loadAvatar(ctx: Context?, view: ImageView?, conversationJid: String?, vcardName: String?, groupAvatar: Boolean, resourceId: Int, setUpRoundAvatar: ((Bitmap?) -> Void?)? = null) {
        // Delegates with ProjectUtils.getCroppedBitmap as the transformer, so callers of this
        // overload always get the cropped bitmap.
        loadAvatar(ctx, view, conversationJid, vcardName, groupAvatar, resourceId, { bitmap -> ProjectUtils.getCroppedBitmap(bitmap) }, setUpRoundAvatar)
    }

    /**
     * Loads an avatar for the specified chat or contact into the given ImageView view.
     * If no avatar is found, the initials of the name are generated and loaded.
     *
     * @param view            the ImageView to load the avatar into
     * @param vcardName       display name used for the initials when no picture is found
     * @param resourceId      the identifier of the placeholder avatar
     * @param transformer     a function to be applied to bitmap transformation
     */
    fun loadAvatar(ctx: Context?, view: ImageView?, conversationJid: String?, vcardName: String?, groupAvatar: Boolean, resourceId: Int, transformer: ((Bitmap) -> Bitmap?)?, setUpRoundAvatar: ((Bitmap?) -> Void?)?) {
        // With no view nothing happens, and setUpRoundAvatar is not invoked either.
        if (view == null) {
            return
        }

        try {
            if (conversationJid == null || conversationJid.length == 0) {
                setUpRoundAvatar?.invoke(null)
                setBitmapToView(view, null, resourceId)
                return
            }

            // Normalises the id into the cache key, for example "374-55@host" to "374-55host"; an
            // id made only of stripped characters leaves an empty key and falls through to the
            // placeholder.
            val key = conversationJid.replace(regex.toRegex(), "")
            if (key.length > 0) {
                var avatar: Bitmap? = null
                if (key.length < mapKeySymbolLimit) {
                    avatar = getBitmapFromMemCache(key)
                }

                if (avatar != null) {
                    setBitmapToView(view, avatar, resourceId)
                    setUpRoundAvatar?.invoke(avatar)
                } else {
                    // The placeholder is shown directly while the task works. The arguments' order
                    // must match the positional casts in doInBackground.
                    view.setImageResource(resourceId)
                    BitmapWorkerTask().executeOnExecutor(executorService, ctx, view, key, vcardName, groupAvatar, resourceId, transformer, setUpRoundAvatar)
                }
            } else {
                setUpRoundAvatar?.invoke(null)
                setBitmapToView(view, null, resourceId)
            }
        } catch (ex: Exception) {
            setUpRoundAvatar?.invoke(null)
            setBitmapToView(view, null, resourceId)
        }
    }

    /**
     * The view's tag stores the hash of what it shows, so setting the same bitmap or resource
     * twice is skipped. Int.hashCode() is the value itself, so for a resource the tag is the
     * resource id; a null view makes the call a no-op.
     */
    private fun setBitmapToView(view: ImageView?, value: Bitmap?, resourceId: Int?) {
        if (value == null) {
            if (resourceId != null) {
                if (view?.tag != (resourceId.hashCode())) {
                    view?.tag = resourceId.hashCode()
                    view?.setImageResource(resourceId)
                }
            }
        } else {
            if (view?.tag != (value.hashCode())) {
                view?.tag = value.hashCode()
                view?.setImageBitmap(value)
            }
        }
    }

    class BitmapWorkerTask : AsyncTask<Any?, Void, Pair<Bitmap?, ImageView>>() {

        /**
         * Arguments arrive in the order loadAvatar passes them: context, view, key, name, group
         * flag, resource id, transformer, callback.
         */
        override fun doInBackground(vararg params: Any?): Pair<Bitmap?, ImageView> {
            val context = params[0] as Context
            val imageViewObj = params[1] as ImageView
            val chatId = params[2] as String
            val vcardName = params[3] as String?
            var transformer: ((Bitmap) -> Bitmap?)? = null
            var setUpRoundAvatar: ((Bitmap?) -> Void?)? = null
            val groupAvatar = params[4] as Boolean
            val resourceId = params[5] as Int

            var bitmap: Bitmap?
            var isContactBitmap = false
            // A failed cast is only logged and leaves the transformer or callback null, so the
            // load carries on without it.
            try {
                transformer = params[6] as ((Bitmap) -> Bitmap?)?
            } catch (e: Exception) {
                Log.d(TAG, "exception = " + e.message)
            }

            try {
                setUpRoundAvatar = params[7] as ((Bitmap?) -> Void?)?
            } catch (e: java.lang.Exception) {
                Log.d(TAG, "exception = " + e.message)
            }

            if (chatId.length < mapKeySymbolLimit) {
                if (containsKeyInDiskCache(chatId)) {
                    bitmap = getBitmapFromDiskCache(chatId)
                    if (bitmap != null) {
                        addBitmapToMemoryCache(chatId, bitmap)
                        setUpRoundAvatar?.invoke(bitmap)
                        Log.d("TAG", "getBitmapFromDiskCache")
                        return Pair(bitmap, imageViewObj)
                    }
                }
            }
            // not cached yet: build the avatar, falling back to the placeholder resource
            bitmap = getContactAvatar(context, chatId, vcardName, groupAvatar)
            // The placeholder is decoded from the raw resource, and isContactBitmap stays false so
            // a placeholder is never cached under the contact's key.
            if (bitmap == null) {
                val requiredIco = context.resources.openRawResource(resourceId)
                bitmap = BitmapFactory.decodeStream(requiredIco)
            } else {
                isContactBitmap = true
            }

            if (bitmap != null) {
                // A transformer that returns null leaves the untransformed bitmap in place.
                val result = transformer?.invoke(bitmap)
                if (result != null) {
                    bitmap = result
                }
                if (isContactBitmap && chatId.length < mapKeySymbolLimit) {
                    addBitmapToCache(chatId, bitmap)
                }
            }
            // Unlike the calls in loadAvatar, this callback runs on the pool thread, before
            // onPostExecute.
            setUpRoundAvatar?.invoke(bitmap)
            return Pair(bitmap, imageViewObj)
        }

        /**
         * Runs on the main thread; a null bitmap leaves the placeholder set by loadAvatar, and
         * setBitmapToView records the bitmap's hash in the tag.
         */
        override fun onPostExecute(result: Pair<Bitmap?, ImageView>) {
            super.onPostExecute(result)
            val bitmap = result.first
            val imageViewObj = result.second
            if (bitmap != null) {
                EsyLoader.setBitmapToView(imageViewObj, bitmap, null)
                imageViewObj.setImageBitmap(bitmap)
            }
        }

        /**
         * Tries sources in order: the fixed self id, a stored avatar file, group or contact data,
         * and finally an initials tile built from the resolved name and id. Returns null only when
         * no picture is found and the name stays empty.
         */
        private fun getContactAvatar(context: Context, conversationJid: String?, vcardName: String?, groupAvatar: Boolean): Bitmap? {
            var name: String? = vcardName
            // A fixed id, with or without a leading plus, maps straight to the bundled app icon.
            val selfId = "12345678905"
            if (conversationJid == selfId || conversationJid == "+" + selfId) {
                return BitmapFactory.decodeResource(context.resources, R.drawable.zangi_icon)
            }
            // -1 marks "not found"; whatever id is resolved below is passed to getLetterTile along
            // with the initials.
            var id: Long = -1

            var bitmap: Bitmap? = null

            val options = BitmapFactory.Options()
            // look for a stored avatar file first
            val appPath: String
            // Group and profile avatars sit in separate directories, so the same id may resolve to
            // different files.
            if (groupAvatar) {
                appPath = PathManager.GROUP_CHAT_DIR
            } else {
                appPath = PathManager.PROFILE_IMAGE_DIR
            }

            val avatarPath = appPath + conversationJid + "/avatar.png"
            bitmap = BitmapFactory.decodeFile(avatarPath, options)
            if (bitmap != null) {
                bitmap = ZangiFileUtils.rotateBitmap(bitmap, ZangiFileUtils.getExifOrientation(appPath))
                return bitmap
            }
            // For groups the id is the conversation's conversationFildId, and the group's
            // filedName fills in a missing name.
            if (groupAvatar) {
                val im = Engine.getInstance().getStorageService()
                val item = im.getConversationItemByChat(conversationJid)
                val group: ZangiGroup? = item?.zangiGroup
                if (item != null && group != null) {
                    id = item.conversationFildId
                    if (TextUtils.isEmpty(name)) {
                        name = group.filedName
                    }
                }
            } else {
                // Looks the number up with a plus prefix first, then retries after removing the
                // zip code from the id.
                id = ZangiContactUtils.getPhoneContactExtIdByNumber(context.contentResolver, "+" + conversationJid)
                Log.i(TAG, "Ankap -> " + conversationJid + ", id -> " + id)
                if (id == (-1).toLong() && conversationJid != null) {
                    val phoneStartCode = ZangiEngineUtils.getZipCode()
                    val userNumber = conversationJid.replace(phoneStartCode, "", false)
                    id = ZangiContactUtils.getPhoneContactExtIdByNumber(context.contentResolver, userNumber)
                    Log.i(TAG, "Ankap -> 2 " + conversationJid + ", id -> " + id)
                }
                // A known contact overrides the phone-book id. An identifire that does not parse
                // leaves the id at 0.
                val contact = ContactsManagerHelper.getContactByKey(conversationJid)
                if (contact != null) {
                    //check contact in phone book
                    id = 0
                    try {
                        id = java.lang.Long.parseLong(contact.identifire)
                    } catch (e: Exception) {
                    }

                    //get avatar stored under the contact's picture suffix
                    val suffixUri = contact.ppUriSuffix
                    // A file stored under the contact's picture suffix wins; otherwise the stored
                    // Contact's own avatar is tried.
                    if (!TextUtils.isEmpty(suffixUri)) {
                        val zangiAvatarPath = appPath + suffixUri + "/avatar.png"
                        bitmap = BitmapFactory.decodeFile(zangiAvatarPath, options)
                    }

                    if (bitmap == null) {
                        bitmap = openPhotoFromNativeContactManager(id, TILE_SIZE)
                    }
                }
                // Resolves a name for the initials. A known contact gives its display name without
                // the number. Otherwise the id's digits become the tile id, and a stored profile
                // gives "first last". A first name "Ann" with no last name gives "Ann"; no first
                // name and last name "Lee" gives " Lee", trimmed later to "Lee".
                if (bitmap == null && TextUtils.isEmpty(name)) {
                    if (contact != null) {
                        name = contact.displayNameWithoutNumber
                    } else if (conversationJid != null) {
                        var numberLong: Long
                        var digits = ""
                        try {
                            digits = conversationJid.replace(regexWOAlphabet.toRegex(), "")
                        } catch (e: java.lang.Exception) {
                        }

                        if (digits != "") {
                            try {
                                numberLong = java.lang.Long.parseLong(digits)
                            } catch (e: java.lang.Exception) {
                                // Digits too long for a Long, such as 20 digits, make the tile id
                                // 0.
                                numberLong = 0
                            }

                            val profile = Engine.getInstance().getZangiProfileService().getUserProfile(conversationJid)
                            if (profile != null) {
                                name = if (TextUtils.isEmpty(profile.firstName)) "" else profile.firstName
                                name += if (TextUtils.isEmpty(profile.lastName)) "" else " " + profile.lastName
                            } else {
                                name = ""
                            }
                            id = numberLong
                        } else {
                            name = ""
                        }
                    } else {
                        name = ""
                    }
                }
            }

            if (bitmap == null) {
                if (name != null && !TextUtils.isEmpty(name)) {
                    name = name.trim()
                    var initials = ""
                    // Initials are built only when the first character is a digit or a letter, so
                    // "+374" gives an empty string while "7 Up" gives "7U". An empty result still
                    // reaches getLetterTile.
                    if (name.isNotEmpty() && (!patternsForNumbers.matcher("" + name[0]).matches() || Character.isLetter(name[0]))) {
                        // Splits on single spaces, so "Ann  Lee" gives "Ann", "", "Lee". The empty
                        // second part means only "A" is taken, and the second initial must also be
                        // a letter.
                        val split = name.split(" ".toRegex()).dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                        if (split.isNotEmpty() && !TextUtils.isEmpty(split[0])) {
                            initials += split[0][0]
                        }
                        if (split.size > 1 && !TextUtils.isEmpty(split[1]) && Character.isLetter(split[1][0])) {
                            initials += "" + split[1][0]
                        }
                    }
                    val avatar = InitialsAvatarBitmap(context, true)
                    bitmap = avatar.getLetterTile(initials.uppercase(), id, TILE_SIZE)
                }
            }

            return bitmap
        }

        /**
         * Looks up the stored Contact whose identifire is the decimal id, so an id of 0 searches
         * for "0".
         */
        private fun openPhotoFromNativeContactManager(contactExtId: Long, tileSize: Int): Bitmap? {
            var phoneKas: Contact? = null
            val im = ZangiEngine.getInstance().getStorageService()
            phoneKas = im.getContactByIdentifire(contactExtId.toString() + "")

            if (phoneKas != null) {
                return phoneKas.getAvatar(tileSize)
            }

            return null
        }
    }

    /**
     * The key is normalised again. DiskLruCache.edit returns null while another edit of the same
     * entry is open, and then nothing is written.
     */
    private fun putToDiskCache(key: String, value: Bitmap) {
        var editor: DiskLruCache.Editor? = null
        try {
            editor = mDiskLruCache!!.edit(key.replace(regex.toRegex(), ""))
            if (editor == null) {
                return
            }
            // flush is called before commit() on success. A failed write or an exception goes to abort()
            // instead.
            if (writeBitmapToFile(value, editor!!)) {
                mDiskLruCache!!.flush()
                editor!!.commit()
            } else {
                editor!!.abort()
            }
        } catch (e: Exception) {
            if (editor != null) {
                try {
                    editor!!.abort()
                } catch (ignored: Exception) {
                }

            }
        }

    }

    /**
     * PNG is lossless, so the quality value is ignored by Bitmap.compress. The stream is closed in
     * finally so the value file is complete before commit.
     */
    private fun writeBitmapToFile(bitmap: Bitmap?, editor: DiskLruCache.Editor): Boolean {
        var out: OutputStream? = null
        try {
            out = BufferedOutputStream(editor.newOutputStream(0), IO_BUFFER_SIZE)
            return bitmap!!.compress(mCompressFormat, mCompressQuality, out)
        } finally {
            if (out != null) {
                out.close()
            }
        }
    }

    /**
     * After delete() the cache is closed, so any later disk use needs the cache reopened, as init
     * does.
     */
    fun cleareDiskCache() {
        mDiskLruCache.delete()
    }

    /**
     * The memory cache is filled only when the key is absent. The disk check and put run under
     * mDiskCacheLock so two tasks for one key cannot both write the entry.
     */
    private fun addBitmapToCache(key: String, bitmap: Bitmap) {
        val bitmapFromMemCache = getBitmapFromMemCache(key.replace(regex.toRegex(), ""))

        if (bitmapFromMemCache == null) {
            try {
                CacheManager.addBitmapToMemoryCache(key.replace(regex.toRegex(), ""), bitmap)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        synchronized(mDiskCacheLock) {
            if (!containsKeyInDiskCache(key.replace(regex.toRegex(), ""))) {
                putToDiskCache(key.replace(regex.toRegex(), ""), bitmap)
            }
        }

    }

    /**
     * A null bitmap fails the !! and the exception is only printed, so nothing is stored.
     */
    private fun addBitmapToMemoryCache(key: String, bitmap: Bitmap?) {
        if (getBitmapFromMemCache(key) == null) {
            try {
                CacheManager.addBitmapToMemoryCache(key, bitmap!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    /**
     * Normalises the key, so callers may pass a raw id; any cache exception yields null.
     */
    fun getBitmapFromMemCache(key: String): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            bitmap = CacheManager.getBitmapFromMemCache(key.replace(regex.toRegex(), ""))
        } catch (e: java.lang.Exception) {
        }

        return bitmap
    }

    /**
     * Removes the entry from both layers so the next load rebuilds it. A failure in the memory
     * removal skips the disk removal, since both share one try.
     */
    fun removeFromCache(key: String) {
        try {
            CacheManager.removeFromCache(key.replace(regex.toRegex(), ""))
            mDiskLruCache!!.remove(key.replace(regex.toRegex(), ""))
        } catch (ep: Exception) {
            ep.printStackTrace()
        }

    }

    /**
     * A present entry opens a snapshot with open streams, so it is closed at once. This check runs
     * outside mDiskCacheLock.
     */
    private fun containsKeyInDiskCache(key: String): Boolean {
        var snapshot: DiskLruCache.Snapshot? = null
        try {
            snapshot = mDiskLruCache!!.get(key)
            if (snapshot == null) {
                return false
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            return false
        }
        snapshot?.close()
        return true
    }

    /**
     * Decoding under the lock keeps an entry from being read while addBitmapToCache writes it. Any
     * failure yields null, and the snapshot is always closed.
     */
    private fun getBitmapFromDiskCache(key: String): Bitmap? {
        synchronized(mDiskCacheLock) {
            var bitmap: Bitmap? = null
            var inputStream: InputStream? = null
            var snapshot: DiskLruCache.Snapshot? = null
            try {
                snapshot = mDiskLruCache!!.get(key)
                if (snapshot == null) {
                    return null
                }
                inputStream = snapshot!!.getInputStream(0)
                if (inputStream != null) {
                    val buffIn = BufferedInputStream(inputStream, IO_BUFFER_SIZE)
                    bitmap = BitmapFactory.decodeStream(buffIn)
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            } finally {
                snapshot?.close()
            }
            return bitmap
        }
    }

    /**
     * Memory first, then disk; a disk hit is copied into memory so the next lookup finds it there.
     */
    private fun getBitmapFromCache(key: String): Bitmap? {
        var bitmap: Bitmap? = null
        bitmap = getBitmapFromMemCache(key.replace(regex.toRegex(), ""))
        if (bitmap != null) {
            Log.d("TAG", "getBitmapFromMemCache")
            return bitmap
        } else if (containsKeyInDiskCache(key.replace(regex.toRegex(), ""))) {
            bitmap = getBitmapFromDiskCache(key.replace(regex.toRegex(), ""))
            if (bitmap != null) {
                addBitmapToMemoryCache(key.replace(regex.toRegex(), ""), bitmap)
            }
            Log.d("TAG", "getBitmapFromDiskCache")
            return bitmap
        }
        return null
    }

    private fun setClearAvatarFromDisk(`is`: Boolean) {
        // Persists the wipe flag through the configuration service under a fixed key.
        ZangiEngine.getInstance().getConfigurationService().putBoolean("is_to_cleare_esy_loader_4.7.2.2", `is`, true)
    }

    private fun isClearAvatarFromDisk(): Boolean {
        // Returns true when the key has never been stored, which triggers the one-time wipe in
        // init.
        return ZangiEngine.getInstance().getConfigurationService().getBoolean("is_to_cleare_esy_loader_4.7.2.2", true)
    }
}
