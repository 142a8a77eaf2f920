/*
 * Declares the persistence contract for messaging data. It covers conversations and messages,
 * groups and members, contacts and numbers, profiles, call recents, mutes, links, GIFs, emojis,
 * security keys, subscriptions, virtual networks and key-value settings. It extends IBaseService
 * and keeps an IConversationManager that getConversationManager returns as nullable. Most
 * single-item lookups return nullable values, while getVirtualNetworkById and create methods such
 * as createConversation, createAndGetMute and createInternalNumberIfNeeded return non-null ones.
 * Several methods take an SQLiteDatabase parameter and act on the handle the caller passes.
 */
package com.zalrebex.project.core.services.impl

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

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
import com.zalrebex.project.core.model.sms.ZangiGroup
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.model.sms.info.ConversationSize
import com.zalrebex.project.core.model.sms.info.MessageStatusInfo
import com.zalrebex.project.core.model.sms.info.ZangiMessageInfo
import com.zalrebex.project.core.model.sms.links.MessageLink
import com.zalrebex.project.core.services.IBaseService

import java.util.TreeSet

/**
 * Implementations also carry every member of IBaseService.
 */
interface IStorageService : IBaseService {
    /**
     * The setter takes a non-null manager, but the getter returns IConversationManager?, so
     * callers must handle the case where none is available.
     */
    fun setConversationManager(conversationManager: IConversationManager)
    fun getConversationManager(): IConversationManager?
    fun getContentShareDir(): String
    fun getCurrentDir(): String
    fun deleteMessageByJid(jid: String?)
    fun deleteUserSubscription(jid: String?)
    fun getConversationItemById(id: Long): Conversation?
    fun getSeenUndeliveredMessages(jid: String?): List<ZangiMessage>
    fun getMessageByDbID(id: Long): ZangiMessage?
    fun getConversations(): List<Conversation>

    /**
     * Two overloads: this one filters by a single image-or-video flag, the next by optional search
     * text plus a SharedMediaTypes value.
     */
    fun getConversationFiles(jid: String?, isImageOrVideo: Boolean): List<ZangiMessage>

    fun getConversationFiles(
        jid: String?,
        searchText: String?,
        mediaTypes: SharedMediaTypes
    ): List<ZangiMessage>

