/*
 * Stores a rectangle and a corner radius; cgPath returns this same object.
 */
package com.zalrebex.project.core.ZFramework

import com.zalrebex.project.core.gifs.CGRect

class UIBezierPath(var rect: CGRect = CGRect.RectZero, var cornerRadius: Float = 0.0f) {
    val cgPath: UIBezierPath
        get() = this
}
