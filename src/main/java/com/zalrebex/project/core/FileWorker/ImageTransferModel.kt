/*
 * Takes size, resolution and URL from an attached Bitmap and imageUrl, and falls back to parent
 * values when no bitmap is set.
 */
package com.zalrebex.project.core.FileWorker

import android.graphics.Bitmap
import com.zalrebex.project.core.gifs.CGSize
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage

class ImageTransferModel : ImageVideoTransferModel() {

    var imageUrl:String? = null
    var image:Bitmap? = null

    init {

        messageType = MessageType.image
    }

    /**
     * getByteCount is the bitmap's pixel memory, not an encoded file size.
     */
    override fun getFileSize(): Int {
        image?.let {
            return it.getByteCount()
        }
        return super.getFileSize()
    }

    override fun getFileUrl(message: ZangiMessage?): String? {
        return imageUrl
    }

    override fun getImageResolution(): CGSize {
        image?.let {
            return CGSize(it.getWidth().toFloat(), it.getHeight().toFloat())
        }
        return super.getImageResolution()
    }

    /**
     * transferBean must be set first; the image fields are filled before the parent step.
     */
    override fun configureTransferBean() {
        transferBean!!.image = image
        transferBean!!.fileUrl = imageUrl
        super.configureTransferBean()
    }

}
