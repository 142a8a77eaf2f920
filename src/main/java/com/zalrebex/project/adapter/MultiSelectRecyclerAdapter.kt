/*
 * Shows a list of contacts in a RecyclerView, building each row in code from an avatar, a one-line
 * name, a checkbox and a small badge. The adapter keeps two lists. allContactList is a master
 * snapshot that is loaded from storageService only when the filter runs with an empty query.
 * multiSelectListItems is the list on screen; setList or a finished search replaces it, and it is
 * guarded by listLock. The isFromSendContact flag switches between a send-contact mode and a
 * checkbox mode, so set it before rows are created. Run an empty-query filter before any non-empty
 * search, because searches only look through the master snapshot.
 */
package com.zalrebex.project.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.managers.AvatarManager
import com.zalrebex.project.core.managers.AvatarSizeType
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.getDp
import com.zalrebex.project.items.MultiSelectListItem
import com.zalrebex.project.managers.ContactsManagerHelper
import com.zalrebex.project.screens.AvatarImageView
import com.zalrebex.project.screens.contacts.CustomLayoutManager
import com.zalrebex.project.screens.widget.CustomCheckBox
import java.util.Locale

/**
 * context is nullable, but the row builders use context!!, so it must be non-null by the time
 * RecyclerView asks for its first row.
 */
class MultiSelectRecyclerAdapter(var context: Context?) : RecyclerView.Adapter<MultiSelectRecyclerAdapter.ViewHolder>(), Filterable {
    /**
     * Master snapshot of every contact item. Only an empty-query filter clears and refills it;
     * non-empty queries only read it.
     */
    private val allContactList = ArrayList<MultiSelectListItem>()
    /**
     * The list that is displayed and counted. It is replaced by a new reference, never edited in
     * place.
     */
    private var multiSelectListItems: MutableList<MultiSelectListItem> = ArrayList()

    /**
     * Read at bind time and also in createNameLL when a row is built. Rows built before a change
     * keep the name anchor they were given.
     */
    private var isFromSendContact = false
    /**
     * Lock object that guards swapping and reading the multiSelectListItems reference.
     */
    private val listLock = Any()

    private var onItemClick: OnItemClick? = null

    /**
     * Stores the given list object itself, not a copy, so the caller's list becomes the displayed
     * one.
     */
    private fun setContactListFiltered(contactListFiltered: List<MultiSelectListItem>) {
        synchronized(listLock) { this.multiSelectListItems = contactListFiltered as MutableList<MultiSelectListItem> }
    }

    /**
     * Returns the current reference under the lock. Each call may return a different list if a
     * swap happened in between.
     */
    private fun getContactListFiltered(): List<MultiSelectListItem> {
        synchronized(listLock) { return this.multiSelectListItems }
    }

    fun setIsFromSendContact(isFromSendContact: Boolean) {
        this.isFromSendContact = isFromSendContact
    }

    fun setOnItemClickListener(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }

    /**
     * Binds a row by mode. Send-contact mode hides the checkbox and may show the badge. The other
     * mode shows the checkbox with the item's selection state.
     */
    override fun onBindViewHolder(holder: ViewHolder, @SuppressLint("RecyclerView") position: Int) {
        if (isFromSendContact) {
            // After a list swap the position can be past the end; the row is then left as it was.
            if (position >= getContactListFiltered().size) return
            val item = getContactListFiltered()[position]
            val contact = item.contact
            holder.chkBox.visibility = View.GONE
            holder.contactName.text = contact.displayName
            // measure(0, 0) uses UNSPECIFIED specs, which gives the hidden checkbox its natural
            // width. The name gets end padding of twice that width, for example 24 px becomes 48
            // px, so the text stops short of the badge.
            holder.chkBox.measure(0, 0)
            holder.contactName.setPadding(0, 0, holder.chkBox.measuredWidth * 2, 0)
            holder.contactName.gravity = Gravity.CENTER_VERTICAL
            // Selection is still copied onto the hidden checkbox, because that same checkbox is
            // passed to the click listener.
            holder.chkBox.isCheked = getContactListFiltered()[position].isSelected
            holder.avatar.loadAvatar(contact.identifire)
            // The badge is shown only for contacts whose isZangi flag is true. It is hidden
            // otherwise, so a recycled row never keeps an old badge.
            if (getContactListFiltered()[position].contact.isZangi) {
                holder.icon.visibility = View.VISIBLE
            } else {
                holder.icon.visibility = View.GONE
            }
            // item, contact and position are captured when the row is bound. When a listener is
            // set, the item and contact are first stored in ContactsManagerHelper's fields, then
            // the callback is called. With no listener, a tap does nothing.
            holder.container.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    if (onItemClick != null) {
                        ContactsManagerHelper.multiSelectListItem = item
                        ContactsManagerHelper.zangiCurrentContact = contact
                        onItemClick?.onItemClickListener(holder.chkBox, position, contact)
                    }
                }
            })
        } else {
            val zangiContact = multiSelectListItems[position].contact
            // The checkbox tag records the row position, so a listener holding only the checkbox
            // can tell which row it belongs to.
            holder.chkBox.tag = position
            val displayName = zangiContact.displayName
            holder.contactName.text = displayName
            holder.chkBox.isCheked = multiSelectListItems[position].isSelected
            holder.avatar.loadAvatar(zangiContact.identifire)

            holder.container.setOnClickListener(object : View.OnClickListener {
                val contactNumber: String? = null
                override fun onClick(v: View) {
                    if (onItemClick != null) {
                        if (false) {
                            if (isFromSendContact) {
                                val contact = ZangiEngine.getInstance().storageService.getContactByIdentifire(zangiContact.identifire)
                                if (contact != null) {
                                    val cc = ZangiEngine.getInstance().storageService.getContactByIdentifire(zangiContact.identifire)
                                    ContactsManagerHelper.multiSelectListItem = multiSelectListItems[position]
                                    ContactsManagerHelper.zangiCurrentContact = cc!!
                                }
                            }
                        } else {
                            val contactNumber = ZangiEngine.getInstance().storageService.getContactNumber(this.contactNumber)
                            var contact: Contact? = null
                            if (contactNumber != null) {
                                contact = contactNumber.firstContact
                            }
                            if (isFromSendContact && contact != null) {
                                ContactsManagerHelper.multiSelectListItem = multiSelectListItems[position]
                                ContactsManagerHelper.zangiCurrentContact = contact
                            }
                        }
                        // The callback gets the checkbox, the bound position and the contact taken
                        // from the item at bind time.
                        onItemClick?.onItemClickListener(holder.chkBox, position, zangiContact)
                    }
                }
            })
        }
    }

    /**
     * There is one row type, so viewType is ignored. The row is built in code without inflating
     * from parent.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = getView()
        return ViewHolder(view)
    }

    /**
     * The count comes from the displayed list, read under the lock.
     */
    override fun getItemCount(): Int {
        return getContactListFiltered().size
    }

    /**
     * Optional. It is used only to turn scrolling off while a search runs.
     */
    private var layoutManager: CustomLayoutManager? = null

    fun setLayoutManager(layoutManager: CustomLayoutManager?) {
        this.layoutManager = layoutManager
    }

    /**
     * Each call turns scrolling off and returns a fresh SearchFilter. Scrolling comes back only in
     * publishResults, so it stays off until a filter run delivers its results.
     */
    override fun getFilter(): Filter {
        layoutManager?.setScrollEnabled(false)
        return SearchFilter()
    }

    inner class SearchFilter : Filter() {
        @SuppressLint("DefaultLocale")
        override fun performFiltering(charSequence: CharSequence): FilterResults {
            val filteredString = charSequence.toString()
            val filterResults = FilterResults()
            val list = ArrayList<MultiSelectListItem>()
            // Locking on allContactList keeps a reload and a search from running over the list at
            // the same time.
            synchronized(allContactList) {
            if (filteredString == "") {
                allContactList.clear()
                for (contact in ZangiEngine.getInstance().storageService.getContactsList()) {
                    val mutliSelectObjectContact = MultiSelectListItem()
                    mutliSelectObjectContact.setContact(contact)
                    list.add(mutliSelectObjectContact)
                    allContactList.add(mutliSelectObjectContact)
                }
            } else {
                for (listItem in allContactList) {
                    val contact = listItem.contact
                    if (contact == null) continue
                    // Both sides are lowercased with the default locale. A blank or empty name
                    // never matches, so the search falls through to the numbers.
                    if (!TextUtils.isEmpty(contact.getName()) && contact.getName()!!.lowercase(Locale.getDefault()).contains(charSequence.toString().lowercase(Locale.getDefault()))) {
                        list.add(listItem)
                    } else {
                        if (contact.contactNumbers.size > 0) {
                            for (contactNumber in contact.contactNumbers) {
                                val number = contactNumber.number
                                val email = contactNumber.email
                                // A number or email that is null is skipped. The break adds a
                                // contact only once, even when several of its numbers match.
                                if (!(number == null || !number.contains(filteredString)) || !(email == null || !email.contains(filteredString))) {
                                    list.add(listItem)
                                    break
                                }
                            }
                        }
                    }
                }
            }
            }
            // The results carry the filtered list, and publishResults swaps it in and notifies.
            filterResults.values = list
            filterResults.count = list.size
            return filterResults
        }

        /**
         * Filter calls this on the UI thread. It swaps in the results, redraws every row and turns
         * scrolling back on.
         */
        override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
            setContactListFiltered(filterResults.values as List<MultiSelectListItem>)
            notifyDataSetChanged()
            layoutManager?.setScrollEnabled(true)
        }
    }

    /**
     * The root gets CONTAINER_ID so the ViewHolder can find it; the click listener is set on this
     * view.
     */
    private fun getView(): LinearLayout {
        val mainLL = LinearLayout(this.context)
        mainLL.id = ViewHolder.CONTAINER_ID
        mainLL.orientation = LinearLayout.VERTICAL
        mainLL.layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        createMainRL(mainLL)
        return mainLL
    }

    /**
     * The avatar is the first child of the RelativeLayout. The name block, checkbox and badge are
     * then positioned by rules that refer to the fixed view IDs.
     */
    private fun createMainRL(mainLL: LinearLayout) {
        val rl = createAvatarRL()
        val checkBox = createCheckBox()
        rl.addView(createNameLL())
        rl.addView(checkBox)
        rl.addView(createIconTV())
        mainLL.addView(rl)
    }

    @SuppressLint("RtlHardcoded")
    private fun createAvatarRL(): RelativeLayout {
        val mainLL = RelativeLayout(this.context)
        val params = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        mainLL.setPadding(
            this.context!!.resources.getDimension(R.dimen.settings_pages_style_7_avatar_bottom_margin).toInt(),
            getDp(4),
            this.context!!.resources.getDimension(R.dimen.settings_pages_style_7_avatar_bottom_margin).toInt(),
            getDp(4)
        )
        mainLL.layoutParams = params
        val avatarImage = AvatarImageView(this.context)
        avatarImage.id = ViewHolder.AVATAR_ID
        val avatarParam = RelativeLayout.LayoutParams(AvatarManager.getAvatarSize(AvatarSizeType.SMALL), AvatarManager.getAvatarSize(AvatarSizeType.SMALL))
        avatarParam.addRule(RelativeLayout.CENTER_VERTICAL)
        avatarParam.rightMargin = this.context!!.resources.getDimension(R.dimen.settings_pages_style_7_row_right_margin).toInt()
        avatarImage.layoutParams = avatarParam
        avatarImage.isClickable = false
        avatarImage.isSaveEnabled = true
        mainLL.addView(avatarImage)
        return mainLL
    }

    @SuppressLint("RtlHardcoded")
    private fun createNameLL(): LinearLayout {
        val infoLL = LinearLayout(this.context)
        val params = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.END_OF, ViewHolder.AVATAR_ID)
        } else {
            params.addRule(RelativeLayout.RIGHT_OF, ViewHolder.AVATAR_ID)
        }
        if (isFromSendContact) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.addRule(RelativeLayout.START_OF, ViewHolder.ICON_ID)
            } else {
                params.addRule(RelativeLayout.LEFT_OF, ViewHolder.ICON_ID)
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.addRule(RelativeLayout.START_OF, ViewHolder.CHECKBOX_ID)
            } else {
                params.addRule(RelativeLayout.LEFT_OF, ViewHolder.CHECKBOX_ID)
            }
        }
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = getDp(5)
        } else {
            params.leftMargin = getDp(5)
        }
        infoLL.layoutParams = params
        infoLL.orientation = LinearLayout.VERTICAL
        val nameTV = TextView(this.context)
        nameTV.id = ViewHolder.CONTACT_NAME_ID
        val nameParam = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        nameTV.layoutParams = nameParam
        nameTV.setTextColor(ContextCompat.getColor(this.context!!, R.color.primary_text_color_in_settings_page))
        nameTV.textSize = 16f
        // One line, cut with an ellipsis at the end, so long names keep the row height fixed.
        nameTV.gravity = Gravity.START
        nameTV.maxLines = 1
        nameTV.ellipsize = TextUtils.TruncateAt.END
        infoLL.addView(nameTV)
        return infoLL
    }

    @SuppressLint("RtlHardcoded")
    private fun createCheckBox(): CustomCheckBox {
        val checkBox = CustomCheckBox(context)
        checkBox.id = ViewHolder.CHECKBOX_ID
        val params = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) params.addRule(RelativeLayout.ALIGN_PARENT_END) else params.addRule(
            RelativeLayout.ALIGN_PARENT_RIGHT
        )
        checkBox.layoutParams = params
        checkBox.isClickable = false
        checkBox.isFocusable = false
        checkBox.isFocusableInTouchMode = false
        checkBox.visibility = View.VISIBLE
        return checkBox
    }

    @SuppressLint("RtlHardcoded")
    private fun createIconTV(): TextView {
        val mIconTV = TextView(this.context)
        mIconTV.id = ViewHolder.ICON_ID
        val mIconParam = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) mIconParam.addRule(RelativeLayout.ALIGN_PARENT_END) else mIconParam.addRule(
            RelativeLayout.ALIGN_PARENT_RIGHT
        )
        mIconParam.addRule(RelativeLayout.CENTER_IN_PARENT)
        mIconTV.layoutParams = mIconParam
        mIconTV.background = ContextCompat.getDrawable(context!!, R.drawable.zangi_number_icon_grey)
        mIconTV.gravity = Gravity.CENTER
        mIconTV.setPadding(getDp(10), 0, getDp(10), getDp(0))
        mIconTV.text = this.context!!.resources.getString(R.string.titel_zangi_lowCase)
        mIconTV.setTextColor(ContextCompat.getColor(context!!, R.color.color_white))
        mIconTV.textSize = 10f
        mIconTV.visibility = View.GONE
        return mIconTV
    }

    /**
     * Looks up each child once by the fixed IDs that the builder methods assign.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var avatar: AvatarImageView
        var contactName: TextView
        var chkBox: CustomCheckBox
        var icon: TextView
        var container: LinearLayout

        init {
            this.avatar = itemView.findViewById<AvatarImageView>(AVATAR_ID)
            this.contactName = itemView.findViewById<TextView>(CONTACT_NAME_ID)
            this.chkBox = itemView.findViewById<CustomCheckBox>(CHECKBOX_ID)
            this.icon = itemView.findViewById<TextView>(ICON_ID)
            this.container = itemView.findViewById<LinearLayout>(CONTAINER_ID)
        }

        /**
         * These IDs are set by hand in the builders and must match them. They only need to be
         * unique within one row.
         */
        companion object {
            val CONTAINER_ID: Int = 1
            val AVATAR_ID: Int = 2
            val CONTACT_NAME_ID: Int = 3
            val CHECKBOX_ID: Int = 5
            val ICON_ID: Int = 6
        }
    }

    /**
     * Replaces the displayed list and redraws it. allContactList is left unchanged, so later
     * searches still run over the last empty-query snapshot.
     */
    fun setList(list: List<MultiSelectListItem>) {
        setContactListFiltered(list)
        notifyDataSetChanged()
    }

    /**
     * Callback for row taps. It receives the row's checkbox, its bound position and its contact.
     */
    interface OnItemClick {
        fun onItemClickListener(checkBox: CustomCheckBox, position: Int, contact: Contact)
    }
}
