/*
 * Routes each change of the search text either to the adapter's local filter, when the list was
 * opened to send a contact, or to the fragment's contact search for the selection types it
 * handles. Any other type ignores the query. Both callbacks return false, so the SearchView keeps
 * its default handling.
 */
package com.zalrebex.project.screens.contacts

import android.view.View
import androidx.appcompat.widget.SearchView
import com.zalrebex.project.enums.MultySelectType

class MultiSelectSearchListener(private val fragment: MultiSelectListFragment) : SearchView.OnQueryTextListener {

    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    override fun onQueryTextChange(searchKey: String): Boolean {
        if (fragment.isFromSendContact) {
            // Filtering runs asynchronously, and the callback shows tvNoFound only when zero rows
            // match.
            fragment.multiSelectRecyclerAdapter?.filter?.filter(searchKey) { count ->
                fragment.tvNoFound?.let {
                    it.visibility = if (count == 0) View.VISIBLE else View.GONE
                }
            }
            return false
        }

        // All five listed types run the same search; the else branch leaves the list unchanged.
        when (fragment.multySelectType) {
            MultySelectType.INVITE_FRIENDS ->
                fragment.loadSearchContact(searchKey)

            MultySelectType.ADD_TO_FAVORITES_All,
            MultySelectType.INVITE_FRIENDS_FOR_GET_GIFT ->
                fragment.loadSearchContact(searchKey)

            MultySelectType.ADD_TO_FAVORITES_ZANGI -> {
                fragment.loadSearchContact(searchKey)
            }

            MultySelectType.CONVERSTAION_CONTACTS -> {
                fragment.loadSearchContact(searchKey)
            }

            MultySelectType.BLOCK_CONTACTS -> {
                fragment.loadSearchContact(searchKey)
            }

            else -> {
            }
        }
        return false
    }
}
