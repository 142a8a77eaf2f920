/*
 * Copies a new members list into the caller's current list in place and tells the RecyclerView
 * adapter what to redraw: a full refresh when there is no current list or the size changed,
 * otherwise a range update from the first changed index. Calls are serialized on a private lock so
 * the clear and refill never interleave.
 */
package com.zalrebex.project.screens.groupcall

import androidx.recyclerview.widget.RecyclerView

object AnimateMembersViewItems {
    private val syncObj = Any()
    fun notifyMembersAdapter(currentList: MutableList<MembersViewItemObj>?, newList: MutableList<MembersViewItemObj>, membersListView: RecyclerView?) {
        synchronized(syncObj) {
            // If no pair differs, the range update still starts here; for example, two lists of 5
            // give notifyItemRangeChanged(2, 3).
            var firstIndex = 2
            if (currentList != null) {
                loop@ for (i in 0 until newList.size) {
                    val obj = newList[i]
                    for (j in 0 until currentList.size) {
                        val currentObj = currentList[j]
                        // Only items at the same index are compared, so the first index i where
                        // compareTo returns 1 wins; a change at index 1 of 5 gives the range (1,
                        // 4).
                        if (i == j && currentObj.compareTo(obj) == 1) {
                            firstIndex = i
                            break@loop
                        }
                    }
                }
                val oldSize = currentList.size
                currentList.clear()
                currentList.addAll(newList)
                if (oldSize != newList.size) {
                    membersListView?.adapter?.notifyDataSetChanged()
                } else if (firstIndex < newList.size) {
                    membersListView?.adapter?.notifyItemRangeChanged(firstIndex, newList.size - firstIndex)
                }
            } else {
                membersListView?.adapter?.notifyDataSetChanged()
            }
        }
    }
}
