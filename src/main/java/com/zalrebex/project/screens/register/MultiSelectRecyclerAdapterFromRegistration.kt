/*
 * Shows contacts as selectable rows in a RecyclerView, with each row built in code and not from
 * XML, and lets the user search them by name, number or email. getView and its helpers build a row
 * and give each child a fixed id, which ViewHolder then looks up. setList or the filter's
 * publishResults replaces the list through contactListFiltered, and onBindViewHolder reads rows
 * from that list by position. A search with an empty constraint reloads every contact from storage
 * into allContactList, and non-empty searches only scan that cached list. getFilter turns off
 * scrolling on the layout manager, and publishResults turns it back on.
 */
package com.zalrebex.project.screens.register

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.ImageView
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
import com.zalrebex.project.screens.contacts.CustomLayoutManager
import com.zalrebex.project.screens.widget.CustomCheckBox
import com.zalrebex.project.utils.EsyLoader
import java.util.Locale

class MultiSelectRecyclerAdapterFromRegistration(var context: Context?) : RecyclerView.Adapter<MultiSelectRecyclerAdapterFromRegistration.ViewHolder>(), Filterable {

    private var onItemClick: OnItemClick? = null
    /**
     * Read when each row is created, to pick the name column's anchor, and read again on every
     * click; rows built before a change keep their old anchor.
     */
    private var isFromSendContact: Boolean = false
    private var layoutManager: CustomLayoutManager? = null
    /**
     * The list that getItemCount and binding read; it is swapped as a whole and never edited in
     * place.
     */
    private var multiSelectListItems: MutableList<MultiSelectListItem> = ArrayList()
    /**
     * Filled only by an empty-constraint filtering pass, so a non-empty search made before any
     * such pass finds nothing.
     */
    private val allContactList: ArrayList<MultiSelectListItem> = ArrayList()
    /**
     * Guards only the swap of the list reference. publishResults writes the list while binding
     * reads it, both on the UI thread.
     */
    private val listLock = Any()

    /**
     * Builds one row: a vertical container holding a RelativeLayout with the avatar, the name
     * column, the checkbox and the icon, each under the id that ViewHolder finds it by.
     */
    private fun getView(): LinearLayout {
        val container = LinearLayout(context)
        container.id = ViewHolder.CONTAINER_ID
        container.orientation = LinearLayout.VERTICAL
        container.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        createMainRL(container)
        return container
    }

    /**
     * The name column is placed by id rules against the avatar, checkbox and icon, and
     * RelativeLayout resolves these among its children when it lays them out.
     */
    private fun createMainRL(smallSalon: LinearLayout) {
        val mainRelativeLayout = createAvatarRL()
        val chBox = createCheckBox()

        mainRelativeLayout.addView(createNameLL())
        mainRelativeLayout.addView(chBox)
        mainRelativeLayout.addView(createIconTV())

        smallSalon.addView(mainRelativeLayout)
    }

    /**
     * Starts hidden (GONE), and binding here does not change that; its id is still the name
     * column's anchor in send-contact mode.
     */
    private fun createIconTV(): TextView {
        val icon = TextView(context)
        icon.id = ViewHolder.ICON_ID
        val params = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        // On API 17 and later the end rule follows layout direction, so the view sits on the left
        // in right-to-left locales; older versions always use the right.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        icon.layoutParams = params
        icon.background = ContextCompat.getDrawable(context!!, R.drawable.zangi_number_icon_grey)
        icon.gravity = Gravity.CENTER
        icon.setPadding(10.getDp(), 0, 10.getDp(), 0.getDp())
        icon.text = context!!.resources.getString(R.string.titel_zangi_lowCase)
        icon.setTextColor(ContextCompat.getColor(context!!, R.color.color_white))
        icon.textSize = 10f
        icon.visibility = View.GONE
        return icon
    }

    /**
     * The checkbox only shows state: with clicks and focus off, touches reach the container's
     * listener, and binding sets its checked state from isSelected.
     */
    private fun createCheckBox(): CustomCheckBox {
        val chkBoxContactList = CustomCheckBox(context)
        chkBoxContactList.id = ViewHolder.CHECKBOX_ID
        val params = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }

        chkBoxContactList.layoutParams = params
        chkBoxContactList.isClickable = false
        chkBoxContactList.isFocusable = false
        chkBoxContactList.isFocusableInTouchMode = false
        chkBoxContactList.visibility = View.VISIBLE
        return chkBoxContactList
    }

    /**
     * Builds the name column, which spans from the avatar up to the icon in send-contact mode and
     * up to the checkbox otherwise.
     */
    private fun createNameLL(): LinearLayout {
        val smallSalon = LinearLayout(context)
        val nameContainerParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            nameContainerParams.addRule(RelativeLayout.END_OF, ViewHolder.AVATAR_ID)
        } else {
            nameContainerParams.addRule(RelativeLayout.RIGHT_OF, ViewHolder.AVATAR_ID)
        }
        if(isFromSendContact) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                nameContainerParams.addRule(RelativeLayout.START_OF, ViewHolder.ICON_ID)
            } else {
                nameContainerParams.addRule(RelativeLayout.LEFT_OF, ViewHolder.ICON_ID)
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                nameContainerParams.addRule(RelativeLayout.START_OF, ViewHolder.CHECKBOX_ID)
            } else {
                nameContainerParams.addRule(RelativeLayout.LEFT_OF, ViewHolder.CHECKBOX_ID)
            }
        }

        nameContainerParams.addRule(RelativeLayout.CENTER_VERTICAL)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            nameContainerParams.marginStart = 5.getDp()
        } else {
            nameContainerParams.leftMargin = 5.getDp()
        }
        smallSalon.layoutParams = nameContainerParams
        smallSalon.orientation = LinearLayout.VERTICAL
        val name = TextView(context)
        name.id = ViewHolder.CONTACT_NAME_ID
        name.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
        name.setTextColor(ContextCompat.getColor(context!!, R.color.primary_text_color_in_settings_page))
        name.textSize = 16f
        name.gravity = Gravity.START
        // One line, ellipsized at the end, so a long name cannot push into the checkbox or icon.
        name.maxLines = 1
        name.ellipsize = TextUtils.TruncateAt.END
        smallSalon.addView(name)
        return smallSalon
    }

    /**
     * Creates the row's RelativeLayout with the avatar as its first child; side padding comes from
     * a dimension resource and top and bottom padding is 4dp.
     */
    private fun createAvatarRL(): RelativeLayout {
        val mainRelativeLayout = RelativeLayout(context)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)

        mainRelativeLayout.setPadding(
                context!!.resources.getDimension(R.dimen.settings_pages_style_7_avatar_bottom_margin).toInt(),
                4.getDp(),
                context!!.resources.getDimension(R.dimen.settings_pages_style_7_avatar_bottom_margin).toInt(),
                4.getDp())

        mainRelativeLayout.layoutParams = params
        val avatarImageView = ImageView(context)
        avatarImageView.id = ViewHolder.AVATAR_ID
        // Square avatar, with both sides set to the SMALL avatar size.
        val avatarImageViewParam = RelativeLayout.LayoutParams(AvatarManager.getAvatarSize(AvatarSizeType.SMALL), AvatarManager.getAvatarSize(AvatarSizeType.SMALL))
        avatarImageViewParam.addRule(RelativeLayout.CENTER_VERTICAL)
        avatarImageViewParam.rightMargin = context!!.resources.getDimension(R.dimen.settings_pages_style_7_row_right_margin).toInt()
        avatarImageView.layoutParams = avatarImageViewParam
        avatarImageView.isClickable = false
        avatarImageView.isSaveEnabled = true
        mainRelativeLayout.addView(avatarImageView)
        return mainRelativeLayout
    }

    fun setOnItemClickListener(onItemClick: OnItemClick) {
        this.onItemClick = onItemClick
    }

    fun setIsFromSendContact(isFromSendContact: Boolean) {
        this.isFromSendContact = isFromSendContact
    }

    /**
     * Holds the row's views, found by the fixed ids given in the builders; these ids must stay
     * distinct within a row, or findViewById returns the wrong view.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var container: LinearLayout = itemView.findViewById(CONTAINER_ID)
        var avatar: ImageView = itemView.findViewById(AVATAR_ID)
        var contactName: TextView = itemView.findViewById(CONTACT_NAME_ID)
        var chkBox: CustomCheckBox = itemView.findViewById(CHECKBOX_ID)
        var icon: TextView = itemView.findViewById(ICON_ID)

        companion object {
            val CONTAINER_ID: Int = 1
            val AVATAR_ID: Int = 2
            val CONTACT_NAME_ID: Int = 3
            val CHECKBOX_ID: Int = 5
            val ICON_ID: Int = 6
        }
    }

    /**
     * viewType is ignored because every row has the same structure.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = getView()
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return contactListFiltered.size
    }

    /**
     * Fills a row from the item at position: name, checked state, avatar and a click listener.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val zangiContact = multiSelectListItems[position].contact

        // Stored so that code which only gets the checkbox can recover the row index.
        holder.chkBox.tag = position
        // Uses getName() if it is not null, then displayName if it is not empty, then first and
        // last name; for example, a null getName(), an empty displayName and "Ann" and "Lee" give
        // "Ann Lee".
        val dispalayName = if (zangiContact.getName() != null) {
            zangiContact.getName()
        } else if (zangiContact.displayName != "") {
            zangiContact.displayName
        } else {
            "${zangiContact.firstName} ${zangiContact.lastName}"
        }
        holder.contactName.text = dispalayName
        holder.chkBox.isCheked = multiSelectListItems[position].isSelected

        // With any numbers, the avatar is loaded for the first one; with none, it is loaded with
        // an empty number and only the display name.
        if (zangiContact.contactNumbers.size > 0) {
            val number = zangiContact.firstContactNumber!!.number
            val availableName = dispalayName
            EsyLoader.loadAvatar(context, holder.avatar, number, availableName, false,
                    R.drawable.ic_default_contact_avatar, null)
        } else {
            EsyLoader.loadAvatar(context, holder.avatar, "", dispalayName, false,
                    R.drawable.ic_default_contact_avatar, null)
        }

        // A new listener is set on each bind, so the position and first number it captures are
        // those of the latest bind.
        holder.container.setOnClickListener(object : View.OnClickListener {
            val contactNumber: String? = zangiContact.firstContactNumber?.number
            override fun onClick(view: View) {
                if (onItemClick != null) {
                    if (false) {
                        val contact = ZangiEngine.getInstance().storageService.getContactByIdentifire(zangiContact.identifire)
                        if (isFromSendContact && contact != null) {
                            ContactsManagerHelper.multiSelectListItem = multiSelectListItems[position]
                            ContactsManagerHelper.zangiCurrentContact = contact!!
                        }
                    } else {
                        // Looks up the stored contact by the captured number; in send-contact
                        // mode, if one is found, the item and contact are stored in
                        // ContactsManagerHelper before the callback runs.
                        val contact = ZangiEngine.getInstance().storageService.getContactNumber(contactNumber)?.firstContact
                        if (isFromSendContact && contact != null) {
                            ContactsManagerHelper.multiSelectListItem = multiSelectListItems[position]
                            ContactsManagerHelper.zangiCurrentContact = contact!!
                        }
                    }
                    // The adapter does not toggle isSelected here; the callback gets the checkbox,
                    // the index and the contact.
                    onItemClick?.onItemClickListener(holder.chkBox, position, zangiContact)
                }
            }
        })
    }

    /**
     * Replaces the whole list and redraws every row; the setter casts the list to MutableList, so
     * the list passed in must be one at runtime.
     */
    fun setList(list: List<MultiSelectListItem>) {
        contactListFiltered = list
        notifyDataSetChanged()
    }

    private var contactListFiltered: List<MultiSelectListItem>
        get() = synchronized(this.listLock) {
            multiSelectListItems
        }
        set(conversationsList) = synchronized(listLock) {
            multiSelectListItems = conversationsList as MutableList<MultiSelectListItem>
        }

    interface OnItemClick {
        fun onItemClickListener(view: CustomCheckBox, index: Int, contact: Contact)
    }

    fun setLayoutManager(layoutManager: CustomLayoutManager?) {
        this.layoutManager = layoutManager
    }

    /**
     * Each call returns a new SearchFilter and stops scrolling until publishResults restores it.
     */
    override fun getFilter(): Filter {
        layoutManager?.setScrollEnabled(false)
        return SearchFilter()
    }

    inner class SearchFilter : Filter() {

        @SuppressLint("DefaultLocale")
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val charString = constraint.toString()
            val filterResults = FilterResults()
            val conversationses = ArrayList<MultiSelectListItem>()
            // An empty query reloads contacts from storage and wraps each in a new
            // MultiSelectListItem, filling both the result and allContactList with the same
            // objects.
            if (charString == "") {
                val contactsList = ZangiEngine.getInstance().storageService.getContactsList()
                allContactList.clear()
                for (contact in contactsList) {
                    var item: MultiSelectListItem = MultiSelectListItem()

                    item.contact = contact
                    conversationses.add(item)
                    allContactList.add(item)
                }
            } else for (item in allContactList) {
                val contact = item.contact
                // Names are matched ignoring case, e.g. "ANN" matches "Anna".
                if (if (contact != null) {
                            !TextUtils.isEmpty(contact.getName()) && contact.getName()!!.lowercase(Locale.getDefault()).contains(charString, true)
                        } else {
                            false
                        }) {
                    conversationses.add(item)
                    continue
                }
                // Number and email must contain the query as an exact, case-sensitive substring;
                // for example, "555" matches "+15551234".
                if (contact != null && contact.contactNumbers.size > 0) {
                    for (number in contact.contactNumbers) {
                        val num = number.number

                        val email = number.email
                        // && binds tighter than ||, so either a matching number or a matching
                        // email adds the item, and break stops it from being added twice.
                        if (num != null && num.contains(charString, ignoreCase = false) || email != null && email.contains(charString, ignoreCase = false)) {
                            conversationses.add(item)
                            break
                        }
                    }
                }
            }

            // FilterResults carries the new list; publishResults swaps it in on the UI thread.
            filterResults.values = conversationses
            filterResults.count = conversationses.size
            return filterResults
        }

        /**
         * Runs on the UI thread. It swaps in the list carried by filterResults.
         */
        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence, filterResults: FilterResults) {
            // Replaces the list with the filter result; after an empty query this also holds the
            // objects now in allContactList.
            contactListFiltered = filterResults.values as List<MultiSelectListItem>
            notifyDataSetChanged()
            // Turns scrolling back on, which getFilter had turned off.
            layoutManager?.setScrollEnabled(true)
        }
    }
}
