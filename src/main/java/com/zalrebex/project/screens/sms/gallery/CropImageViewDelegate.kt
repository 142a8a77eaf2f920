package com.zalrebex.project.screens.sms.gallery

/**
 * Lets the image being cropped stop the pages from turning while the crop area is dragged.
 */
interface CropImageViewDelegate {
    fun setPagingEnable(enable: Boolean)
}
