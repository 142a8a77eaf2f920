/*
 * Builds and maintains the rows of a group conversation's settings screen: who is admin, who may
 * edit the name, edit the photo or add members, and, for the owner, group deletion. loadModel must
 * run first; it captures the context and RoomManager.conversation, creates the adapter, fills the
 * rows, and then registers as a RoomModel so RoomManager can report results. The activity field
 * must also be set before any click or dialog code runs. Result callbacks post to
 * MainApplication.mainHandler before they touch the adapter. Each refresh recomputes row text and
 * loading flags from the conversation and from RoomManager.checkRequest.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.content.Context
import android.content.DialogInterface
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.adapter.MuteListAdapter
import com.zalrebex.project.core.managers.GroupCommand
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.managers.RoomModel
import com.zalrebex.project.core.model.mute.Mute
import com.zalrebex.project.core.model.sms.AdminState
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MemberConfigeState
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.items.MuteListItem
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.utils.AlertDialogUtils
import java.lang.ref.WeakReference

class RoomSettingsViewModel : ViewModel(), RoomSettingsAdapterDelegate, RoomModel {

    /**
     * Replaced in loadModel; each refresh edits its rows in place and then notifies it.
     */
    lateinit var adapter: RoomSettingsAdapter
    lateinit var activity: WeakReference<AppCompatActivity>
    lateinit var mContext: Context
    /**
     * Copied from RoomManager.conversation in loadModel and replaced by the callbacks; every path
     * that needs its jid throws NullPointerException when it is null.
     */
    private var conversation: Conversation? = null

    /**
     * Returns the row subtitle for a command, flipped to the requested value while checkRequest is
     * true. For example, with the conversation not all-admin, adminsCount 3 and no request, the
     * admin row shows "3"; a null adminsCount shows "0".
     */
    private fun getDescription(command: GroupCommand): String {
        return when (command) {
            GroupCommand.changeRoleAll -> {
                val groupId = conversation?.conversationJid ?: throw NullPointerException()
                val num = "${conversation?.adminsCount ?: 0}"
                val admins = mContext.getString(R.string.room_settings_admin_description)
                // A pending request shows the opposite of the current admin state
                return if (conversation?.adminState == AdminState.ALL_ADMIN) {
                    if (RoomManager.checkRequest(groupId, GroupCommand.changeRoleAll)) num else admins
                } else {
                    if (RoomManager.checkRequest(groupId, GroupCommand.changeRoleAll)) admins else num
                }
            }
            // The delete row has no subtitle.
            GroupCommand.delete -> {
                ""
            }
            else -> {
                // Example: the name state is ONLY_ADMINS and a change is under way, so the row
                // already shows the all-members text. Whenever adminState is ALL_ADMIN, every
                // member row shows the all-members text, whatever the stored state.
                val allMember = mContext.getString(R.string.room_settings_allMember_allow)
                val admin = mContext.getString(R.string.room_settings_admin_allow)

                if (this.getSettingsState(command) == MemberConfigeState.ONLY_ADMINS) {
                    if (conversation?.adminState == AdminState.ALL_ADMIN) {
                        return allMember
                    }
                    val check = RoomManager.checkRequest(conversation?.conversationJid ?: throw NullPointerException(), command)
                    return if (check) allMember else admin
                } else {
                    if (conversation?.adminState == AdminState.ALL_ADMIN) {
                        return allMember
                    }
                    val current = RoomManager.checkRequest(conversation?.conversationJid ?: throw NullPointerException(), command)
                    return if (current) admin else allMember
                }
            }
        }
    }

    /**
     * Falls back to the application context when the activity reference has been cleared.
     */
    private fun showDeleteGroupDialog(item : RoomSettingsInfoItem) {
        val context = activity.get() ?: MainApplication.mainContext
        val builder = AlertDialog.Builder(context, R.style.CustomAlertDialog)
        builder.setMessage(R.string.room_settings_group_delete_alert)
        builder.setTitle(R.string.room_settings_group_delete_title)
        builder.setPositiveButton(R.string.confirm, DialogInterface.OnClickListener { dialog, which ->
            RoomManager.deleteGroup(conversation?.conversationJid
                ?: throw NullPointerException(), AppUserManager.userEmail)
            // The row shows a spinner and is disabled until that callback refreshes it.
            item.isLoading = true
            item.isEnabled = !item.isLoading
            adapter.notifyItemChanged(item)
            dialog.cancel()
        })
        builder.setNegativeButton(R.string.cancel,  DialogInterface.OnClickListener { dialog, which ->
            dialog.cancel()
        })
        builder.show()
    }

    fun createAdapter() {
        createAdapterItems()
        adapter.notifyDataSetChanged()
    }

    /**
     * Always adds the admin, name, photo and add-member rows in that order, and the delete row
     * only when the current member is OWNER. The adapter is not notified here; createAdapter does
     * that.
     */
    fun createAdapterItems() {
        val array = ArrayList<RoomSettingsInfoItem>()
        var adminCommand = GroupCommand.changeRoleAll
        val adminItem = RoomSettingsInfoItem(mContext.getString(R.string.room_settings_admin_title), getDescription(adminCommand), true, adminCommand)
        adminItem.isLoading = RoomManager.checkRequest(conversation?.conversationJid ?: throw NullPointerException(), adminCommand)
        // Unlike the other rows, the admin row stays enabled while its request is loading, so it
        // can still be opened.
        adminItem.isEnabled = true
        array.add(adminItem)

        var memberCommand = GroupCommand.memberEditName
        val memberEditNameItem = RoomSettingsInfoItem(mContext.getString(R.string.room_settings_name_title), getDescription(memberCommand), true, memberCommand)
        memberEditNameItem.isLoading = RoomManager.checkRequest(conversation?.conversationJid ?: throw NullPointerException(), memberCommand)
        memberEditNameItem.isEnabled = !memberEditNameItem.isLoading
        array.add(memberEditNameItem)

        memberCommand = GroupCommand.memberEditAvatar
        val memberEditAvatarItem = RoomSettingsInfoItem(mContext.getString(R.string.room_settings_photo_title), getDescription(memberCommand), true, memberCommand)
        memberEditAvatarItem.isLoading = RoomManager.checkRequest(conversation?.conversationJid ?: throw NullPointerException(), memberCommand)
        memberEditAvatarItem.isEnabled = !memberEditAvatarItem.isLoading
        array.add(memberEditAvatarItem)

        memberCommand = GroupCommand.memberAddMember
        val memberAddItem = RoomSettingsInfoItem(mContext.getString(R.string.room_settings_addMember_title), getDescription(memberCommand), true, memberCommand)
        memberAddItem.isLoading = RoomManager.checkRequest(conversation?.conversationJid ?: throw NullPointerException(), memberCommand)
        memberAddItem.isEnabled = !memberAddItem.isLoading
        array.add(memberAddItem)

        if (conversation?.me?.memberType == MemberRole.OWNER) {
            val deleteCommand = GroupCommand.delete
            val deleteItem = RoomSettingsInfoItem(mContext.getString(R.string.room_settings_group_delete_title), getDescription(deleteCommand), true, deleteCommand)
            deleteItem.isLoading = RoomManager.checkRequest(conversation?.conversationJid ?: throw NullPointerException(), deleteCommand)
            deleteItem.isEnabled = !deleteItem.isLoading
            array.add(deleteItem)
        }
        adapter.itemInfo = array
    }

    /**
     * Posted so the back navigation runs on the main thread, whichever thread called this.
     */
    override fun destroy() {
        MainApplication.mainHandler.post {
            activity.get()?.onBackPressed()
        }
    }

    /**
     * Only the three member commands have a stored state, and each throws when the conversation or
     * its state is null. Every other command reports ONLY_ADMINS, which steers getDescription into
     * its admins-only branch.
     */
    fun getSettingsState(command: GroupCommand): MemberConfigeState {
        return when (command) {
            GroupCommand.memberEditName -> {
                conversation?.editNameState ?: throw NullPointerException()
            }
            GroupCommand.memberEditAvatar -> {
                conversation?.editPhotoState ?: throw NullPointerException()
            }
            GroupCommand.memberAddMember -> {
                conversation?.addMemberState ?: throw NullPointerException()
            }
            else -> {
                MemberConfigeState.ONLY_ADMINS
            }
        }
    }

    /**
     * Updates for other conversations are ignored. The field is replaced at once, but the shared
     * RoomManager.conversation is only updated on the main thread, together with the refresh of
     * every subtitle.
     */
    override fun infoChanged(conversation: Conversation) {
        if (this.conversation?.conversationJid == conversation.conversationJid) {
            this.conversation = conversation
            MainApplication.mainHandler.post {
                RoomManager.conversation = conversation
                updateAdapter(null)
            }
        }
    }

    /**
     * Registering comes last, so no callback can reach updateAdapter before the lateinit adapter
     * exists.
     */
    fun loadModel(context : Context?) {
        this.mContext = context ?: MainApplication.mainContext
        conversation = RoomManager.conversation
        adapter = RoomSettingsAdapter(this)
        createAdapter()
        RoomManager.addModel(this)
    }

    /**
     * Must pair with loadModel, or RoomManager keeps calling into this model.
     */
    fun onDestroy() {
        RoomManager.removeModel(this)
    }

    override fun onItemClick(item: RoomSettingsInfoItem) {
        when (item.command) {
            GroupCommand.changeRoleAll -> {
                // The members screen cannot be opened while a delete request is under way.
                if (RoomManager.checkRequest(conversation?.conversationJid ?: throw NullPointerException(), GroupCommand.delete)) return
                val transaction = activity.get()?.supportFragmentManager?.beginTransaction()
                transaction?.setCustomAnimations(R.anim.slide_left_open, 0, 0, R.anim.slide_right_close)
                transaction?.addToBackStack(RoomMembersFragment().tag)
                    ?.add(R.id.main_layout_general, RoomMembersFragment())
                    ?.commitAllowingStateLoss()
                // Runs the transaction at once instead of waiting for the next main-loop pass.
                activity.get()?.supportFragmentManager?.executePendingTransactions()
            }
            GroupCommand.memberEditName,
            GroupCommand.memberEditAvatar,
            GroupCommand.memberAddMember         -> {
                showAlertDialog(item.text, item)
            }
            // Checks the network first, so the confirmation dialog never appears offline.
            GroupCommand.delete                  -> {
                val engine = Engine.getInstance()
                val networkService = engine.networkService
                if (!networkService.isOnline) {
                    BaseScreen.showCustomToast(mContext, R.string.not_connected)
                    return
                }
                showDeleteGroupDialog(item)
            }
            else -> {
            }
        }
    }

    /**
     * Neither jid nor errorMessage is checked; any failure refreshes that command's row and shows
     * the not-connected toast.
     */
    override fun requestFaild(command: GroupCommand, jid: String, errorMessage: String?) {
        MainApplication.mainHandler.post {
            updateAdapter(command)
            BaseScreen.showCustomToast(mContext, mContext.getString(R.string.not_connected))
        }
    }

    /**
     * Only responses for this conversation are applied. The field changes immediately; the UI work
     * waits for the main thread.
     */
    override fun requestResponce(command: GroupCommand, conversation: Conversation, errorMessage: String?) {
        if (this.conversation?.conversationJid == conversation.conversationJid) {
            this.conversation = conversation
            MainApplication.mainHandler.post {
                // A completed delete closes the screen, so there is nothing left to refresh.
                if (command == GroupCommand.delete) {
                    activity.get()?.finish()
                    return@post
                }
                RoomManager.conversation = conversation
                updateAdapter(command)
            }
        }
    }

    /**
     * Goes through the changeRoleAll path, which also rewrites the member-row subtitles, because
     * those depend on adminState.
     */
    override fun rollChanged(jid: String) {
        if (conversation?.conversationJid == jid) {
            MainApplication.mainHandler.post {
                updateAdapter(GroupCommand.changeRoleAll)
            }
        }
    }

    /**
     * Picker for the name, photo or add-member rule. It does nothing when every member is admin
     * (read from the group configuration, not from conversation.adminState), while a role change
     * or delete is under way, or when offline.
     */
    fun showAlertDialog(title: String, item : RoomSettingsInfoItem) {
        val conv = conversation ?: return
        val currentAdminState = conv.zangiGroup?.configuration?.adminState
        if (currentAdminState == AdminState.ALL_ADMIN) return
        val conversationJid = conversation?.conversationJid ?: throw NullPointerException()
        if (RoomManager.checkRequest(conversationJid, GroupCommand.changeRoleAll)) return
        if (RoomManager.checkRequest(conversationJid, GroupCommand.delete)) return
        val engine = Engine.getInstance()
        val networkService = engine.networkService
        if (!networkService.isOnline) {
            BaseScreen.showCustomToast(mContext, R.string.not_connected)
            return
        }
        // The list order matters: position 0 is the admins-only option and position 1 is the
        // all-members option, and the click handler maps positions by MemberConfigeState ordinals.
        val array = ArrayList<MuteListItem>()
        val admin = MuteListItem()
        admin.muteName = mContext.getString(R.string.room_settings_admin_allow)
        admin.muteType = Mute.MuteType.fromOrdinal(0)

        array.add(admin)
        val allMember = MuteListItem()
        allMember.muteName = mContext.getString(R.string.room_settings_allMember_allow)
        allMember.muteType = Mute.MuteType.fromOrdinal(1)

        array.add(allMember)
        val adapter = MuteListAdapter(array, activity.get())
        val alertDialog = AlertDialogUtils.getAlertDialog(activity.get())
        alertDialog.setTitle(title)
        alertDialog.setCancelable(true)
        // Example: the row reads admins-only and the user taps position 1. The row then gets the
        // all-members text, shows a spinner and is disabled before the request is sent. Tapping
        // the option it already shows changes nothing.
        alertDialog.setAdapter(adapter) { _, position ->
            val newDescription = if (position == MemberConfigeState.ONLY_ADMINS.ordinal) {
                mContext.getString(R.string.room_settings_admin_allow)
            } else {
                mContext.getString(R.string.room_settings_allMember_allow)
            }
            if (newDescription == item.description) return@setAdapter
            item.isLoading = true
            item.isEnabled = !item.isLoading
            item.description = newDescription
            // Qualified because the local MuteListAdapter named adapter shadows the field.
            this@RoomSettingsViewModel.adapter.notifyItemChanged(item)
            RoomManager.changeMemberSettings(conversation ?: throw NullPointerException(), MemberConfigeState.valueOf(position), item.command)
        }
        val alert = alertDialog.create()
        alert.setCanceledOnTouchOutside(true)
        alert.show()
        // Sized after show(), once the dialog window exists.
        alert.window!!.setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Refreshes rows after a change: null rewrites every subtitle without touching loading flags,
     * and a command refreshes only the rows that command affects.
     */
    fun updateAdapter(command : GroupCommand?) {
        if (command == null) {
            for (item in adapter.getItems()) {
                item.description = getDescription(item.command)
            }
            adapter.notifyDataSetChanged()
            return
        }
        // Only the delete row gets a new loading and enabled state.
        if (command == GroupCommand.delete) {
            for (cItem in adapter.getItems()) {
                if (cItem.command == command) {
                    cItem.description = getDescription(command)
                    cItem.isLoading = RoomManager.checkRequest(conversation?.conversationJid
                        ?: throw NullPointerException(), cItem.command)
                    cItem.isEnabled = cItem.command == GroupCommand.changeRoleAll || !cItem.isLoading
                }
            }
            adapter.notifyDataSetChanged()
            return
        }
        // A single role change refreshes only the admin row
        if (command == GroupCommand.changeRole) {
            // Despite its name, this holds the admin row item, not a position.
            val index = adapter.getItems().firstOrNull {it.command == GroupCommand.changeRoleAll } ?: return
            index.description = getDescription(index.command)
            index.isLoading = RoomManager.checkRequest(conversation?.conversationJid ?: throw NullPointerException(), index.command)
            // This expression keeps the admin row enabled even while it is loading, as
            // createAdapterItems does.
            index.isEnabled = index.command == GroupCommand.changeRoleAll || !index.isLoading
            adapter.notifyDataSetChanged()
            return
        }
        if (command != GroupCommand.changeRoleAll) {
            val changedItem = adapter.getItems().firstOrNull { it.command == command } ?: return
            changedItem.description = getDescription(command)
            changedItem.isLoading = RoomManager.checkRequest(conversation?.conversationJid ?: throw NullPointerException(), command)
            changedItem.isEnabled = command == GroupCommand.changeRoleAll || !changedItem.isLoading
            // Notifies just this row; the other branches redraw the whole list.
            adapter.notifyItemChanged(changedItem)
        } else {
           // The admin row gets its loading state back. The other rows only get new subtitles,
           // since an all-admin switch changes their text but not their own request state.
           for (currentItem in adapter.getItems()) {
               if (currentItem.command == GroupCommand.changeRoleAll) {
                   currentItem.description = getDescription(currentItem.command)
                   currentItem.isLoading = RoomManager.checkRequest(conversation?.conversationJid
                       ?: throw NullPointerException(), currentItem.command)
                   currentItem.isEnabled = currentItem.command == GroupCommand.changeRoleAll || !currentItem.isLoading
               } else {
                   currentItem.description = getDescription(currentItem.command)
               }
           }
           adapter.notifyDataSetChanged()
        }
    }

}
