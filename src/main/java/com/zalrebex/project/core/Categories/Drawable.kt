/*
 * Loads drawables by resource id through the application context and reports a drawable's
 * intrinsic size; @file:JvmName makes Java callers reach these functions on a class named
 * Drawable.
 */
@file:JvmName("Drawable")

package com.zalrebex.project.core.Categories

import android.graphics.drawable.Drawable
import android.os.Build
import androidx.core.graphics.drawable.DrawableCompat
import androidx.appcompat.content.res.AppCompatResources
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.gifs.CGSize

/**
 * The receiver is never read, so indexing any Drawable instance loads resId from MainApplication's
 * context.
 */
inline operator fun Drawable.get(resId: Int): Drawable? {
    val drawable = AppCompatResources.getDrawable(MainApplication.getMainContext(), resId)
    return if (Build.VERSION.SDK_INT < 21) {
        // Below API 21 the drawable is wrapped for tinting and mutated so changes do not reach
        // other drawables sharing its state; !! throws if getDrawable returned null.
        DrawableCompat.wrap(drawable!!).mutate()
    } else {
        drawable
    }
}

/**
 * Intrinsic width and height are -1 for drawables with no natural size, giving -1f here.
 */
inline val Drawable.size: CGSize get() = CGSize(this.intrinsicWidth.toFloat(), this.intrinsicHeight.toFloat())
