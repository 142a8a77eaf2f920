/*
 * A RecyclerView layout manager whose only override gives children full-width, content-height
 * layout params by default.
 */
package com.zalrebex.project.screens.gifs

import android.content.Context
import androidx.recyclerview.widget.RecyclerView

class GifLayout(context: Context) : RecyclerView.LayoutManager() {
    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
        return RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT)
    }
}