    fun getSharedMediaCount(jid: String?): Int
    fun getSharedMediaCountWithoutVoice(jid: String?): Int
    fun getKeepMediaMessages(): List<ZangiMessage>
    /**
     * The err flag is the only difference from the single-argument overload below; both take a
     * nullable id and return a nullable message.
     */
    fun getMessageById(id: String?, err: Boolean): ZangiMessage?
    fun getMessageById(id: String?): ZangiMessage?
    fun updateMessage(item: ZangiMessage?)
    fun updateMessageStatus(item: ZangiMessage?)
    fun updateFileMessageTransferId(msgId: String?, transferId: Int)
    fun getFileMessages(): List<ZangiMessage>
    fun getLastMessage(jid: String?): ZangiMessage?
    fun getUndeliveredFiles(): List<ZangiMessage>
    fun updateMessageTransferStatus(item: ZangiMessage?)
    fun setConversationStatus(jid: String?, status: Int)
    fun getAllMessages(): List<ZangiMessage>
    fun updateExtra(item: ZangiMessage?)
    /**
     * Overloaded with a Boolean status argument on the next line; both accept a null id.
     */
    fun deleteMessage(id: String?)
    fun deleteMessage(id: String?, status: Boolean)
    fun getMessagesWithLiveDuration(): List<ZangiMessage>
    fun addLiveDuration(duration: LiveDuration?)
    fun deleteNotificationStatus(msgId: String?)
    fun getAllFailedConversations(): List<ZangiMessage>
    /**
     * Groups can be looked up by jid string here or by Long id through the overload further down.
     */
    fun getGroup(jid: String?): ZangiGroup?
    fun getMember(jid: String?): ChatMember?
    fun updateGroupMember(member: ChatMember?)
    fun getGroup(id: Long): ZangiGroup?
    fun updatetGroupState(group: ZangiGroup?): Boolean
    fun updatetGroupTable(group: ZangiGroup?): Boolean
    fun insertGroupTable(group: ZangiGroup?)
    fun getGroupConversationList(): List<Conversation>
    fun getAllMembersByGroupId(groupId: Long): List<ChatMember>
    /**
     * Takes a single nullable ZangiMessage named convIdsList together with a list of Long message
     * ids.
     */
    fun deleteGroupMessages(convIdsList: ZangiMessage?, messageIdList: List<Long>)
    fun getGroupConversationHistoryList(): List<Conversation>
    /**
     * Returns a non-null Conversation, unlike the lookups around it; firstName is its only
     * nullable argument.
     */
    fun createConversation(jid: String, firstName: String?, isLocal: Boolean, isSend: Boolean): Conversation
    /**
     * Returns Conversation?, which callers must null-check before use.
     */
    fun addMessage(message: ZangiMessage?): Conversation?
    fun getConversationItemByChat(jid: String?): Conversation?
    fun getConversationItemByEmail(email: String?): Conversation?
    fun addMessageWithoutConversation(message: ZangiMessage?)
    fun updateTitle(message: ZangiMessage?)
    fun updateDescription(message: ZangiMessage?)
    fun updateImageUrl(message: ZangiMessage?)
    fun updateIsVideoUrl(message: ZangiMessage?)
    fun updateAspectRatio(message: ZangiMessage?)
    fun updateMsgFiled(message: ZangiMessage?)
    fun updateByteData(message: ZangiMessage?)
    /**
     * Unlike updateByteData, this takes the message id and the raw ByteArray directly, both
     * nullable.
     */
    fun updateMessageByteData(msgId: String?, byteData: ByteArray?)
    fun updateCannonicalUrl(message: ZangiMessage?)
    fun updateMessageWithoutConversation(message: ZangiMessage?)
    fun updateMessageWithOutConversationInformation(message: ZangiMessage?)
    fun saveLocationImage(message: ZangiMessage?): Boolean
    fun deleteContact(contact: Contact?)
    fun updateFavorit(contact: Contact?, favorit: Int)
    fun addOrUpdateContact(contact: Contact?)
    fun addOrUpdateContactNumber(contactNumber: ContactNumber?)
    /**
     * Returns an Int, while multiInsertVirtualNetwork, insertVirtualNetwork, updateVirtualNetwork
     * and deleteAllVirtualNetwork return nothing.
     */
    fun deleteVirtualNetworkById(id: Long): Int
    fun multiInsertVirtualNetwork(values: Collection<VirtualNetwork>?)
    fun hasContacts(): Boolean
    fun removeAllContacts()
    fun removeAllConversations()
    fun deleteConversation(conv: Conversation?)
    fun getUserSubscription(jid: String?): UserSubscription?
    fun getUserSubscriptionsByUsers(jidList: List<String>?): List<UserSubscription>
    /**
     * Storing a subscription yields a nullable CryptStatusInfo rather than Unit.
     */
    fun setUserSubscription(subscription: UserSubscription?): CryptStatusInfo?
    fun getSecurityKey(jid: String?): SecurityKey?
    fun setSecurityKey(securityKey: SecurityKey?)
    fun deleteSecurityKey(jid: String?)

    fun addConversationSize(conversationSize: ConversationSize)
    fun getConversationSizeByJid(jid: String?): ConversationSize?
    fun updateConversationSize(conversationSize: ConversationSize?)
    fun getNonZangiContacts(): List<Contact>?

    fun getZangiContacts(): List<Contact>?

