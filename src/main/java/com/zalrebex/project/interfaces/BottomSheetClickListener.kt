package com.zalrebex.project.interfaces

import androidx.recyclerview.widget.RecyclerView

/** A row of a bottom sheet menu was tapped; the sheet was dismissed or scrolled. */
interface BottomSheetClickListener {
    fun onClick(position: Int)
    fun onBottomSheetDismiss() {}
    fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {}
}
