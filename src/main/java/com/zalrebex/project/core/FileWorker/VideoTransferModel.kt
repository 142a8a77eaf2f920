/*
 * Video transfer model: it sets the type to video, copies videoUrl onto the bean before the shared
 * configuration, and uploads from videoUrl rather than the message path.
 */
package com.zalrebex.project.core.FileWorker

import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage

class VideoTransferModel: ImageVideoTransferModel() {
    var videoUrl: String? = null
    init {
        messageType = MessageType.video
    }
    override fun configureTransferBean() {
        transferBean!!.fileUrl = videoUrl
        super.configureTransferBean()
    }

    override fun getFileUrl(message: ZangiMessage?): String? {
        return videoUrl
    }
}
