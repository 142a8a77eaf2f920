/*
 * Fronts the app's local SQLite storage behind one singleton: conversations, messages, contacts
 * and numbers, groups and members, call recents, mutes, settings, links, GIFs, emoji codes,
 * profiles, virtual networks, and end-to-end keys and subscriptions. Each DAO is built on first
 * use from the application context and then reused for the object's lifetime. Most methods pass
 * straight through to one DAO. Adding, updating and deleting messages or conversations instead
 * coordinate several DAOs with media files under PathManager directories, ConversationsCache,
 * NotificationCenter and BadgeManager. The IConversationManager registered through
 * setConversationManager supplies last-message text; start reconciles the stored identity and stop
 * closes the database connection.
 */
package com.zalrebex.project.core.services.impl

import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.dataaccess.DBConnector
import com.zalrebex.project.core.dataaccess.DBLoader
import com.zalrebex.project.core.dataaccess.dao.ContactDao
import com.zalrebex.project.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.project.core.dataaccess.dao.ConversationDAO
import com.zalrebex.project.core.dataaccess.dao.ConversationSizeDao
import com.zalrebex.project.core.dataaccess.dao.EmojiUsDAO
import com.zalrebex.project.core.dataaccess.dao.End2EndSubscriptionDao
import com.zalrebex.project.core.dataaccess.dao.GetDBHelper
import com.zalrebex.project.core.dataaccess.dao.GiphyDao
import com.zalrebex.project.core.dataaccess.dao.GroupDao
import com.zalrebex.project.core.dataaccess.dao.GroupMembersDao
import com.zalrebex.project.core.dataaccess.dao.LinkDao
import com.zalrebex.project.core.dataaccess.dao.LiveDurationDao
import com.zalrebex.project.core.dataaccess.dao.MessageStatusDao
import com.zalrebex.project.core.dataaccess.dao.MessagesDao
import com.zalrebex.project.core.dataaccess.dao.MuteDao
import com.zalrebex.project.core.dataaccess.dao.RecentDao
import com.zalrebex.project.core.dataaccess.dao.SecurityKeyDAO
import com.zalrebex.project.core.dataaccess.dao.SettingsDao
import com.zalrebex.project.core.dataaccess.dao.UserProfileDAO
import com.zalrebex.project.core.dataaccess.dao.VirtualNetworkDao
import com.zalrebex.project.core.dataaccess.dao.ZangiMessageInfoDao
import com.zalrebex.project.core.endtoend.SecurityKey
import com.zalrebex.project.core.endtoend.UserSubscription
import com.zalrebex.project.core.endtoend.enums.CryptStatusInfo
import com.zalrebex.project.core.enums.SearchBy
import com.zalrebex.project.core.enums.SearchFilterType
import com.zalrebex.project.core.enums.SharedMediaTypes
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.model.http.VirtualNetwork
import com.zalrebex.project.core.model.mute.Mute
import com.zalrebex.project.core.model.recent.ZangiRecent
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.Giphy
import com.zalrebex.project.core.model.sms.LiveDuration
import com.zalrebex.project.core.model.sms.MessageConversationType
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiGroup
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.model.sms.info.ConversationSize
import com.zalrebex.project.core.model.sms.info.MessageStatusInfo
import com.zalrebex.project.core.model.sms.info.ZangiMessageInfo
import com.zalrebex.project.core.model.sms.links.MessageLink
import com.zalrebex.project.core.services.BadgeManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.core.utils.contactutils.Utils
import com.zalrebex.project.core.wrapper.ProjectWrapper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.ArrayList
import java.util.TreeSet

/**
 * Log tag used by every Log call in this file.
 */
private val TAG = "StorageService"

/**
 * A Kotlin object, so a single instance is created on first access and its init block runs once;
 * callers reach it through IStorageService.
 */
internal object StorageService : BaseService(), IStorageService {
    /**
     * Backing fields for the DAO accessors below. Each stays null until its accessor first runs
     * and is then kept, so closing the database connection in stop() does not reset them.
     */
    private var _contactDao: ContactDao? = null
    private var _conversationDAO: ConversationDAO? = null
    private var _conversationSizeDao: ConversationSizeDao? = null
    private var _emojiUsDAO: EmojiUsDAO? = null
    private var _end2EndSubscriptionDao: End2EndSubscriptionDao? = null
    private var _gifDao: GiphyDao? = null
    private var _groupDao: GroupDao? = null
    private var _groupMembersDao: GroupMembersDao? = null
    private var _linkDao: LinkDao? = null
    private var _liveDurationDao: LiveDurationDao? = null
    private var _messageDao: MessagesDao? = null
    private var _messageInfoDAO: ZangiMessageInfoDao? = null
    /**
     * Has the same ZangiMessageInfoDao type as _messageInfoDAO, but messageInfoDAO and
     * messageInfoDao each build and cache their own separate instance.
     */
    private var _messageInfoDao: ZangiMessageInfoDao? = null
    private var _msgStatusDao: MessageStatusDao? = null
    private var _muteDao: MuteDao? = null
    private var _recentDao: RecentDao? = null
    private var _securityKeyDAO: SecurityKeyDAO? = null
    private var _settingsDao: SettingsDao? = null
    private var _userProfileDAO: UserProfileDAO? = null
    private var _virtualNetworkDao: VirtualNetworkDao? = null

    /**
     * Set only through setConversationManager. Until then it is null, and
     * setConversationLastMessage skips its text update through the ?. call.
     */
    private var conversationManager: IConversationManager? = null

    /**
     * Parent directory of the app's internal files directory, captured once in init and returned
     * unchanged by getCurrentDir.
     */
    private val mCurrentDir: String

    /**
     * Builds the DAO on first read with the application context and returns the cached one
     * afterwards; the !! holds because the field was just assigned if it was null. Every accessor
     * below except conversationDAO follows this pattern without a lock.
     */
    private val contactDao: ContactDao
        get() {
            if (_contactDao == null) {
                _contactDao = ContactDao(MainApplication.getMainContext())
            }
            return _contactDao!!
        }

    /**
     * Double-checked creation: the field is tested again inside synchronized(this). A thread that
     * saw null outside the lock but entered second then reuses the instance the first thread
     * stored, instead of building another.
     */
    private val conversationDAO: ConversationDAO
        get() {
            if (_conversationDAO == null) {
                synchronized(this) {
                    if (_conversationDAO == null) {
                        _conversationDAO = ConversationDAO(MainApplication.getMainContext())
                    }
                }
            }
            return _conversationDAO!!
        }

    private val conversationSizeDao: ConversationSizeDao
        get() {
            if (_conversationSizeDao == null) {
                _conversationSizeDao = ConversationSizeDao(MainApplication.getMainContext())
            }
            return _conversationSizeDao!!
        }

    private val emojiUsDAO: EmojiUsDAO
        get() {
            if (_emojiUsDAO == null) {
                _emojiUsDAO = EmojiUsDAO(MainApplication.getMainContext())
            }
            return _emojiUsDAO!!
        }

    private val end2EndSubscriptionDao: End2EndSubscriptionDao
        get() {
            if (_end2EndSubscriptionDao == null) {
                _end2EndSubscriptionDao = End2EndSubscriptionDao(MainApplication.getMainContext())
            }
            return _end2EndSubscriptionDao!!
        }

    private val gifDao: GiphyDao
        get() {
            if (_gifDao == null) {
                _gifDao = GiphyDao(MainApplication.getMainContext())
            }
            return _gifDao!!
        }

    private val groupDao: GroupDao
        get() {
            if (_groupDao == null) {
                _groupDao = GroupDao(MainApplication.getMainContext())
            }
            return _groupDao!!
        }

    private val groupMembersDao: GroupMembersDao
        get() {
            if (_groupMembersDao == null) {
                _groupMembersDao = GroupMembersDao(MainApplication.getMainContext())
            }
            return _groupMembersDao!!
        }

    private val linkDao: LinkDao
        get() {
            if (_linkDao == null) {
                _linkDao = LinkDao(MainApplication.getMainContext())
            }
            return _linkDao!!
        }

    private val liveDurationDao: LiveDurationDao
        get() {
            if (_liveDurationDao == null) {
                _liveDurationDao = LiveDurationDao(MainApplication.getMainContext())
            }
            return _liveDurationDao!!
        }

