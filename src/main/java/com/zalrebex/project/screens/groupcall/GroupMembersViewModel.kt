/*
 * Backs a screen for picking members of a group call: it filters out the current user, lets the
 * user search and tick members, and starts a conference with the picks. loadModel must run first,
 * since it sets mContext and builds the adapter that the other methods read. The adapter's
 * selectedMembersList is the shared selection state: itemClick edits it and createGroupAndMakeCall
 * reads it. Searching only swaps which list the adapter shows, so membersList always keeps the
 * full filtered roster.
 */
package com.zalrebex.project.screens.groupcall

import android.annotation.SuppressLint
import android.content.Context
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModel
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.managers.ConferenceManager
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.utils.ZangiEngineUtils
import java.lang.ref.WeakReference
import java.util.Locale

class GroupMembersViewModel: ViewModel(), GroupMambersAdapter.GroupMambersAdapterDeleGate {

    private var membersList: MutableList<ChatMember>? = null
    /**
     * Upper bound on selected members; with three already ticked, a fourth click shows a toast and
     * leaves that member unticked.
     */
    private val maxGroupMembersSize = 3
    var mAdapter: GroupMambersAdapter? = null
    @SuppressLint("StaticFieldLeak")
    lateinit var mContext: Context

    var rootView: WeakReference<GroupMembersFragmentView>? = null

    // Leaves out the currently registered user
    private fun sortMembers(list: List<ChatMember>?): MutableList<ChatMember>? {
        // A null input gives null, and the remaining members keep their input order.
        return list?.let {
            val items = mutableListOf<ChatMember>()
            it.forEach { item ->
                if (item.memberJid != ZangiEngineUtils.getCurrentRegisteredUserId()) {
                    items.add(item)
                }
            }
            return@let items
        }
    }

    /**
     * Resolves each selected member to a ContactNumber and asks ConferenceManager to create a
     * group named from those members.
     */
    fun createGroupAndMakeCall() {
        mAdapter?.let {
            val numbers = ArrayList<ContactNumber>()
            // Fewer than two selected members returns without creating anything.
            if (it.selectedMembersList.size == 0) return
            if (it.selectedMembersList.size == 1) return

            for (item in it.selectedMembersList) {
                // Looks up a stored contact by JID first, then by the member's number.
                var number = ZangiEngine.getInstance().storageService.getContactNumber(item.memberJid)
                if (number == null) {
                    number = ZangiEngine.getInstance().storageService.getContactNumber(item.number)
                }
                if (number != null) {
                    numbers.add(number)
                } else {
                    // With no stored contact, builds one from the member's email and JID, using
                    // the JID in E.164 form without the plus, based on the current zip code.
                    val memberNumber = ContactNumber()
                    memberNumber.email = item.memberEmail
                    memberNumber.number = item.memberJid
                    memberNumber.fullNumber =
                        ZangiEngineUtils.getE164WithoutPlus(
                            item.memberJid,
                            ZangiEngineUtils.getZipCode(),
                            false
                        )
                    numbers.add(memberNumber)
                }
            }
            if (numbers.size > 0) {
                ConferenceManager.createGroup(
                    numbers, ConferenceManager.createGroupNameByChatMembers(it.selectedMembersList))
            }
        }
    }

    override fun itemClick(i: Int, v: GroupMemberItemView) {
        val checkBox = v.checkBox
        val tmp = mAdapter?.selectedMembersList ?: mutableListOf()
        // The checkbox state at the moment of the click decides the action: a ticked box deselects
        // the member and an unticked one tries to select it.
        if (checkBox.isCheked) {
            val member = mAdapter?.getListMembers()?.get(i)
            if (member != null && tmp.contains(member)) {
                tmp.remove(member)
                member.isChecked = false
            }
        } else {
            val member = mAdapter?.getListMembers()?.get(i)
            member?.let {
               // Removes the member first so that selecting it again cannot add a duplicate before
               // the size check.
               if (tmp.contains(it)) tmp.remove(it)
                if (tmp.size < maxGroupMembersSize) {
					it.isChecked = true
                    tmp.add(it)
                } else {
                    Toast.makeText(mContext,mContext.getString(R.string.group_members_limit, maxGroupMembersSize),Toast.LENGTH_SHORT).show()
                }
            }
        }
        // Redraws only the clicked row so its checkbox reflects the new isChecked value.
        mAdapter?.notifyItemChanged(i)
    }

    fun loadModel(list: List<ChatMember>?, mContext: Context) {
        this.mContext = mContext
        membersList = sortMembers(list)
        mAdapter = GroupMambersAdapter(mContext)
        mAdapter?.delegate = this
        mAdapter?.setListMembers(membersList)
    }

    fun onSearchTextChanged(text: String?) {
        // A non-empty query shows members whose trimmed, lowercased displayName contains the
        // trimmed, lowercased text, so "an" matches "Anna". Members with no displayName never
        // match.
        if (text.isNullOrEmpty().not()) {
            val search = text?.lowercase(Locale.getDefault())?.trim()
            val searchList = mutableListOf<ChatMember>()
            membersList?.let {
                for (item in it) {
                    val displayName = item.displayName?.trim()?.lowercase(Locale.getDefault())
                    if (displayName != null && search != null) {
                        if (displayName.contains(search)) searchList.add(item)
                    }
                }
                mAdapter?.setListMembers(searchList)
            } ?: return
        } else {
            mAdapter?.setListMembers(membersList)
        }
        // Shows the no-result text whenever the list now in the adapter is empty, including an
        // empty roster with no query.
        if (mAdapter?.getListMembers()?.isEmpty() == true) {
            rootView?.get()?.noResultTextView?.isVisible = true
        } else rootView?.get()?.noResultTextView?.isVisible = false
        mAdapter?.notifyDataSetChanged()
    }
}
