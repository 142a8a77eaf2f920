/*
 * Base for image and video transfers that adds gallery data, a caption and a resolution, and
 * copies a non-empty caption into the bean's msg.
 */
package com.zalrebex.project.core.FileWorker

import com.zalrebex.project.core.gifs.CGSize
import com.zalrebex.project.core.utils.ObjectType

open class ImageVideoTransferModel : TransferModel() {
    var galleryId:Int = -1
    var caption = ""
    var galleryObject:ObjectType? = null
    var resolution = CGSize.CGSizeZero

    /**
     * The caption is applied after the parent step, so any msg set there is replaced.
     */
    override fun configureTransferBean() {
        this.transferBean!!.imageResolution = getImageResolution()
        super.configureTransferBean()

        if(this.caption != "") {
            this.transferBean?.msg = this.caption
        }
    }

    override fun createMessageToDBAndSendFile() {
        if(this.caption != "") {
            this.transferBean?.msg = this.caption
        }
        super.createMessageToDBAndSendFile()
    }

    /**
     * Only galleryId is restored.
     */
    override fun resset() {
        this.galleryId = -1
    }

    open fun getImageResolution():CGSize {
        return resolution
    }


}
