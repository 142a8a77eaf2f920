/*
 * Shows the available languages, marking the active one and the last row, and passes taps to the
 * hosting fragment. The fragment receives taps only if it implements OnClickItemAdapter. It is
 * picked up as listener at construction and again each time the adapter attaches to a
 * RecyclerView. The listener is dropped on detach, so taps made while the adapter is detached go
 * nowhere.
 */
package com.zalrebex.project.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.MainApplication
import com.zalrebex.project.items.MultiLanguageListItem
import com.zalrebex.project.items.ViewHolder
import com.zalrebex.project.screens.ui.LanguageListItemLayout

class LanguageListViewAdapter(val fragment:  Fragment, val languageList: List<MultiLanguageListItem>, val context: Context?) : RecyclerView.Adapter<ViewHolder>() {
    private var listener: OnClickItemAdapter? = null

    init {
        if (fragment is OnClickItemAdapter) {
            listener = fragment
        }
    }

    override fun getItemCount(): Int {
        return languageList.size
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        if (fragment is OnClickItemAdapter) {
            listener = fragment
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // The listener is set again in onAttachedToRecyclerView when this adapter is reattached.
        if (listener != null) {
            listener = null
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val itemLayout = holder.itemView as LanguageListItemLayout
        val activeLanguage = languageList[position].isActiveLanguage
        // The third argument is true only for the last language, e.g. index 4 of 5.
        itemLayout.configure(languageList[position].languageName, languageList[position].languageDefaultName, position == languageList.size - 1, activeLanguage)
        // Forces a redraw of the reused layout after its contents change.
        itemLayout.invalidate()

        itemLayout.setOnClickListener {
            // The listener sends the position this row was bound with, not one read when the tap
            // happens.
            listener?.onClickItemListener(position)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): ViewHolder {
        // Falls back to the application-wide context when the adapter was given none.
        val itemLayout: ViewGroup = LanguageListItemLayout(context ?: MainApplication.mainContext)
        itemLayout.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
        return ViewHolder(itemLayout)
    }
}
