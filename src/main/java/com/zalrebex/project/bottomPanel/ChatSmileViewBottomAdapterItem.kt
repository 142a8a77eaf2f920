/*
 * RecyclerView that fills its parent, enables nested scrolling on Lollipop and later, and always
 * lays out left-to-right.
 */
package com.zalrebex.project.bottomPanel

import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class ChatSmileViewBottomAdapterItem(context: Context) : RecyclerView(context) {
    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isNestedScrollingEnabled = true
        }
        layoutDirection = View.LAYOUT_DIRECTION_LTR
    }
}
