/*
 * Backs a ListView of chat contacts held as name/number pairs, narrows them by a search string and
 * reports taps to a delegate. The full list stays in mStringFilterList, while groupChatMembers
 * holds what is currently shown. ValueFilter builds the matches on the filter's worker thread.
 * publishResults then swaps them in, resizes the ListView to fit them and redraws. Until the
 * ListView detaches, incoming-message notifications are forwarded to the delegate as a contact
 * click.
 */
package com.zalrebex.project.adapter

import android.content.Context
import android.content.Intent
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.project.R
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.screens.utils.ContactAvatarAndInitialLoder
import com.zalrebex.project.utils.ProjectUtils

class FilterableContactsAdapter(
    private var context: Context?,
    private var groupChatMembers: List<Pair<String?, String?>>,
    private val contactsListView: ListView?
) : BaseAdapter(), Filterable {
    /**
     * The unfiltered source list. Every search runs over it, so an earlier narrow result never
     * limits a later search.
     */
    private var mStringFilterList: List<Pair<String?, String?>>
    private var valueFilter: ValueFilter? = null
    interface FilterableContactsAdapterDelegate {
        fun onSearchContactClick(member: String?)
        fun onSetSearchedContact(contact: Any?)
    }

    /**
     * Receives both row taps and numbers from incoming-message notifications; with no delegate
     * set, both are dropped.
     */
    var delegate: FilterableContactsAdapterDelegate? = null

    init {
        mStringFilterList = groupChatMembers

        NotificationCenter.addObserver(
            this,
            NotificationCenter.NotificationType.ADD__INCOMMIG_MESSAGE_ITEM_IN_CONVERSATION
        ) { payload: Any? ->
            val intent = payload as Intent
            val number = intent.getStringExtra("number")
            // The number extra goes to onSearchContactClick as it is, unlike a row tap, which
            // drops its first character.
            if (number != null) {
                if (delegate != null) {
                    delegate!!.onSearchContactClick(number)
                }
            }
        }
        // The observer is released when the list leaves the window: its conversation screen is
        // gone, or the list is replaced and the new list gets a new adapter.
        contactsListView?.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) = NotificationCenter.removeObserver(this@FilterableContactsAdapter)
        })
    }

    /**
     * Counts the filtered list, so positions in getItem and getView index groupChatMembers, not
     * the full list.
     */
    override fun getCount(): Int {
        return groupChatMembers.size
    }

    override fun getItem(position: Int): Pair<String?, String?> {
        return groupChatMembers[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    private inner class ValueFilter : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val results = FilterResults()
            // A null or empty constraint restores the whole source list.
            if (constraint != null && constraint.isNotEmpty()) {
                val filterList = ArrayList<Pair<String?, String?>>()
                for (i in mStringFilterList.indices) {
                        // Matches by a case-insensitive substring test on the name, or on the
                        // number when the name is empty. For example, "an" matches the name
                        // "Dana". The code expects the name to be non-null, and the number to be
                        // non-null whenever the name is empty.
                        if (mStringFilterList[i].first!!.isNotEmpty()) {
                            if (mStringFilterList[i].first!!.uppercase().contains(
                                    constraint.toString().uppercase()
                                )
                            ) {
                                filterList.add(mStringFilterList[i])
                            }
                        } else {
                            if (mStringFilterList[i].second!!.uppercase().contains(constraint.toString().uppercase())) {
                                filterList.add(mStringFilterList[i])
                            }
                        }
                }
                results.count = filterList.size
                results.values = filterList
            } else {
                results.count = mStringFilterList.size
                results.values = mStringFilterList
            }
            return results
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // Replaces only the shown list; mStringFilterList keeps the full one for the next
            // search.
            groupChatMembers = results.values as List<Pair<String?, String?>>
            val params =
                RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // Height is 40dp per row, capped at 120dp: 2 matches give 80dp, 7 matches give 120dp
            // and the list scrolls, and 0 matches collapse it.
            when (groupChatMembers.size) {
                0 -> {
                    params.height = ProjectUtils.dpToPx(0)
                }

                1 -> {
                    params.height = ProjectUtils.dpToPx(40)
                }

                2 -> {
                    params.height = ProjectUtils.dpToPx(80)
                }

                3 -> {
                    params.height = ProjectUtils.dpToPx(120)
                }

                else -> {
                    params.height = ProjectUtils.dpToPx(120)
                }
            }
            // The new params replace any set before, with WRAP_CONTENT width and the computed
            // height.
            contactsListView?.layoutParams = params
            notifyDataSetChanged()
        }
    }

    override fun getFilter(): Filter {
        // One ValueFilter is created on first use and reused for every later search.
        if (valueFilter == null) {
            valueFilter = ValueFilter()
        }
        return valueFilter as ValueFilter
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertViewItem = convertView
        val viewHolder: ViewHolder
        val inflater = context?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as? LayoutInflater
        if (convertViewItem == null) {
            convertViewItem = inflater?.inflate(R.layout.filterable_contact_row, parent, false)
            viewHolder = ViewHolder()
            viewHolder.profilePicture = convertViewItem?.findViewById<View>(R.id.profile_pic) as? ImageView
            viewHolder.contactName = convertViewItem?.findViewById<View>(R.id.contact_name) as? TextView
            convertViewItem?.tag = viewHolder
        } else viewHolder = convertViewItem.tag as ViewHolder
        // The listener is set again on every bind, so a recycled row reports the position it
        // currently shows.
        convertViewItem?.setOnClickListener {
            // The number sent to onSearchContactClick has its first character dropped, while
            // onSetSearchedContact receives the whole pair.
            val number = groupChatMembers[position].second?.substring(1)
            delegate?.onSetSearchedContact(groupChatMembers[position])
            delegate?.onSearchContactClick(number)
        }
        val name = groupChatMembers[position].first!!
        val number = groupChatMembers[position].second
        // Shows the number when the name is empty, or when contacts are not sent to the server and
        // a non-empty number exists; otherwise it shows the name.
        if (name.isEmpty()) {
            viewHolder.contactName!!.text = number
        } else if (!Constants.IS_CONTACTS_SEND_TO_SERVER && number != null && number.isNotEmpty()) {
            viewHolder.contactName!!.text = number
        } else {
            viewHolder.contactName!!.text = name
        }

        // The avatar is looked up by number, with ic_default_contact_avatar as the fallback image.
        avatarInitialLoader.loadImage(number, viewHolder.profilePicture, R.drawable.ic_default_contact_avatar)

        return convertViewItem!!
    }

    /**
     * Created during construction, after the init block, with the same context and default
     * drawable; getView runs only after construction is complete.
     */
    private val avatarInitialLoader = ContactAvatarAndInitialLoder(context, R.drawable.ic_default_contact_avatar)

    /**
     * Stored in each row's tag, so a recycled row reuses its views without calling findViewById
     * again.
     */
    inner class ViewHolder {
        var profilePicture: ImageView? = null
        var contactName: TextView? = null
    }

}
