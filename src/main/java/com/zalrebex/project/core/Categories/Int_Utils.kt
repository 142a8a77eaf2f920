/*
 * Converts dp and sp units to pixels; dp uses the system display density, while sp uses the app
 * context's scaledDensity, which includes the user's font scale.
 */
package com.zalrebex.project.core.Categories

import android.content.res.Resources
import com.zalrebex.project.MainApplication

/**
 * Truncates toward zero: 3.dp at density 2.625 is 7.875, returned as 7.
 */
inline val Int.dp get() = (this * Resources.getSystem().displayMetrics.density).toInt()

inline val Int.sp: Int get() = (this * MainApplication.getMainContext().resources.displayMetrics.scaledDensity).toInt()

/**
 * Keeps the fraction: 3f.dp at density 2.625 is 7.875.
 */
inline val Float.dp get() = this * Resources.getSystem().displayMetrics.density

inline val Float.sp get() = this * MainApplication.getMainContext().resources.displayMetrics.scaledDensity
