/*
 * Models one chat for list display, sorting and group permission checks: either a one-to-one chat
 * keyed by a phone-number jid, or a group chat backed by an attached group object. Instances come
 * either from the no-argument constructor followed by one of the createSingleChat methods, or from
 * a database cursor row, where a positive group id attaches a group read from that same row. Most
 * display properties are computed on each access: name and displayNumber query the storage service
 * for the conversation's contact number, while group properties delegate to the attached group and
 * fall back to fixed defaults when it is absent. The set of deleted group ids is read from shared
 * preferences at construction and refreshed only by updateDeletedGroupSet, and isKicked reads that
 * cached copy.
 */
package com.zalrebex.project.core.model.sms

import android.content.Context
import android.database.Cursor
import android.text.TextUtils

import com.zalrebex.project.MainApplication
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.project.core.enums.ObjTypesEnum
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.model.mute.Mute
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.ObjectType
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.fasterxml.jackson.annotation.JsonIgnore

import com.zalrebex.project.R

import java.io.Serializable
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.LinkedList

/**
 * compareTo orders by lastMessageId alone, so two conversations with equal ids compare as 0 even
 * when their jids differ.
 */
class Conversation : Serializable, Comparable<Conversation>, ObjectType {
    var zangiMessages: ZangiMessage? = null
    /**
     * Read by isMuted, where null counts as not muted.
     */
    var currentMute: Mute? = null
    /**
     * Serves as the id returned by getConversationId and as the lookup key for the stored contact
     * number. For single chats, the create methods set it to the number without '+'.
     */
    var conversationJid: String = ""
    /**
     * A null or empty value is replaced on read by the number derived from conversationJid, and
     * that number is cached in the field. Setting the field to empty therefore forces a fresh
     * derivation on the next read.
     */
    var e164number: String? = null
        get() {
            if (field == null || field!!.isEmpty()) {
                field = ZangiEngineUtils.getNumberFromJid(this.conversationJid)
            }
            return field
        }

    private var _isGroup = false

    /** Property form of isGroup() (kept under another JVM name). */
    val isGroup: Boolean
        @JvmName("isGroupValue") get() = isGroup()
    var lastMessage: String? = null
    var displayName: String? = null

    /**
     * Excluded from JSON and from Java serialization, so it is null after either kind of
     * deserialization.
     */
    @field:JsonIgnore
    @get:JsonIgnore
    @set:JsonIgnore
    @Transient
    var lastMessageSpanable: CharSequence? = null

    /**
     * Set to true by each createSingleChat variant once the jid is in place.
     */
    var isComplete = false
    var isNew = false
    var isGroupCall = false
    /**
     * Keyed by jid string, and a repeated key replaces the earlier contact. The map is filled only
     * through addMember.
     */
    private val members: HashMap<String, Contact> = HashMap()
    var displayDate: Date = Date()
    var isOutgoingSMS = false

    //for Delete GroupView state
    private var deletedGroupSet: Set<String>? = null

    var isSystemMessage = false
    /**
     * Row id read from the c_conversation_id column.
     */
    var conversationFildId: Long = 0
    var backgroundPath: String? = null
    var lastMessageId: Long? = null
    var replyMessageId: Long? = null
    var editMessageId: Long? = null
    var lastUpdateDate: Long =0
    var groupId: Long? = null
    var displayEmail: String? = null
    /**
     * Every set stores a non-null value: null or empty input becomes "", so a null database column
     * also ends up as "".
     */
    var incompleteText: String? = null
        set(text) {
            if (text == null || text.length <= 0) {
                field = ""
                return
            }
            // strips leading and trailing characters up to and including the space character
            var start = 0
            var end = text.length - 1
            var startFound = false
            // The loop first advances start past characters up to ' ', then walks end back. For "
            // hi\n", start stops at 2 and end moves from 4 to 3, giving subSequence(2, 4) = "hi".
            // For "   ", start reaches 3 while end is 2, giving subSequence(3, 3) = "".
            while (start <= end) {
                val c = text[if (startFound) end else start]
                val spaceCharacter = c <= ' '
                if (!startFound) {
                    if (!spaceCharacter) {
                        startFound = true
                    } else {
                        start++
                    }
                } else {
                    if (!spaceCharacter) {
                        break
                    } else {
                        end--
                    }
                }
            }
            field = text.subSequence(start, end + 1).toString()
        }
    var pinnedDate: Long = 0

