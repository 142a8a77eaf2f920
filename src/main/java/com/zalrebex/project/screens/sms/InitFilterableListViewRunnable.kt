/*
 * Builds display-name and plus-number pairs for a group's members, then posts
 * FilterableContactsRunnable to the main handler after all pairs are added. Each name comes from
 * the first source that yields one: a "me" string for the current user, the contact list, the user
 * profile, then the email, or else an empty string.
 */
package com.zalrebex.project.screens.sms

import android.text.TextUtils
import android.util.Pair
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.utils.ProjectUtils

class InitFilterableListViewRunnable(
    val conversationView: ConversationView,
    private val groupChatMemberList: List<ChatMember>?,
    val contactsPairList: ArrayList<Pair<String?, String?>>
) : Runnable {
    override fun run() {
        val size = groupChatMemberList?.size ?: 0
        for (i in 0 until size) {
            val member = groupChatMemberList!![i]
            var firstName: String?
            val memberJid = member.memberJid
            // Any member jid that contains the view's username as a case-sensitive substring is
            // labelled as the current user.
            if (!memberJid.contains(conversationView.username, false)) {
                val contact = ContactList.getContactByFullNumberOrEmail(member.memberJid, member.memberEmail)
                firstName = contact?.getName()
                if (firstName == null) {
                    val userProfile: Profile? = ZangiProfileServiceImpl.getInstance().getUserProfile(ProjectUtils.getPlusNumberFromJid(memberJid))
                    if (userProfile == null || TextUtils.isEmpty(userProfile.firstName)) {
                        val memberEmail = member.memberEmail
                        firstName = if (!(memberEmail == null || memberEmail.length == 0)) memberEmail.toString() else ""
                    } else {
                        // The profile name is used only when its first name is not empty; the last
                        // name is appended after a space.
                        firstName = userProfile.firstName + " " + userProfile.lastName
                    }
                }
            } else {
                firstName = conversationView.resources.getString(R.string.me_text)
            }
            val fullnumber = ProjectUtils.getPlusNumberFromJid(member.memberJid)
            contactsPairList.add(Pair(firstName, fullnumber))
        }
        // Posting after the loop means the filter runnable sees the complete list. With a null
        // member list, it still runs with no new pairs.
        MainApplication.mainHandler.post(FilterableContactsRunnable(this))
    }
}
