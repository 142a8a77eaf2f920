/*
 * Shows a list of recent call groups as RecyclerView rows and hands taps back to a
 * RecentAdapterDelegate. Each row's icon, colour, name, avatar and button layout come from the
 * group's status. update keeps the full list as originalRecents and copies it into recentGroups,
 * which is the list rows are bound from. It then reruns SearchFilter with the last search key and
 * calls the delegate's backgroundTask. SearchFilter matches originalRecents by number, email,
 * contact name and cached profile names, and publishResults swaps the matches into recentGroups
 * before a full refresh, with itemsSyncObject guarding each read and swap of recentGroups.
 */
package com.zalrebex.project.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock
import android.text.TextUtils
import android.util.Pair
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.model.recent.RecentStatus
import com.zalrebex.project.core.model.recent.ZangiRecentGroup
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.AvatarImageView
import com.zalrebex.project.screens.recent.RecentItemView
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.UIUtils

import java.util.ArrayList
import java.util.Locale

import org.jsoup.helper.StringUtil

class RecentAdapter(var context: Context) : RecyclerView.Adapter<RecentAdapter.RecentViewHolder>(), Filterable {
    /**
     * Rows currently shown, either a copy of originalRecents or a filter result. It is replaced as
     * a whole by update and setSearchedList and shrunk in place by removeItem.
     */
    private var recentGroups: ArrayList<ZangiRecentGroup> = ArrayList()
    private val itemsSyncObject = Any()
    /**
     * Last key passed to SearchFilter. update reapplies it, treating null as an empty key, so a
     * refreshed list stays filtered.
     */
    private var searchKey: String? = null
    private var zipCode: String? = null
    /**
     * elapsedRealtime of the last accepted tap, used by itemClick for its 500 ms debounce.
     */
    private var mLastClickTime: Long = 0
    /**
     * Unfiltered list from the last update call. SearchFilter always searches this list, never
     * recentGroups, so widening a search brings back rows a narrower one dropped.
     */
    private var originalRecents: List<ZangiRecentGroup> = ArrayList()
    /**
     * The three colours are resolved once in initColors and reused on every bind.
     */
    private var missedTextColor: Int = 0
    private var outgoingIncomingColor: Int = 0
    private var zangiOutTextColor: Int = 0
    var delegate: RecentAdapterDelegate? = null
    /**
     * Set to holder.adapterPosition on every bind, so it holds the most recently bound row, not a
     * selected one.
     */
    var itemPosition: Int? = null

    /**
     * Position arguments are indexes into recentGroups, the filtered list, not into
     * originalRecents.
     */
    interface RecentAdapterDelegate {
        fun onItemClickFunctionalInGroupCall(position: Int)
        fun calItemFunctional(recent: ZangiRecentGroup)
        fun onItemLongClickFunctional(position: Int)
        fun onItemInfoClickFunctional(position: Int)
        /**
         * update calls this last, always with isFinishedRecents set to true.
         */
        fun backgroundTask(originalRecents: List<ZangiRecentGroup>, isFinishedRecents: Boolean)
        fun infoButtonFunctionalInGroupCall(item: ZangiRecentGroup, position: Int)
        fun joinFunctional(item: ZangiRecentGroup)
    }

    /**
     * The colours must be resolved before the first bind, because updateItem and
     * configGroupCallItem read them.
     */
    init {
        initColors()
    }

    private fun initColors() {
        missedTextColor = ContextCompat.getColor(context, R.color.screen_recent_missed_text_color)
        outgoingIncomingColor = ContextCompat.getColor(context, R.color.screen_recent_outgoing_incoming_color)
        zangiOutTextColor = ContextCompat.getColor(context, R.color.zangi_out_text_color_in_recent_list)
    }

    /**
     * Holds the child views of a RecentItemView so binding does not look them up again.
     */
    class RecentViewHolder(itemView: RecentItemView) : RecyclerView.ViewHolder(itemView) {
        var recent_display_number: TextView = itemView.tvDisplayNumber
        var recent_call_count: TextView = itemView.tvRecentCallCount
        var recent_date_and_time: TextView = itemView.tvRecentDateAndTime
        var recent_call_button: ImageView = itemView.recentCallButton
        var callerAvatar: AvatarImageView = itemView.avatarImg
        var joinLayout: FrameLayout = itemView.joinLayout
    }