    var isPinned = false
    var isFromServer = false
    var unreadMsgCount: Int = 0

    /**
     * Name of the conversation shown to the user.
     *
     * @return the name
     */
    val name: String
        get() {
            // Checked first, so a system conversation keeps its fixed title even if it also has a
            // group or is personal.
            if (isSystemMessage) {
                return "Orbit Chat"
            }
            // A group whose object has no name falls back to the literal "Group", never to a
            // number.
            if (isGroup()) {
                val group = this.zangiGroup
                if (group != null && group.name != null) {
                    return group.name!!
                }
                return "Group"
            }
            // A chat with the user's own number shows the profile display name followed by the
            // localized "you" string in parentheses.
            if (isPersonal) {
                return personalContactName
            }
            // contactNumber queries storage on each access, so it is read once into a local here;
            // the profile lookup at the end reads it again.
            val tmpContactNumber = contactNumber
            val tmpContact = if (tmpContactNumber == null) null else tmpContactNumber.firstContact
            var contactName = ""
            if (tmpContactNumber != null && tmpContact != null) {
                contactName = if (tmpContact.getName() == null) "" else tmpContact.getName()
            }
            // A contact with an empty name is treated like no contact and falls through to the
            // email or number.
            if (contactName != "") return contactName
            // Email is chosen only when it is non-empty and the global display-email flag is on;
            // otherwise displayNumber is used. The result goes to setNameByProfile together with
            // the contact number's profile, which may be null.
            val chatName = if (TextUtils.isEmpty(this.displayEmail) || !Constants.IS_DISPLAY_EMAIL_TURN_ON) this.displayNumber else this.displayEmail
            return ZangiProfileServiceImpl.setNameByProfile(contactNumber?.profile, chatName)
        }

    val displayNumber: String
        get() {
            // With no stored number for this jid and email, a chat shows its own number (a group, "").
            val contactNumber = contactNumber ?: return if (isGroup()) "" else ContactsManager.getNumberWithPlusIfNeeded(e164number, true)
            // A stored email wins over the number only while the display-email flag is on, and an
            // empty string does not count.
            if (contactNumber.email != null
                && contactNumber.email != ""
                && Constants.IS_DISPLAY_EMAIL_TURN_ON
            ) return contactNumber.email!!
            // The plus-formatting flag is true only when isZangi is exactly 1, unlike the
            // no-contact branch above, which always passes true.
            return ContactsManager.getNumberWithPlusIfNeeded(contactNumber.fullNumber, contactNumber.isZangi== 1)
        }

    /**
     * Loads the deleted-group id set once; it stays null if nothing was ever stored under that
     * key.
     */
    constructor() {
        this.deletedGroupSet = MainApplication.mainContext.getSharedPreferences("DELETED_GROUP", Context.MODE_PRIVATE)
            .getStringSet("DELETED_GROUP_SET", null)
    }

