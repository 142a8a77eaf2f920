/*
 * Holds one GIF result: its id, GIF and thumbnail URLs, its real width and height, and a frame
 * that starts as a new zero rect.
 */
package com.zalrebex.project.core.gifs

import java.io.Serializable

data class GiphyResult(var id: String? = null,
                       var urlGif: String? = null,
                       var urlThumb: String? = null,
                       var realWidth: Float,
                       var realHeight: Float,
                       var frame: CGRect = CGRect.RectZero) : Serializable
