/*
 * Keeps contact avatars in step between the server and a local image.png stored under the
 * contact's identifier in the contact-avatar path. Upload and removal run through onGlobalThread
 * and change the local file only after the server reports success, so a failed call leaves the
 * local copy as it was. Download builds a bean and delegates to the downloader.
 */
package com.zalrebex.project.core.managers

import android.graphics.Bitmap
import com.zalrebex.project.core.FileWorker.FileTransferBean
import com.zalrebex.project.core.ZFramework.ZFileManager
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.Path.PathType
import com.zalrebex.project.core.utils.onGlobalThread
import java.io.ByteArrayOutputStream

object ContactAvatarManager {

    private val sender = ContactAvatarSender()
    private val remover = ContactAvatarRemover()
    private val downloader = ContactAvatarDownloader()

    private fun saveImageToDirectory(identifire: String, bitmap: Bitmap) {
        removeImageFromDirectory(identifire)
        val imagePath = "$identifire/image.png"
        val path = PathManager.getMessagePath(imagePath, PathType.contactAvatar)
        val outStream = ByteArrayOutputStream()
        // PNG is lossless, so the quality value 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream)
        val data = outStream.toByteArray()
        try {
            outStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        ZFileManager.createFile(path, data)
    }

    private fun removeImageFromDirectory(identifire: String) {
        val imagePath = "$identifire/image.png"
        val path = PathManager.getMessagePath(imagePath, PathType.contactAvatar)
        ZFileManager.removeFile(path)
    }

    fun sendContactAvatarToServer(identifire: String, image: Bitmap, completition: (Boolean) -> Unit) {
        onGlobalThread {
            sender.sendContactAvatarToServer(identifire, image) { s: Boolean ->
                if (s) saveImageToDirectory(identifire, image)
                completition.invoke(s)
            }
        }
    }

    fun removeContactAvatarFromServer(identifire: String, completition: (Boolean) -> Unit) {
        onGlobalThread {
            remover.removeContactAvatarFromServer(identifire) { s: Boolean ->
                if (s) removeImageFromDirectory(identifire)
                completition.invoke(s)
            }
        }
    }

    fun downloadContactAvatar(identifire: String, completition: (Boolean) -> Unit) {
        onGlobalThread {
            val bean = FileTransferBean()
            // This must run before downloadAvatar, which derives the local fileUrl from the bean's
            // fileRemotePath.
            bean.configureForInternalContactAvatar(identifire)
            downloader.downloadAvatar(bean, completition)
        }
    }

}