    /**
     * Maps one conversation row by column name. The outgoing, pinned and server flags are derived
     * from integer columns further down.
     */
    constructor(cursor: Cursor) {
        val conversationIndex = cursor.getColumnIndex("c_conversation_id")
        val incompleteIndex = cursor.getColumnIndex("c_incomplete_text")
        val backGroundPathIndex = cursor.getColumnIndex("c_background")
        val lastMessageIndex = cursor.getColumnIndex("c_last_message_id")
        val replyMessageIndex = cursor.getColumnIndex("c_reply_message_id")
        val editMessageIndex = cursor.getColumnIndex("c_edit_message_id")
        val lastUpdateDateIndex = cursor.getColumnIndex("c_last_update_date")
        val groupIdIndex = cursor.getColumnIndex("c_group_id")
        val judIndex = cursor.getColumnIndex("c_conversation_jid")
        val emailIndex = cursor.getColumnIndex("c_conversation_email")
        val pinnedIndex = cursor.getColumnIndex("c_conv_pinned")
        val pinnedDateIndex = cursor.getColumnIndex("c_conv_pin_date")
        val isOutgoingSmsIndex = cursor.getColumnIndex("is_outgoing_sms")
        val lastMessageIndexAsText =
            cursor.getColumnIndex("c_conversation_last_message")
        val conversationServerIndex =
            cursor.getColumnIndex("TABLE_CONVERSATION_SERVER")

        val unreadMessagesCount =
            cursor.getColumnIndex("c_conversation_unread_messages_count")


        conversationFildId = cursor.getLong(conversationIndex)
        // Goes through the trimming setter, so a null column becomes "".
        incompleteText = cursor.getString(incompleteIndex)
        backgroundPath = cursor.getString(backGroundPathIndex)
        lastMessageId = cursor.getLong(lastMessageIndex)
        replyMessageId = cursor.getLong(replyMessageIndex)
        editMessageId = cursor.getLong(editMessageIndex)
        lastUpdateDate = cursor.getLong(lastUpdateDateIndex)
        groupId = cursor.getLong(groupIdIndex)
        conversationJid = cursor.getString(judIndex)
        displayEmail = cursor.getString(emailIndex)
        pinnedDate = cursor.getLong(pinnedDateIndex)
        // Any positive value marks an outgoing SMS conversation. This later decides which kind of
        // contact number createContactNumberForConversationIfNeeded creates.
        val isOut = cursor.getInt(isOutgoingSmsIndex)
        this.isOutgoingSMS = isOut > 0
        val lastMessageTetx = cursor.getString(lastMessageIndexAsText)
        // A non-null last message text is handed to the conversation manager together with this
        // partly built object, since pinned, server and unread fields are not read yet. If the
        // manager is null nothing is set, whereas a null column sets lastMessage to "".
        if (lastMessageTetx != null) {
            ZangiEngine.getInstance().storageService.getConversationManager()
                ?.setLastMessageToConversation(lastMessageTetx, this)
        } else {
            lastMessage = ""
        }
        // Only a positive group id makes the row a group. The group object is then read from the
        // same cursor row, and the deleted-group set is loaded only here because isKicked consults
        // it only for groups.
        if (groupId != null && groupId!! > 0) {
            this.zangiGroup = ZangiGroup(cursor)
            this.deletedGroupSet = MainApplication.mainContext.getSharedPreferences(
                "DELETED_GROUP",
                Context.MODE_PRIVATE
            )
                .getStringSet("DELETED_GROUP_SET", null)
        }

        // Any non-zero value pins the conversation, while isFromServer requires exactly 1.
        isPinned = cursor.getInt(pinnedIndex) != 0

        isFromServer = cursor.getInt(conversationServerIndex) == 1

        unreadMsgCount = cursor.getInt(unreadMessagesCount)
    }

    /**
     * Null for a conversation without a group.
     */
    val owner: ChatMember?
        get() {
            val group = this.zangiGroup
            return group?.owner
        }
    /**
     * Counts members whose role is ADMIN by identity, then adds one. A group with no ADMIN entries
     * and a conversation with no group therefore both report 1.
     */
    val adminsCount: Int
        get() {
            val group = this.zangiGroup
            var count = 0
            if (group != null && group.actualMembers != null) {
                for (m in group.actualMembers) {
                    if (m.memberType === MemberRole.ADMIN) {
                        count++
                    }
                }
            }
            return count + 1
        }

    fun setGroup(g: Boolean) {
        this._isGroup = g
    }