    private val messageDao: MessagesDao
        get() {
            if (_messageDao == null) {
                _messageDao = MessagesDao(MainApplication.getMainContext())
            }
            return _messageDao!!
        }

    /**
     * Caches its own ZangiMessageInfoDao, separate from the one behind messageInfoDao.
     */
    private val messageInfoDAO: ZangiMessageInfoDao
        get() {
            if (_messageInfoDAO == null) {
                _messageInfoDAO = ZangiMessageInfoDao(MainApplication.getMainContext())
            }
            return _messageInfoDAO!!
        }

    private val messageInfoDao: ZangiMessageInfoDao
        get() {
            if (_messageInfoDao == null) {
                _messageInfoDao = ZangiMessageInfoDao(MainApplication.getMainContext())
            }
            return _messageInfoDao!!
        }

    private val msgStatusDao: MessageStatusDao
        get() {
            if (_msgStatusDao == null) {
                _msgStatusDao = MessageStatusDao(MainApplication.getMainContext())
            }
            return _msgStatusDao!!
        }

    private val muteDao: MuteDao
        get() {
            if (_muteDao == null) {
                _muteDao = MuteDao(MainApplication.getMainContext())
            }
            return _muteDao!!
        }

    private val recentDao: RecentDao
        get() {
            if (_recentDao == null) {
                _recentDao = RecentDao(MainApplication.getMainContext())
            }
            return _recentDao!!
        }

    private val securityKeyDAO: SecurityKeyDAO
        get() {
            if (_securityKeyDAO == null) {
                _securityKeyDAO = SecurityKeyDAO(MainApplication.getMainContext())
            }
            return _securityKeyDAO!!
        }

    private val settingsDao: SettingsDao
        get() {
            if (_settingsDao == null) {
                _settingsDao = SettingsDao(MainApplication.getMainContext())
            }
            return _settingsDao!!
        }

    private val userProfileDAO: UserProfileDAO
        get() {
            if (_userProfileDAO == null) {
                _userProfileDAO = UserProfileDAO(MainApplication.getMainContext())
            }
            return _userProfileDAO!!
        }

    private val virtualNetworkDao: VirtualNetworkDao
        get() {
            if (_virtualNetworkDao == null) {
                _virtualNetworkDao = VirtualNetworkDao(MainApplication.getMainContext())
            }
            return _virtualNetworkDao!!
        }


    /**
     * Runs once when the object is first touched, so MainApplication must already have its context
     * available at that moment.
     */
    init {
        mCurrentDir = MainApplication.getMainContext().filesDir.parent

        // Called once at construction, so the folder check happens before any method of this
        // object runs.
        ZangiFileUtils.checkFoldersExisting()
    }

    /**
     * Migration path that re-creates a conversation from a message read out of an older table,
     * writing through the supplied database handle. message.chat must be non-null or the !!
     * throws. When createAndGetOldMessages returns null, nothing is written.
     */
    override fun addConversationFromOldTable(message: ZangiMessage?, database: SQLiteDatabase?) {
        if (message == null) return

        val isGroup = message.isGroup
        val conversation = conversationDAO.createAndGetOldMessages(message.chat!!, isGroup, database)
        if (conversation != null) {
            messageDao.insertOldMessages(conversation, message, database)
            // Passing the same database keeps the last-message update on the handle used for the
            // migration.
            setConversationLastMessage(conversation, message, database)
        }
    }

    override fun addConversationSize(_conversationSize: ConversationSize) {
        conversationSizeDao.insert(_conversationSize)
    }


    override fun addLiveDuration(duration: LiveDuration?) {
        liveDurationDao.insert(duration)
    }

