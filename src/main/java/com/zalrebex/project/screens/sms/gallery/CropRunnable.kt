/*
 * Resets the cropper, redraws, and then makes the single highlight view the crop area. With zero
 * or several highlight views, cropView and isRotateInProgress stay as they were.
 */
package com.zalrebex.project.screens.sms.gallery

class CropRunnable(val cropper: ZangiImageEditActivity.Cropper) : Runnable {
    override fun run() {
        cropper.makeDefault()
        cropper.activity.imageView?.invalidate()
        val imageView = cropper.activity.imageView
        if (imageView != null && imageView.highlightViews != null && imageView.highlightViews.size == 1) {
            cropper.activity.cropView = cropper.activity.imageView!!.highlightViews[0]
            cropper.activity.cropView?.setFocus(true)
            cropper.activity.isRotateInProgress = false
        }
    }
}
