/*
 * A serializable size with mutable dimensions; each read of CGSizeZero gives a new zero size.
 */
package com.zalrebex.project.core.gifs

import java.io.Serializable

data class CGSize(var width: Float = 0f, var height: Float = 0f) : Serializable {
    companion object {
        val CGSizeZero: CGSize
            get() = CGSize(0f, 0f)
    }
}
