/*
 * Holds the FooterView children and switches between spinner and size text according to the bound
 * value.
 */
package com.zalrebex.project.adapter

import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.utils.SimpleTextView

class FooterViewHolder(itemView: FooterView) : RecyclerView.ViewHolder(itemView) {
    val text: SimpleTextView? = itemView.footerText
    val totalSize: SimpleTextView? = itemView.footerSizeText
    val progress: ProgressBar? = itemView.progressBar

        /**
         * An empty string shows the spinner and hides the size. Any other value is shown through
         * its toString, so 12 becomes "12".
         */
        fun bind(_cache: Any) {
            if (_cache.equals("")) {
                totalSize?.setVisibility(View.GONE)
                progress?.setVisibility(View.VISIBLE)
            } else {
                totalSize?.setVisibility(View.VISIBLE)
                progress?.setVisibility(View.GONE)
            }
            totalSize?.text = "$_cache"
        }
}
