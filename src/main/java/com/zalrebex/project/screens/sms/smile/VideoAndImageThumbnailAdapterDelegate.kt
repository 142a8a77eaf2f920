package com.zalrebex.project.screens.sms.smile

/**
 * Told when a thumbnail of VideoAndImageThumbnailAdapter is clicked.
 */
interface VideoAndImageThumbnailAdapterDelegate<T> {
    fun onClick(item: T)
}
