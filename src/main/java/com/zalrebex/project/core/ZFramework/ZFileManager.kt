/*
 * Provides static file helpers over java.io paths: making directories and files, copying, moving,
 * reading, appending, deleting and choosing a free file name. Each URL overload passes url.path to
 * its String version. createFile makes the parent directory first and writes only when data is
 * given and nothing exists at the path; saveDataToFile(path) relies on it and then appends.
 * moveFile builds on copyFile and deletes the source only when both lengths match. The only shared
 * state is the object monitor that createDirectory locks.
 */
package com.zalrebex.project.core.ZFramework

import android.media.MediaPlayer

import com.zalrebex.project.core.utils.Log

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL

private const val TAG = "ZFileManager"

object ZFileManager {

    /**
     * Writes only when data is non-null and nothing exists at the path, so an existing file is
     * never overwritten and createFile(path) with no data leaves no file behind.
     */
    private fun createFileIfNeeded(path: String, data: ByteArray?) {
        if (data == null || fileExists(path)) {
            Log.i(TAG, "can't create file in path, file already exist $path")
            return
        }
        FileOutputStream(path).use { it.write(data) }
    }

    /**
     * Both paths null, or a missing source, return quietly. An IOException is printed, not
     * rethrown, so callers get no failure signal.
     */
    fun copyFile(src: String?, dst: String?) {
        if (src != null && dst != null) {
            try {
                val srcFile = File(src)
                if (!srcFile.exists()) return
                val destinationFile = File(dst)
                val inputStream: InputStream = FileInputStream(srcFile)
                inputStream.use {
                    // FileOutputStream without the append flag truncates any existing destination
                    // before the copy.
                    val outputStream: OutputStream = FileOutputStream(destinationFile)
                    outputStream.use {
                        val buffer = ByteArray(1024)
                        var length: Int
                        // Copies in 1024-byte chunks and stops when read returns -1 at end of
                        // stream.
                        while (inputStream.read(buffer).also { length = it } > 0) {
                            outputStream.write(buffer, 0, length)
                        }
                    }
                }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    fun createDirectory(path: String?) {
        // Locks on the ZFileManager object so concurrent callers run the exists check and mkdirs
        // one at a time; mkdirs creates every missing ancestor, and its result is ignored.
        synchronized(this) {
            if (path == null) return
            val file = File(path)
            if (!file.exists()) {
                file.mkdirs()
            }
        }
    }

    fun createDirectory(url: URL?) {
        if (url == null) return
        createDirectory(url.path)
    }

    fun createFile(url: URL) {
        createFile(url.path)
    }

    fun createFile(path: String, data: ByteArray? = null) {
        Log.i(TAG, "start create file in path $path , content length = ${data?.size ?: 0}")
        // The last "/" segment is cut off to get the directory. For "/a/b/c.txt" the segment
        // "c.txt" is dropped, leaving "/a/b/".
        val lastPath = path.split("/").lastOrNull()
        createDirectory(path.dropLast(lastPath?.length ?: 0))
        createFileIfNeeded(path, data)
        Log.i(TAG, "end create file in path $path")
    }

    fun fileExists(url: URL?): Boolean {
        if (url == null) return false
        return fileExists(url.path)
    }

    fun fileExists(path: String?): Boolean {
        if (path == null) return false
        return File(path).exists()
    }

    @Throws(Exception::class)
    fun getDataFromFile(path: String): ByteArray {
        val file = File(path)
        if (!file.exists()) throw Exception("file not found")
        // The buffer is sized from file.length() cast to Int, and the whole file is read with a
        // single read call.
        val buffer = ByteArray(file.length().toInt())
        val fis = FileInputStream(file)
        fis.read(buffer)
        fis.close()
        return buffer
    }

    @Throws(Exception::class)
    fun getDataFromFile(url: URL): ByteArray {
        return getDataFromFile(url.path)
    }

    /**
     * Prepares a MediaPlayer synchronously on the path only to read its duration in milliseconds.
     * Any failure is logged and 0 is returned; release in finally frees the player either way.
     */
    fun getFileDuration(path: String): Long {
        val mediaPlayer = MediaPlayer()
        var duration: Long = 0
        try {
            mediaPlayer.setDataSource(path)
            mediaPlayer.prepare()
            duration = mediaPlayer.duration.toLong()
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        } finally {
            mediaPlayer.release()
        }
        return duration
    }

    /**
     * Returns the base name without its extension, numbered until no file exists at the path. With
     * /d/photo.jpg and /d/photo (1).jpg present, "/d/photo.jpg" gives "photo (2)". The extension
     * is never part of the result.
     */
    fun getFileName(path: String, defaultName: String?): String {
        val pathComponents = path.split("/")
        if (pathComponents.isEmpty()) return defaultName ?: ""
        var fileName = pathComponents[pathComponents.size - 1]
        val fileNameComponents = fileName.split(".")
        // Only the last "." segment is removed, so "a.tar.gz" becomes the base name "a.tar".
        if (fileNameComponents.size > 1) {
            val extension = fileNameComponents[fileNameComponents.size - 1]
            try {
                fileName = fileName.dropLast(extension.length + 1)
            } catch (ex: Exception) {
            }
        }

        // append " (n)" to the base name until no file exists at the resulting path
        var index = 0
        var newFileName = fileName
        var tempFullPath = path
        while (fileExists(tempFullPath)) {
            index++
            newFileName = "$fileName ($index)"
            // Only the last path segment gets the new base name; the directory part stays.
            tempFullPath = path.dropLast(pathComponents.last().length) + newFileName +
                pathComponents.last().drop(fileName.length)
        }
        return newFileName
    }

    fun getFileSize(path: String?): Long? {
        if (path == null) return null
        val file = File(path)
        // A missing file is only logged; file.length() is still returned, which is 0 for a missing
        // file.
        if (!file.exists()) Log.e(TAG, "Static getFileSize err: file not exist at path $path")
        return file.length()
    }

    fun moveFile(src: String?, dst: String?) {
        if (src == null || dst == null) return
        try {
            copyFile(src, dst)
            // copyFile swallows its own errors, so the length comparison is the only success
            // check. On a mismatch the source stays and dst may hold a partial copy.
            if (File(dst).length() == File(src).length()) File(src).delete()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    fun removeFile(url: URL?) {
        if (url == null) return
        removeFile(url.path)
    }

    fun removeFile(path: String?) {
        if (path == null) {
            Log.i(TAG, "can't remove file, path is null")
            return
        }
        val file = File(path)
        if (file.exists()) {
            // The result of delete is ignored, so a failed delete goes unreported.
            file.delete()
        } else {
            Log.i(TAG, "can't remove file in path $path , file not exist")
        }
    }

    @Throws(IOException::class)
    fun saveDataToFile(data: ByteArray, path: String) {
        val file = File(path)
        // With no data, createFile only makes the parent directory, and the FileOutputStream below
        // then creates the file.
        if (!file.exists()) {
            createFile(path)
        }
        val append = true
        // Append mode means repeated calls add to the existing bytes rather than replace them.
        val fos = FileOutputStream(path, append)
        fos.use { it.write(data) }
    }

    @Throws(IOException::class)
    fun saveDataToFile(data: ByteArray, url: URL) {
        // Unlike the path overload, this opens without append, so existing content is replaced.
        val fos = FileOutputStream(url.path)
        fos.use { it.write(data) }
    }
}