    /**
     * Falls back to the localized "you" string alone when there is no stored contact number, no
     * profile, or an empty display name.
     */
    private val personalContactName: String
        private get() = if (this.contactNumber != null && this.contactNumber!!.profile != null && !TextUtils.isEmpty(
                this.contactNumber!!.profile!!.displayName
            )
        ) {
            this.contactNumber!!.profile!!.displayName.toString() + " (" + MainApplication.mainContext.getString(R.string.you) + ")"
        } else MainApplication.mainContext.getString(R.string.you)

    /**
     * Every '+' in the number is removed, not only a leading one, before it becomes both
     * e164number and the jid. If storage has no contact number for the jid, one is created and
     * given the stored profile, or an empty Profile if there is none. That creation depends on
     * isOutgoingSMS, so set it before calling. Either way, this conversation is then registered
     * with the contact number.
     */
    fun createSingleChat(incomingE164number: String) {
        e164number = if (incomingE164number.startsWith("+")) incomingE164number.replace(
            "+",
            ""
        ) else incomingE164number
        conversationJid = e164number!!
        var tmpContactNumber = ZangiEngine.getInstance().storageService.getContactNumber(
            conversationJid
        )
        if (tmpContactNumber == null) {
            tmpContactNumber = createContactNumberForConversationIfNeeded()
            val tmpProfile =
                ZangiEngine.getInstance().zangiProfileService.getUserProfile(conversationJid)
            tmpContactNumber!!.profile = if (tmpProfile == null) Profile() else tmpProfile
        }
        tmpContactNumber!!.addConversation(this)
        isComplete = true
    }

    /**
     * Does not consult storage; it only scans the given contact's numbers, matching number or
     * fullNumber against the stripped number. The last match with a non-empty email sets
     * displayEmail, and with no match displayEmail keeps its previous value.
     */
    fun createSingleChatWithContact(contact: Contact, incomingE164number: String) {
        e164number = if (incomingE164number.startsWith("+")) incomingE164number.replace(
            "+",
            ""
        ) else incomingE164number
        val tmpNumbers: LinkedList<ContactNumber>? = contact.contactNumbers
        if (tmpNumbers != null && !tmpNumbers.isEmpty()) {
            var i = 0
            val count: Int = tmpNumbers.size
            while (i < count) {
                val contactNumber: ContactNumber = tmpNumbers.get(i)
                if (contactNumber.number != null && contactNumber.number == e164number || contactNumber.fullNumber != null && contactNumber.fullNumber == e164number) if (!TextUtils.isEmpty(
                        contactNumber.email
                    )
                ) this.displayEmail = contactNumber.email
                i++
            }
        }
        conversationJid = e164number ?: ""
        isComplete = true
    }

    /**
     * Uses the same matching and email rule as createSingleChatWithContact, but against a single
     * contact number.
     */
    fun createSingleChatWithContactNumber(contactNumber: ContactNumber, incomingE164number: String) {
        e164number = if (incomingE164number.startsWith("+")) incomingE164number.replace(
            "+",
            ""
        ) else incomingE164number
        if (contactNumber.number != null && contactNumber.number == e164number || contactNumber.fullNumber != null && contactNumber.fullNumber == e164number) if (!TextUtils.isEmpty(
                contactNumber.email
            )
        ) this.displayEmail = contactNumber.email
        conversationJid = e164number ?: ""
        isComplete = true
    }

    /**
     * Looked up by jid and displayEmail on every read, so changing displayEmail changes which
     * stored number is found.
     */
    @get:JsonIgnore
    val contactNumber: ContactNumber?
        get() = ZangiEngine.getInstance().storageService.getContactNumber(
            getConversationId(), displayEmail
        )

    /**
     * Outgoing SMS conversations get a regular contact number and all others an internal one; both
     * are keyed by jid and displayEmail.
     */
    fun createContactNumberForConversationIfNeeded(): ContactNumber? {
        return if (isOutgoingSMS) ContactNumberDao.createContactNumberIfNeeded(
            getConversationId(), displayEmail
        ) else ContactNumberDao.createInternalNumberIfNeeded(
            getConversationId(), displayEmail
        )
    }

