/*
 * Mutable holder pairing a bitmap, view, bounds rectangle and dpId value.
 */
package com.zalrebex.project.mediabrowser

import android.graphics.Bitmap
import android.graphics.Rect
import android.view.View

data class AnimatorView(var bitmap: Bitmap?, var view: View?, var bounds: Rect?, var dpId: Long)
