/*
 * Backs the group members screen with a sorted row list. The first row is an all-admins switch;
 * when not everyone is admin it is followed by rows for the current user, the owner and the other
 * actual members. createAdapter rebuilds that list from RoomManager.conversation and hands it to
 * RoomMembersAdapter, and the view setter attaches the adapter to the RecyclerView. Row taps and
 * switch changes send role requests through RoomManager and mark rows as loading. RoomManager
 * answers through the RoomModel callbacks, which hop to the main handler to clear loading or
 * resync checked state. loadModel must run first, since it sets mContext, builds the adapter and
 * registers with RoomManager; onDestroy unregisters.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.content.Context

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.GroupCommand
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.managers.RoomModel
import com.zalrebex.project.core.model.sms.AdminState
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.SortedArrayList

import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Acts as the adapter's delegate for row taps and switch toggles, and as a RoomModel listener for
 * RoomManager request and membership callbacks.
 */
internal class RoomMembersModel:ViewModel(),
    RoomMembersAdapterDelegate,
    RoomModel {

    var delegate: WeakReference<RoomMembersModelDelegate>? = null
    /**
     * Must be assigned before destroy runs, since reading an unassigned lateinit throws.
     */
    lateinit var activity: WeakReference<AppCompatActivity>
    var adapter: RoomMembersAdapter? = null
    /**
     * Set by loadModel; createAdapterMembersItems reads it for the creator and you labels, so
     * loadModel must run before any member rows are built.
     */
    lateinit var mContext: Context

    /**
     * Rows kept in the order insertSorted gives; once createAdapter has run, index 0 is the switch
     * row, and search and the switch callbacks rely on that.
     */
    private val list = SortedArrayList<RoomMembersItemInfo>()

    var view: WeakReference<RoomMembersView>? = null
        set(value) {
            field = value
            // Hands the current adapter to the view's RecyclerView; if the view is set before
            // loadModel creates the adapter, the list gets none.
            value?.get()?.also {
                it.recyclerView.adapter = adapter
            }
        }

    fun createAdapter(isNotify: Boolean) {
        // Elvis binds tighter than ==, so a missing configuration or admin state counts as all
        // admins.
        var isAllAdmin = RoomManager.conversation?.zangiGroup?.configuration?.adminState ?: AdminState.ALL_ADMIN == AdminState.ALL_ADMIN
        val isLoading = RoomManager.checkRequest(RoomManager.conversation?.conversationJid!!, GroupCommand.changeRoleAll)
        // A pending change for all members inverts the shown state
        if(isLoading) {
            isAllAdmin = !isAllAdmin
        }
        // The switch is disabled while its own request is pending; this feeds the switch row's
        // enabled flag.
        val isChecked = !isLoading
        // The delegate is weakly held, so this is skipped once the screen is gone.
        delegate?.get()?.changeMenuItemsVisability(!isAllAdmin)

        // The first row is the "all admins" switch
        if(list.size == 0) {
            // The switch row uses the DELETED role and empty fields, so search never matches it
            // and adds it only once, as the leading row.
            list.add(RoomMembersItemInfo("", MemberRole.DELETED, "", "", "", isAllAdmin, isLoading, isChecked))
        } else {
            // Later calls update the same switch row object in place, keeping it at index 0.
            list[0].isChecked = isAllAdmin
            list[0].isLoading = isLoading
            list[0].isEnabled = isChecked
        }


        if(isAllAdmin == false){
            if(isNotify){
                // isNotify discards the member rows so they are rebuilt from scratch, while the
                // switch row is kept.
                val card = list[0]
                list.clear()
                list.add(card)
            }
            // Without isNotify, existing member rows are kept and only a list holding just the
            // switch is filled, so repeated calls don't duplicate members.
            if(list.size == 1) {
                createAdapterMembersItems()
            }

        } else {
            // All-admin mode shows just the switch row, dropping any member rows.
            if(list.size > 1) {
                val card = list[0]
                list.clear()
                list.add(card)
            }
        }

        // The first call creates the adapter; later calls point it back at the full list, which
        // also undoes any search filter.
        if(adapter == null){
            adapter = RoomMembersAdapter(this, list)
        } else {
            adapter?.itemInfo = list
        }

        adapter?.notifyDataSetChanged()
    }

    /**
     * Appends the current user first, then the owner unless the user is the owner, then each
     * remaining actual member; it only adds rows, so callers trim the list to the switch row
     * first.
     */
    fun createAdapterMembersItems() {
        RoomManager.conversation?.also {
            it.zangiGroup?.actualMembers?.also { actualMembers ->
                var isMaster = true
                it.me?.also { self ->
                    val manager = if (self.memberType == MemberRole.OWNER) {
                        // An owner user gets the creator label, and clearing isMaster stops the
                        // owner being added a second time.
                        isMaster = false
                        mContext.getString(R.string.room_members_creator)
                    } else {
                        mContext.getString(R.string.bracket_you)
                    }
                    // The own and owner rows are created checked, not loading and disabled, so
                    // they can't be toggled.
                    list.insertSorted(RoomMembersItemInfo(self, self.memberType, self.memberJid, self.displayName, manager, true, false, false))
                    // Removed from actualMembers so the member loop below doesn't add them again;
                    // this changes the collection held by zangiGroup.
                    actualMembers.remove(self)
                }
                if (isMaster) {
                    it.owner?.also { owner ->
                        list.insertSorted(
                            RoomMembersItemInfo(
                                owner,
                                owner.memberType,
                                owner.memberJid,
                                owner.displayName,
                                mContext.getString(R.string.room_members_creator),
                                true,
                                false,
                                false
                            )
                        )
                        actualMembers.remove(owner)
                    }
                }

                for (member in actualMembers) {
                    // A member shows checked only if they are ADMIN and the conversation is not in
                    // all-admin state; a pending changeRole request flips it, so a MEMBER with a
                    // pending request shows checked.
                    var isChecked =
                        if (RoomManager.conversation?.adminState == AdminState.ALL_ADMIN) {
                            false
                        } else {
                            member.memberType == MemberRole.ADMIN
                        }
                    // A pending request fills the loading flag and its inverse the enabled flag,
                    // so the row shows loading and stays disabled until updateAdapter clears it.
                    val isEnabled = RoomManager.checkRequest(RoomManager.conversation?.conversationJid!!, GroupCommand.changeRole, member.memberJid)
                    if(isEnabled) {
                        isChecked = !isChecked
                    }
                    list.insertSorted(
                        RoomMembersItemInfo(
                            member,
                            member.memberType,
                            member.memberJid,
                            member.displayName,
                            "",
                            isChecked,
                            isEnabled,
                            !isEnabled
                        )
                    )
                }
            }
        }
    }

    override fun onItemClick(
        postion: Int,
        item: RoomMembersItemInfo
    ) {
        // The role comes from item.isChecked: checked requests ADMIN, unchecked requests MEMBER.
        var memberRole: MemberRole
        if(item.isChecked) {
            memberRole = MemberRole.ADMIN
        } else {
            memberRole = MemberRole.MEMBER
        }

        RoomManager.changeMemberRole(RoomManager.conversation!!, memberRole, item.number)
        // The row stays loading until requestResponce or requestFaild reaches updateAdapter with
        // this member's number.
        item.isLoading = true
        adapter?.apply { notifyItemChanged(postion) }
    }

    fun onDestroy() {
        // Undoes the addModel call made in loadModel.
        RoomManager.removeModel(this)
    }

    override fun destroy() {
        // The back press is posted to the main handler instead of running on the calling thread.
        MainApplication.mainHandler.post {
            activity.get()?.onBackPressed()
        }
    }

    /**
     * Both branches send the new setting and then rebuild with isNotify false; the switch shows
     * the requested state only if RoomManager.checkRequest then reports it pending.
     */
    override fun onSwitchChanged(isChecked: Boolean) {
        if(isChecked) {
            RoomManager.changeALLAdminSettings(RoomManager.conversation!!, AdminState.ALL_ADMIN)
            createAdapter(false)
        } else {
            RoomManager.changeALLAdminSettings(RoomManager.conversation!!, AdminState.NONE)
            createAdapter(false)
        }
    }

    fun loadModel(context: Context?) {
        // Falls back to the application context when none is given.
        mContext = context ?: MainApplication.mainContext
        // The adapter is built before addModel, so callbacks arriving after registration find the
        // list and adapter ready.
        createAdapter(false)
        RoomManager.addModel(this)
    }

    override fun requestFaild(
        command: GroupCommand,
        jid: String,
        number: String?
    ) {
        // A failed all-admin change rebuilds the switch row from the unchanged configuration, and
        // a failed role change resyncs that member's row.
        MainApplication.mainHandler.post {
            if(command == GroupCommand.changeRoleAll) {
                createAdapter(false)
            } else if(command == GroupCommand.changeRole) {
                updateAdapter(number)
            }
        }
    }

    override fun requestResponce(
        command: GroupCommand,
        conversation: Conversation,
        number: String?
    ) {
        // Callbacks for other conversations, and commands other than the two role changes, are
        // ignored.
        if(conversation.conversationJid == RoomManager.conversation?.conversationJid) {
            if(command == GroupCommand.changeRoleAll || command == GroupCommand.changeRole) {
                MainApplication.mainHandler.post {
                    if(command == GroupCommand.changeRoleAll) {
                        // Index 0 is the switch row; it stops loading, becomes enabled and takes
                        // its checked state from the stored admin state.
                        list[0].let { member ->
                            member.isLoading = false
                            member.isEnabled = true
                            member.isChecked = RoomManager.conversation?.zangiGroup?.configuration?.adminState == AdminState.ALL_ADMIN
                            adapter?.apply { notifyItemChanged(0) }
                        }
                    } else if(command == GroupCommand.changeRole) {
                        updateAdapter(number)
                    } else if(command == GroupCommand.delete) {
                        val activity = activity.get()
                        activity?.finish()
                    }
                }
            }
        }
    }

    override fun infoChanged(conversation: Conversation) {
        MainApplication.mainHandler.post {
            // With no jid, updateAdapter resyncs every member row except the owner and the current
            // user.
            updateAdapter()
        }
    }

    override fun onMembersChanged() {
        MainApplication.mainHandler.post {
            // isNotify true makes createAdapter discard and rebuild the member rows, picking up
            // members who joined or left.
            createAdapter(true)
        }
    }

    /**
     * Works on adapter.itemInfo, which may be the filtered search list; filtered rows are the same
     * objects as in list, so changes carry over.
     */
    fun updateAdapter(memberJid: String? = null) {
        RoomManager.conversation?.also {
            it.zangiGroup?.actualMembers?.also { actualMembers ->
                if(memberJid != null) {
                    // With a jid, only the first row with that number is touched: loading is
                    // cleared, checked follows the member's current role, and the method returns.
                    for((ind, member) in adapter!!.itemInfo.withIndex()) {
                        if(member.number == memberJid) {
                            if(member.isLoading == true) {
                                member.isLoading = false
                                member.isEnabled = true
                            }
                            for(memberChanged in actualMembers) {
                                if(member.number == memberChanged.memberJid) {
                                    val isChecked = memberChanged.memberType == MemberRole.ADMIN
                                    if(isChecked != member.isChecked) {
                                        member.isChecked = isChecked
                                        break
                                    }
                                }
                            }
                            adapter?.apply { notifyItemChanged(ind) }
                            return
                        }
                    }
                } else {
                    for(member in actualMembers) {
                        // Without a jid, the owner and the current user are skipped, and each
                        // other member's row is found by number.
                        if(member.memberType == MemberRole.OWNER || member.memberJid == AppUserManager.userNumber) {
                            continue
                        } else {
                            for((position, memberNeeded) in adapter!!.itemInfo.withIndex()) {
                                if(memberNeeded.number == member.memberJid) {
                                    if(memberNeeded.isLoading == true) {
                                        memberNeeded.isLoading = false
                                        memberNeeded.isEnabled = true
                                        adapter?.apply { notifyItemChanged(position) }
                                    }
                                    val isChecked = member.memberType == MemberRole.ADMIN
                                    // Checked is made to match ADMIN; for example, a checked row
                                    // for someone now MEMBER is unchecked and redrawn.
                                    if(isChecked != memberNeeded.isChecked) {
                                        memberNeeded.isChecked = isChecked
                                        adapter?.apply { notifyItemChanged(position) }
                                        break
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun rollChanged(jid: String) {
        // Defers to RoomModel's default rollChanged.
        super<RoomModel>.rollChanged(jid)
    }

    fun onSearchTextChanged(text: String?) {
        if(text != null && text.isNotEmpty()) {
            // Matching ignores case under the default locale, and a leading plus is dropped, so
            // "+12" matches numbers starting with "12".
            var query = text.lowercase(Locale.getDefault())
            if(query.startsWith("+")) {
                query = query.substring(1, query.length)
            }
            val filteredList = arrayListOf<RoomMembersItemInfo>()
            // The switch row always leads the filtered list; its DELETED role keeps the loop from
            // adding it again.
            filteredList.add(list[0])
            for(member in list) {
                if (member.role != MemberRole.DELETED) {
                    // A member is kept if their name or number starts with the query; for example,
                    // "al" keeps "Alice".
                    if(member.name.toString().lowercase(Locale.getDefault()).startsWith(query)) {
                        filteredList.add(member)
                    } else if(member.number.lowercase(Locale.getDefault()).startsWith(query)) {
                        filteredList.add(member)
                    }
                }
            }
            if(adapter != null) {
                adapter!!.itemInfo = filteredList
                adapter?.apply { notifyDataSetChanged() }
            }
        } else if(text != null && text.length == 0) {
            // An empty query restores the full list; null leaves the current rows as they are.
            if(adapter != null) {
                adapter!!.itemInfo = list
                adapter?.apply { notifyDataSetChanged() }
            }
        }
    }
}
