/*
 * Holds a SubView row and replaces its caption text on bind; the constructor requires that subText
 * already exists.
 */
package com.zalrebex.project.adapter

import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.utils.SimpleTextView

class SubViewHolder(itemView: SubView) : RecyclerView.ViewHolder(itemView) {
    val subText: SimpleTextView = itemView.subText!!

    fun bind(_text: String) {
        subText.text = _text
    }
}
