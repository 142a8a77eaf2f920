package com.zalrebex.project.interfaces

/** An image that ImageLoader could not find. */
interface ImageLoaderCallback {
    fun onImageNotFound(data: Any?)
}
