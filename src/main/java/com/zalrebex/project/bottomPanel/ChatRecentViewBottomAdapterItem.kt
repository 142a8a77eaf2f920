/*
 * RecyclerView that fills its parent, enables nested scrolling on Lollipop and later, and reports
 * configuration changes to an optional delegate.
 */
package com.zalrebex.project.bottomPanel

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class ChatRecentViewBottomAdapterItem(context: Context) : RecyclerView(context) {

    interface ChatRecentViewBottomAdapterItemDelegate {
        fun recentViewConfigChange()
    }

    var delegate: ChatRecentViewBottomAdapterItemDelegate? = null

    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            isNestedScrollingEnabled = true
        }
        // Left-to-right layout is forced whatever the locale's direction.
        layoutDirection = View.LAYOUT_DIRECTION_LTR
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The delegate is told before super handles the change, so it runs ahead of the
        // RecyclerView's own handling.
        delegate?.recentViewConfigChange()
        super.onConfigurationChanged(newConfig)
    }
}
