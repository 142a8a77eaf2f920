package com.zalrebex.project.core.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.media.ExifInterface
import android.net.Uri
import android.os.Environment
import android.os.StatFs
import android.provider.OpenableColumns
import android.util.Base64
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.WindowManager
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.enums.FileExtensionType
import com.zalrebex.project.core.model.sms.ZangiFileInfo
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.Path.PathType
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale
import java.util.zip.ZipInputStream
import kotlin.math.max
import kotlin.math.min

/**
 * File, bitmap and storage helpers used across the app.
 */
object ZangiFileUtils {
    const val JPEG_QUAL = 80
    const val FILE_MAX_DIM = 1280
    const val MAX_TEXTURE_SIZE = 2048
    const val GRID_VIEW_IMAGE_SIZE = 300
    const val IMAGE_EDIT_SMALL_SIZE = 150
    private const val THUMBNAIL_SIZE = 320
    private const val MIN_FREE_MEMORY = 10L * 1024 * 1024
    private const val PROVIDER = "com.voltamovement.org.voltasecurecommunications.provider"

    /** The density folder of this screen, e.g. "/xhdpi". */
    @JvmStatic
    fun getDensityName(context: Context?): String = "/" + densityFolder(context)

    /** The assets folder of the built-in stickers for this screen, e.g. "stickers/xhdpi". */
    @JvmStatic
    fun getAssetsDensityName(context: Context?): String = "stickers/" + densityFolder(context)

    /** The backgrounds folder of this screen, e.g. "xhdpi". */
    @JvmStatic
    fun getBackgroundsBucketDestination(): String = densityFolder(MainApplication.mainContext)

    private fun densityFolder(context: Context?): String {
        val dpi = (context ?: MainApplication.mainContext).resources.displayMetrics.densityDpi
        return when {
            dpi <= DisplayMetrics.DENSITY_MEDIUM -> "mdpi"
            dpi <= DisplayMetrics.DENSITY_HIGH -> "hdpi"
            dpi <= DisplayMetrics.DENSITY_XHIGH -> "xhdpi"
            dpi <= DisplayMetrics.DENSITY_XXHIGH -> "xxhdpi"
            else -> "xxxhdpi"
        }
    }