    fun getConversationId(): String {
        return conversationJid
    }

    /**
     * Call this after the deleted-group preference changes; otherwise isKicked keeps using the set
     * read at construction.
     */
    fun updateDeletedGroupSet() {
        this.deletedGroupSet = MainApplication.mainContext.getSharedPreferences(
            "DELETED_GROUP",
            Context.MODE_PRIVATE
        ).getStringSet(
            "DELETED_GROUP_SET",
            null
        )
    }

    var zangiGroup: ZangiGroup? = null

    /**
     * Finds the entry whose jid equals the signed-in user's number. No group, a null member list,
     * or no matching entry all yield DELETED.
     */
    val myState: MemberRole
        get() {
            val group = this.zangiGroup
            if (group != null && group.actualMembers != null) {
                for (member in group.actualMembers) {
                    if (member.memberJid == AppUserManager.userNumber) {
                        return member.memberType
                    }
                }
            } else {
                return MemberRole.DELETED
            }
            return MemberRole.DELETED
        }

    /**
     * The state is added in memory, and the group table is written only when isNeedWriteToDb is
     * true. Several changes can therefore be applied before a single write.
     */
    fun changeGroupState(state: ZangiGroup.GroupState, isNeedWriteToDb: Boolean) {
        val group = this.zangiGroup
        group?.addToStateSet(state)
        if (isNeedWriteToDb) {
            ZangiEngine.getInstance().storageService.updatetGroupTable(this.zangiGroup)
        }
    }

    /** The edit of this message is sent, so it is no longer kept as the conversation's pending edit. */
    private var timeToLive = 0L

    /** How long the messages of this chat live; 0 means they are kept. */
    fun getTimeToLive(): Long = timeToLive

    fun setTimeToLive(value: Long) {
        timeToLive = value
    }

    /**
     * A null editMessageId stays null, and a different id is left in place.
     */
    fun deleteSendMessage(message: ZangiMessage) {
        if (editMessageId == message.id) editMessageId = null
    }

    /**
     * Decided solely by whether a group object is attached, as set by the cursor constructor for a
     * positive group id or by assigning zangiGroup.
     */
    fun isGroup(): Boolean {
        return this.zangiGroup != null
    }

    /**
     * Keys the contact by its display number plus a fixed domain suffix; use the two-argument form
     * when the key is already a jid.
     */
    fun addMember(member: Contact) {
        members[member.displayNumber + "@msg.chatservice.example"] = member
    }

    fun addMember(key: String, member: Contact) {
        members[key] = member
    }

    /**
     * A null number and a conversation without a group both give OWNER. Within a group, an empty
     * member list or an unmatched number gives DELETED; otherwise the first entry whose jid equals
     * the number supplies the role.
     */
    fun getMemberType(number: String?): MemberRole {
        if (number == null) {
            return MemberRole.OWNER
        }
        val actualGroup = this.zangiGroup
        return if (actualGroup != null) {
            if (actualGroup.actualMembers != null && actualGroup.actualMembers!!.isEmpty()) {
                return MemberRole.DELETED
            }
            for (member in actualGroup.actualMembers) {
                if (member.memberJid == number) {
                    return member.memberType
                }
            }
            MemberRole.DELETED
        } else {
            MemberRole.OWNER
        }
    }

    /**
     * Returns the group's actual members, or a new empty list when there is no group.
     */
    fun getMembers(): List<ChatMember> {
        val group = this.zangiGroup
        if (group != null) {
            return group.actualMembers
        }
        return ArrayList()
    }

