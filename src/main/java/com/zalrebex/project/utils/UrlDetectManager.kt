/*
 * Finds the first web link in a piece of text, fetches a preview of that page, then downloads a
 * preview image, resizes it and saves it on a background queue, reporting through a completion
 * callback. Control runs from detectAndGetUrl to getUrl and into the FetchWebsiteData callback.
 * From there, getImageUrl picks an image and loadImage posts a UrlDetectTask, which fills the
 * UrlDetectItem and calls the completion. Items created with isCache go into cacheList, which
 * restart re-fetches. completitionMap, guarded by syncObj, is checked each time an item finishes,
 * and a matching entry queues a UrlSaveTask with that entry's key and completion.
 */
package com.zalrebex.project.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.URLSpan
import android.text.util.Linkify
import androidx.core.content.res.ResourcesCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.utils.link.FetchWebsiteData
import com.zalrebex.project.utils.link.LinkPreviewCallback
import com.zalrebex.project.utils.link.SourceContent
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern

object UrlDetectManager {

    /**
     * A single preview fetcher shared by every request; getUrl hands each new callback to it.
     */
    private var fetchWebsiteData: FetchWebsiteData = FetchWebsiteData()
    /**
     * Sentinel returned by both getImageUrl overloads when no image is usable, and stored in
     * item.error when a preview has no image.
     */
    private var none = "NONE"

    /**
     * Background queue that runs every UrlDetectTask and UrlSaveTask, so image download, scaling
     * and file writes stay off the caller's thread.
     */
    val queue = DispatchQueue("UrlDetectItem")
    /**
     * Filled by detectAndGetUrl only when isCache is true, and read by getUrlFromCache and
     * restart; it is a plain ArrayList used without syncObj.
     */
    val cacheList = ArrayList<UrlDetectItem>()
    /**
     * Keyed by item url and read under syncObj when an item finishes; an entry causes a
     * UrlSaveTask using the entry's key and completion rather than the finishing request's.
     */
    private val completitionMap = HashMap<String, UrlDetectItem>()
    private val syncObj = Object()