    /**
     * Stores a message. It finds or creates the conversation, inserts the row, refreshes the last
     * message, announces shared media, caches a new conversation and records any links in the
     * text. Returns null for a null message or a message without a chat.
     */
    override fun addMessage(message: ZangiMessage?): Conversation? {
        if (message == null) return null

        // Here conversationType, not message.isGroup, decides group handling, unlike
        // addConversationFromOldTable.
        val isGroup = message.conversationType === MessageConversationType.GROUP_CHAT
        val jid = message.chat ?: return null

        // Only the exact string NOTIFICATION in msgInfo marks a notification conversation; any
        // other value, including null, gives false.
        val isNotification = message.msgInfo == "NOTIFICATION"

        val conversation = conversationDAO.createAndGet(jid, message.email, isGroup, isNotification)
        if (conversation != null) {
            // Copied onto the conversation before the insert, so the DAO sees the message's SMS
            // direction when it writes the row.
            conversation.isOutgoingSMS = message.isOutgoingSMS
            messageDao.insert(conversation, message)
            // convId is filled only after the insert, from conversationFildId, so the message is
            // tied to its conversation once addMessage returns.
            message.convId = conversation.conversationFildId
            // Delete, crypt and edit messages are stored but never become the conversation's last
            // message. An edit arriving after the text it changes therefore leaves the earlier row
            // as the last message.
            if (message.messageType !== MessageType.delete && message.messageType !== MessageType.crypt && message.messageType !== MessageType.edit) {
                setConversationLastMessage(conversation, message, null)
            }
            // Shared media means a file, image or video, or a text whose zangiMessageInfo is
            // present with hasLink other than 0. A text with null info or with hasLink 0 posts
            // nothing.
            if ((message.messageType == MessageType.file)
                || (message.messageType == MessageType.image)
                || (message.messageType == MessageType.video)
                || ((message.messageType == MessageType.text) && (message.zangiMessageInfo != null && message.zangiMessageInfo?.hasLink != 0))
            ) {
                val intent = Intent()
                // Listeners receive the conversation jid under the extra key conversationJid.
                intent.putExtra("conversationJid", conversation.conversationJid)
                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.INCOMING_SHARED_MEDIA_MESSAGE, intent)
            }
            // Adds to ConversationsCache only when the jid is not cached yet, so a cached
            // Conversation object is kept rather than replaced.
            if (ConversationsCache.getConversation(jid) == null) {
                ConversationsCache.addConversation(conversation)
            }
            // Runs after the insert for every message type; links are extracted from message.msg,
            // one MessageLink per URL found.
            saveLinkIfMessageContainsLink(message)
        }
        return conversation!!
    }

    override fun addMessageInfo(info: ZangiMessageInfo?) {
        messageInfoDao.insert(info)
    }

    override fun addMessageWithoutConversation(message: ZangiMessage?) {
        if (message == null) return
        messageDao.insertWithoutConversation(message)
    }

    /**
     * A null contact is ignored; the DAO chooses between insert and update.
     */
    override fun addOrUpdateContact(contact: Contact?) {
        if (contact == null) return
        contactDao.addOrUpdate(contact)
    }

    /**
     * ContactNumberDao is called directly on its type, with no instance cached in this object,
     * unlike the other DAOs.
     */
    override fun addOrUpdateContactNumber(number: ContactNumber?) {
        ContactNumberDao.addOrUpdateContactNumber(number)
    }

    override fun addRecent(recent: ZangiRecent?): Boolean {
        val isInsert = recentDao.insert(recent)
        return isInsert
    }

    /**
     * Reply messages go through their own DAO insert with no conversation lookup, then have their
     * links recorded like ordinary messages.
     */
    override fun addReplyMessage(message: ZangiMessage?) {
        if (message == null) return

        messageDao.insertReplyMessage(message)
        saveLinkIfMessageContainsLink(message)
    }

    override fun clearContactsCache() {
        contactDao.clearContactsCache()
    }

    override fun createAndGetMute(key: String?): Mute {
        val mute = muteDao.createAndGet(key)
        return mute
    }

    /**
     * The same lookup-or-create call that addMessage uses, for callers that need a conversation
     * before any message exists.
     */
    override fun createConversation(jid: String, email: String?, isGroup: Boolean, isNotification: Boolean): Conversation {
        return conversationDAO.createAndGet(jid, email, isGroup, isNotification)
    }

    override fun createEmptyConversationForDraftText(conversation: Conversation?): Conversation? {
        if (conversation == null) return null
        return conversationDAO.createEmptyConversationForDraftText(conversation)
    }

    override fun createInternalNumberIfNeeded(number: String?, userId: String?): ContactNumber {
        return ContactNumberDao.createInternalNumberIfNeeded(number, userId)
    }

    /**
     * Always treated as a group and never as a notification conversation; email is passed as null.
     */
    override fun createOrGetConversationForGroup(uid: String?): Conversation? {
        if (uid == null) return null
        return conversationDAO.createAndGet(uid, null, true, false)!!
    }

    /**
     * Removes message rows only; conversations, links and sizes stay, which is why
     * removeAllConversations clears those separately before calling this.
     */
    override fun deleteAll() {
        messageDao.deleteAll()
    }


    override fun deleteAllGif() {
        gifDao.deleteAll()
    }

    override fun deleteAllProfiles() {
        userProfileDAO.deleteAll()
    }

    override fun deleteAllUSEmoji() {
        emojiUsDAO.deleteAllUSEmoji()
    }

    override fun deleteAllVirtualNetwork() {
        virtualNetworkDao.deleteAllVirtualNetwork()
    }

    override fun deleteByCode(code: String?) {
        emojiUsDAO.deleteByCode(code)
    }

    /**
     * The contact is removed from ContactList first, wrapped in a one-element list because
     * deleteContacts takes a list, and only then from the contact table.
     */
    override fun deleteContact(contact: Contact?) {
        if (contact == null) return
        val contacts = ArrayList<Contact>()
        contacts.add(contact)
        ContactList.deleteContacts(contacts)
        contactDao.delete(contact)
    }

    override fun deleteContactNumberIfNeeded(contactNumber: ContactNumber, contact: Contact?) {
        ContactNumberDao.deleteContactNumberIfNeeded(contactNumber, contact)
    }

    /**
     * Removes a conversation and everything keyed by its jid: messages, the conversation row, its
     * size record, links and message status info. It then posts CONVERSATION_DELETED with the jid.
     * For a group, the group row and its members are removed only when no recent entry refers to
     * the groupId. conversationJid must be non-null, and for groups groupId too.
     */
    override fun deleteConversation(conversation: Conversation?) {
        if (conversation == null) return

        if (conversation.isGroup) {
            if (getRecentByGroupFieldId(conversation.groupId!!) == null) {
                groupMembersDao.deleteMembersByID(conversation.groupId)
                groupDao.deleteGroupById(conversation.groupId)
            }
        }
        // Messages are removed by jid before the conversation row they belong to.
        deleteMessageByJid(conversation.conversationJid!!)
        conversationDAO.deleteConversation(conversation.conversationJid)
        // getByJid runs first and its result, possibly null, is passed straight to delete.
        conversationSizeDao.delete(conversationSizeDao.getByJid(conversation.conversationJid))
        deleteConversationLinks(conversation.conversationJid!!)
        deleteConversationMessageStatusInfo(conversation.conversationJid!!)
        // Posted last, after every row is gone, so listeners that reload on this event see the
        // final state.
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_DELETED, conversation.conversationJid)
    }

    override fun deleteConversationLinks(messageId: String?) {
        linkDao.deleteConversationLinks(messageId)
    }

    override fun deleteConversationMessageStatusInfo(messageId: String?) {
        msgStatusDao.deleteConversationMessageStatusInfo(messageId)
    }

    override fun deleteGifById(id: String?) {
        gifDao.delete(id)
    }

    override fun deleteGroupMemberById(member: ChatMember?) {
        groupMembersDao.deleteMemberById(member)
    }

    /**
     * Deletes child messages listed by database id. For each id that still resolves, it removes
     * the thumbnail and, for incoming children, the downloaded jpg under INCOMING_DIR. It then
     * subtracts the child from the conversation size, passing the parent message, and deletes the
     * row. Ids that load as null are skipped.
     */
    override fun deleteGroupMessages(message: ZangiMessage?, messagesIdsList: List<Long>) {
        for (i in messagesIdsList.indices) {
            val msg = getMessageByDbID(messagesIdsList[i])
            if (msg != null) {
                // Thumbnail removal is tried for every child, incoming or outgoing; a missing file
                // is passed over by the exists check.
                val thumbPath = msg.getThumbPath()
                val file = File(thumbPath)
                if (file.exists()) {
                    file.delete()
                }
                if (msg.isIncoming) {
                    val inccomingPath = PathManager.INCOMING_DIR + msg.msgId + ".jpg"
                    val incomingFile = File(inccomingPath)
                    if (incomingFile.exists()) {
                        incomingFile.delete()
                    }
                }
                // Size is recalculated before the row is removed, while msg still carries its
                // data.
                ConversationSize.recalculate(message, msg, false)
                messageDao.deleteMessageById(messagesIdsList[i])
            }
        }
    }

    /**
     * Deletes one message by its message id, together with its reply copy, links, status info,
     * type-specific media files and its entry in a parent's grouped id list. Afterwards it repairs
     * the conversation's last message if that pointed at this row. An id with no stored message
     * does nothing.
     */
    override fun deleteMessage(messageId: String?) {
        val message = getMessageById(messageId)
        if (message != null) {
            // The reply copy is removed first, with its own link and status rows, keyed by the
            // reply's msgId.
            if (message.replyMessage != null) {
                val replyMsgId = message.replyMessage!!.msgId
                deleteMessageLink(replyMsgId)
                deleteMessageStatusInfo(replyMsgId)
                messageDao.deleteMessage(replyMsgId)
            }
            deleteMessageLink(messageId)
            deleteMessageStatusInfo(messageId)
            when (message.messageType) {
                // A voice message can leave two files. One is a temp copy at TEMP_DIR + msgId +
                // file name. The other is the playable file: INCOMING_DIR + msgId + .m4a for
                // incoming messages, filePath for outgoing ones.
                MessageType.voice -> {
                    val path: String
                    var tempPath = PathManager.TEMP_DIR + message.msgId + message.getFileName()

                    val file = File(tempPath)
                    if (file.exists()) {
                        file.delete()
                    }

                    if (message.isIncoming) {
                        path = PathManager.INCOMING_DIR + message.msgId + ".m4a"
                    } else {
                        // A null filePath becomes an empty path, so the exists check below finds
                        // nothing to delete.
                        path = message.filePath ?: ""
                    }

                    val voiceFile = File(path)
                    if (voiceFile.exists()) {
                        voiceFile.delete()
                    }

                    ConversationSize.recalculate(message, false)
                }
                // For GIF images and videos no file is removed; only the conversation size is
                // adjusted.
                MessageType.image, MessageType.video -> {
                    if (!message.isGif()) {
                        val thumbImage = File(message.getThumbPath())
                        if (thumbImage.exists()) {
                            thumbImage.delete()
                        }
                        if (message.isIncoming) {
                            val image = File(PathManager.INCOMING_DIR + message.msgId + ".jpg")
                            if (image.exists()) {
                                image.delete()
                            }
                        }
                    }
                    ConversationSize.recalculate(message, false)
                }
                // For plain files only the conversation size changes; this branch removes nothing
                // from disk.
                MessageType.file -> {
                    ConversationSize.recalculate(message, false)
                }
                // For text, imageUrl is used as a local file path; an empty or null value skips
                // deletion.
                MessageType.text -> {
                    if (!TextUtils.isEmpty(message.imageUrl)) {
                        val imageUrl = File(message.imageUrl!!)
                        if (imageUrl.exists()) {
                            imageUrl.delete()
                        }
                    }
                }
                else -> {
                }
            }
            // Drop this message from its parent's grouped message ids
            if (message.parentId > 0) {
                // Rebuilds the parent's groupMessagesIds as id/aspectRatio pairs, each followed by
                // a comma, leaving this message out. For ids [5, 7, 9] with ratios [1.0, 0.5,
                // 2.0], deleting 7 gives "5/1.0,9/2.0,". aspectRatioList must be at least as long
                // as messagesIdsList.
                val pMessage = messageDao.getByDbId(message.parentId)
                val sb = StringBuilder("")
                if (pMessage.messagesIdsList != null) {
                    for (i in pMessage.messagesIdsList!!.indices) {
                        if (pMessage.messagesIdsList!![i] != message.id) {
                            sb.append(pMessage.messagesIdsList!![i]).append("/").append(pMessage.aspectRatioList!![i]).append(",")
                        }
                    }
                }
                // When no sibling is left, the builder stays empty and the parent row is not
                // written.
                if (!TextUtils.isEmpty(sb)) {
                    pMessage.groupMessagesIds = sb.toString()
                    messageDao.updateMessagesIds(pMessage)
                }
            }
            // The row is deleted before the last-message lookup, so getLastMessage runs against
            // the messages that remain.
            messageDao.deleteMessage(messageId)
            // A convId of 0 skips the conversation lookup and the last-message repair.
            if (message.convId != 0L) {
                val conversation = getConversationItemById(message.convId)
                if (conversation != null) {
                    // Only a conversation whose lastMessageId equals this row's database id needs
                    // a new last message. If getLastMessage returns null,
                    // setConversationLastMessage stores id 0.
                    if (message.id == conversation.lastMessageId) {
                        setConversationLastMessage(conversation, getLastMessage(conversation.conversationJid!!), null)
                    }
                }
            }
        }
    }

    override fun deleteMessageByJid(jid: String?) {
        messageDao.delete(jid)
    }

    override fun deleteMessageLink(messageId: String?) {
        linkDao.deleteMessageLink(messageId)
    }

    override fun deleteMessageStatusInfo(messageId: String?) {
        msgStatusDao.deleteMessageStatusInfo(messageId)
    }

    override fun deleteMute(mute: Mute?): Boolean {
        val isDelete = muteDao.delete(mute)
        return isDelete
    }

    override fun deleteNotificationStatus(key: String?) {
        settingsDao.deleteNotificationStatus(key)
    }

    /**
     * Deletes by the number string with no contact, through the same DAO call that
     * deleteContactNumberIfNeeded(number) makes for a ContactNumber.
     */
    override fun deleteNumber(number: String?) {
        ContactNumberDao.deleteContactNumberIfNeeded(number, null)
    }

    /**
     * Returns the DAO's count of deleted rows.
     */
    override fun deleteProfileById(profileId: String?): Int {
        val rowsDeleted = userProfileDAO.deleteProfileById(profileId)
        return rowsDeleted
    }

    override fun deleteSecurityKey(userId: String?) {
        Log.d(TAG, "END2END -> deleteSecurityKey of user " + userId)
        securityKeyDAO.deleteSecurityKey(userId)
    }

    override fun deleteUserSubscription(userId: String?) {
        end2EndSubscriptionDao.deleteUserSubscription(userId)
    }

    override fun deleteVirtualNetworkById(id: Long): Int {
        return virtualNetworkDao.deleteVirtualNetworkById(id)
    }

    override fun getAllCodes(): List<String> {
        return emojiUsDAO.allCodes
    }

    override fun getAllContactNumbers(): List<ContactNumber> {
        return ContactNumberDao.getAllContactNumbers()
    }

    override fun getAllFailedConversations(): List<ZangiMessage> {
        return messageDao.allFailedConversations
    }

    override fun getAllGifs(): ArrayList<Giphy> {
        val arrayGifs = gifDao.getAllGifsDao()
        return arrayGifs
    }

    override fun getAllInternalContactsForSendToServer(): List<Contact> {
        val contactList: List<Contact>
        contactList = contactDao.getAllInternalContactsForSendToServer()
        return contactList
    }

    override fun getAllJids(): List<String> {
        val jids: List<String>
        jids = conversationDAO.allJids
        return jids
    }

    override fun getAllMembersByGroupId(groupId: Long): List<ChatMember> {
        val membersList = groupMembersDao.getGroupMembersById(groupId)
        return membersList
    }

    override fun getAllMessages(): List<ZangiMessage> {
        return messageDao.allMessages
    }

    override fun getAllMessagesForP2P(): List<ZangiMessage> {
        return messageDao.allMessagesForP2P
    }

    override fun getAllMutes(): List<Mute> {
        return muteDao.allMutes
    }

    override fun getAllProfiles(): List<Profile> {
        val profileList = userProfileDAO.allProfiles
        return profileList
    }

    /**
     * A missing key returns defaultValue. A stored value becomes true only when it equals "true"
     * ignoring case, so "TRUE" gives true while "yes" or "1" give false.
     */
    override fun getBooleanSetting(key: String, defaultValue: Boolean): Boolean {
        var defaultValue = defaultValue
        val value = settingsDao.getSetting(key)
        if (value != null) {
            defaultValue = value.toBoolean()
        }
        return defaultValue
    }

    /**
     * Same parsing as getBooleanSetting, but the nullable default lets a caller pass null and so
     * tell a never-stored key apart from a stored false.
     */
    override fun getBooleanSettingFromNotificationPreview(key: String, defaultValue: Boolean?): Boolean? {
        var defaultValue = defaultValue
        val value = settingsDao.getSetting(key)
        if (value != null) {
            defaultValue = value.toBoolean()
        }
        return defaultValue
    }

    override fun getContactById(id: Long): Contact? {
        return contactDao.getById(id)
    }

    override fun getContactByIdentifire(identifier: String?): Contact? {
        return DBLoader.getContactByIdentifier(identifier)
    }

    /**
     * A leading plus sign is stripped before lookup, so "+37499" and "37499" find the same row.
     * replace drops every "+" in the string, not only the first. A null number reaches the DAO as
     * null.
     */
    override fun getContactNumber(number: String?, engineVersion: String?): ContactNumber? {
        var number = number
        if (number != null && number.startsWith("+")) {
            number = number.replace("+", "")
        }
        return ContactNumberDao.getContactNumber(number, engineVersion)
    }

    override fun getContactNumberById(id: Long): ContactNumber? {
        val result = ContactNumberDao.getContactNumberById(id)
        return result
    }

    override fun getContactsCount(): Int {
        return contactDao.getContactsCount()
    }

    override fun getContactsFromDB(): List<Contact> {
        return contactDao.getContactsFromDB()
    }

    override fun getContactsList(): List<Contact> {
        return contactDao.getAllContactsList()
    }

    /**
     * Shared content is staged in the same TEMP_DIR that this object also uses for temp voice
     * files and location images.
     */
    override fun getContentShareDir(): String {
        return PathManager.TEMP_DIR
    }

    override fun getConversationFiles(jid: String?, onlyDownloaded: Boolean): List<ZangiMessage> {
        return messageDao.getConversationFiles(jid, onlyDownloaded)
    }

    override fun getConversationItemByChat(chat: String?): Conversation? {
        val item = conversationDAO.getConversationByChat(chat)
        return item
    }

    override fun getConversationItemByEmail(email: String?): Conversation? {
        val item = conversationDAO.getConversationByEmail(email)
        return item
    }

    override fun getConversationItemById(id: Long): Conversation? {
        val conversation = conversationDAO.getSingleConversationById(id)
        return conversation
    }

    override fun getConversationManager(): IConversationManager? {
        return conversationManager
    }

    override fun getConversationSizeByJid(jid: String?): ConversationSize? {
        return conversationSizeDao.getByJid(jid)
    }

    override fun getConversations(): List<Conversation> {
        val conversations: List<Conversation>
        conversations = conversationDAO.getConversations()
        return conversations
    }

    override fun getConversationsByJid(jid: String?, db: SQLiteDatabase): List<Long> {
        return conversationDAO.getConversationsByJid(jid, db)
    }

    override fun getConversationsFromDb(database: SQLiteDatabase?): List<Conversation> {
        return conversationDAO.getConversationsFromDb(database)
    }

    override fun getCurrentDir(): String {
        return mCurrentDir
    }


    override fun getDeletedContactByIdentifire(identifier: String?): Contact? {
        val contact = contactDao.getContactFromDb(identifier)
        return contact
    }

    override fun getDeletedMembers(): List<ChatMember> {
        val membersList = groupMembersDao.getDeletedMembers()
        return membersList
    }

    override fun getEmojis(searchKey: String?): List<String> {
        return emojiUsDAO.getSearchCodes(searchKey)
    }

    override fun getFavoritContacts(filterType: SearchFilterType): TreeSet<Contact>? {
        return contactDao.getFavoriteContacts(filterType)
    }

    override fun getFileMessages(): List<ZangiMessage> {
        val filesMessages = messageDao.getFileMessages()
        return filesMessages
    }

    override fun getGifById(id: String?): Giphy? {
        val gif = gifDao.getById(id)
        return gif
    }

    override fun getGroup(uid: String?): ZangiGroup? {
        val group = groupDao.getZangiGroupByUId(uid)
        return group
    }

    /**
     * Built on the same DAO query as getGroupConversationList, so both methods return the same
     * data.
     */
    override fun getGroupConversationHistoryList(): List<Conversation> {
        return conversationDAO.getGroupConversations()
    }

    override fun getGroupConversationList(): List<Conversation> {
        return conversationDAO.getGroupConversations()
    }

    override fun getKeepMediaMessages(): List<ZangiMessage> {
        return messageDao.getKeepMediaMessages()
    }

    override fun getLastItem(): Conversation? {
        return conversationDAO.getLastItem()
    }

    override fun getLastMessage(jid: String?): ZangiMessage? {
        return messageDao.getLastMessage(jid)
    }

    /**
     * Reads a numeric setting and returns it only if it is a positive number. A stored "30" gives
     * 30, while "0", "-5", a missing key or "abc" all give defaultValue.
     */
    override fun getLongSetting(key: String?, defaultValue: Long): Long {
        var result: Long = defaultValue
        // A missing or unparsable value falls back to defaultValue
        try {
            val value: String = settingsDao.getSetting(key)

            val longValue = value.toLong()
            // Zero and negative values are treated the same as a missing value.
            result = if (longValue > 0) longValue else defaultValue
        } catch (ex: Exception) {
        }
        return result
    }

    override fun getMember(number: String?): ChatMember? {
        return groupMembersDao.getMemberByNumber(number)
    }

    /**
     * Looks up by the row's database id, not by the string message id that getMessageById uses.
     */
    override fun getMessageByDbID(dbId: Long): ZangiMessage? {
        Log.i(TAG, "!!!!!getMessages id = $dbId")
        return messageDao.getByDbId(dbId)
    }

    override fun getMessageByExtra(extra: String?): ZangiMessage? {
        return messageDao.getMessageByExtra(extra)
    }

    override fun getMessageById(messageId: String?): ZangiMessage? {
        val message = messageDao.getMessageById(messageId)
        return message
    }

    override fun getMessageLink(messageId: String?): MessageLink? {
        val messageLink = linkDao.getMessageLink(messageId)
        return messageLink
    }

    /**
     * count and offset are passed through for paging; ordering is left to the DAO.
     */
    override fun getMessages(jid: String?, count: Int, offset: Int): List<ZangiMessage> {
        Log.i(TAG, "!!!!!getMessages jid = $jid")
        return messageDao.getMessages(jid, count, offset)
    }

    override fun getMessagesByConvIdVER25(convId: Long, db: SQLiteDatabase?): List<ZangiMessage> {
        return messageDao.getMessagesByConvIdVER25(convId, db)
    }

    override fun getMessagesWithLiveDuration(): List<ZangiMessage> {
        return messageDao.getMessagesWithLiveDuration()
    }

    /**
     * Forwards to the DAO method spelled getMegIdListByType.
     */
    override fun getMsgIdListByType(type: Int): List<String> {
        return messageDao.getMegIdListByType(type)
    }

    override fun getMsgStatusInfoByMsgIdAndStatus(msgId: String?, status: Int): List<MessageStatusInfo> {
        val infoList = msgStatusDao.getMsgStatusInfoByMsgIdAndStatus(msgId, status)
        return infoList
    }

    override fun getMsgStatusInfoByMsgIdAndUserId(msgId: String?, userId: String?): MessageStatusInfo? {
        val info = msgStatusDao.getMsgStatusInfoByMsgIdAndUserId(msgId, userId)
        return info
    }

    override fun getMuteByConvId(convId: Long): Mute? {
        return muteDao.getMuteByConvId(convId)
    }

    override fun getMuteByStrId(strId: String?): Mute? {
        return muteDao.getMuteByStrId(strId)
    }

    override fun getNonZangiContacts(): List<Contact>? {
        return contactDao.getNonZangiContacts()
    }

    override fun getNumbers(searchFilterType: SearchFilterType): List<ContactNumber> {
        return ContactNumberDao.getNumbers(searchFilterType)
    }

    override fun getOldMessagesHistoryList(db: SQLiteDatabase?): List<ZangiMessage> {
        return messageDao.getMessagesHistoryList(db)
    }

    override fun getPendingMessages(): List<ZangiMessage> {
        return messageDao.getPendingMessages()
    }

    override fun getProfileByCursor(cursor: Cursor): Profile? {
        val result = userProfileDAO.get(cursor)
        return result
    }

    override fun getRecentByCallId(callId: String?): ZangiRecent? {
        return recentDao.getRecentByCallId(callId)
    }

    override fun getRecentByGroupFieldId(groupFieldId: Long): ZangiRecent? {
        return recentDao.getRecentByGroupFieldId(groupFieldId)
    }

    override fun getRecentHistory(): List<ZangiRecent> {
        return recentDao.getRecentHistory()
    }

    override fun getRecentInfo(number: String): ZangiRecent? {
        return recentDao.getRecentInfo(number)
    }

    override fun getRecentMissedHistory(): List<ZangiRecent> {
        return recentDao.getRecentMissedHistory()
    }

    override fun getSearchMessages(searchKey: String?): List<ZangiMessage> {
        return messageDao.getSearchMessages(searchKey)
    }

    override fun getSecurityKey(userId: String?): SecurityKey? {
        val key = securityKeyDAO.getSecurityKey(userId)
        return key
    }

    override fun getSeenUndeliveredMessages(from: String?): List<ZangiMessage> {
        return messageDao.getSeenUndeliveredMessages(from)
    }

    override fun getSharedMediaCount(jid: String?): Int {
        return messageDao.getSharedMediaCount(jid)
    }

    override fun getSharedMediaCountWithoutVoice(jid: String?): Int {
        return messageDao.getSharedMediaCountWithoutVoice(jid)
    }

    /**
     * Any stored value, even an empty string, replaces defaultValue; only a missing key keeps it.
     */
    override fun getStringSetting(key: String, defaultValue: String): String {
        var defaultValue = defaultValue
        val value = settingsDao.getSetting(key)
        if (value != null) {
            defaultValue = value
        }
        return defaultValue
    }


    override fun getSyncContacts(): List<Contact> {
        return contactDao.getSyncContacts()
    }

    override fun getUndeliveredFiles(): List<ZangiMessage> {
        val undeliveredFiles = messageDao.getUndeliveredFiles()
        return undeliveredFiles
    }

    override fun getUnfinishedProfiles(): List<Profile> {
        val profileList = userProfileDAO.unfinishedProfiles
        return profileList
    }

    override fun getUnreadMessages(jid: String?): List<ZangiMessage> {
        return messageDao.getUnreadMessages(jid)
    }

    /**
     * A null jid gives 0 without a query; otherwise the count comes from the conversation table.
     */
    override fun getUnreadMessagesCount(jid: String?): Int {
        if (jid == null) return 0
        return conversationDAO.getUnreadMessagesCount(jid)
    }

    override fun getUnreadMessagesText(jid: String?): List<String> {
        return messageDao.getUnreadMessagesText(jid)
    }

    override fun getUnrededMessages(from: String?): List<ZangiMessage> {
        val messages = messageDao.getUnrededMessages(from)
        return messages
    }

    override fun getUserProfile(userId: String?): Profile? {
        val result = userProfileDAO.getUserProfile(userId)
        return result
    }

    override fun getUserSubscription(userId: String?): UserSubscription? {
        val result = end2EndSubscriptionDao.getUserSubscription(userId)
        return result
    }

    override fun getUserSubscriptionsByUsers(_userIdList: List<String>?): List<UserSubscription> {
        val result = end2EndSubscriptionDao.getUserSubscriptionsByUsers(_userIdList)
        return result
    }

    /**
     * The !! makes this throw NullPointerException, rather than return null, when the DAO finds no
     * network with that id.
     */
    override fun getVirtualNetworkById(id: Long): VirtualNetwork {
        return virtualNetworkDao.getVirtualNetworkById(id)!!
    }

    override fun getVirtualNetworkList(): List<VirtualNetwork> {
        return virtualNetworkDao.getVirtualNetworkList()
    }

    override fun getZangiContacts(): List<Contact>? {
        return contactDao.getZangiContacts()
    }

    override fun hasContacts(): Boolean {
        return contactDao.hasContacts()
    }

    override fun hasCreatedGroupMessage(jid: String?): Boolean {
        Log.i(TAG, "!!!!!hasCreatedGroupMessage jid = $jid")
        return messageDao.hasCreatedGroupMessage(jid)
    }

    override fun insert(info: MessageStatusInfo?) {
        msgStatusDao.insert(info)
    }

    override fun insertEmoji(code: String?, emoji: String?) {
        emojiUsDAO.insert(code, emoji)
    }

    override fun insertGif(gif: Giphy?) {
        gifDao.insert(gif)
    }

    override fun insertGroupTable(group: ZangiGroup?) {
        groupDao.insert(group)
    }

    override fun insertMessageLink(link: MessageLink?) {
        linkDao.insert(link)
    }

    override fun insertMute(mute: Mute?): Boolean {
        val isInsert = muteDao.insert(mute)
        return isInsert
    }

    /**
     * Unlike insertMute, lets the DAO update an existing mute; the returned flag is the DAO's.
     */
    override fun insertOrUpdateMute(mute: Mute?): Boolean {
        val isInsert = muteDao.insertOrUpdate(mute)
        return isInsert
    }

    override fun insertVirtualNetwork(virtualNetwork: VirtualNetwork?) {
        if (virtualNetwork == null) return
        virtualNetworkDao.insertVirtualNetwork(virtualNetwork)
    }

    /**
     * A null jid counts as not created, without a query.
     */
    override fun isConversationCreated(jid: String?): Boolean {
        if (jid == null) return false
        return conversationDAO.isConversationCreated(jid)
    }

    override fun isRecentExist(phone: String?): Boolean {
        return recentDao.isRecentExist(phone)
    }

    override fun multiInsertProfiles(profiles: Collection<Profile>?) {
        userProfileDAO.multiInsert(profiles)
    }

    override fun multiInsertVirtualNetwork(virtualNetworkList: Collection<VirtualNetwork>?) {
        virtualNetworkDao.multiInsertVirtualNetwork(virtualNetworkList)
    }

    override fun removeAllContacts() {
        contactDao.deleteAll()
    }

    /**
     * Clears links, conversations, sizes and groups, then every message through deleteAll. It
     * posts no notification and does not touch group members, status info or ConversationsCache.
     */
    override fun removeAllConversations() {
        linkDao.deleteAll()
        conversationDAO.deleteAll()
        conversationSizeDao.deleteAll()
        groupDao.deleteAllGroups()
        deleteAll()
    }

    /**
     * Deletes groups one by one through deleteConversation, so each gets the full cleanup and its
     * own CONVERSATION_DELETED event.
     */
    override fun removeAllGroupConversations() {
        val conversations = getGroupConversationList()
        for (conversation in conversations) {
            deleteConversation(conversation)
        }
    }

    override fun removeAllRecents() {
        recentDao.deleteAll()
    }

    override fun removeConversationHistory(jid: String?) {
        messageDao.removeConversationHistory(jid)
    }

    override fun removeRecent(recentId: String?) {
        recentDao.delete(recentId)
    }

    /**
     * Extracts URLs from message.msg and stores one MessageLink per URL; nothing is saved when
     * getLinks returns null.
     */
    override fun saveLinkIfMessageContainsLink(message: ZangiMessage?) {
        if (message == null) return
        val links = Utils.getLinks(message.msg)
        if (links != null) {
            for (i in links.indices) {
                val urlSpan = links[i]
                val link = MessageLink(message.msgId, urlSpan.url)
                // imageName is msgId followed by the link's index, so message "m1" with two links
                // gets "m10" and "m11".
                link.imageName = message.msgId + i
                insertMessageLink(link)
            }
        }
    }

    /**
     * Downloads a static map image for a location message into TEMP_DIR, named msgId + .png.
     * Returns true only when a new file was written. Returns false for a null message, an already
     * present file, or an I/O failure. The network read runs on the calling thread.
     */
    override fun saveLocationImage(message: ZangiMessage?): Boolean {
        if (message == null) {
            return false
        }
        val path = PathManager.TEMP_DIR + message.msgId + ".png"
        val file = File(path)
        // An existing file counts as already saved, so nothing is downloaded and false is
        // returned.
        if (file.exists()) {
            return false
        } else {
            try {
                // msgInfo holds the two coordinates separated by '*'
                val lat = message.msgInfo?.substring(0, message.msgInfo!!.indexOf("*"))
                // For msgInfo "40.18*44.51", lat is "40.18" and lon is "44.51". Without a '*',
                // indexOf returns -1 and substring throws StringIndexOutOfBoundsException, which
                // neither catch below handles.
                val lon = message.msgInfo?.substring(message.msgInfo!!.indexOf("*") + 1)
                // Builds a Google Static Maps request with a marker at the coordinates, zoom 19, a
                // size from the screen-width helper, and the key taken from the URL configuration.
                val imageUrl = "https://maps.googleapis.com/maps/api/staticmap?markers=" +
                        lat + "," + lon + "&zoom=19&size=" + ZangiEngineUtils.getWidthForMyScreen(MainApplication.getMainContext()) + "&sensor=false&key=" +
                        ProjectWrapper.getUrlByType(UrlConfigType.GOOGLE_MAP_KAY.ordinal)
                val url = URL(imageUrl)
                val urlConn = url.openConnection()
                val bos = ByteArrayOutputStream()
                // The response is read into memory in 16 KB chunks until read returns -1, and is
                // written to the file only afterwards, so a failed read leaves no file behind.
                val data = ByteArray(16384)
                var count: Int
                urlConn.getInputStream().use { input ->
                    while (true) {
                        count = input.read(data, 0, data.size)
                        if (count == -1) {
                            break
                        }
                        bos.write(data, 0, count)
                    }
                }
                bos.flush()
                file.createNewFile()
                val outStream = FileOutputStream(path)
                val bytes = bos.toByteArray()
                outStream.write(bytes)
                outStream.close()
                return true
            } catch (ex: FileNotFoundException) {
                // Both handlers log the message and return false; a malformed URL is also an
                // IOException and ends up here.
                Log.w(TAG, ex.message)
                return false
            } catch (ex: IOException) {
                Log.w(TAG, ex.message)
                return false
            }
        }
    }

    override fun saveUserProfileValues(profile: Profile?, userId: String?) {
        userProfileDAO.saveUserProfileValues(profile, userId)
    }

    override fun searchContactsWithNumbers(number: String?, count: Int): List<Contact> {
        val searchedNumbers = contactDao.searchContactsWithNumbers(number, count)
        return searchedNumbers
    }

    override fun searchProfileByNumber(number: String?): List<Profile> {
        val result = userProfileDAO.searchProfileByNumber(number)
        return result
    }

    override fun searchProfileExtIds(jid: String?, isGroup: Boolean): Map<Long, Profile> {
        val result = userProfileDAO.searchProfileExtIds(jid, isGroup)
        return result
    }

    /**
     * Marks the chat's messages read in the message table, then sets the conversation's count to
     * 0, which also recalculates badges. A chat with no conversation only logs an error at the
     * second step.
     */
    override fun setChatReaded(chat: String?) {
        messageDao.setUnreadToRead(chat)
        setConversationUnreadMsgCount(0, conversationDAO.getConversationByChat(chat))
    }

    /**
     * Records message as the conversation's last message and writes the conversation through the
     * given database, or through the writable helper database when null is passed. Crypt messages
     * leave the conversation unchanged. A null message resets lastMessageId to 0 and clears
     * zangiMessages; a null conversation does nothing.
     */
    override fun setConversationLastMessage(conversation: Conversation?, message: ZangiMessage?, sqLiteDatabase: SQLiteDatabase?) {
        val db = sqLiteDatabase ?: GetDBHelper.getWritableDb(context)
        if (message != null && message.messageType == MessageType.crypt) return

        var lastMessageId: Long = 0
        if (message != null && conversation != null) {
            lastMessageId = message.id
            // Date and text only move forward in time, or change for an edit. With lastUpdateDate
            // 1000, an unedited message at 900 changes neither, yet lastMessageId and
            // zangiMessages still take the new message.
            if (message.time > conversation.lastUpdateDate || message.isEdited) {
                conversation.lastUpdateDate = message.time
                // A null text becomes an empty string before the manager sets it as the
                // conversation's last-message text.
                var conversationText = if (message.msg != null) message.msg else ""
                conversationManager?.setLastMessageToConversation(conversationText!!, conversation)
            }
        }
        if (conversation != null) {
            conversation.lastMessageId = lastMessageId
        }
        if (conversation != null) {
            conversation.zangiMessages = message
        }
        if (conversation != null) {
            // The same updateOldMessages write serves both the migration path and live messages.
            conversationDAO.updateOldMessages(conversation, db!!)
        }
    }

    override fun setConversationManager(manager: IConversationManager) {
        conversationManager = manager
    }

    override fun setConversationStatus(jid: String?, status: Int) {
        messageDao.setMessageStatus(jid, status)
    }

    /**
     * Writes the count to the table, then recalculates all message badges and notifies listeners
     * for this conversation's jid. A null conversation only logs.
     */
    override fun setConversationUnreadMsgCount(count: Int, conversation: Conversation?) {
        if (conversation == null) {
            Log.e(TAG, "can't update conversation unread msg count conversation is Null")
            return
        }
        conversation.unreadMsgCount = count
        conversationDAO.updateConversationUnreadMessageCount(conversation)
        BadgeManager.calculateMessageBadges()
        BadgeManager.notifyBadgeChanges(conversation.conversationJid)
    }

    override fun setMessageReaded(messageId: String?) {
        messageDao.setMessageReaded(messageId)
    }

    override fun setMessageSeen(messageId: String?, contactId: String?) {
        messageDao.setMessageSeen(messageId, contactId)
    }

    override fun setNotSyncedContacsOfContactNumber(number: ContactNumber?) {
        contactDao.setNotSyncedContacsOfContactNumber(number)
    }

    override fun setSecurityKey(key: SecurityKey?) {
        securityKeyDAO.setSecurityKey(key)
    }

    /**
     * An existing key is updated and a missing one inserted; a stored empty string still counts as
     * existing, so it is updated.
     */
    override fun setSettings(key: String?, value: String?) {
        val settingValue = settingsDao.getSetting(key)
        if (settingValue != null) {
            settingsDao.updateSetting(key, value)
        } else {
            settingsDao.insertSetting(key, value)
        }
    }

    override fun setUserSubscription(userSubscription: UserSubscription?): CryptStatusInfo? {
        val result = end2EndSubscriptionDao.setUserSubscription(userSubscription)
        return result
    }

    /**
     * Compares the currently registered user id with the one saved under the
     * LAST_IDENTITY_USERNAME key. On a change it resets the missed-call badge count and saves the
     * new id. In both cases the SYNCING flag is reset to false. Always returns true.
     */
    override fun start(): Boolean {
        val username = ZangiEngineUtils.getCurrentRegisteredUserId("")
        if (username != configurationService.getString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", "")) {

            BadgeManager.setMissedCallsCount(0)

            configurationService.putBoolean(Constants.SYNCING, false, true)
            configurationService.putString("LAST_IDENTITY_USERNAME.com.beint.zangi.core.c.b", username, true)
        } else {
            configurationService.putBoolean(Constants.SYNCING, false, true)
        }
        Log.d(TAG, "starting...")
        return true
    }

    /**
     * Closes the shared database connector and clears GetDBHelper's references; the DAO instances
     * cached in this object are kept. Always returns true.
     */
    override fun stop(): Boolean {
        Log.d(TAG, "stopping...")
        // The connector is fetched twice; the !! relies on the second call returning the same
        // non-null connector as the first.
        if (DBConnector.getDbConnector(context) != null) {
            DBConnector.getDbConnector(context)!!.close()
            GetDBHelper.clearDBReferences()
        }
        return true
    }

    override fun totalUnreadMessages(): Int {
        return conversationDAO.allUnreadMessagesCount
    }

    override fun update(info: MessageStatusInfo?) {
        msgStatusDao.update(info)
    }

    /**
     * Clears the sync-profile flag for all groups in the table. It then clears it on the group and
     * contact number of each Conversation returned by getConversations, so those objects match the
     * database.
     */
    override fun updateAllGroupSyncProfile() {
        groupDao.updateAllGroupSyncProfile()
        for (conversation in getConversations()) {
            conversation.zangiGroup?.isSyncProfile = false
            conversation.contactNumber?.isSyncProfile = false
        }
    }

    override fun updateAllNumbersSyncProfile() {
        ContactNumberDao.updateAllNumbersSyncProfile()
    }

    override fun updateAspectRatio(message: ZangiMessage?) {
        messageDao.updateAspectRatio(message)
    }

    override fun updateByteData(message: ZangiMessage?) {
        messageDao.updateByteData(message)
    }

    override fun updateCannonicalUrl(message: ZangiMessage?) {
        messageDao.updateCannonicalUrl(message)
    }

    /**
     * A null engineVersion leaves the stored value as it is; number and userId are passed on
     * unchecked.
     */
    override fun updateContactNumberEngineVersion(number: String?, engineVersion: String?, userId: String?) {
        if (engineVersion == null) {
            return
        }

        ContactNumberDao.updateContactNumberEngineVersion(number, engineVersion, userId)
    }

    override fun updateConversation(conversation: Conversation?): Boolean {
        return conversationDAO.update(conversation)
    }

    override fun updateConversationIncompleteText(conversation: Conversation?): Boolean {
        if (conversation == null) return false
        return conversationDAO.updateIncompleteText(conversation)
    }

    override fun updateConversationLastMessage(conversation: Conversation?) {
        conversationDAO.updateLastMessage(conversation)
    }

    override fun updateConversationPinned(conversation: Conversation?, isPinned: Boolean): Boolean {
        return conversationDAO.updateConversationPinned(conversation, isPinned)
    }

    override fun updateConversationSize(conversationSize: ConversationSize?) {
        conversationSizeDao.update(conversationSize, false)
    }

    override fun updateConversationUnreadMesssageCount(conversation: Conversation?) {
        if (conversation == null) return
        conversationDAO.updateConversationUnreadMessageCount(conversation)
    }

    override fun updateDescription(message: ZangiMessage?) {
        messageDao.updateDescription(message)
    }

    override fun updateExtra(message: ZangiMessage?) {
        messageDao.updateExtra(message)
    }

    override fun updateFavorit(contact: Contact?, favorit: Int) {
        contactDao.updateFavorite(contact, favorit)
    }

    override fun updateFileMessageTransferId(messageId: String?, trasferId: Int) {
        messageDao.updateFileMessageTransferId(messageId, trasferId)
    }

    override fun updateGif(gif: Giphy?) {
        gifDao.update(gif, false)
    }

    override fun updateGroupMember(member: ChatMember?) {
        groupMembersDao.update(member)
    }

    override fun updateGroupRecentId(group: ZangiGroup?): Boolean {
        return groupDao.updateGroupRecentId(group)
    }

    /**
     * Marks one group as synced in the table. If a conversation exists for chat, it also sets
     * isSyncProfile to true on that conversation's group and contact number.
     */
    override fun updateGroupSyncProfile(chat: String?) {
        groupDao.updateGroupSyncProfile(chat)
        val conversation = getConversationItemByChat(chat)
        if (conversation != null) {
            conversation.zangiGroup?.isSyncProfile = true
            conversation.contactNumber?.isSyncProfile = true
        }
    }

    override fun updateImageUrl(message: ZangiMessage?) {
        messageDao.updateImageUrl(message)
    }

    override fun updateIsVideoUrl(message: ZangiMessage?) {
        messageDao.updateIsVideoUrl(message)
    }

    override fun updateMessage(message: ZangiMessage?) {
        messageDao.updateMessage(message)
    }

    override fun updateMessageByteData(messageId: String?, byteData: ByteArray?) {
        messageDao.updateMessageByteData(messageId, byteData)
    }

    override fun updateMessageInfo(info: ZangiMessageInfo?) {
        messageInfoDao.update(info, false)
    }

    override fun updateMessageLink(link: MessageLink?) {
        linkDao.update(link)
    }

    override fun updateMessageStatus(message: ZangiMessage?) {
        messageDao.updateOnlyStatus(message)
    }

    override fun updateMessageTransferStatus(message: ZangiMessage?) {
        messageDao.updateTransferStatus(message)
    }

    override fun updateMessageWithOutConversationInformation(message: ZangiMessage?) {
        messageDao.updateMessageWithOutConversationInformation(message)
    }

    /**
     * Same flow as addMessage, except the message row is updated with its conversation instead of
     * inserted. Returns nothing, and does nothing for a null message or a null chat.
     */
    override fun updateMessageWithoutConversation(message: ZangiMessage?) {
        if (message == null) return

        val isGroup = message.conversationType === MessageConversationType.GROUP_CHAT
        val jid = message.chat ?: return
        val isNotification = message.msgInfo == "NOTIFICATION"

        val conversation = conversationDAO.createAndGet(jid, message.email, isGroup, isNotification)
        if (conversation != null) {
            conversation.isOutgoingSMS = message.isOutgoingSMS
            messageDao.updateWithConversation(conversation, message)
            message.convId = conversation.conversationFildId

            // As in addMessage, delete, crypt and edit messages never become the last message.
            if (message.messageType !== MessageType.delete
                && message.messageType !== MessageType.crypt
                && message.messageType !== MessageType.edit
            ) {
                setConversationLastMessage(conversation, message, null)
            }
            if ((message.messageType === MessageType.file)
                || (message.messageType === MessageType.image)
                || (message.messageType === MessageType.video)
                || ((message.messageType === MessageType.text) && (message.zangiMessageInfo != null && message.zangiMessageInfo?.hasLink != 0))
            ) {
                val intent = Intent()
                intent.putExtra("conversationJid", conversation.conversationJid)
                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.INCOMING_SHARED_MEDIA_MESSAGE, intent)
            }
            if (ConversationsCache.getConversation(jid) == null) {
                ConversationsCache.addConversation(conversation)
            }
            saveLinkIfMessageContainsLink(message)
        }
    }

    override fun updateMessagesIds(message: ZangiMessage?) {
        messageDao.updateMessagesIds(message)
    }

    override fun updateMsgFiled(message: ZangiMessage?) {
        messageDao.updateMsgFiled(message)
    }

    override fun updateMute(mute: Mute?): Boolean {
        val isUpdate = muteDao.update(mute)
        return isUpdate
    }

    override fun updateNumberSync(number: String?, _id: String?) {
        ContactNumberDao.updateNumberSync(number, _id)
    }

    override fun updateProfile(profile: Profile?, userId: String?) {
        userProfileDAO.update(profile, userId)
    }

    override fun updateRecentCallNameByNetworkId(_id: Long?, networkName: String?) {
        recentDao.updateRecentCallNameByNetworkId(_id, networkName)
    }

    override fun updateRecentCallTraffic(traffic: Long, callId: String?) {
        recentDao.updateRecentCallTraffic(traffic, callId)
    }

    override fun updateRecentEndTime(endTime: Long, callId: String?) {
        recentDao.updateRecentEndTime(endTime, callId)
    }

    override fun updateRecentGroupFieldId(groupFieldId: Long, newGroupFieldId: Long) {
        recentDao.updateRecentGroupFieldId(groupFieldId, newGroupFieldId)
    }

    /**
     * The DAO takes the status as a Long, so the Int is widened here.
     */
    override fun updateRecentStatus(status: Int, callId: String?) {
        recentDao.updateRecentStatus(status.toLong(), callId)
    }

    override fun updateTitle(message: ZangiMessage?) {
        messageDao.updateTitle(message)
    }

    override fun updateVirtualNetwork(virtualNetwork: VirtualNetwork?) {
        if (virtualNetwork == null) return
        virtualNetworkDao.updateVirtualNetwork(virtualNetwork)
    }

    override fun updatetGroupState(group: ZangiGroup?): Boolean {
        val isUpdate = groupDao.updateGroupState(group)
        return isUpdate
    }

    override fun updatetGroupTable(group: ZangiGroup?): Boolean {
        if (group == null) return false
        return groupDao.update(group)
    }

    override fun deleteContactNumberIfNeeded(number: ContactNumber?) {
        if (number == null) return
        ContactNumberDao.deleteContactNumberIfNeeded(number, null)
    }

    override fun getConversationFiles(jid: String?, searchKey: String?, mediaTypes: SharedMediaTypes): List<ZangiMessage> {
        return messageDao.getConversationFiles(jid, searchKey, mediaTypes)
    }

    override fun getGroup(id: Long): ZangiGroup? {
        val group = groupDao.getZangiGroupById(id)
        return group
    }


    override fun getMessageById(messageId: String?, withFailed: Boolean): ZangiMessage? {
        val message = messageDao.getMessageById(messageId, withFailed)
        return message
    }

    override fun getMsgIdListByType(jid: String?, type: Int): List<String> {
        return messageDao.getMegIdListByType(jid, type)
    }

    override fun getSearchMessages(searchKey: String?, jid: String?, searchBy: SearchBy): List<ZangiMessage> {
        return messageDao.getSearchMessages(searchKey, jid, searchBy)
    }

    /**
     * This overload writes through the caller's database handle instead of the helper's.
     */
    override fun updateConversation(conversation: Conversation?, db: SQLiteDatabase) {
        conversationDAO.update(conversation, db)
    }

    /**
     * Writes through the given database handle, which may be null, as passed by the caller.
     */
    override fun updateMessage(message: ZangiMessage?, db: SQLiteDatabase?) {
        messageDao.update(message, db)
    }

    override fun deleteContactNumberIfNeeded(number: String?, userId: String?) {
        ContactNumberDao.deleteContactNumberIfNeeded(number, userId)
    }

    override fun getMessages(jid: String?, count: Int, offset: Int, msgId: Long): List<ZangiMessage> {
        Log.i(TAG, "!!!!!getMessages jid = $jid msgId = $msgId")
        return messageDao.getMessages(jid, count, offset, msgId)
    }

    /**
     * Variant of deleteMessage that removes media files only when deleteFile is true. Link and
     * status rows, the size adjustment and the row deletion always happen. A missing message or a
     * GIF returns with no change. Reply copies, parent grouped ids and text imageUrl files are not
     * handled here.
     */
    override fun deleteMessage(messageId: String?, deleteFile: Boolean) {
        val message = getMessageById(messageId)
        if (message == null || message.isGif()) return

        deleteMessageLink(messageId)
        deleteMessageStatusInfo(messageId)
        when (message.messageType) {
            MessageType.voice -> {
                val path: String
                var tempPath = PathManager.TEMP_DIR + message.msgId + message.getFileName()

                val file = File(tempPath)
                // With deleteFile false, files stay on disk, yet ConversationSize.recalculate
                // still runs below.
                if (deleteFile && file.exists()) {
                    file.delete()
                }

                if (message.isIncoming) {
                    path = PathManager.INCOMING_DIR + message.msgId + ".m4a"
                } else {
                    path = message.filePath ?: ""
                }

                val voiceFile = File(path)
                if (deleteFile && voiceFile.exists()) {
                    voiceFile.delete()
                }

                ConversationSize.recalculate(message, false)
            }
            MessageType.image, MessageType.video -> {
                val thumbImage = File(message.getThumbPath())
                if (deleteFile && thumbImage.exists()) {
                    thumbImage.delete()
                }
                if (deleteFile && message.isIncoming) {
                    val image = File(PathManager.INCOMING_DIR + message.msgId + ".jpg")
                    if (image.exists()) {
                        image.delete()
                    }
                }
                ConversationSize.recalculate(message, false)
            }
            MessageType.file -> {
                ConversationSize.recalculate(message, false)
            }
            else -> {
            }
        }
        // Child messages of a grouped message are deleted first, with this message passed as the
        // parent for size recalculation.
        if (message.messagesIdsList != null && message.messagesIdsList!!.isNotEmpty())
            storageService.deleteGroupMessages(message, message.messagesIdsList!!)
        messageDao.deleteMessage(messageId)
        // Unlike deleteMessage(messageId), convId is not checked for 0 before this lookup.
        val conversation = getConversationItemById(message.convId)
        if (conversation != null) {
            if (message.id == conversation.lastMessageId) {
                setConversationLastMessage(conversation, getLastMessage(conversation.conversationJid!!), null)
            }
        }
    }



}