    fun createOrGetConversationForGroup(jid: String?): Conversation?
    fun updateGroupSyncProfile(jid: String?)
    fun updateAllGroupSyncProfile()
    /**
     * getRecentByCallId accepts a null call id, while getRecentInfo requires a non-null one.
     */
    fun getRecentByCallId(callId: String?): ZangiRecent?
    fun getRecentInfo(callId: String): ZangiRecent?
    fun isConversationCreated(conversationJid: String?): Boolean
    fun getRecentByGroupFieldId(groupID: Long): ZangiRecent?
    fun addMessageInfo(msgInfo: ZangiMessageInfo?)
    fun addRecent(recent: ZangiRecent?): Boolean
    fun getRecentHistory(): List<ZangiRecent>
    fun getRecentMissedHistory(): List<ZangiRecent>
    /**
     * This method and the five after it take an explicit SQLiteDatabase; getConversationsByJid is
     * the only one of the six that requires it to be non-null.
     */
    fun setConversationLastMessage(conv: Conversation?, message: ZangiMessage?, app: SQLiteDatabase?)
    fun getConversationsFromDb(database: SQLiteDatabase?): List<Conversation>
    fun getOldMessagesHistoryList(database: SQLiteDatabase?): List<ZangiMessage>
    fun addConversationFromOldTable(element: ZangiMessage?, database: SQLiteDatabase?)
    fun getMessagesByConvIdVER25(item: Long, database: SQLiteDatabase?): List<ZangiMessage>
    fun getConversationsByJid(jid: String?, app: SQLiteDatabase): List<Long>
    fun hasCreatedGroupMessage(value: String?): Boolean
    fun setNotSyncedContacsOfContactNumber(contactNumber: ContactNumber?)
    fun getAllCodes(): List<String>
    /**
     * Keys and values are passed as nullable strings; each typed getter below takes a default from
     * the caller.
     */
    fun setSettings(key: String?, value: String?)
    /**
     * Unlike getBooleanSetting, both the default and the result are nullable, so a null can reach
     * the caller.
     */
    fun getBooleanSettingFromNotificationPreview(key: String, def: Boolean?): Boolean?
    fun getBooleanSetting(key: String, defValue: Boolean): Boolean
    fun getLongSetting(key: String?, def: Long): Long
    fun getStringSetting(key: String, default: String): String
    fun insertMessageLink(link: MessageLink?)
    fun updateMessageLink(link: MessageLink?)
    fun deleteMessageLink(id: String?)
    fun deleteConversationLinks(jid: String?)
    fun getMessageLink(id: String?): MessageLink?
    fun saveLinkIfMessageContainsLink(message: ZangiMessage?)
    fun insertGif(gif: Giphy?)
    fun updateGif(gif: Giphy?)
    /**
     * Returns a concrete ArrayList rather than a read-only List.
     */
    fun getAllGifs(): ArrayList<Giphy>
    fun getGifById(id: String?): Giphy?
    fun deleteAllGif()
    fun deleteGifById(id: String?)
    fun removeConversationHistory(jid: String?)
    fun deleteNumber(number: String?)
    fun removeAllGroupConversations()
    fun removeRecent(recentId: String?)
    fun isRecentExist(jid: String?): Boolean
    fun getAllJids(): List<String>
    fun deleteConversationMessageStatusInfo(jid: String?)
    fun deleteMessageStatusInfo(jid: String?)
    fun getAllContactNumbers(): List<ContactNumber>
    fun getContactNumberById(id: Long): ContactNumber?
    fun getContactById(id: Long): Contact?
    fun getMuteByStrId(id: String?): Mute?
    fun getMuteByConvId(convId: Long): Mute?
    fun insertMute(mute: Mute?): Boolean
    fun updateMute(mute: Mute?): Boolean
    fun deleteMute(mute: Mute?): Boolean
    fun getAllMutes(): List<Mute>
    fun createAndGetMute(jid: String?): Mute
    fun insertOrUpdateMute(mute: Mute?): Boolean
    fun getUserProfile(jid: String?): Profile?
    fun deleteAllProfiles()
    fun multiInsertProfiles(profiles: Collection<Profile>?)
    /**
     * Returns an Int, like deleteVirtualNetworkById.
     */
    fun deleteProfileById(id: String?): Int
    /**
     * An Android Cursor yields values from the row it is positioned on, so the caller must move it
     * to the wanted row before calling.
     */
    fun getProfileByCursor(cursor: Cursor): Profile?
    fun searchProfileByNumber(number: String?): List<Profile>
    fun getAllProfiles(): List<Profile>
    fun searchContactsWithNumbers(text: String?, limit: Int): List<Contact>
    /**
     * Results are keyed by Long, so each key maps to at most one Profile.
     */
    fun searchProfileExtIds(text: String?, invite: Boolean): Map<Long, Profile>
    fun getContactsFromDB(): List<Contact>
    fun getMessageByExtra(extra: String?): ZangiMessage?
    fun getContactsCount(): Int
    fun getUnfinishedProfiles(): List<Profile>
    fun saveUserProfileValues(profile: Profile?, item: String?)
    fun updateProfile(profile: Profile?, userId: String?)
    fun clearContactsCache()
    fun getEmojis(text: String?): List<String>
    fun insertEmoji(key: String?, emoji: String?)
    fun deleteAllUSEmoji()
    /**
     * Overloaded further down by a version that takes only the search text.
     */
    fun getSearchMessages(value: String?, jid: String?, enumId: SearchBy): List<ZangiMessage>
    /**
     * The overload below narrows the same type query to one user id.
     */
    fun getMsgIdListByType(type: Int): List<String>
    fun getMsgIdListByType(userId: String?, type: Int): List<String>
    /**
     * Looked up by user id the result is a single nullable MessageStatusInfo; looked up by status
     * it is a list.
     */
    fun getMsgStatusInfoByMsgIdAndUserId(msgId: String?, userId: String?): MessageStatusInfo?
    fun getMsgStatusInfoByMsgIdAndStatus(msgId: String?, status: Int): List<MessageStatusInfo>
    /**
     * In this interface update and insert have only these MessageStatusInfo overloads.
     */
    fun update(statusInfo: MessageStatusInfo?)
    fun insert(statusInfo: MessageStatusInfo?)
    fun updateRecentCallNameByNetworkId(networkId: Long?, callName: String?)
    fun updateRecentEndTime(recentId: Long, endTime: String?)
    fun updateRecentStatus(status: Int, callId: String?)
    fun updateRecentCallTraffic(recentId: Long, callTraffic: String?)
    fun updateGroupRecentId(group: ZangiGroup?): Boolean
    fun updateRecentGroupFieldId(recentId: Long, groupId: Long)
    fun updateMessageInfo(info: ZangiMessageInfo?)
    fun updateConversationLastMessage(conv: Conversation?)
    fun getUnrededMessages(jid: String?): List<ZangiMessage>
    /**
     * Pages by start and count; the next overload adds a non-null lastDbId, which
     * IConversationPresenter.getMessages instead makes optional with a null default.
     */
    fun getMessages(jid: String?, start: Int, count: Int): List<ZangiMessage>
    fun getMessages(jid: String?, start: Int, count: Int, lastDbId: Long): List<ZangiMessage>
    fun getAllMessagesForP2P(): List<ZangiMessage>
    fun setMessageReaded(id: String?)
    fun setMessageSeen(id: String?, jid: String?)
    fun totalUnreadMessages(): Int
    fun getUnreadMessages(jid: String?): List<ZangiMessage>
    fun getUnreadMessagesText(jid: String?): List<String>
    fun getUnreadMessagesCount(jid: String?): Int
    fun setConversationUnreadMsgCount(count: Int, conv: Conversation?)
    fun setChatReaded(jid: String?)
    fun deleteByCode(code: String?)
    fun getPendingMessages(): List<ZangiMessage>
    fun insertVirtualNetwork(virtualNetwork: VirtualNetwork?)
    fun updateVirtualNetwork(virtualNetwork: VirtualNetwork?)
    /**
     * Returns a non-null VirtualNetwork, so an implementation must either produce a value or throw
     * for an id it cannot find.
     */
    fun getVirtualNetworkById(id: Long): VirtualNetwork
    fun getVirtualNetworkList(): List<VirtualNetwork>
    fun getContactsList(): List<Contact>

