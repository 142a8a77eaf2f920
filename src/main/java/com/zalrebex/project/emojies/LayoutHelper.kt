/*
 * Wraps the platform LayoutParams constructors so callers give sizes in dp, while negative values
 * pass through untouched and the two special sizes keep working.
 */
package com.zalrebex.project.emojies

import android.widget.FrameLayout
import android.widget.LinearLayout
import com.zalrebex.project.getDp

/**
 * Layout params from sizes in dp; MATCH_PARENT and WRAP_CONTENT pass through unchanged.
 */
object LayoutHelper {
    /**
     * Same values as the platform's MATCH_PARENT and WRAP_CONTENT.
     */
    const val MATCH_PARENT = -1
    const val WRAP_CONTENT = -2

    /**
     * Any negative value, not only the two constants, skips the dp conversion.
     */
    private fun size(value: Int) = if (value < 0) value else getDp(value)

    @JvmStatic
    fun createLinear(width: Int, height: Int): LinearLayout.LayoutParams = LinearLayout.LayoutParams(size(width), size(height))

    @JvmStatic
    fun createFrame(width: Int, height: Int, gravity: Int): FrameLayout.LayoutParams = FrameLayout.LayoutParams(size(width), size(height), gravity)

    @JvmStatic
    fun createFrame(width: Int, height: Int, gravity: Int, left: Float, top: Float, right: Float, bottom: Float): FrameLayout.LayoutParams {
        val params = createFrame(width, height, gravity)
        // Margins are converted from dp and cut to whole pixels.
        params.setMargins(getDp(left).toInt(), getDp(top).toInt(), getDp(right).toInt(), getDp(bottom).toInt())
        return params
    }
}
