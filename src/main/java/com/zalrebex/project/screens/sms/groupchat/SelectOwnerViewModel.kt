/*
 * Lists the other members of the current group conversation so the user can pick one to receive
 * the owner role, then makes the role change and leaves the group. The view model registers itself
 * with RoomManager when it is built and gets group events through the RoomModel callbacks until
 * onDestroy removes it. A tap opens a confirm dialog. Confirming marks the row as loading,
 * remembers it, and sends the role change. A matching response closes the screens, while a failure
 * clears the loading mark and shows a toast. Search text filters the member list in the adapter.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.text.TextUtils
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.GroupCommand
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.managers.RoomModel
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.SortedArrayList
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import java.lang.ref.WeakReference
import java.util.Locale

class SelectOwnerViewModel : ViewModel(), SelectOwnerAdapterDelegate, RoomModel {

    interface SelectOwnerViewModelDelegate {
        fun setAdapterVisibility(value: Boolean)
    }

    companion object {

        /**
         * Values for the shared position field. Only LEAVE_AND_DELETE is compared, and it makes
         * the leave request also delete history.
         */
        private const val LEAVE_AND_KEEP_HISTORY = 0

        private const val LEAVE_AND_DELETE = 1

        /**
         * Lives in the companion, so every instance reads the same value when a role change is
         * confirmed.
         */
        var position = 0
    }

    var delegate: SelectOwnerViewModelDelegate? = null

    /**
     * Full member list sorted on insert. It stays null until a conversation exists, and search
     * filters from it.
     */
    private var list: SortedArrayList<SelectOwnerInfoItem>? = null
    private var selectedPosition = 0
    private var selectedItem: SelectOwnerInfoItem? = null

    /**
     * Must be set before any item click, because the dialog reads it without a check.
     */
    lateinit var activity: WeakReference<AppCompatActivity>

    // Must be initialized before the init block, which fills the adapter.
    var adapter: SelectOwnerAdapter = SelectOwnerAdapter(this)

    init {
        updateAdapter()

        // Registers for group callbacks, so onDestroy must be called to remove this instance
        // again.
        RoomManager.addModel(this)
    }

    /**
     * If RoomManager has no conversation, neither the list nor the adapter is touched.
     */
    fun createAdapterItems() {
        val conversation = RoomManager.conversation
        conversation?.let {
            list = SortedArrayList()
            for (member in conversation.getMembers()) {
                // The current user is left out, because ownership cannot be handed to oneself.
                if (member.memberJid != AppUserManager.userNumber) {
                    val contactNum = member.memberJid
                    val contactEmail = member.memberEmail
                    var contact: Contact? = ContactList.getContactByFullNumberOrEmail(contactNum, contactEmail)
                    // The name falls back from the contact name, to the profile display name, to
                    // the member id with a plus sign in front.
                    val name = if (contact != null) {
                        contact.getName()
                    } else {
                        val enjoyProfile = Engine.getInstance().zangiProfileService.getUserProfile(member.memberJid)
                        if (enjoyProfile != null) enjoyProfile.displayName else "+${member.memberJid}"
                    }
                    // A null name becomes an empty string, so search and the dialog can call
                    // string methods on it.
                    val info = SelectOwnerInfoItem(member.memberJid, member.memberEmail, name ?: "", contact?.identifire, member.memberType)
                    list!!.insertSorted(info)

                }
            }
            adapter.itemInfo = list
        }
    }

    override fun infoChanged(conversation: Conversation) {
        // Callbacks can come off the main thread, so the rebuild is posted to the main handler.
        MainApplication.mainHandler.post {
            updateAdapter()
        }
    }

    override fun onItemClick(itemPosition: Int, item: SelectOwnerInfoItem?) {
        if (selectedItem != null && item == null) {
            return
        }
        showSellectOwnerDialog(itemPosition, item!!)
    }

    private fun showSellectOwnerDialog(itemPosition: Int, item: SelectOwnerInfoItem) {
        val context = activity.get()?: MainApplication.getMainContext()
        var builder = AlertDialog.Builder(context, R.style.CustomAlertDialog)

        // The label uses the name when it is not empty, then the email, then the number. For
        // example, an empty name, a null email and the number 37411 give 37411.
        val number = if (!TextUtils.isEmpty(item.name)) item.name else item.email ?: item.number

        val message = String.format(MainApplication.getMainContext().resources.getString(R.string.group_owner_change_alert), number)
        builder.setMessage(message)
        builder.setTitle(R.string.group_owner_change_alert_title)
        builder.setPositiveButton(R.string.confirm) { dialog, which ->
            item.isLoading = true
            adapter.notifyItemChanged(itemPosition)
            selectedItem = item
            selectedPosition = itemPosition

            RoomManager.changeMemberRoleAndLeave(RoomManager.conversation!!, item.number, item.email, position == LEAVE_AND_DELETE)
            dialog.cancel()
        }
        builder.setNegativeButton(R.string.cancel) { dialog, which -> dialog.cancel() }

        builder.show()
    }

    override fun requestResponce(command: GroupCommand, conversation: Conversation, appId: String?) {
        // Only a response whose appId equals the chosen member's number ends the screen. Other
        // group events are ignored.
        if (selectedItem != null && appId == selectedItem?.number) {
            MainApplication.mainHandler.post {
                roleChangeResponse()
            }
        }
    }

    fun roleChangeResponse() {
        // Finishes this screen first, then steps back out of the conversation screen.
        activity.get()?.finish()
        ConversationManager.activity?.get()?.onBackPressed()
    }

    override fun requestFaild(command: GroupCommand, conversaitonId: String, appId: String?) {
        MainApplication.mainHandler.post {
            // Clears the pending selection so the user can pick again after the error.
            selectedItem?.isLoading = false
            adapter.notifyItemChanged(selectedPosition)
            selectedItem = null
            selectedPosition = 0
            BaseScreen.showCustomToast(MainApplication.getMainContext(), MainApplication.getMainContext().getString(R.string.not_connected))
        }
    }

    fun onDestroy() {
        RoomManager.removeModel(this)
    }

    fun onSearchTextChanged(text: String?) {
        if (text != null && text.isNotEmpty()) {
            var query = text.lowercase(Locale.getDefault())
            // The plus sign is stripped because numbers are matched without it. For example,
            // "+374" searches for "374".
            if (query.contains("+")) {
                query = query.replace("+", "")
            }
            var matches = ArrayList<SelectOwnerInfoItem>()
            list?.let {
                for (item in it) {
                    if (item.name.lowercase(Locale.getDefault()).contains(query)) {
                        matches.add(item)
                        // The continue keeps an item that matches on both name and number from
                        // being added twice.
                        continue
                    }
                    if (item.number.lowercase(Locale.getDefault()).contains(query)) {
                        matches.add(item)
                    }
                }
            }
            // The delegate gets true only when nothing matches.
            if (matches.isEmpty()) {
                delegate?.setAdapterVisibility(true)
            } else {
                delegate?.setAdapterVisibility(false)
            }
            adapter.itemInfo = matches
            adapter.notifyDataSetChanged()
        } else if (text != null && text.isEmpty()) {
            delegate?.setAdapterVisibility(false)
            adapter.itemInfo = list!!
            adapter.notifyDataSetChanged()
        }
    }

    fun updateAdapter() {
        // The selection is cleared before the rebuild, because positions in the new list may no
        // longer match.
        selectedItem = null
        selectedPosition = 0
        createAdapterItems()
        adapter.notifyDataSetChanged()
    }
}
