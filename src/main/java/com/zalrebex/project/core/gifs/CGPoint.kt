/*
 * A serializable point with mutable coordinates; each read of CGPoinZero gives a new zero point.
 */
package com.zalrebex.project.core.gifs

import java.io.Serializable

data class CGPoint(var x: Float = 0f, var y: Float = 0f) : Serializable {
    companion object {
        val CGPoinZero: CGPoint
            get() = CGPoint(0f, 0f)
    }

}