    @JvmStatic
    fun dpToPx(dp: Int, context: Context): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), context.resources.displayMetrics).toInt()

    /** The real screen size in dp, shorter side first. */
    @JvmStatic
    fun getRealSize(context: Context): IntArray {
        val metrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.getRealMetrics(metrics)
        val w = (metrics.widthPixels / metrics.density).toInt()
        val h = (metrics.heightPixels / metrics.density).toInt()
        return intArrayOf(min(w, h), max(w, h))
    }

    @JvmStatic
    fun getThumbnailSize(): Int = THUMBNAIL_SIZE

    // ---- folders and files ----

    /** Creates the app folders when missing; false when one cannot be made. */
    @JvmStatic
    fun checkFoldersExisting(): Boolean {
        val dirs = listOf(PathManager.ZANGI_DIR, PathManager.TEMP_DIR, PathManager.INCOMING_DIR, PathManager.INCOMING_DIR_HIDDEN,
            PathManager.STICKERS_DIR, PathManager.RECORD_DIR, PathManager.PROFILE_IMAGE_DIR, PathManager.GROUP_CHAT_DIR)
        return dirs.all { File(it).isDirectory || File(it).mkdirs() }
    }

    /** Creates the bin folder (a place for removed files) when missing. */
    @JvmStatic
    fun checkBin() {
        File(PathManager.BIN).mkdirs()
    }

    @JvmStatic
    fun getFileDirPath(): String = PathManager.getDocumentDirectoryPath()

    @JvmStatic
    fun isFileExist(path: String?): Boolean = path != null && File(path).exists()

    @JvmStatic
    fun deleteDirectory(dir: File?) {
        dir?.deleteRecursively()
    }

    /** The files directly inside a folder (empty when it is no folder). */
    @JvmStatic
    fun getFileCount(path: String?): List<File> = path?.let { File(it).listFiles()?.toList() } ?: emptyList()

    @JvmStatic
    fun getTextFromFile(path: String?): String = path?.let { File(it).takeIf { f -> f.exists() }?.readText() } ?: ""

    @JvmStatic
    fun readFileToByteArray(file: File): ByteArray = file.readBytes()

    @JvmStatic
    @Throws(IOException::class)
    fun copyFile(source: File, destination: File) {
        destination.parentFile?.mkdirs()
        source.copyTo(destination, true)
    }

    /** Copies a folder's content into another folder, keeping existing files. */
    @JvmStatic
    fun copyAllDirectory(source: File, destinationPath: String) {
        if (source.isDirectory) source.copyRecursively(File(destinationPath), false) { _, _ -> OnErrorAction.SKIP }
    }

    /** Unpacks a zip into a folder; false on any failure. */
    @JvmStatic
    fun mUnpackZipFile(zipPath: String?, outputPath: String?): Boolean {
        if (zipPath == null || outputPath == null) return false
        return try {
            val out = File(outputPath).canonicalFile
            ZipInputStream(File(zipPath).inputStream()).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    val target = File(out, entry.name).canonicalFile
                    if (!target.path.startsWith(out.path)) return false
                    if (entry.isDirectory) target.mkdirs() else {
                        target.parentFile?.mkdirs()
                        target.outputStream().use { zip.copyTo(it) }
                    }
                    entry = zip.nextEntry
                }
            }
            true
        } catch (e: IOException) {
            Log.e("ZangiFileUtils", e.message, e)
            false
        }
    }

    @JvmStatic
    fun getAvailableInternalMemorySize(): Long = StatFs(Environment.getDataDirectory().path).availableBytes

    @JvmStatic
    fun isMemoryFull(): Boolean = getAvailableInternalMemorySize() < MIN_FREE_MEMORY

    /** "1.5 MB"-style size; si uses 1000 as the unit, else 1024. */
    @JvmStatic
    fun humanReadableByteCount(bytes: Long, si: Boolean): String {
        val unit = if (si) 1000 else 1024
        if (bytes < unit) return "$bytes B"
        val exp = (Math.log(bytes.toDouble()) / Math.log(unit.toDouble())).toInt()
        val pre = (if (si) "kMGTPE" else "KMGTPE")[exp - 1] + if (si) "" else "i"
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit.toDouble(), exp.toDouble()), pre)
    }

    /** A duration in milliseconds as "m:ss" (or "h:mm:ss"). */
    @JvmStatic
    fun humanReadableDuration(durationMs: Long): String {
        val seconds = durationMs / 1000
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s) else String.format(Locale.US, "%d:%02d", m, s)
    }

    /** Arabic-Indic digits become 0-9. */
    @JvmStatic
    fun convertNumberArabicToEnglish(number: String?): String? = number?.map { c ->
        when (c) {
            in '\u0660'..'\u0669' -> '0' + (c - '\u0660')
            in '\u06F0'..'\u06F9' -> '0' + (c - '\u06F0')
            else -> c
        }
    }?.joinToString("")

    @JvmStatic
    fun getFileExtensionType(fileType: String?): FileExtensionType {
        val type = fileType?.trim()?.removePrefix(".")?.uppercase(Locale.US) ?: return FileExtensionType.UNKNOWN
        FileExtensionType.values().firstOrNull { it.typeStr.equals(type, true) }?.let { return it }
        return when (type) {
            "MP3", "M4A", "WAV", "AAC", "OGG", "AMR", "FLAC" -> FileExtensionType.AUDIO
            "" -> FileExtensionType.UNKNOWN
            else -> FileExtensionType.UNSUPPORTED_DOCUMENT
        }
    }

    @JvmStatic
    fun generateZangiFileInfo(file: File): ZangiFileInfo {
        val info = ZangiFileInfo()
        info.fileName = file.nameWithoutExtension
        info.fileType = file.extension
        info.fileSize = file.length()
        info.filePath = file.absolutePath
        return info
    }

    /**
     * A content Uri is copied into the temp folder (files of other apps cannot be read by path
     * later); a file Uri gives its path. Null when it cannot be read.
     */
    @JvmStatic
    fun copyFileInAppStorageIfNeededAndReturnPath(uri: Uri?): String? {
        if (uri == null) return null
        if (uri.scheme == null || uri.scheme == "file") return uri.path
        val resolver = MainApplication.mainContext.contentResolver
        var name = "file_" + System.currentTimeMillis()
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst() && !it.isNull(0)) name = File(it.getString(0)).name
        }
        val target = File(PathManager.TEMP_DIR, name)
        return try {
            target.parentFile?.mkdirs()
            resolver.openInputStream(uri)?.use { input -> target.outputStream().use { input.copyTo(it) } } ?: return null
            target.absolutePath
        } catch (e: IOException) {
            Log.e("ZangiFileUtils", e.message, e)
            null
        }
    }

    /** A downloaded gif of the remote path, or null when it is not on disk. */
    @JvmStatic
    fun getGiphyFileStatus(remotePath: String?): File? =
        remotePath?.let { File(PathManager.getMessagePath(it, PathType.gif)).takeIf { f -> f.exists() } }

    /** The gif's thumbnail, or null when it is not on disk. */
    @JvmStatic
    fun getGiphyThumbStatus(remotePath: String?): File? =
        remotePath?.let { File(PathManager.getMessagePath(it, PathType.thumbnail)).takeIf { f -> f.exists() } }

    /** Copies the message's file into the visible documents folder when it is kept hidden. */
    @JvmStatic
    fun saveFile(message: ZangiMessage?) {
        val path = message?.getFilePath() ?: return
        val file = File(path)
        if (!file.exists() || !path.startsWith(PathManager.getPrivateDocumentDirectoryPath())) return
        try {
            copyFile(file, File(PathManager.getDocumentDirectoryPath(), file.name))
        } catch (e: IOException) {
            Log.e("ZangiFileUtils", e.message, e)
        }
    }

    @JvmStatic
    fun openDocument(path: String?, fileType: String?, activity: Activity?) {
        if (path == null || activity == null) return
        val file = File(path)
        if (!file.exists()) return
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension((fileType ?: file.extension).lowercase(Locale.US)) ?: "*/*"
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(FileProvider.getUriForFile(activity, PROVIDER, file), mime)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Log.e("ZangiFileUtils", e.message, e)
        }
    }

    /** Opens the file at the path, or else the one the file info points at. */
    @JvmStatic
    fun openDocumentByFileInfo(path: String?, fileInfo: ZangiFileInfo?, activity: Activity?) {
        openDocument(path ?: fileInfo?.filePath, fileInfo?.fileType, activity)
    }

    /**
     * The message's thumbnail as Base64 (it travels in msgInfo); null when the message has no
     * thumbnail file.
     */
    @JvmStatic
    fun compressThumbnailForMsgInfo(message: ZangiMessage?): String? {
        val file = File(message?.getThumbPath() ?: return null)
        if (!file.exists()) return null
        return Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
    }

    // ---- bitmaps ----

    @JvmStatic
    fun calculateInSampleSize(width: Int, height: Int, reqWidth: Int, reqHeight: Int): Int {
        var sampleSize = 1
        while (reqWidth > 0 && reqHeight > 0 && (height / (sampleSize * 2) >= reqHeight || width / (sampleSize * 2) >= reqWidth)) {
            sampleSize *= 2
        }
        return sampleSize
    }

    /** True when a bitmap of these bounds (decoded at full size) fits in the free heap. */
    @JvmStatic
    fun checkFileSizeAndHeap(options: BitmapFactory.Options): Boolean {
        val runtime = Runtime.getRuntime()
        val free = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
        return options.outWidth.toLong() * options.outHeight * 4 < free
    }

    /** The image's bounds (outWidth/outHeight) read without decoding it. */
    @JvmStatic
    @Throws(IOException::class)
    fun getBitmapOptions(context: Context, uri: Uri): BitmapFactory.Options {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        (context.contentResolver.openInputStream(uri) ?: throw IOException("Cannot open $uri")).use { BitmapFactory.decodeStream(it, null, options) }
        options.inJustDecodeBounds = false
        return options
    }

    @JvmStatic
    fun decodeSampledBitmapFromResource(path: String?, reqWidth: Int, reqHeight: Int): Bitmap? {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight)
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(path, options)
    }

    /** Decodes the image with its longer side at most maxSize (0 = full size), turned upright. */
    @JvmStatic
    @Throws(IOException::class)
    fun scaleImage(path: String?, maxSize: Int): Bitmap? {
        if (path == null || !File(path).exists()) throw IOException("No file $path")
        val bitmap = decodeSampledBitmapFromResource(path, maxSize, maxSize) ?: return null
        val scaled = if (maxSize > 0 && max(bitmap.width, bitmap.height) > maxSize) {
            val ratio = maxSize.toFloat() / max(bitmap.width, bitmap.height)
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * ratio).toInt().coerceAtLeast(1), (bitmap.height * ratio).toInt().coerceAtLeast(1), true)
        } else bitmap
        return rotateBitmap(scaled, getExifOrientation(path))
    }

    /** Like scaleImage, but the shorter side is brought down to minSize. */
    @JvmStatic
    @Throws(IOException::class)
    fun scaleImageMinimum(path: String?, minSize: Int): Bitmap? {
        if (path == null || !File(path).exists()) throw IOException("No file $path")
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        // Sampled by the shorter side, so that it stays at least minSize.
        val shorter = min(options.outWidth, options.outHeight)
        options.inSampleSize = calculateInSampleSize(shorter, shorter, minSize, minSize)
        options.inJustDecodeBounds = false
        val bitmap = BitmapFactory.decodeFile(path, options) ?: return null
        val scaled = if (minSize > 0 && min(bitmap.width, bitmap.height) > minSize) {
            val ratio = minSize.toFloat() / min(bitmap.width, bitmap.height)
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * ratio).toInt().coerceAtLeast(1), (bitmap.height * ratio).toInt().coerceAtLeast(1), true)
        } else bitmap
        return rotateBitmap(scaled, getExifOrientation(path))
    }

    /** scaleImage that answers null instead of failing. */
    @JvmStatic
    fun scaleImageWithPerformance(path: String?, maxSize: Int): Bitmap? = try {
        scaleImage(path, maxSize)
    } catch (e: IOException) {
        null
    }

    /** A video frame scaled so its shorter side is size. */
    @JvmStatic
    fun getResizeVideoBitmap(bitmap: Bitmap?, size: Int, context: Context?): Bitmap? {
        if (bitmap == null || size <= 0) return bitmap
        val ratio = size.toFloat() / min(bitmap.width, bitmap.height)
        if (ratio >= 1f) return bitmap
        return Bitmap.createScaledBitmap(bitmap, (bitmap.width * ratio).toInt().coerceAtLeast(1), (bitmap.height * ratio).toInt().coerceAtLeast(1), true)
    }

    /** Degrees to turn the image by, from its EXIF orientation (0 when unknown). */
    @JvmStatic
    fun getExifOrientation(path: String?): Int {
        if (path == null) return 0
        return try {
            when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: IOException) {
            0
        }
    }

    @JvmStatic
    fun rotateBitmap(bitmap: Bitmap?, degrees: Int): Bitmap? {
        if (bitmap == null || degrees % 360 == 0) return bitmap
        val matrix = Matrix()
        matrix.postRotate(degrees.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /** Width to height ratio times 100, or -1 without a bitmap. */
    @JvmStatic
    fun getAspectRatioFromBitmap(bitmap: Bitmap?): Int = if (bitmap == null) -1 else getAspectRatio(bitmap.width, bitmap.height)

    @JvmStatic
    fun getAspectRatio(width: Int, height: Int): Int = if (width <= 0 || height <= 0) -1 else width * 100 / height

    @JvmStatic
    @Throws(IOException::class)
    fun writeBitmapToFile(path: String, bitmap: Bitmap?) {
        writeBitmapToFile(path, bitmap, false)
    }

    /** Writes the bitmap as JPEG, or as PNG when asPng (keeps transparency). */
    @JvmStatic
    @Throws(IOException::class)
    fun writeBitmapToFile(path: String, bitmap: Bitmap?, asPng: Boolean) {
        if (bitmap == null) throw IOException("No bitmap for $path")
        File(path).parentFile?.mkdirs()
        FileOutputStream(path).use {
            bitmap.compress(if (asPng) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, if (asPng) 100 else JPEG_QUAL, it)
        }
    }

    /** Saves the image (a file path or Uri) as "<folder>/<name>.png". */
    @JvmStatic
    @Throws(IOException::class)
    fun copyFileToPNG(source: Any?, folder: String, name: String) {
        val bitmap = when (source) {
            is Uri -> MainApplication.mainContext.contentResolver.openInputStream(source)?.use { BitmapFactory.decodeStream(it) }
            is String -> BitmapFactory.decodeFile(source)
            else -> null
        }
        writeBitmapToFile("$folder/$name.png", bitmap, true)
    }

    /**
     * Scales an image message's file down for sending into its temp file; false when it cannot
     * be read.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun scaleImageForSendingFile(context: Context?, message: ZangiMessage, fileName: String?): Boolean {
        val bitmap = scaleImage(message.getFilePath(), FILE_MAX_DIM) ?: return false
        writeBitmapToFile(message.getTmpFilePath(), bitmap)
        return true
    }

    /** Scales the image at source down for sending and writes it to target. */
    @JvmStatic
    fun scaleImageForSendingFile(context: Context?, source: String?, target: String): Boolean = try {
        writeBitmapToFile(target, scaleImage(source, FILE_MAX_DIM))
        true
    } catch (e: IOException) {
        false
    }

    /** Compresses an image message's file to target; gives the path written ("" on failure). */
    @JvmStatic
    fun compressFile(context: Context?, message: ZangiMessage, fileName: String?, target: String?): String {
        val path = target ?: message.getTmpFilePath()
        return if (scaleImageForSendingFile(context, message.getFilePath(), path)) path else ""
    }

    @JvmStatic
    fun convertBitmapToMutable(bitmap: Bitmap?): Bitmap? =
        if (bitmap == null || bitmap.isMutable) bitmap else bitmap.copy(Bitmap.Config.ARGB_8888, true)

    @JvmStatic
    fun convertToBlackWhite(bitmap: Bitmap?): Bitmap? {
        if (bitmap == null) return null
        val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
        val paint = Paint()
        paint.colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
        Canvas(result).drawBitmap(bitmap, 0f, 0f, paint)
        return result
    }

    /** A round crop of the bitmap, scaled to size (0 keeps its size). */
    @JvmStatic
    fun CircleBitmap(bitmap: Bitmap?, size: Int): Bitmap? {
        if (bitmap == null) return null
        val side = if (size > 0) size else min(bitmap.width, bitmap.height)
        val result = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        canvas.drawCircle(side / 2f, side / 2f, side / 2f, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        val crop = min(bitmap.width, bitmap.height)
        val src = Rect((bitmap.width - crop) / 2, (bitmap.height - crop) / 2, (bitmap.width + crop) / 2, (bitmap.height + crop) / 2)
        canvas.drawBitmap(bitmap, src, Rect(0, 0, side, side), paint)
        return result
    }

    private fun roundCorners(bitmap: Bitmap, width: Int, height: Int, radius: Float): Bitmap {
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRoundRect(rect, radius, radius, paint)
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, null, rect, paint)
        return result
    }

    @JvmStatic
    fun getRoundedCornerBitmap(bitmap: Bitmap?): Bitmap? =
        bitmap?.let { roundCorners(it, it.width, it.height, dpToPx(8, MainApplication.mainContext).toFloat()) }

    /** Scales to the landscape or portrait frame (by the bitmap's shape) with round corners. */
    @JvmStatic
    fun getRoundedBitmap(bitmap: Bitmap?, horizontalWidth: Int, horizontalHeight: Int, verticalWidth: Int, verticalHeight: Int, roundPx: Int): Bitmap? {
        if (bitmap == null) return null
        return if (bitmap.width >= bitmap.height) roundCorners(bitmap, horizontalWidth, horizontalHeight, roundPx.toFloat())
        else roundCorners(bitmap, verticalWidth, verticalHeight, roundPx.toFloat())
    }

    /**
     * A width x height picture with the image centred in it, fitted into innerSize (0 = the whole
     * picture); a transparent image gets the background colour behind it.
     */
    @JvmStatic
    fun getLinkImage(image: Bitmap, width: Int, height: Int, backgroundColor: Int, innerSize: Int, isTransparent: Boolean): Bitmap {
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        if (isTransparent) canvas.drawColor(backgroundColor)
        val boxW = if (innerSize > 0) innerSize else width
        val boxH = if (innerSize > 0) innerSize else height
        val ratio = min(boxW.toFloat() / image.width, boxH.toFloat() / image.height)
        val w = image.width * ratio
        val h = image.height * ratio
        canvas.drawBitmap(image, null, RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2), Paint(Paint.FILTER_BITMAP_FLAG))
        return result
    }

    /**
     * A chat background: a file by path, a downloaded one by name (as the grid stores it; unpacked for this
     * density), else the built-in one from the assets.
     */
    @JvmStatic
    fun getChatDefaultBackgroundBitmap(path: String?, isThumb: Boolean): Bitmap? {
        if (path.isNullOrEmpty()) return null
        if (File(path).exists()) return decodeSampledBitmapFromResource(path, if (isThumb) THUMBNAIL_SIZE else MAX_TEXTURE_SIZE, if (isThumb) THUMBNAIL_SIZE else MAX_TEXTURE_SIZE)
        val downloaded = PathManager.BACKGROUNDS_DIR_WITH_BUCKET_DESTINATION + path
        if (File(downloaded).exists()) return getChatDefaultBackgroundBitmap(downloaded, isThumb)
        return try {
            MainApplication.mainContext.assets.open("backgrounds/$path").use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            null
        }
    }

    @JvmStatic
    fun isSupportedImageType(path: String?): Boolean {
        val ext = path?.substringAfterLast('.', "")?.lowercase(Locale.US) ?: return false
        return ext in listOf("jpg", "jpeg", "png", "bmp", "webp", "gif")
    }
}
