package com.zalrebex.project.interfaces

import android.graphics.Bitmap

/** Result of loading a chat background picture. */
interface BackgroundLoadCallBack {
    fun onLoadComplite(bitmap: Bitmap?)
    fun onError()
}