    /**
     * Every row is a new RecentItemView. viewType is ignored because there is only one row layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentViewHolder {
        val context = parent.context
        val recentItemView = RecentItemView(context)
        return RecentViewHolder(recentItemView)
    }

    /**
     * The size is read under the lock so it matches whatever list update or setSearchedList last
     * swapped in.
     */
    override fun getItemCount(): Int {
        synchronized(itemsSyncObject) {
            return recentGroups.size
        }
    }

    @SuppressLint("SetTextI18n")
    private fun configGroupCallItem(holder: RecentViewHolder, item: ZangiRecentGroup, position: Int) {
        when (item.status) {
            RecentStatus.GROUP_INCOMING -> {
                holder.recent_call_count.text = "" + String.format(Locale.getDefault(), " (%d)", item.count)
                holder.recent_call_count.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_incoming, 0, 0, 0)
                holder.recent_call_count.setTextColor(outgoingIncomingColor)
            }
            RecentStatus.GROUP_OUTGOING -> {
                holder.recent_call_count.text = "" + String.format(Locale.getDefault(), " (%d)", item.count)
                holder.recent_call_count.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_outgoing, 0, 0, 0)
                holder.recent_call_count.setTextColor(outgoingIncomingColor)
            }
            else -> {
                holder.recent_call_count.text = "" + String.format(Locale.getDefault(), " (%d)", item.count)
                holder.recent_call_count.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_missing, 0, 0, 0)
                holder.recent_call_count.setTextColor(missedTextColor)
            }
        }
        // If the active session is this row's call and isJoin is true, the plain call button is
        // shown instead of join. The join layout appears only when that check fails and
        // isJoinConferenceCall is set.
        val session = AVSession.getActiveSession()
        when {
            session != null && session.id == item.callId && session.isJoin() -> {
                holder.recent_call_button.visibility = View.VISIBLE
                holder.joinLayout.visibility = View.GONE
            }
            item.isJoinConferenceCall -> {
                holder.recent_call_button.visibility = View.GONE
                holder.joinLayout.visibility = View.VISIBLE
            }
            else -> {
                holder.recent_call_button.visibility = View.VISIBLE
                holder.joinLayout.visibility = View.GONE
            }
        }
        // With no group, the row shows the fixed text "Group" and the default avatar background in
        // place of a loaded avatar.
        val group = item.group
        if (group != null) {
            holder.recent_display_number.text = group.filedName
            holder.callerAvatar.loadAvatar(group.filedUid, true)
        } else {
            holder.recent_display_number.text = "Group"
            holder.callerAvatar.setBackgroundResource(R.drawable.default_contact_avatar)
        }

        // In right-to-left layouts the group icon goes on the right of the name, otherwise on the
        // left.
        if (OrientationManager.isRtl()) {
            holder.recent_display_number.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_group_icon, 0)
        } else {
            holder.recent_display_number.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_group_icon, 0, 0, 0)
        }
        holder.recent_display_number.compoundDrawablePadding = 2.getDp()

        holder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                delegate?.onItemLongClickFunctional(holder.adapterPosition)
                return true
            }
        })

        // The row and call-button handlers pass the position captured at bind time, while the
        // long-click reads holder.adapterPosition when pressed.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                delegate?.infoButtonFunctionalInGroupCall(item, position)
            }
        })

        holder.recent_call_button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                delegate?.onItemClickFunctionalInGroupCall(position)
            }
        })

        // Join hands over the item itself rather than a position.
        holder.joinLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                delegate?.joinFunctional(item)
            }
        })
    }

    @SuppressLint("SetTextI18n")
    private fun updateItem(holder: RecentViewHolder, position: Int) {
        synchronized(itemsSyncObject) {
            itemPosition = holder.adapterPosition
            val recentGroup = recentGroups[position]

            UIUtils.setUITextDirection(holder.recent_display_number)

            holder.recent_date_and_time.text = recentGroup.dateString
            holder.recent_call_button.visibility = View.VISIBLE
            holder.joinLayout.visibility = View.GONE
            holder.recent_display_number.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)

            // For statuses not listed here, the count's colour and icon are not set in this
            // method.
            when (recentGroup.status) {
                RecentStatus.MISSED -> {
                    holder.recent_call_count.setTextColor(missedTextColor)
                    holder.recent_call_count.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_missing, 0, 0, 0)
                }
                RecentStatus.OUTGOING -> {
                    holder.recent_call_count.setTextColor(outgoingIncomingColor)
                    holder.recent_call_count.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_outgoing, 0, 0, 0)
                }
                RecentStatus.INCOMING -> {
                    context.resources.getString(R.string.status_incoming)
                    holder.recent_call_count.setTextColor(outgoingIncomingColor)
                    holder.recent_call_count.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_incoming, 0, 0, 0)
                }
                RecentStatus.CALL_OUT -> {
                    holder.recent_call_count.setTextColor(zangiOutTextColor)
                    holder.recent_call_count.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_out_call_info, 0, 0, 0)
                }
                RecentStatus.GROUP_INCOMING, RecentStatus.GROUP_OUTGOING, RecentStatus.MISSED_GROUP_CALL -> {
                    configGroupCallItem(holder, recentGroup, position)
                }
                else -> { }
            }

            // Everything below applies only to one-to-one rows. Group rows were fully bound in
            // configGroupCallItem.
            if (recentGroup.status != RecentStatus.GROUP_INCOMING && recentGroup.status != RecentStatus.GROUP_OUTGOING && recentGroup.status != RecentStatus.MISSED_GROUP_CALL) {
                when {
                    // A count of 1 shows nothing. A count of 4 shows " (4)".
                    recentGroup.count > 1 -> {
                        holder.recent_call_count.text = "" + String.format(Locale.getDefault(), " (%d)", recentGroup.count)
                    }
                    else -> {
                        holder.recent_call_count.text = ""
                    }
                }

                var contact: Contact? = null
                // The contact is looked up by email only when displayEmail is non-empty and
                // IS_DISPLAY_EMAIL_TURN_ON is set. Otherwise the number is used with every '+'
                // removed, so "+123" becomes "123".
                if (recentGroup.displayEmail != null && recentGroup.displayEmail != "" && Constants.IS_DISPLAY_EMAIL_TURN_ON) {
                    contact = ContactList.getContactByFullNumberOrEmail(null, recentGroup.displayEmail)
                } else {
                    contact = ContactList.getContactByFullNumberOrEmail(recentGroup.displayNumber.replace("+", ""), null)
                }

                var displayName: String?
                var identifier: String?
                if (contact != null) {
                    displayName = contact.displayName
                    // The identifier is the contact's ppUriSuffix when it has one, else the number
                    // without '+'. It is only used for the avatar when no contact was found.
                    identifier = if (!contact.ppUriSuffix.isNullOrEmpty()) contact.ppUriSuffix else recentGroup.displayNumber.replace("+", "")
                } else {
                    identifier = recentGroup.displayNumber.replace("+", "")

                    // The profile map is keyed by the raw displayNumber, '+' included. A miss
                    // fetches the profile by the plus-less identifier and stores it under the raw
                    // number, so later binds and SearchFilter read it from the map.
                    var profile: Profile? = Engine.getInstance().zangiProfileService.getProfileFromMap(recentGroup.displayNumber)
                    if (profile == null) {
                        profile = Engine.getInstance().zangiProfileService.getUserProfile(identifier)
                        Engine.getInstance().zangiProfileService.putProfileInMap(recentGroup.displayNumber, profile)
                    }

                    var name = ZangiProfileServiceImpl.setNameByProfile(profile, recentGroup.displayNumber)
                    // For rows with an email: if the name is all digits once '+' is removed, the
                    // profile has no displayName and the email flag is on, the email is shown
                    // instead of the number.
                    if (recentGroup.displayEmail != null && recentGroup.displayEmail != "") {
                        if (StringUtil.isNumeric(name.replace("+", ""))) {
                            if (TextUtils.isEmpty(profile?.displayName ?: null) && Constants.IS_DISPLAY_EMAIL_TURN_ON) {
                                name = recentGroup.displayEmail
                            }
                        }
                    }
                    displayName = name
                }

                // A found contact loads its avatar by contact.identifire. Otherwise the plus-less
                // identifier is used, and an empty one loads nothing.
                if (contact != null) {
                    holder.callerAvatar.loadAvatar(contact.identifire)
                } else {
                    if (!identifier.isNullOrEmpty()) {
                        holder.callerAvatar.loadAvatar(identifier, false)
                    }
                }
                val mNumber = ProjectUtils.localeFormatNumber(displayName);
                holder.recent_display_number.text = mNumber

                holder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
                    override fun onLongClick(v: View?): Boolean {
                        delegate?.onItemLongClickFunctional(holder.adapterPosition)
                        return true
                    }
                })

                // Both the row and the call button go to itemClick with the position at tap time.
                // itemClick tells them apart by view id.
                holder.itemView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        itemClick(v!!, holder.adapterPosition)
                    }
                })

                holder.recent_call_button.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        itemClick(v!!, holder.adapterPosition)
                    }
                })
            }
        }
    }

    /**
     * The position passed in indexes recentGroups directly inside updateItem.
     */
    override fun onBindViewHolder(holder: RecentViewHolder, position: Int) {
        updateItem(holder, position)
    }

    /**
     * Taps within 500 ms of the last accepted one are dropped. For example, with a tap accepted at
     * 10,000 ms, one at 10,300 is ignored and one at 10,600 is handled.
     */
    private fun itemClick(v: View, position: Int) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 500) {
            return
        }
        // The position may be NO_POSITION or past the end while a row is being removed. The
        // size check runs before mLastClickTime is set, so a rejected tap does not start a new
        // debounce window.
        if (position < 0 || position >= recentGroups.size) {
            return
        }
        mLastClickTime = SystemClock.elapsedRealtime()

        val recentGroup = recentGroups[position]
        // When hasPermission returns true, the call goes straight to calItemFunctional. Otherwise
        // it goes only through the callback, and only if allSuccess is true.
        if (v.id == R.id.recent_call_button) {
            if (ZangiPermissionUtils.hasPermission(context, 1001, true, object : ZangiPermissionUtils.OnPermissionResult {
                    override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, allSuccess: Boolean) {
                        if (allSuccess) {
                            delegate?.calItemFunctional(recentGroup)
                        }
                    }
                })) {
                delegate?.calItemFunctional(recentGroup)
            }
        } else {
            // Any view other than the call button, in practice the row itself, opens the info
            // action.
            delegate?.onItemInfoClickFunctional(position)
        }
    }

    /**
     * Each call makes a fresh SearchFilter. The key lives in the adapter's searchKey, not in the
     * filter.
     */
    override fun getFilter(): Filter {
        return SearchFilter()
    }

    /**
     * A null result empties the rows rather than keeping the old ones. It does not notify;
     * publishResults does that after calling this.
     */
    fun setSearchedList(searched: ArrayList<ZangiRecentGroup>?) {
        synchronized(itemsSyncObject) {
            if (searched != null) {
                recentGroups = searched
            } else {
                recentGroups = ArrayList()
            }
        }
    }

    /**
     * The row is found by equals, and the change is posted while still holding the lock.
     */
    fun notifyItem(item: ZangiRecentGroup) {
        synchronized(itemsSyncObject) {
            val index = recentGroups.indexOf(item)
            notifyItemChanged(index)
        }
    }

    /**
     * Scans every row, and the last one with a matching callId wins. Only that single row is
     * refreshed, through notifyItem, which takes the lock again after this scan has released it.
     */
    fun updateConfereneceItem(callId: String) {
        var updateFeedCell: ZangiRecentGroup? = null
        synchronized(itemsSyncObject) {
            for (e in recentGroups) {
                if (e.callId == callId) {
                    updateFeedCell = e
                }
            }
        }
        if (updateFeedCell != null) {
            notifyItem(updateFeedCell!!)
        }
    }

    /**
     * Non-group numbers are normalised to E.164 without '+' using the current zip code, while
     * group rows are compared as stored. The caller must pass the same normalised form. Rows with
     * an empty number never match.
     */
    fun getItemPosition(displayNumber: String): List<Int> {
        synchronized(itemsSyncObject) {
            val positions = ArrayList<Int>()
            for (i in 0 until recentGroups.size) {
                val recentGroup = recentGroups[i]
                var number = recentGroup.displayNumber
                if (recentGroup.group == null) {
                    number = ZangiEngineUtils.getE164WithoutPlus(recentGroup.displayNumber, ZangiEngineUtils.getZipCode(), true)
                }
                if (TextUtils.isEmpty(number) || number != displayNumber) {
                    continue
                }
                positions.add(i)
            }
            return positions
        }
    }

    /**
     * Returns null instead of throwing when the position is outside recentGroups.
     */
    fun getItem(position: Int): ZangiRecentGroup? {
        synchronized(itemsSyncObject) {
            return if (position < recentGroups.size && position >= 0) recentGroups[position] else null
        }
    }

    /**
     * Only recentGroups shrinks. originalRecents is untouched, so the next filter run can show the
     * removed item again.
     */
    fun removeItem(position: Int) {
        synchronized(itemsSyncObject) {
            if (position < recentGroups.size) {
                recentGroups.removeAt(position)
                notifyItemRemoved(position)
            }
        }
    }

    /**
     * Order matters: the lists are stored first, then the filter reruns with the last key, then
     * the delegate is told. Filtering runs asynchronously, so the rows only change when
     * publishResults runs.
     */
    @Synchronized
    fun update(originalRecents: List<ZangiRecentGroup>) {
        synchronized(itemsSyncObject) {
            // The copy keeps removeItem from changing the caller's list, which is also kept as
            // originalRecents.
            recentGroups = ArrayList(originalRecents)
            this.originalRecents = originalRecents
        }
        getFilter().filter(searchKey ?: "")
        delegate?.backgroundTask(originalRecents, true)
    }

    /**
     * An inner class so it can read and write the adapter's searchKey, originalRecents and lock.
     */
    inner class SearchFilter : Filter() {

        /**
         * Runs on the Filter's worker thread. Each item is tested against the checks in order, and
         * the first match adds it and moves on, so an item appears at most once.
         */
        override fun performFiltering(charSequence: CharSequence): FilterResults {
            val key = charSequence.toString()
            val searched = ArrayList<ZangiRecentGroup>()

            // An empty key skips matching and returns originalRecents unfiltered. The list shown
            // is then a copy of it, not that object itself.
            if (charSequence == "") {
                searchKey = key
                val results = FilterResults()
                results.values = ArrayList(originalRecents)
                results.count = originalRecents.size
                return results
            }
            searchKey = key
            synchronized(itemsSyncObject) {
                for (item in originalRecents) {
                    // Items with neither a number nor an email can never match and are skipped.
                    if (item.displayNumber == null && item.displayEmail == null) {
                        continue
                    }
                    // Substring match on the number, ignoring case, only for items that have no
                    // email.
                    if (searchKey != null && (item.displayNumber.lowercase(Locale.getDefault()).contains(key.lowercase(Locale.getDefault()))) && (item.displayEmail == null || item.displayEmail == "")) {
                        searched.add(item)
                        continue
                    }
                    // A leading '0' or '+' is dropped and the rest tried again, so "0123" and
                    // "+123" both match numbers containing "123". This also applies only to items
                    // without an email.
                    if ((key.startsWith("0") || key.startsWith("+")) && (item.displayEmail == null || item.displayEmail == "")) {
                        val keyWithoutPrefix = key.substring(1)
                        if (searchKey != null && (item.displayNumber.lowercase(Locale.getDefault()).contains(keyWithoutPrefix.lowercase(Locale.getDefault())))) {
                            searched.add(item)
                            continue
                        }
                    }
                    // Substring match on the email, ignoring case.
                    if (searchKey != null && item.displayEmail != null && item.displayEmail.lowercase(Locale.getDefault()).contains(key.lowercase(Locale.getDefault()))) {
                        searched.add(item)
                        continue
                    }
                    // The address book is checked by plus-less number or by email, matching on the
                    // contact's name.
                    val contact = ContactList.getContactByFullNumberOrEmail(item.displayNumber.replace("+", ""), item.displayEmail)
                    if (contact?.getName()?.lowercase(Locale.getDefault())?.contains(key.lowercase(Locale.getDefault())) == true) {
                        searched.add(item)
                        continue
                    }
                    // Only the profile map is read and nothing is fetched here. An item whose
                    // profile is not already cached cannot match by display, first or last name.
                    val profile = Engine.getInstance().zangiProfileService.getProfileFromMap(item.displayNumber)
                    if (profile != null) {
                        val displayName = profile.displayName
                        val firstName = profile.firstName
                        val lastName = profile.lastName

                        if (searchKey != null) {
                            if ((displayName != null && displayName.lowercase(Locale.getDefault()).contains(key.lowercase(Locale.getDefault()))) || (firstName != null && firstName.lowercase(Locale.getDefault()).contains(key.lowercase(Locale.getDefault()))) || (lastName != null && lastName.lowercase(Locale.getDefault()).contains(key.lowercase(Locale.getDefault())))) {
                                searched.add(item)
                            }
                        }
                    }
                }
            }

            searchKey = key

            val results = FilterResults()
            results.values = searched
            results.count = searched.size

            return results
        }

        /**
         * Runs on the UI thread. A values object that is not an ArrayList becomes null through as?
         * and so empties the rows, and then all rows are redrawn.
         */
        override fun publishResults(charSequence: CharSequence, result: FilterResults) {
            setSearchedList(result.values as? ArrayList<ZangiRecentGroup>)
            notifyDataSetChanged()
        }
    }

}