    fun updateConversationUnreadMesssageCount(conv: Conversation?)
    /**
     * This overload needs a non-null database and returns Unit; the one below takes no database
     * and returns a Boolean.
     */
    fun updateConversation(conv: Conversation?, database: SQLiteDatabase)
    fun updateConversation(conv: Conversation?): Boolean
    fun updateMessage(message: ZangiMessage?, database: SQLiteDatabase?)
    fun addReplyMessage(message: ZangiMessage?)
    fun deleteAll()

    fun getSyncContacts(): List<Contact>
    /**
     * Returned as a TreeSet, so iteration runs in sorted order and elements that compare equal
     * appear once; the set itself may be null.
     */
    fun getFavoritContacts(filter: SearchFilterType): TreeSet<Contact>?
    fun getNumbers(filter: SearchFilterType): List<ContactNumber>
    fun getLastItem(): Conversation?

    fun updateContactNumberEngineVersion(number: String?, countryCode: String?, version: String?)
    fun updateNumberSync(number: String?, countryCode: String?)
    fun updateAllNumbersSyncProfile()
    fun updateMessagesIds(message: ZangiMessage?)
    /**
     * countryCode defaults to null, and the result is a non-null ContactNumber.
     */
    fun createInternalNumberIfNeeded(number: String?, countryCode: String? = null): ContactNumber
    /**
     * Three overloads exist: by number with an optional countryCode, by a non-null ContactNumber
     * with its nullable Contact, or by a nullable ContactNumber alone.
     */
    fun deleteContactNumberIfNeeded(number: String?, countryCode: String? = null)
    fun deleteContactNumberIfNeeded(contactNumber: ContactNumber, contact: Contact?)
    fun deleteContactNumberIfNeeded(contactNumber: ContactNumber?)
    fun getAllInternalContactsForSendToServer(): List<Contact>
    /**
     * identifierType defaults to null, so callers can look up by identifier alone.
     */
    fun getContactNumber(identifier: String?, identifierType: String? = null): ContactNumber?
    fun getContactByIdentifire(identifier: String?): Contact?
    fun getDeletedContactByIdentifire(identifier: String?): Contact?
    fun updateConversationIncompleteText(conv: Conversation?): Boolean

    fun getDeletedMembers(): List<ChatMember>

    fun deleteGroupMemberById(chatMember: ChatMember?)

    /**
     * Both the conversation passed in and the one returned are nullable.
     */
    fun createEmptyConversationForDraftText(convItem: Conversation?): Conversation?
    fun updateConversationPinned(item: Conversation?, pinned: Boolean): Boolean
    fun getSearchMessages(text: String?): List<ZangiMessage>
    fun deleteAllVirtualNetwork()
    fun removeAllRecents()
}
