package com.zalrebex.project.adapter

/** A row of a list was tapped. */
interface OnClickItemAdapter {
    fun onClickItemListener(position: Int)
}