    /**
     * Matches runs of 9 to 20 digits, optionally after a plus, so Linkify marks phone-like numbers
     * as tel: spans; the link checks then treat those as non-links.
     */
    private var patern: Pattern = Pattern.compile("((\\+[0-9]{9,20}))|(([0-9]{9,20}))")
    /**
     * Anchored with ^ and $, so only a text that is entirely an email address gets a mailto: span.
     */
    private var emailPattern: Pattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}\$", Pattern.CASE_INSENSITIVE)

    fun clearUrlFromCache(url: String?): UrlDetectItem? {
        return null
    }

    /**
     * Linear search by equality; a null argument matches an item whose url is null.
     */
    fun getUrlFromCache(url: String?): UrlDetectItem? {
        for (tmp in cacheList) {
            if (tmp.url == url) {
                return tmp
            }
        }
        return null
    }

    /**
     * Empties only cacheList; ressetUrlDetectManager also clears completitionMap.
     */
    fun clearAllCache() {
        cacheList.clear()
    }

    fun ressetUrlDetectManager() {
        cacheList.clear()
        completitionMap.clear()
    }

    /**
     * Re-runs the page fetch for each cached item with the application context, reusing the item
     * itself and its stored key and completion; getUrl does not add to cacheList, so nothing is
     * duplicated.
     */
    fun restart() {
        for (tmp in cacheList) {
            getUrl(MainApplication.mainContext, tmp.url, tmp.key, true, tmp, tmp.completition)
        }
    }

    /**
     * Applies the same span test as detectAndGetUrl without fetching anything; only the first span
     * returned by getSpans decides the result.
     */
    fun checkIsLinkOrNo(text: String): Boolean {
        val s = SpannableString(text)
        Linkify.addLinks(s, Linkify.WEB_URLS)
        Linkify.addLinks(s, patern, "tel:")
        Linkify.addLinks(s, emailPattern, "mailto:")
        val spans = s.getSpans(0, s.length, URLSpan::class.java)
        return !spans.isNullOrEmpty() && !(spans[0].url.startsWith("tel:") || spans[0].url.startsWith("mailto:"))
    }

    fun detectAndGetUrl(context: Context?, text: String, key: String?, isCache: Boolean, completition:((item: UrlDetectItem) -> Unit?)? = null) {
        val s = SpannableString(text)
        Linkify.addLinks(s, Linkify.WEB_URLS)
        Linkify.addLinks(s, patern, "tel:")
        Linkify.addLinks(s, emailPattern, "mailto:")
        val spans = s.getSpans(0, s.length, URLSpan::class.java)
        // A tel: or mailto: first span makes the text a non-link even when a web url appears in
        // it.
        val isLink = !spans.isNullOrEmpty() && !(spans[0].url.startsWith("tel:") || spans[0].url.startsWith("mailto:"))
        if (isLink) {
            val url = spans[0].url
            val item = UrlDetectItem()
            item.isLink = true
            item.isInProgress.set(true)
            item.url = url
            item.key = key
            item.completition = completition
            // Caching happens before the fetch starts, so getUrlFromCache can return the item
            // while isInProgress is still true.
            if (isCache) {
                cacheList.add(item)
            }
            item.spans = spans
            getUrl(context, url, key, isCache, item, completition);
        } else {
            val item = UrlDetectItem();
            // In this branch isLink is true for a phone or email match and false when there are no
            // spans, so callers cannot read isLink alone as "web link"; the completion runs
            // synchronously here.
            item.isLink = if (spans.isNullOrEmpty()) {
                false
            } else {
                (spans[0].url.startsWith("tel:") || spans[0].url.startsWith("mailto:"))
            }

            completition?.invoke(item)
        }
    }

    private fun getUrl(context: Context?, url: String?, key: String?, isCache: Boolean, item: UrlDetectItem, completition:((item: UrlDetectItem) -> Unit?)?) {
        // With a null url or context, nothing is fetched and the completion is never called.
        if (url != null && context != null) {
            val callback = object : LinkPreviewCallback {
                override fun onPre() {
                }

                // Fills the text fields, then either queues the image download (completion later,
                // from the queue) or finishes right away with error set to none.
                override fun onPos(content: SourceContent?, flow: Boolean) {
                    item.desctiprion = content?.description
                    item.title = content?.title
                    item.cannonicalUrl = content?.cannonicalUrl

                    // A finalUrl containing "watch" marks a video, which makes UrlDetectTask use
                    // the wide layout whatever the image size.
                    if (!TextUtils.isEmpty(content?.finalUrl) && content?.finalUrl!!.contains("watch")) {
                        item.isVideoUrl = true
                    }

                    // For youtube.com urls UrlDetectTask keeps the image url as is; otherwise
                    // maxresdefault.jpg is rewritten to default.jpg.
                    if (!TextUtils.isEmpty(content?.finalUrl) && content?.finalUrl!!.contains("youtube.com")) {
                        item.isYoutubeVideoUrl = true
                    }

                    val imageUrl: String = getImageUrl(content)
                    if (imageUrl != none) {
                        // A second candidate rebuilt against the page url, used by UrlDetectTask
                        // only if loading imageUrl throws.
                        val url1 = getImageUrl(content, imageUrl)
                        // If the context has been collected before the task runs, get() returns
                        // null, the !! in UrlDetectTask throws, and the fallback path is taken.
                        val weakReference = WeakReference(context)
                        loadImage(weakReference, imageUrl, url1, key, item, isCache, item.isVideoUrl, completition)
                    } else {
                        item.error = none
                        item.isInProgress.set(false)
                        // The lock covers only the map lookup and queueing; this request's own
                        // completion runs after it.
                        synchronized(syncObj, {
                            val cmp = completitionMap[item.url]
                            if (cmp != null) {
                                val task = UrlSaveTask(item, cmp.key, cmp.completition)
                                queue.postRunnable(task)
                            }
                        })
                        completition?.invoke(item);
                    }
                }
            }
            fetchWebsiteData.makePreview(callback, url)
        }
    }

    fun getImageUrl(content: SourceContent?): String {
        var imageUrl: String? = none
        if (content == null || (content != null && ((content.images == null) || (content.images != null && content.images.size == 0)))) {
            imageUrl = none
        } else {
            imageUrl = content.images[0]
            if (imageUrl.endsWith(".webp") || imageUrl.endsWith(".jp2") || imageUrl.endsWith(".jxr") || imageUrl.endsWith(".pjpg")) {
                content.images.removeAt(0)
                imageUrl = getImageUrl(content)
            } else {
                if (!imageUrl.startsWith("http://") && !imageUrl.startsWith("https://")) {
                    imageUrl = content.baseUrl + imageUrl
                }
            }
        }
        return imageUrl
    }

    fun getImageUrl(content: SourceContent?, url: String?): String? {
        var imageUrl: String? = url
        if (content != null && imageUrl != null) {
            if (imageUrl!!.startsWith("https://")) {
                imageUrl = imageUrl!!.replace("https://", "")
                if (imageUrl!!.startsWith("www.")) {
                    imageUrl = imageUrl!!.replace("www.", "")
                }
                var cut: Array<String?> = imageUrl!!.split("/").dropLastWhile { it.isEmpty() }.toTypedArray()
                if (cut.size == 1) imageUrl = content.url + "/" + cut.get(0) else imageUrl = content.url + "/" + cut.get(1)
            } else if (imageUrl!!.startsWith("http://")) {
                imageUrl = imageUrl!!.replace("http://", "")
                if (imageUrl!!.startsWith("www.")) {
                    imageUrl = imageUrl!!.replace("www.", "")
                }
                var cut: Array<String?> = imageUrl!!.split("/").dropLastWhile { it.isEmpty() }.toTypedArray()
                if (cut.size == 1) imageUrl = content.url + "/" + cut.get(0) else imageUrl = content.url + "/" + cut.get(1)
            } else if (imageUrl!!.startsWith("www.")) {
                imageUrl = imageUrl!!.replace("www.", "")
                var cut: Array<String?> = imageUrl!!.split("/").dropLastWhile { it.isEmpty() }.toTypedArray()
                if (cut.size == 1) imageUrl = content.url + "/" + cut.get(0) else imageUrl = content.url + "/" + cut.get(1)
            }
        } else {
            imageUrl = none
        }
        return imageUrl
    }

    /**
     * Only queues the work; the completion arrives later on the queue's thread.
     */
    fun loadImage(reference: WeakReference<Context>?, url: String?, urlWithBase: String?, key: String?, item: UrlDetectItem, isCache: Boolean, isVideoUrl: Boolean, completition:((item: UrlDetectItem) -> Unit?)?) {
        val task = UrlDetectTask(reference, url, urlWithBase, key, item, isCache, isVideoUrl, completition)
        queue.postRunnable(task)
    }

    /**
     * Downloads the image, follows at most one redirect, rescales it, saves it as key.jpg and then
     * updates the item and notifies. On any exception with a non-null urlWithBase, it requeues
     * itself with that url and a null fallback, so there is at most one retry, and returns without
     * notifying.
     */
    private class UrlDetectTask(var context: WeakReference<Context>?, val url: String?, var urlWithBase: String?, var key: String?, var item: UrlDetectItem, var isCache: Boolean, var isVideoUrl: Boolean, var completition:((item: UrlDetectItem) -> Unit?)?) : Runnable {

        override fun run() {
            if (url != null) {
                var inputStream: InputStream? = null
                var connection: HttpURLConnection? = null
                var bitmap: Bitmap? = null
                try {
                    val urlImg = if (item.isYoutubeVideoUrl) url else url.replace("maxresdefault.jpg","default.jpg")
                    var url = URL(urlImg)
                    var conn = url.openConnection()
                    var responseCode = (conn as HttpURLConnection).responseCode
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        // Only 301, 302 and 303 are followed, once, carrying Set-Cookie over as
                        // Cookie; any other non-OK code falls through to getInputStream, which
                        // throws for error responses and lands in the catch.
                        if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {
                            val newUrl = conn.getHeaderField("Location")
                            val cookies = conn.getHeaderField("Set-Cookie")
                            conn = URL(newUrl).openConnection() as HttpURLConnection
                            conn.setRequestProperty("Cookie", cookies)
                            conn.addRequestProperty("Accept-Language", "en-US,en;q=0.8")
                            conn.addRequestProperty("User-Agent", "Mozilla")
                            conn.addRequestProperty("Referer", "google.com")
                        }
                    }
                    connection = conn as HttpURLConnection
                    inputStream = conn.getInputStream()
                    bitmap = BitmapFactory.decodeStream(inputStream)
                    var padding = 0
                    val trancparentBakColor = ResourcesCompat.getColor(context?.get()!!.resources, R.color.link_image_background_color_when_transparent, null)
                    var bckIsTranspanent = false
                    // Non-video images up to 400 by 400 become a square of simple_link_thumb_size;
                    // others get width max+padding and height (max+padding)/16*11 in integer math.
                    // Example: a 1080 px shorter screen side gives max 810; with padding 12, width
                    // 822 and height 51*11 = 561.
                    if (bitmap!!.width <= 400 && bitmap!!.height <= 400 && !item.isVideoUrl) {
                        var size = MainApplication.mainContext.resources.getDimensionPixelOffset(R.dimen.simple_link_thumb_size)
                        var image = bitmap
                        bitmap = ZangiFileUtils.getLinkImage(image!!, size, size, trancparentBakColor, size, bckIsTranspanent)
                    } else {
                        var screenWithAndHeigth1 = ProjectUtils.getScreenWithAndHeigth()
                        var max = (Math.min(screenWithAndHeigth1[1], screenWithAndHeigth1[0])) * 75 / 100
                        padding = ProjectUtils.dpToPx(4)
                        var image = bitmap
                        bitmap = ZangiFileUtils.getLinkImage(image!!, max + padding, ((max + padding) / 16 * 11), trancparentBakColor, 0, true)
                    }
                    try {
                        // Written only when key is non-null, overwriting any earlier file for that
                        // key; write errors are ignored and do not affect the result.
                        key?.let {
                            val dir = File(PathManager.LINK_IMAGE_DIR)
                            if (!dir.exists()) dir.mkdirs()
                            var file = File(dir, "$key.jpg")
                            var out = FileOutputStream(file)
                            bitmap?.compress(Bitmap.CompressFormat.JPEG, 85, out)
                            out.flush()
                            out.close()
                        }
                    } catch (e: Exception) {
                    }
                    inputStream!!.close()
                } catch (e: Exception) {
                    // On failure retry with the image url resolved against the page url, if there is one
                    urlWithBase?.let {
                        loadImage(context, it, null, key, item, isCache, isVideoUrl, completition)
                        return
                    }
                } finally {
                    // The stream may already have been closed above; runCatching swallows any
                    // error from closing again.
                    runCatching { inputStream?.close() }
                    connection?.disconnect()
                }
                    // Reached after success, or after a failure with no fallback url, in which
                    // case bitmap can be null or unscaled; the finally block has already run.
                    item.image = bitmap
                    item.isInProgress.set(false)
                    synchronized(UrlDetectManager.syncObj, {
                        val cmp = completitionMap[item.url]
                        if (cmp != null) {
                            val task = UrlSaveTask(item, cmp.key, cmp.completition)
                            queue.postRunnable(task)
                        }
                    })
                    completition?.invoke(item)
                }
            }
        }

    /**
     * Writes item.image as a quality-85 JPEG to LINK_IMAGE_DIR/key.jpg when both exist, ignores
     * write errors, and calls the completion either way.
     */
    private class UrlSaveTask(var item: UrlDetectItem, var key: String?, var completition:((item: UrlDetectItem) -> Unit?)?) : Runnable {
        override fun run() {
            try {
                if (key != null && item.image != null) {
                    val dir = File(PathManager.LINK_IMAGE_DIR)
                    if (!dir.exists()) dir.mkdirs()
                    val file = File(dir, "$key.jpg")
                    val out = FileOutputStream(file)
                    item.image!!.compress(Bitmap.CompressFormat.JPEG, 85, out)
                    out.flush()
                    out.close()
                }
            } catch (e: java.lang.Exception) {
            }
            completition?.invoke(item)
            clearUrlFromCache(item.url)
        }
    }

}
