/*
 * Turns ScreenTabItemModel entries into ScreenTabItem rows of a single view type. Each row shows
 * its model's text, description, icon, visibility flags and color state. A click sends the row's
 * shown text to the delegate, with a limit of one click per second across all rows. updateItem
 * sets one model's changeColor and rebinds only that row.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.os.SystemClock
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R

class ScreenTabAdapter(context: Context, val items: ArrayList<ScreenTabItemModel>?) : RecyclerView.Adapter<ScreenTabAdapter.ScreenTabViewHolder>() {

    override fun getItemCount(): Int {
        // items must be non-null whenever the list asks for its count.
        return items!!.size
    }
    /**
     * One timestamp serves every row, so a click on one row also blocks clicks on other rows for a
     * second.
     */
    private var mLastClickTime: Long = 0
    var delegate: ScreenItemsOnClick? = null
    var isRtl: Boolean? = null;
    var context: Context? = context

    fun updateItem(position: Int, show: Boolean) {
        // position must be a valid index into items.
        val screenTabItemModel = items?.get(position)
        screenTabItemModel?.changeColor = show
        this@ScreenTabAdapter.notifyItemChanged(position)
    }


    class ScreenTabViewHolder(itemView: ScreenTabItem) : RecyclerView.ViewHolder(itemView) {

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScreenTabViewHolder {
        val view = ScreenTabItem(this.context!!)
        return ScreenTabViewHolder(view)
    }

    override fun onBindViewHolder(holder: ScreenTabViewHolder, position: Int) {
        val screenTabItem = items?.get(position)
        val screenTabItemView = holder.itemView as ScreenTabItem
        screenTabItemView.background = ContextCompat.getDrawable(context!!, R.drawable.list_item_or_button_click_riple_hover)

        screenTabItemView.configureItem(screenTabItem?.text, screenTabItem?.textDesc, screenTabItem?.resId, screenTabItem?.descVisiblity,
                screenTabItem?.lineVisiblity, screenTabItem?.changeColor)
        screenTabItemView.setOnClickListener {
            // Ignore clicks that come within a second of the previous one
            val millis = SystemClock.elapsedRealtime()
            // Example: a click accepted at 5000 ms means a click at 5800 ms is dropped (800 <
            // 1000). A click at 6000 ms goes through. elapsedRealtime keeps this from changing
            // when the wall clock is reset.
            if (millis - mLastClickTime < 1000) {
                return@setOnClickListener
            }
            mLastClickTime = SystemClock.elapsedRealtime()
            if (delegate != null) {
                // The delegate gets the displayed label, so receivers tell rows apart by text
                // rather than by position.
                delegate!!.itemOnClick(screenTabItemView.itemText?.text.toString(), screenTabItemView)
            }
        }

    }
}