    /**
     * For a deleted group the result is deletedText alone. Otherwise it is the actual member
     * count, a space and additionalText; for example, 3 members and "members" give "3 members".
     */
    fun getConversationMembersString(additionalText: String, deletedText: String): String {
        var memberString = additionalText
        if (isDeletedGroup) {
            memberString = deletedText
        } else {
            memberString = ((if (this.zangiGroup != null && this.zangiGroup!!.actualMembers != null) this.zangiGroup!!.actualMembers!!.size else null).toString()
                    + " " + memberString)
        }
        return memberString
    }

    /**
     * Reads allMembers, whereas getMembers and membersCount use actualMembers.
     */
    val conversationMembers: List<ChatMember>
        get() {
            val group = this.zangiGroup
            return if (group != null && group.allMembers != null) {
                group.allMembers
            } else ArrayList()
        }

    override fun getType(): ObjTypesEnum {
        return ObjTypesEnum.CHAT_CONTACTS
    }

    /**
     * No group, or a group whose isActive is unset, counts as active.
     */
    val isActive: Boolean
        get() {
            val zangiGroup = this.zangiGroup
            return if (zangiGroup != null && zangiGroup.isActive != null) {
                zangiGroup.isActive !!
            } else true
        }

    val isDeletedGroup: Boolean
        get() {
            return if (isGroup()) {
                val zangiGroup = this.zangiGroup
                if (zangiGroup != null) zangiGroup.isDeleted else false
            } else {
                false
            }
        }

    val isGroupAvatarExist: Boolean
        get() {
            val zangiGroup = this.zangiGroup ?: return false
            return zangiGroup.isAvatarExist
        }

    /**
     * No group, or an unset isCreated, counts as created.
     */
    val isGroupCreated: Boolean
        get() {
            val zangiGroup = this.zangiGroup
            return if (zangiGroup != null && zangiGroup.isCreated != null) {
                zangiGroup.isCreated !!
            } else true
        }

    /**
     * True when the group is flagged as kicked, or when its filedUid is in the deleted-group set
     * cached from preferences. A non-group chat is never kicked.
     */
    val isKicked: Boolean
        get() {
            return if (isGroup()) {
                val zangiGroup = this.zangiGroup
                if (zangiGroup != null && (zangiGroup.isKicked || deletedGroupSet != null && deletedGroupSet!!.contains(
                        zangiGroup.filedUid
                    ))
                ) {
                    true
                } else false
            } else {
                false
            }
        }
    /**
     * Having a Mute object is not enough; its type must also differ from NOT_MUTED.
     */
    val isMuted: Boolean
        get() = currentMute != null && currentMute!!.muteType !== Mute.MuteType.NOT_MUTED

    val conversationGroupName: String?
        get() {
            val group = this.zangiGroup
            return group?.filedName
        }

    /**
     * Compares against the derived e164number, so a chat whose jid encodes the user's own number
     * counts as personal even if e164number was never set.
     */
    val isPersonal: Boolean
        get() = AppUserManager.userNumber == e164number

    val me: ChatMember?
        get() {
            val group = this.zangiGroup
            return group?.me
        }
    /**
     * When every member is an admin, anyone may add members. Otherwise the configured value
     * applies, defaulting to ONLY_ADMINS, which is also the result with no group or configuration.
     */
    val addMemberState: MemberConfigeState
        get() {
            val group = this.zangiGroup
            if (group != null && group.configuration != null) {
                if (group.configuration!!.adminState === AdminState.ALL_ADMIN) {
                    return MemberConfigeState.ALL_MEMBERS
                }
                return if (group.configuration!!.addMember != null) group.configuration!!.addMember!! else MemberConfigeState.ONLY_ADMINS
            }
            return MemberConfigeState.ONLY_ADMINS
        }
    /**
     * Unlike addMemberState, the ALL_ADMIN case returns ONLY_ADMINS here, as does a missing value
     * or configuration.
     */
    val editNameState: MemberConfigeState
        get() {
            val group = this.zangiGroup
            if (group != null && group.configuration != null) {
                if (group.configuration!!.adminState === AdminState.ALL_ADMIN) {
                    return MemberConfigeState.ONLY_ADMINS
                }
                return if (group.configuration!!.editName != null) group.configuration!!.editName!! else MemberConfigeState.ONLY_ADMINS
            }
            return MemberConfigeState.ONLY_ADMINS
        }
    /**
     * Follows the same rules as editNameState, read from editPhoto.
     */
    val editPhotoState: MemberConfigeState
        get() {
            val group = this.zangiGroup
            if (group != null && group.configuration != null) {
                if (group.configuration!!.adminState === AdminState.ALL_ADMIN) {
                    return MemberConfigeState.ONLY_ADMINS
                }
                return if (group.configuration!!.editPhoto != null) group.configuration!!.editPhoto!! else MemberConfigeState.ONLY_ADMINS
            }
            return MemberConfigeState.ONLY_ADMINS
        }
    /**
     * A missing group, configuration or value defaults to ALL_ADMIN. The three member-state
     * properties above read configuration.adminState directly, so this default does not affect
     * them.
     */
    val adminState: AdminState
        get() {
            val group = this.zangiGroup
            if (group != null && group.configuration != null) {
                if (group.configuration!!.adminState != null) {
                    return group.configuration!!.adminState!!
                }
                return AdminState.ALL_ADMIN
            }
            return AdminState.ALL_ADMIN
        }
    /**
     * Groups use their own sync flag, while a single chat uses its contact number's flag and
     * defaults to true when none is stored.
     */
    val conversationSyncProfile: Boolean
        get() {
            if (isGroup()) {
                val zangiGroup = this.zangiGroup
                return if (zangiGroup != null) {
                    zangiGroup.isSyncProfile
                } else true
            } else {
                val tmpContactNumber = contactNumber
                return tmpContactNumber == null || tmpContactNumber.isSyncProfile
            }
        }

    /**
     * Zero when there is no group or no actual member list.
     */
    val membersCount: Int
        get() {
            val group = this.zangiGroup
            return group?.actualMembers?.size ?: 0
        }

    fun removeGroupAvatar() {
        val group = this.zangiGroup
        group?.removeAvatar()
    }

    /**
     * The removal key is a ChatMember built with the MEMBER role whatever role the number holds.
     * Nothing happens without a group, and the table is written only on request.
     */
    fun removeMember(memberNumber: String, isNeedWriteToDb: Boolean) {
        val group = this.zangiGroup
        if (group != null) {
            group.removeMember(ChatMember(memberNumber, MemberRole.MEMBER))
            if (isNeedWriteToDb) {
                ZangiEngine.getInstance().storageService.updatetGroupTable(group)
            }
        }
    }

    fun removeGroupState(state: ZangiGroup.GroupState, isNeedWriteToDb: Boolean) {
        val group = this.zangiGroup
        if (group != null) {
            group.removeFromStateSet(state)
            if (isNeedWriteToDb) {
                ZangiEngine.getInstance().storageService.updatetGroupTable(group)
            }
        }
    }

    /**
     * Orders by lastMessageId ascending, and both ids must be non-null. For example, ids 5 and 9
     * give -1, so the conversation with 5 sorts first.
     */
    override fun compareTo(other: Conversation): Int {
        val messageOne: Long = this.lastMessageId !!
        val messageTwo: Long = other.lastMessageId !!
        return if (messageOne < messageTwo) -1 else if (messageOne == messageTwo) 0 else 1
    }

    /**
     * Reading name and displayNumber here triggers storage lookups, so building this string
     * queries the contact number store.
     */
    override fun toString(): String {
        return "{\n" +
                " conversationJid = " + conversationJid + "\n" +
                " displayName = " + name + "\n" +
                " displayEmail = " + displayEmail + "\n" +
                " displayNumber = " + displayNumber + "\n" +
                " e164number = " + e164number + "\n" +
                " groupId = " + groupId + "\n" +
                " outgoingSMS = " + isOutgoingSMS + "\n" +
                " }"
    }
}
