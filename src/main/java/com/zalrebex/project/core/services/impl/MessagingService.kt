/*
 * Routes incoming signaling events for chat messages and builds outgoing ones, around one shared
 * pending queue that holds outgoing messages and status answers until the server acknowledges
 * them. onEvent checks the login flag, parses the raw bytes into a signaling object, handles
 * acknowledgements and delivery or seen statuses at once, and hands everything else to _onEvent on
 * the main executor. _onEvent dispatches text messages, group and conference events and file
 * parts. Received messages pass through a chain of filters in didReceiveMessage (network notices,
 * crypt, edit or delete, conference, file parts) before the messaging service sees them, and the
 * ones it wants handled are collected for notifications. The storage, configuration, messaging
 * service and context references are set through setters, while the login and seen settings are
 * cached in nullable fields until they are reset.
 */
package com.zalrebex.project.core.services.impl

import android.content.Context
import com.zalrebex.project.MainApplication
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.FileWorker.BadMessageBean
import com.zalrebex.project.core.FileWorker.FileTransferManager
import com.zalrebex.project.core.FileWorker.MessageStatus
import com.zalrebex.project.core.FileWorker.MessageTransferStatus
import com.zalrebex.project.core.FileWorker.MessagingServiceEncryption
import com.zalrebex.project.core.InstMessageType
import com.zalrebex.project.core.MessageEvent
import com.zalrebex.project.core.Pending.Pending
import com.zalrebex.project.core.Pending.PendingMessageType
import com.zalrebex.project.core.Pending.PendingQueue
import com.zalrebex.project.core.Pending.PendingType
import com.zalrebex.project.core.Signaling.Factory
import com.zalrebex.project.core.Signaling.SignalingBase
import com.zalrebex.project.core.Signaling.SignalingBatch
import com.zalrebex.project.core.Signaling.SignalingGroupInfo
import com.zalrebex.project.core.Signaling.SignalingMessage
import com.zalrebex.project.core.Signaling.SignalingMessageFromConference
import com.zalrebex.project.core.Signaling.SignalingPartMessage
import com.zalrebex.project.core.Signaling.SignalingStatus
import com.zalrebex.project.core.Signaling.SignalingTransferFileUrls
import com.zalrebex.project.core.Signaling.SignalingTyping
import com.zalrebex.project.core.Signaling.SignalingUserActivityList
import com.zalrebex.project.core.SignalingEventType
import com.zalrebex.project.core.UserLastActivity.LastActivityManager
import com.zalrebex.project.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.project.core.dataaccess.dao.GiphyDao
import com.zalrebex.project.core.endtoend.enums.CryptType
import com.zalrebex.project.core.endtoend.enums.MessageField
import com.zalrebex.project.core.endtoend.services.BAD_MESSAGE
import com.zalrebex.project.core.endtoend.services.CryptManager
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.gifs.GiphyUtils
import com.zalrebex.project.core.managers.ConferenceManager
import com.zalrebex.project.core.managers.GroupCommand
import com.zalrebex.project.core.managers.RequestServiceNativeController
import com.zalrebex.project.core.managers.RoomManager
import com.zalrebex.project.core.model.MessageCalculation
import com.zalrebex.project.core.model.http.VirtualNetwork
import com.zalrebex.project.core.model.http.VirtualNetworkErrorMSG
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.SystemMessageProfileModul
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.model.sms.links.ContactMessageInfo
import com.zalrebex.project.core.services.IZangiConfigurationService
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Json
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ProfileResponse
import com.zalrebex.project.core.utils.VirtualNetworkManager
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.asyncThread
import com.zalrebex.project.core.utils.contactutils.Utils
import com.zalrebex.project.core.utils.globalDelay
import com.zalrebex.project.core.wrapper.ProjectWrapper
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.Gson
import java.io.File
import java.lang.ref.WeakReference
import java.lang.reflect.Type
import java.nio.charset.Charset
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.TreeMap

private val TAG = "MessagingService"

object MessagingService {

    /**
     * Messages that messageRecived reported as needing handling. Each received message passes this
     * list and deletedMessagesList to showNotifications; nothing in this object clears either
     * list. The synchronized wrapper makes single adds and reads thread-safe.
     */
    internal val notificationMessagesList: MutableList<ZangiMessage> = Collections.synchronizedList(ArrayList<ZangiMessage>())
    /**
     * Delete messages that actually turned a stored message into a deleted one, passed to
     * showNotifications next to the notification list.
     */
    private val deletedMessagesList: MutableList<ZangiMessage> = Collections.synchronizedList(ArrayList<ZangiMessage>())

    /**
     * Held weakly; getGiphyDao dereferences it with !! the first time, so it must be set and alive
     * by then.
     */
    internal var context: WeakReference<Context>? = null

    private var configurationService: IZangiConfigurationService? = null

    /**
     * Target of most callbacks. Every call on it goes through ?., so while it is null those
     * callbacks are dropped without error.
     */
    internal var messagingService: ZangiMessagingService? = null

    internal var storageService: IStorageService? = null

    /**
     * Cached login flag; null means it has not been read yet. set_isLogIn can override it or reset
     * it to null so the next read goes back to configuration.
     */
    private var _isLogIn: Boolean? = null

    /**
     * Reads the "continue" boolean from the engine configuration once (default false) and caches
     * it. While it is false, onEvent drops every incoming event.
     */
    private val isLogIn: Boolean
        get() {
            if (_isLogIn == null) {
                val engine = ZangiEngine.getInstance()
                _isLogIn = engine.configurationService.getBoolean("continue", false)
            }
            return _isLogIn!!
        }

    /**
     * The single queue shared by every send, acknowledgement and status answer in this object.
     */
    private val pendingQueue: PendingQueue = PendingQueue()

    /**
     * Cached seen-display setting; ressetSeenOnBool sets it back to null so the next read fetches
     * the setting again.
     */
    private var _isSeenOn: Boolean? = null

    /**
     * Reads SHOW_SEEN from storage once (default true). When false, incoming seen statuses are
     * treated as deliveries, checkMessageSeen answers with delivery instead of seen, and sendSeen
     * and sendSeens return at once.
     */
    private val isSeenOn: Boolean
        get() {
            if (_isSeenOn == null) {
                _isSeenOn = storageService?.getBooleanSetting("SHOW_SEEN", true)
            }

            return _isSeenOn!!
        }

    /**
     * Reads the identity key from the configuration service with a null default and needs
     * configurationService set. getUserName reads the same key but is null-tolerant and defaults
     * to "".
     */
    private val username: String
        get() {
            val configurationService = MessagingService.configurationService
            return configurationService!!.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null)
        }

    private var _giphyDao: GiphyDao? = null

    /**
     * IDs of edit messages already applied, checked by recivedEditMessage so that the same edit
     * arriving twice is applied once.
     */
    private var alreadEditedMessageIds = java.util.ArrayList<String>()

    /**
     * Handles a delivery status. When from and to differ, it updates the message view, records
     * whether the sender supports end-to-end encryption, removes the matching pending entry so the
     * next one is sent, and notifies the messaging service. The native layer is then told either
     * that our own number confirmed the delivery or that the message process ended. Example: our
     * number "100", status from "100" to "200", so the view updates and
     * sendDeliveryForMyMessageFromOtherDevice is called.
     */
    private fun delivery(it: SignalingStatus?, forHistory: Boolean = true) {
        if (it == null) {
            return
        }

        // Only the value 1 counts as encryption support; 0 or any other value is false.
        val isEnc: Boolean = it.isE2ESupport == 1
        val msgId = it.msgId
        val from = it.from

        if (from == null || msgId == null) {
            return
        }

        // A status whose from equals its to changes no view or queue state, but it still reaches
        // the native call in the else branch below.
        if (from != it.to) {
            updateView(msgId, MessageStatus.delivery);
            CryptManager.changeEncryptionState(isEnc, from)
            pendingQueue.removeAndSendNextPending(msgId)
            messagingService?.deliveryRecived(msgId, from, isEnc)
        }

        if (from == AppUserManager.userNumber && from != it.to) {
            Log.i(TAG, "DELIVERY self Response - value: " + msgId)
            ProjectWrapper.sendDeliveryForMyMessageFromOtherDevice(msgId)
        } else {
            Log.i(TAG, "DELIVERY Response - value: " + msgId)
            ProjectWrapper.messageProcessEnd(msgId)
        }
    }

    /**
     * Mirrors delivery for seen statuses: the view moves to seen, the pending entry is released,
     * and the native layer gets either the own-number path or messageSeenAck.
     */
    private fun seen(it: SignalingStatus?, forHistory: Boolean = true) {
        if (it == null) {
            return
        }

        val isEnc: Boolean = it.isE2ESupport == 1
        val msgId = it.msgId
        val from = it.from

        if (msgId == null || from == null) {
            return
        }

        if (from != it.to) {
            updateView(msgId, MessageStatus.seen)
            CryptManager.changeEncryptionState(isEnc, from)
            pendingQueue.removeAndSendNextPending(msgId)
            messagingService?.seenRecived(msgId, from, isEnc)
        }

        if (from == AppUserManager.userNumber && from != it.to) {
            Log.i(TAG, "SEEN self Response - value: " + msgId)
            ProjectWrapper.sendDeliveryForMyMessageFromOtherDevice(msgId)
        } else {
            Log.i(TAG, "SEEN Response - value: " + msgId)
            ProjectWrapper.messageSeenAck(msgId)
        }
    }

    /**
     * Drops a queued message by id without sending the next one; a null id is ignored.
     */
    fun removeMessageFromQueue(messageId: String?) {
        if (messageId == null) {
            return
        }

        pendingQueue.removeMessageFromQueue(messageId)
    }

    /**
     * Both typing_on and typing_off end here; the same object is forwarded either way.
     */
    private fun typing(it: SignalingTyping?, isSendStart: Boolean) {
        if (it == null) {
            return
        }

        messagingService?.typingRecived(it)
    }

    /**
     * The server acknowledged our delivery answer, so its pending entry is removed and the queue
     * moves on.
     */
    private fun deliveryResponse(messageId: String?) {
        if (messageId == null) {
            return
        }

        pendingQueue.removeAndSendNextPending(messageId)
    }

    /**
     * Same as deliveryResponse, for the acknowledgement of a seen answer.
     */
    private fun seenResponse(messageId: String?) {
        if (messageId == null) {
            return
        }

        pendingQueue.removeAndSendNextPending(messageId)
    }

    /**
     * The server accepted a message. Every pending entry for the id is removed and the next is
     * sent. Only entries of message type get the preAckServer view state and the
     * serverRecivedMessage callback; status answers under the same id are just dropped.
     */
    private fun serverRecived(messageId: String?) {
        if (messageId == null) {
            return
        }

        val pendings = pendingQueue.removeAndSendNextPending(messageId)
        updateView(pendings)

        pendings.forEach { item ->
            if (item.messageType == PendingMessageType.message) {
                messagingService?.serverRecivedMessage(item.messageId)
            }
        }
    }

    /**
     * Marks each message-type pending with an id as preAckServer; status answers are skipped.
     */
    fun updateView(pendings: ArrayList<Pending>) {
        pendings.forEach { item ->
            if (item.messageType == PendingMessageType.message && item.messageId != null) {
                updateView(item.messageId!!, MessageStatus.preAckServer)
            }
        }
    }

    /**
     * Unlike serverRecived, findPendings leaves the entries in the queue. The views still show
     * preAckServer and the service is told for each message-type entry.
     */
    private fun recived(messageId: String?) {
        if (messageId == null) {
            return
        }

        val pendings = pendingQueue.findPendings(messageId)
        updateView(pendings)

        pendings.forEach { item ->
            if (item.messageType == PendingMessageType.message) {
                messagingService?.recived(item.messageId)
            }
        }
    }

    /**
     * Dispatches instant events. Role, name, photo, member-add and member-leave events both
     * refresh the group info and answer RoomManager with the matching GroupCommand, kick and leave
     * only refresh it, and room_delete skips the refresh. A failed cast yields null, which the
     * null-checking helpers then ignore; unlisted types are dropped.
     */
    private fun instMessageRecive(it: SignalingBase?, instMessageType: InstMessageType) {

        when (instMessageType) {
            InstMessageType.typing_on -> typing(it as? SignalingTyping, true)
            InstMessageType.typing_off -> typing(it as? SignalingTyping, false)
            InstMessageType.usersOnlineStatus -> reciveUserStatuses(it as? SignalingUserActivityList)
            InstMessageType.room_added -> messagingService?.createdGroup(it as? SignalingGroupInfo)
            InstMessageType.room_updated -> messagingService?.createdGroup(it as? SignalingGroupInfo)
            InstMessageType.room_kick -> groupInfoRecived(it as? SignalingGroupInfo)
            InstMessageType.room_leave -> groupInfoRecived(it as? SignalingGroupInfo)
            InstMessageType.room_member_role -> {
                groupInfoRecived(it as? SignalingGroupInfo)
                RoomManager.response(GroupCommand.changeRoleAll, it as? SignalingGroupInfo)
            }
            InstMessageType.room_members_role -> {
                groupInfoRecived(it as? SignalingGroupInfo)
                RoomManager.response(GroupCommand.changeRole, it as? SignalingGroupInfo)
            }
            InstMessageType.room_info_name -> {
                groupInfoRecived(it as? SignalingGroupInfo)
                RoomManager.response(GroupCommand.memberEditName, it as? SignalingGroupInfo)
            }
            InstMessageType.room_info_photo -> {
                groupInfoRecived(it as? SignalingGroupInfo)
                RoomManager.response(GroupCommand.memberEditAvatar, it as? SignalingGroupInfo)
            }
            InstMessageType.room_add_members -> {
                groupInfoRecived(it as? SignalingGroupInfo)
                RoomManager.response(GroupCommand.memberAddMember, it as? SignalingGroupInfo)
            }
            InstMessageType.room_member_leave -> {
                groupInfoRecived(it as? SignalingGroupInfo)
                RoomManager.response(GroupCommand.changeRoleAndLeave, it as? SignalingGroupInfo)
            }
            InstMessageType.room_delete -> {
                messagingService?.reciveGroupDelete(it as? SignalingGroupInfo)
                RoomManager.response(GroupCommand.delete, it as? SignalingGroupInfo)
            }
            else -> {}
        }
    }

    /**
     * Results of our own room requests, each forwarded to its own service callback; only a role
     * change is posted through NotificationCenter instead.
     */
    private fun instMessageResult(it: SignalingBase?, instMessageType: InstMessageType) {
        when (instMessageType) {
            InstMessageType.room_add_result -> messagingService?.createGroupResult(it as? SignalingGroupInfo)
            InstMessageType.room_join_result -> messagingService?.groupJoinResult(it as? SignalingGroupInfo)
            InstMessageType.room_leave_result -> messagingService?.groupLeaveResult(it as? SignalingGroupInfo)
            InstMessageType.room_invite_result -> messagingService?.groupInviteResult(it as? SignalingGroupInfo)
            InstMessageType.room_kick_result -> messagingService?.groupKickResult(it as? SignalingGroupInfo)
            InstMessageType.edit_room_name_result -> messagingService?.groupChangeNameResult(it as? SignalingGroupInfo)
            InstMessageType.room_photo_edit_result -> messagingService?.groupChangeAvatarResult(it as? SignalingGroupInfo)
            InstMessageType.room_member_role_result -> NotificationCenter.postNotificationName(NotificationCenter.NotificationType.GROUP_ROOM_SETTINGS_ROLE_CHANGED_RESULT, null)
            else -> {}
        }
    }

    /**
     * Updates the messaging service first and then RoomManager's copy of the group.
     */
    private fun groupInfoRecived(it: SignalingGroupInfo?) {
        if (it == null) {
            return
        }

        messagingService?.groupInfoRecived(it)
        RoomManager.infoChanged(it)
    }

    /**
     * Online-status lists go only to LastActivityManager; a null or mis-typed object is ignored.
     */
    private fun reciveUserStatuses(it: SignalingUserActivityList?) {
        if (it == null) {
            return
        }

        LastActivityManager.onReciveOnlineStatus(it)
    }

    /**
     * Turns a copy of our own message sent from another device into a local outgoing message. A
     * message already stored under the same id is skipped, so duplicates never reach
     * messageRecived twice.
     */
    private fun handleMyMessageFromMyOtherDevice(message: ZangiMessage) {
        val msg = storageService?.getMessageById(message.msgId)
        if (msg != null) {
            return
        }
        // The copy is shown as outgoing and already accepted by the server.
        message.status = MessageStatus.serverRecived
        message.isIncoming = false

        if (!message.isGroup) {
            // For one-to-one chats the conversation key is the recipient; group messages keep the
            // chat they were configured with.
            message.chat = message.to
        }

        message.from = message.to
        message.to = ""

        messagingService?.messageRecived(message)
    }

    /**
     * Stores an outgoing message, skipping it when it has no recipient. Personal messages (to our
     * own username) are stored as already seen and read; all others are stored unread with the
     * given crypt type. A NullPointerException from storage is logged, not rethrown.
     */
    fun storeOutgoingMessage(zangiMessage: ZangiMessage, cryptType: CryptType) {
        if (zangiMessage.to == null || zangiMessage.to!!.isEmpty()) {
            return
        }
        try {
            if (!zangiMessage.isPersonal) {
                zangiMessage.isUnread = true
                zangiMessage.cryptInfo = cryptType
            } else {
                zangiMessage.status = MessageStatus.seen
                zangiMessage.isSeen = true
                zangiMessage.isUnread = false
            }
            storageService?.addMessage(zangiMessage)
        } catch (e: NullPointerException) {
            Log.e(TAG, e.message ?: "", e)
        }
    }

    /**
     * Builds an outgoing image message without storing or sending it. A null messageId becomes
     * "msgId" plus the time, for example time 1000 gives "msgId1000"; a null time stores 0. The
     * thumb goes into ext and extra into extra.
     */
    fun createFastMessage(jid: String, isGroup: Boolean, isPersonal: Boolean, messageId: String?, time: Long? = System.currentTimeMillis(), imageUrl: String?, aspectRatio: Int, extra: String?, thumb: String?): ZangiMessage {
        val message = ZangiMessage()
        message.msgId = messageId
        if (message.msgId == null) {
            message.msgId = "msgId" + time
        }
        message.to = jid
        message.chat = jid
        message.from = getUserName()
        message.isIncoming = false
        message.isGroup = isGroup
        message.messageType = MessageType.image
        message.fileRemotePath = imageUrl ?: ""
        message.time = time ?: 0
        message.aspectRatio = aspectRatio
        message.ext = thumb ?: ""
        message.extra = extra ?: ""

        message.isPersonal = isPersonal

        return message
    }

    /**
     * Builds the snapshot kept as the quoted message of a reply. It gets a fresh id from the clock
     * plus one millisecond, rel pointing to the original id, no conversation or chat, and seen
     * status, so it never counts as unread.
     */
    internal fun cloneMessage(message: ZangiMessage): ZangiMessage {
        val copyMessage = ZangiMessage()
        copyMessage.msg = message.msg
        copyMessage.msgId = "msgId" + (System.currentTimeMillis() + 1L).toString()
        copyMessage.convId = 0L
        copyMessage.chat = ""
        copyMessage.rel = message.msgId
        copyMessage.isIncoming = message.isIncoming
        copyMessage.msgInfo = message.msgInfo
        copyMessage.replyMessage = message.replyMessage
        copyMessage.aspectRatio = message.aspectRatio
        copyMessage.byteData = message.byteData
        copyMessage.ext = message.ext
        copyMessage.fileDescription = message.fileDescription
        // GIF messages keep extra unchanged, since deleteGif looks stored messages up by the GIF
        // id in extra. For any other type extra is overwritten with the file path, which therefore
        // must not be null.
        if (message.isGif()) {
            copyMessage.extra = message.extra
        } else {
            copyMessage.extra = message.filePath!!
        }
        copyMessage.status = MessageStatus.seen
        copyMessage.filePath = message.filePath
        copyMessage.isEdited = message.isEdited
        copyMessage.imageUrl = message.imageUrl
        copyMessage.fileRemotePath = message.fileRemotePath
        copyMessage.zangiMessageInfo = message.zangiMessageInfo
        copyMessage.zangiFileInfo = message.zangiFileInfo
        copyMessage.time = message.time
        copyMessage.from = message.from
        copyMessage.messageType = message.messageType
        return copyMessage
    }

    /**
     * Saves the sender's profile from the message fields. Nothing happens when the name fields and
     * avatar hash are all null. The contact number is created when needed even for "NOTIFICATION"
     * messages, but the profile itself is not written for them.
     */
    fun checkNumberProfile(zangiMessage: ZangiMessage) {
        val profile = ProfileResponse(zangiMessage)
        if (profile.firstName == null && profile.lastName == null && profile.avatarHash == null) {
            return
        }

        val contactNumber = ContactNumberDao.createInternalNumberIfNeeded(zangiMessage.from, zangiMessage.email)
        if (zangiMessage.msgInfo != "NOTIFICATION") {
            ContactsManager.createContactNumberProfile(contactNumber, profile, null)
        }
    }

    /**
     * Builds, stores, sends and shows a contact message. Its id and time come from one clock
     * reading, e.g. "msgId1000" at time 1000. Without a source message, msg holds the msgId
     * argument and msgInfo the contact list as Jackson JSON, or "" when the list is null. With
     * one, both fields are copied from it.
     */
    fun sendContact(jid: String, message: ZangiMessage?, list: List<ContactMessageInfo>?, msgId: String?, isGroup: Boolean, answerTo: ZangiMessage?): ZangiMessage {
        val messageNew = ZangiMessage()
        messageNew.to = jid
        messageNew.chat = jid
        messageNew.from = username
        messageNew.messageType = MessageType.contact
        // A message to our own username is personal: storeOutgoingMessage marks it seen and it is
        // never sent.
        messageNew.isPersonal = messageNew.to == username
        messageNew.isIncoming = false

        val time = System.currentTimeMillis()
        messageNew.time = time
        messageNew.msgId = "msgId" + time.toString()

        messageNew.isGroup = isGroup

        if (message == null) {
            messageNew.msg = msgId ?: ""
            if (list != null) {
                messageNew.msgInfo = ObjectMapper().writeValueAsString(list)
            } else {
                messageNew.msgInfo = ""
            }
        } else {
            messageNew.msg = message.msg
            messageNew.msgInfo = message.msgInfo
        }

        // The reply snapshot is stored before the new message, and repId is copied from it after
        // that store.
        if (answerTo != null) {
            val copyMessage = cloneMessage(answerTo)
            storageService?.addReplyMessage(copyMessage)
            messageNew.repId = copyMessage.repId
            messageNew.replyMessage = copyMessage
        }

        //save message
        storeOutgoingMessage(messageNew, CryptType.NEED_TO_ENCRYPT)

        if (!messageNew.isPersonal) {
            //send message
            messagingService?.sendMessagePacket(messageNew, messageNew.to)
        }

        //update chat
        messagingService?.addToChat(messageNew)
        return messageNew
    }

    /**
     * Id and time come from the same clock reading, and the listener sends with that id, so it
     * matches the time of the message.
     */
    fun sendGif(giphyResult: GiphyResult, jid: String, isGroup: Boolean, isPersonal: Boolean, answerTo: ZangiMessage?) {
        val time = System.currentTimeMillis()
        val msgId = "msgId" + time.toString()
        // SendGifListener builds and sends the message once the GIF and its thumbnail are saved.
        GiphyUtils.getGifFile(giphyResult.id, giphyResult.urlGif, SendGifListener(giphyResult, jid, isGroup, msgId, time, answerTo, false))
    }

    /**
     * These three pass-throughs leave batching and send order to the shared pending queue.
     */
    fun addBlockToQueue(pendings: ArrayList<Pending>) {
        pendingQueue.addBlockToQueue(pendings)
    }

    fun addMessagesToQueue(pendings: java.util.ArrayList<Pending>) {
        pendingQueue.addMessagesToQueue(pendings)
    }

    fun addMessageToQueue(pending: Pending) {
        pendingQueue.addMessageToQueue(pending)
    }

    /**
     * Entry point for native signaling events. Nothing is parsed until the login flag is true and
     * the event and its bytes are present. Acknowledgements and delivery or seen statuses are
     * handled here on the calling thread and return early; every other type, including seen and
     * seenResponse events whose instant type is not seen, continues to _onEvent on the main
     * executor.
     */
    fun onEvent(event: MessageEvent?) {
        if (!isLogIn) {
            Log.e(TAG, "user is not log in")
            return
        }
        if (event == null) {
            Log.e(TAG, "event is null")
            return
        }

        val type = SignalingEventType.valueOf(event.eventType)!!
        val isntType = InstMessageType.valueOf(event.instMessageType)!!

        if (event.message == null) {
            Log.e(TAG, "event messageType is null")
            return
        }

        val message = event.message!!
        if (Constants.IS_DEBUG) {
            // Only debug builds log the payload, decoded as UTF-8.
            Log.i(TAG, "SIGNALING_EVENT <- " + String(message, Charset.forName("UTF-8")) + " type = " + type + " isntType = " + isntType)
        }

        // An unparsable payload is logged and dropped, so nothing below runs with a null object.
        val signalingObject = Factory.signalingObject(message, type, isntType, event.json) ?: run {
            Log.e(TAG, "can't parse event")
            return
        }

        when (type) {
            SignalingEventType.serverRecived -> {
                serverRecived((signalingObject as? SignalingStatus)?.msgId)
                return
            }
            SignalingEventType.recived -> {
                recived((signalingObject as? SignalingStatus)?.msgId)
                return
            }
            SignalingEventType.delivery -> {
                delivery(signalingObject as? SignalingStatus)
                return
            }
            SignalingEventType.deliveryResponse -> {
                deliveryResponse((signalingObject as? SignalingStatus)?.msgId)
                return
            }
            // With seen display off, a seen status is handled as a delivery, so the view shows
            // delivered rather than seen.
            SignalingEventType.seen -> {
                if (isntType == InstMessageType.seen) {
                    if (isSeenOn) {
                        seen(signalingObject as? SignalingStatus)
                    } else {
                        delivery(signalingObject as? SignalingStatus)
                    }
                    return
                }
            }
            SignalingEventType.seenResponse -> {
                if (isntType == InstMessageType.seen) {
                    seenResponse((signalingObject as? SignalingStatus)?.msgId)
                    return
                }
            }
            else -> {}
        }

        // Runs later on the main executor, so onEvent returns before the message is processed.
        MainApplication.mainExecutor.execute {
            _onEvent(signalingObject, type, event.message, isntType)
        }
    }

    /**
     * Second dispatch stage. The status types only arrive here when seen or seenResponse came with
     * another instant type; they only release the pending entry, and only when the object is a
     * SignalingMessage with an id. Group-call events go to ConferenceManager. File parts are
     * ignored until the encryption keys have been sent to the server.
     */
    internal fun _onEvent(base: SignalingBase?, type: SignalingEventType, messageData: ByteArray?, isntType: InstMessageType) {
        when (type) {
            SignalingEventType.chat_event_type_txt_message -> onMessageRecive(base as? SignalingMessage, messageData)
            SignalingEventType.instMessage -> instMessageRecive(base, isntType)
            SignalingEventType.instMessageResult -> instMessageResult(base, isntType)
            SignalingEventType.usersOnlineStatus -> reciveUserStatuses(base as? SignalingUserActivityList)
            SignalingEventType.serverRecived, SignalingEventType.delivery, SignalingEventType.deliveryResponse, SignalingEventType.seen, SignalingEventType.seenResponse -> {
                val msgId = (base as? SignalingMessage)?.msgId
                if (msgId != null) {
                    pendingQueue.removeAndSendNextPending(msgId)
                }
            }
            SignalingEventType.group_call_mute -> ConferenceManager.groupCallEventMute(base as? SignalingMessageFromConference)
            SignalingEventType.group_call_mute_all -> ConferenceManager.groupCallEventMuteAll(base as? SignalingMessageFromConference)
            SignalingEventType.group_call_change_initiator -> ConferenceManager.groupCallEventChangeInitiator(base as? SignalingMessageFromConference)
            SignalingEventType.group_call_create -> ConferenceManager.groupCallEventCreate(base as? SignalingMessageFromConference)
            SignalingEventType.group_call_join -> ConferenceManager.groupCallEventJoin(base as? SignalingMessageFromConference)
            SignalingEventType.group_call_add -> ConferenceManager.groupCallEventAdd(base as? SignalingMessageFromConference)
            SignalingEventType.group_call_check -> ConferenceManager.groupCallEventCheck(base as? SignalingMessageFromConference)
            SignalingEventType.group_call_end -> ConferenceManager.groupCallEventEnd(base as? SignalingMessageFromConference)
            SignalingEventType.partMessage -> {
                if (!CryptManager.isSentKeysToServer()) {
                    return
                }
                FileTransferManager.addPart(base as? SignalingPartMessage)
            }
            SignalingEventType.lastSeen -> RequestServiceNativeController.recivePaths(base as SignalingTransferFileUrls)
            else -> {}
        }
    }

    /**
     * Writes through the engine's storage service, not the storageService field.
     */
    fun updateMessage(message: ZangiMessage) {
        val engine = ZangiEngine.getInstance()
        engine.storageService.updateMsgFiled(message)
    }

    /**
     * Handles one parsed text message. Transport types carry a batch and go to onBatchRecive. If
     * keys have not been sent yet, encryption is on and the message has a key, a batch asks for
     * registration again after the keys are added and returns, while a plain message is just
     * dropped. Otherwise the raw bytes are attached, a seen or delivery answer is queued, and the
     * message is processed under this object's lock. Notifications are then shown for either path.
     */
    private fun onMessageRecive(it: SignalingMessage?, messageData: ByteArray?) {
        if (it == null) {
            return
        }
        val message = ZangiMessage()
        message.configure(it)

        if (message.messageType == MessageType.transport || message.messageType == MessageType.transport_locked) {
            if (!CryptManager.isSentKeysToServer() && Constants.IS_ENCRYPTION && message.isExistKey == 1) {
                CryptManager.setRegisterToServerAgainAfterAddKeys(true)
                return
            }
            onBatchRecive(message)
        } else {
            if (!CryptManager.isSentKeysToServer() && Constants.IS_ENCRYPTION && message.isExistKey == 1) {
                return
            }
            message.byteData = messageData

            val pendingResponse = getSeenDeliveryPending(message)
            if (pendingResponse != null) {
                addMessageToQueue(pendingResponse)
            }

            // A message answered with seen belongs to an open conversation, so it is marked
            // silent.
            message.isSilent = pendingResponse?.messageType == PendingMessageType.seen

            synchronized(this) {
                didReceiveMessage(message)
            }
        }

        messagingService?.showNotifications(notificationMessagesList, deletedMessagesList)
    }

    /**
     * Picks the status answer for a received message and sets its status to match. There is no
     * answer for an empty sender or for our own one-to-one message from another device. The answer
     * is seen when checkMessageSeen returns one; otherwise it is a delivery. Example: a message in
     * a closed chat gets status delivery and a delivery pending.
     */
    private fun getSeenDeliveryPending(message: ZangiMessage): Pending? {
        if (message.from == "" || (message.isMyMessageFromOtherDevice && !message.isGroup)) {
            return null
        }

        val pendingResponse = checkMessageSeen(message)
        if (pendingResponse == null) {
            message.status = MessageStatus.delivery
            return createPendingForStatus(PendingMessageType.delivery, message)
        }

        message.status = MessageStatus.seen
        return pendingResponse
    }

    /**
     * Returns a seen answer only when the message is from someone else, is not a network, service
     * or group system type, the app is in the foreground and its conversation is open. With seen
     * display off, that same case returns a delivery answer instead. Every other case returns
     * null.
     */
    fun checkMessageSeen(message: ZangiMessage): Pending? {
        if (message.from == "" || message.from == AppUserManager.userNumber || (message.isMyMessageFromOtherDevice && !message.isGroup)) {
            return null
        }

        when (message.messageType) {
            MessageType.network_join,
            MessageType.network_update,
            MessageType.network_leave,
            MessageType.network_kick,
            MessageType.network_delete,
            MessageType.join_service,
            MessageType.remove_service -> return null
            else -> {
                // Types whose value lies strictly between group_begin and group_end are group
                // system events and get no answer.
                if (message.messageType.value > MessageType.group_begin.value && message.messageType.value < MessageType.group_end.value) {
                    return null
                }
                if (RegistrationService.onBackground) {
                    return null
                }
                if (messagingService?.isConversationOpened(message) == true) {
                    if (!isSeenOn) {
                        return createPendingForStatus(PendingMessageType.delivery, message)
                    }
                    return createPendingForStatus(PendingMessageType.seen, message)
                }
                return null
            }
        }
    }

    /**
     * Serializes batch handling on this object; nested locked batches call _onBatchRecive
     * directly, so they already hold the lock.
     */
    private fun onBatchRecive(message: ZangiMessage) {
        synchronized(this) {
            _onBatchRecive(message)
        }
    }

    /**
     * Answers the batch message itself, or confirms it when it is our own from another device. It
     * then parses msgInfo as a batch, merges edits into their originals and handles the items in
     * time order. Bad-message sending is locked for the whole loop, then unlocked and flushed, so
     * reports go out after every item has been tried. Statuses in the batch are applied after the
     * messages, before the collected answers are queued.
     */
    private fun _onBatchRecive(message: ZangiMessage) {
        val pendingResponse = getSeenDeliveryPending(message)
        if (pendingResponse != null) {
            pendingQueue.addMessageToQueue(pendingResponse)
        } else if (message.isMyMessageFromOtherDevice) {
            ProjectWrapper.sendDeliveryForMyMessageFromOtherDevice(message.msgId)
        }

        val batch = Factory.signalingObject(message.msgInfo ?: "", InstMessageType.batch) as? SignalingBatch
        if (batch == null) {
            Log.e(TAG, "info is null can't pars msgInfo " + message.msgInfo)
            return
        }

        val messages = batch.messages
        messagingService?.margeOriginalAndEditedMessage(messages)
        val statuses = batch.statuses
        val pendings = java.util.ArrayList<Pending>()
        if (messages != null) {
            // Sorting by time makes edits and deletes apply after the messages they refer to when
            // their times are later.
            val sortedMessages = messages.sortedBy { it.time }

            MessagingServiceEncryption.lockBadMessages()
            val count = sortedMessages.size
            for (index in 0 until count) {
                val newMessage = ZangiMessage()
                newMessage.configure(sortedMessages[index])
                Log.i(TAG, "MG:msgId = " + newMessage.msgId + " time = " + newMessage.time)

                // items of a locked batch get no seen/delivery answer
                if (message.messageType != MessageType.transport_locked) {
                    getSeenDeliveryPending(newMessage)?.let { pending ->
                        if (sortedMessages.size == 1) {
                            pendingQueue.addMessageToQueue(pending)
                        } else {
                            pendings.add(pending)
                        }
                    }
                }

                // Only the last item may alert. For three items: silent, silent, not silent; a
                // single item is never silent.
                newMessage.isSilent = if (sortedMessages.size == 1) false else index != sortedMessages.size - 1
                newMessage.isIncoming = true
                if (newMessage.messageType == MessageType.transport_locked) {
                    // A nested locked batch is handled recursively, and its own items get no
                    // answers because that batch is locked.
                    _onBatchRecive(newMessage)
                } else {
                    didReceiveMessage(newMessage)
                }
            }

            if (statuses != null) {
                for (item: SignalingStatus in statuses) {
                    // Statuses are matched by the strings "seen" and "delivered"; any other value
                    // is ignored.
                    if (item.status == "seen") {
                        if (isSeenOn) {
                            seen(item, false)
                        } else {
                            delivery(item, false)
                        }
                    } else if (item.status == "delivered") {
                        delivery(item, false)
                    }
                }
            }

            if (pendings.size > 0) {
                pendingQueue.addMessagesToQueue(pendings)
            }

            MessagingServiceEncryption.apply {
                unlockBadMessages()
                sendAllBadMessages()
            }
        }
    }

    /**
     * Builds a status answer for the pending queue. The body carries the sender as "to", our
     * number as "from", the message id, "delivered" or "seen", the room name from groupId, and
     * isE2ESupport 1. The pending is keyed by the message id and forced. msgId, groupId and
     * userNumber must all be non-null.
     */
    fun createPendingForStatus(status: PendingMessageType, message: ZangiMessage): Pending {
        val time = System.currentTimeMillis()
        val body = HashMap<String, Any>()

        if (message.from == null) {
            // A null sender still yields a body, using a fixed placeholder as the recipient.
            body["to"] = "bug0000000000"
        } else {
            body["to"] = message.from!!
        }
        body["msgId"] = message.msgId!!
        if (status == PendingMessageType.delivery) {
            body["status"] = "delivered"
        } else {
            body["status"] = "seen"
        }
        body["roomName"] = message.groupId()!!
        body["from"] = AppUserManager.userNumber!!
        body["isE2ESupport"] = 1

        return Pending(body, time, message.msgId!!, true, status)
    }

    /**
     * Runs a received message through filters in order. Network and service notices, crypt
     * messages and edits or deletes are consumed first. Then conference events, unknown-group
     * leaves and part re-upload requests stop here, while file parts are rewritten to their
     * original id and go on. Anything left reaches messageRecived, and it is added to the
     * notification list when the service asks for it.
     */
    private fun didReceiveMessage(message: ZangiMessage) {
        Log.i(TAG, "didReceiveMessage messagID = " + message.msgId)
        if (isNetwokAndServices(message) || MessagingServiceEncryption.isCryptMessage(message) || isEditOrDeleteMessage(message)) {
            return
        }

        if (!isAddMessage(message) || isPartMessage(message)) {
            return
        }

        if (message.messageType == MessageType.notification) {
            SystemMessageProfileModul.getSystemMessageProfile(message)
        }
        // Our own one-to-one messages from another device are stored as outgoing and acknowledged
        // here, then stop. Group ones continue below and also reach messageRecived.
        if (message.isMyMessageFromOtherDevice) {
            handleMyMessageFromMyOtherDevice(message)
            if (!message.isGroup) {
                ProjectWrapper.sendDeliveryForMyMessageFromOtherDevice(message.msgId)
                return
            }
        }

        checkNumberProfile(message)
        if (message.rel != null) {
            // The thumbnail is built after a short globalDelay of 10 and uses the view id
            // PlatformMessagingService reports at that point.
            globalDelay({
                val messageViewId = PlatformMessagingService.getMessageViewId();
                ZangiFileManager.createThumbFromFullPath(message.chat, messageViewId, message.filePath)
            }, 10)
        }

        val isNeedHandling = messagingService?.messageRecived(message) ?: false
        if (isNeedHandling) {
            notificationMessagesList.add(message)
        }
    }

    /**
     * A message with a non-empty rel is a file-transfer part of the message rel. A cancel or
     * failure status cancels the transfer unless the stored message already failed or finished.
     * Otherwise the part is added, or a re-upload is started when a peer names a part of our own
     * outgoing file. Only the re-upload returns true and stops processing; other parts take the
     * original id so later steps treat them as that file message.
     */
    private fun isPartMessage(message: ZangiMessage): Boolean {
        if (message.rel != null && message.rel != "") {
            Log.i(TAG, "part -> transfer message " + message.msgId)
            val engine = ZangiEngine.getInstance()
            val dbMessage = engine.storageService.getMessageById(message.rel)
            val signalingMessage = SignalingPartMessage()
            signalingMessage.configure(message)

            if (message.transferStatus == MessageTransferStatus.transferCancel || message.transferStatus == MessageTransferStatus.transferFailed || message.transferStatus == MessageTransferStatus.transferFaildByEncryption) {
                if (dbMessage?.transferStatus != MessageTransferStatus.transferFailed && dbMessage?.transferStatus != MessageTransferStatus.transferDone) {
                    FileTransferManager.cancelTransfer(message.rel!!, MessageTransferStatus.transferCancel)
                }
            } else {
                // A re-upload request has a stored message that is ours (not incoming, not from
                // another device) and a numeric msg, the part number. Example: msg "3" re-uploads
                // part 3.
                if (!(dbMessage != null && !dbMessage.isIncoming && !dbMessage.isMyMessageFromOtherDevice && message.msg?.toIntOrNull() != null)) {
                    if (dbMessage?.transferStatus != MessageTransferStatus.transferDone) {
                        // A stored message whose size is still 0 gets the size from the part,
                        // which must be numeric.
                        if (dbMessage != null && dbMessage.fileSize == 0L) {
                            dbMessage.fileSize = java.lang.Long.parseLong(signalingMessage.fileSize)
                        }
                        FileTransferManager.addPart(signalingMessage)
                    }
                } else {
                    signalingMessage.partNumber = Integer.parseInt(message.msg!!)
                    FileTransferManager.reUploadPart(signalingMessage)
                    return true
                }
            }
            message.msgId = message.rel!!
            message.rel = null
        }

        return false
    }

    /**
     * Consumes delete and edit messages that carry rel. A delete whose target is stored and has a
     * conversation, and is not already deleted, removes the target's file and thumbnail and turns
     * it into a delete message with the new msgInfo and empty text. The presenter, chat,
     * conversation and notifications are then updated. True is returned for every delete with rel,
     * even a missing target, so none is shown as a message.
     */
    private fun isEditOrDeleteMessage(message: ZangiMessage): Boolean {
        if (message.rel != null) {
            if (message.messageType == MessageType.delete) {
                val dbMessage = storageService?.getMessageById(message.rel)
                if (dbMessage != null) {
                    val conversationItem = storageService?.getConversationItemByChat(dbMessage.chat)
                    if (conversationItem != null) {
                        if (MessageType.delete == dbMessage.messageType) {
                            return true
                        }
                        if (dbMessage.isFileMessage()) {
                            val path = PathManager.getMessagePath(dbMessage)
                            val file = File(path)
                            if (file.exists()) {
                                file.delete()
                            }
                            val thumbFile = File(dbMessage.getThumbPath())
                            if (thumbFile.exists()) {
                                thumbFile.delete()
                            }
                        }
                        dbMessage.messageType = MessageType.delete
                        dbMessage.msgInfo = message.msgInfo
                        dbMessage.msg = ""
                        storageService?.updateMessage(dbMessage)
                        if (messagingService?.presenter != null) {
                            messagingService?.presenter?.messageDeleted(dbMessage.msgId ?: "")
                        }
                        // The last message is read after the update; if it is the deleted one, the
                        // chat and the conversation's last message are refreshed to show the
                        // deletion.
                        var msg = storageService?.getLastMessage(conversationItem.conversationJid)

                        if (msg != null && msg.msgId == message.rel) {
                            messagingService?.updateChat(msg, msg.chat)
                            storageService?.setConversationLastMessage(conversationItem, msg, null)
                        }

                        deletedMessagesList.add(message)

                        messagingService?.updateDeleteMessageNotificationWhenExist(message)
                    }
                }

                return true
            }
            if (message.messageType == MessageType.edit) {
                // recivedEditMessage returns true on every path, so an edit is always consumed
                // here, even when it is not applied.
                val isEdited = recivedEditMessage(message)
                messagingService?.updateEditedMessageNotificationWhenExist(message)
                return isEdited
            }
        }
        return false
    }

    /**
     * Applies an edit to the stored message rel. Missing targets and edit ids seen before are
     * skipped. When the target is an incoming one-to-one message that was readable and the edit
     * has a key, the new text is decrypted first. If that fails, the chat's key is deleted unless
     * the edit came from a push, a bad-message report is sent for the target, and the text stays
     * unchanged.
     */
    private fun recivedEditMessage(message: ZangiMessage): Boolean {
        if (message.rel == null) {
            return true
        }

        var msgText = message.msg ?: ""
        val dbMessage = storageService?.getMessageById(message.rel)
        if (dbMessage == null) {
            Log.i(TAG, "can't find edited message " + message.msgId)
            return true
        }

        if (MessagingService.alreadEditedMessageIds.contains(message.msgId)) {
            Log.i(TAG, "message already edited " + message.msgId)
            return true
        }

        // The id is recorded before decryption, so the same edit is not retried after a failure.
        MessagingService.alreadEditedMessageIds.add(message.msgId!!)

        if (dbMessage.isIncoming && message.isExistKey == 1 && dbMessage.messageType != MessageType.crypt && dbMessage.msgInfo != BAD_MESSAGE && !message.isGroup) {
            var isSuccess = false
            // An empty edit text leaves isSuccess false and is handled as a failed decryption.
            if (msgText != "") {
                val data = TreeMap<MessageField, Any>()
                data[MessageField.A_MSG_TEXT] = msgText

                val decrypted = CryptManager.decrypt(message.msgId ?: "", dbMessage.chat ?: "", data, message.isExistKey, message.isReset)
                if (decrypted != null) {
                    msgText = decrypted[MessageField.A_MSG_TEXT] as? String ?: ""
                    isSuccess = true
                } else {
                    if (!message.isGeneratedFromPush) {
                        CryptManager.deleteSecurityKey(message.chat)
                    }
                    isSuccess = false
                }
            }
            if (!isSuccess) {
                MessagingServiceEncryption.sendCryptMessage(getBadModel(dbMessage))
                return true
            }
        }
        messagingService?.editMessage(dbMessage, msgText)
        return true
    }

    /**
     * Builds a bad-message report addressed to the message's conversation; it needs the
     * conversation and msgId to be non-null.
     */
    private fun getBadModel(message: ZangiMessage): BadMessageBean {
        val badMessageBean = BadMessageBean()
        badMessageBean.to = message.conversation!!.conversationJid
        badMessageBean.email = message.email ?: ""
        badMessageBean.msgId = message.msgId!!
        return badMessageBean
    }

    /**
     * Consumes virtual-network and service notices. For join and update, msgInfo is first read as
     * an error; INVALID_NETWORK or NETWORK_BLOCKED stops with no change. Otherwise the same JSON
     * is read as the network, stored, posted to observers and used to rename recent calls. The
     * post happens even when nothing parsed, clearing observers. Leave, kick and delete wipe
     * stored networks, and kick and delete also show an alert.
     */
    private fun isNetwokAndServices(message: ZangiMessage?): Boolean {
        if (message == null) {
            return false
        }
        if (message.messageType == MessageType.network_join || message.messageType == MessageType.network_update) {
            var networkError: VirtualNetworkErrorMSG? = null
            val msgInfo = message.msgInfo

            if (msgInfo != null && msgInfo.isNotEmpty()) {
                val type: Type = object : com.google.gson.reflect.TypeToken<VirtualNetworkErrorMSG>() {}.type
                networkError = Gson().fromJson(msgInfo, type)
            }
            if (networkError != null && networkError.error) {
                if (networkError.errorMessage != null && (networkError.errorMessage == "INVALID_NETWORK" || networkError.errorMessage == "NETWORK_BLOCKED")) {
                    return true
                }
            }
            var virtualNetwork: VirtualNetwork? = null
            if (msgInfo != null && msgInfo.isNotEmpty()) {
                val type: Type = object : com.google.gson.reflect.TypeToken<VirtualNetwork>() {}.type
                virtualNetwork = Gson().fromJson(msgInfo, type)
            }

            if (virtualNetwork != null) {
                storageService?.insertVirtualNetwork(virtualNetwork)
            }
            VirtualNetworkManager.getVirtualNetworkData().postValue(virtualNetwork)
            if (virtualNetwork != null) {
                val engine = ZangiEngine.getInstance()
                engine.storageService.updateRecentCallNameByNetworkId(virtualNetwork.networkId, virtualNetwork.callName)
            }
            return true
        } else if (message.messageType == MessageType.network_leave) {
            storageService?.deleteAllVirtualNetwork()
            VirtualNetworkManager.getVirtualNetworkData().postValue(null)
            return true
        } else if (message.messageType == MessageType.network_kick || message.messageType == MessageType.network_delete) {
            storageService?.deleteAllVirtualNetwork()
            VirtualNetworkManager.getVirtualNetworkData().postValue(null)
            messagingService?.conversationManager?.showNetworkChangeAlert()
            return true
        } else if (message.messageType == MessageType.join_service || message.messageType == MessageType.remove_service) {
            // Service join and removal notices are consumed without any action.
            return true
        }

        return false
    }

    /**
     * Handles group-call messages and returns true for every call type, so they are not shown as
     * chat messages; start_group_call returns whatever processConferenceIns reports. Ringing,
     * join, leave and decline only reach ConferenceManager when sender and msgInfo are present,
     * but leave and decline call processConferenceIns either way. Any other type returns false.
     */
    private fun isAddMessageConference(message: ZangiMessage): Boolean {
        when (message.messageType) {
            MessageType.start_group_call -> {
                Log.i("ssssssssssssssssssss", "ROOM_CALL_START __________" + message)
                return messagingService?.processConferenceIns(message, 39) ?: false
            }
            MessageType.ringing_group_call -> {
                if (message.from != null && message.msgInfo != null) {
                    Log.i("ssssssssssssssssssss", "ROOM_CALL_RINGING____________ " + message.from)
                    ConferenceManager.roomCallRinging(message)
                }
            }
            MessageType.join_group_call -> {
                if (message.from != null && message.msgInfo != null) {
                    ConferenceManager.roomCallJoin(message)
                    messagingService?.processConferenceIns(message, 41)
                }
                Log.i("ssssssssssssssssssss", "ROOM_CALL_JOIN ___________" + message)
            }
            MessageType.leave_group_call -> {
                if (message.from != null && message.msgInfo != null) {
                    ConferenceManager.roomCallLeave(message)
                }
                messagingService?.processConferenceIns(message, 42)
                Log.i("ssssssssssssssssssss", "ROOM_CALL_LEAVE _________ " + message.from)
            }
            MessageType.decline_group_call -> {
                if (message.from != null && message.msgInfo != null) {
                    ConferenceManager.roomCallDecline(message)
                }
                messagingService?.processConferenceIns(message, 43)
                Log.i("ssssssssssssssssssss", "ROOM_CALL_DECLINE _________" + message.from)
            }
            MessageType.end_group_call -> {
                ConferenceManager.roomCallEnd(message)
                messagingService?.processConferenceIns(message, 44)
                Log.i("ssssssssssssssssssss", "ROOM_CALL_END _________" + message)
            }
            MessageType.video_group_call -> {
                Log.i("ssssssssssssssssssss", "ROOM_CALL_VIDEO" + message.from)
            }
            MessageType.current_members_group_call -> {
                Log.i("ssssssssssssssssssss", "ROOM_CALL_CURRENT_MEMBERS _______ " + message)
                ConferenceManager.changeOrCreateCurrentMembersInConference(message)
            }
            MessageType.mute_group_call -> {
                Log.i("ssssssssssssssssssss", "ROOM_CALL_MUTE __________" + message)
                ConferenceManager.handleMuteEvent(message)
            }
            MessageType.hold_group_call -> {
                Log.i("ssssssssssssssssssss", "ROOM_CALL_HOLD __________" + message)
                ConferenceManager.handleHoldEvent(message)
            }
            MessageType.initiator_group_call -> {
                ConferenceManager.roomCallChangeInitiator(message)
                Log.i("ssssssssssssssssssss", "ROOM_CALL_CHANGE_INITIATOR __________" + message.from)
            }
            else -> return false
        }
        return true
    }

    /**
     * Decides whether a message goes on to the chat. Group-call messages never do. One-to-one
     * messages always do. Group messages need a sender, and a leave in a group with no stored
     * conversation is dropped.
     */
    private fun isAddMessage(message: ZangiMessage): Boolean {
        if (isAddMessageConference(message)) {
            return false
        }
        if (!message.isGroup) {
            return true
        }

        val jid = message.chat

        if (message.from == null) {
            return false
        }

        var conversation = storageService?.getConversationItemByChat(jid)
        if (message.messageType == MessageType.leave && conversation == null) {
            return false
        }

        return true
    }

    /**
     * Null is ignored; the queue decides how lock messages are ordered and sent.
     */
    fun sendLockMessage(pending: Pending?) {
        if (pending == null) {
            return
        }

        pendingQueue.addLockMessageToQueue(pending)
    }

    fun removeMessagesFromQueue() {
        pendingQueue.removeMessagesFromQueue()
    }

    /**
     * Clears the cached seen setting so the next check reads storage again, for use after the
     * setting changes.
     */
    fun ressetSeenOnBool() {
        _isSeenOn = null
    }

    fun getMessagingService(): ZangiMessagingService? {
        return messagingService
    }

    fun setMessagingService(messagingService: ZangiMessagingService?) {
        MessagingService.messagingService = messagingService
    }

    /**
     * Like onMessageRecive for one plain message, but always silent and with no seen or delivery
     * answer. It is dropped whenever keys have not been sent and encryption is on, whether or not
     * the message has a key.
     */
    fun createSingleMessage(it: SignalingMessage?, messageData: ByteArray?) {
        if (it == null) {
            return
        }
        val message = ZangiMessage()
        message.configure(it)
        message.byteData = messageData
        message.isSilent = true

        if (!CryptManager.isSentKeysToServer() && Constants.IS_ENCRYPTION) {
            return
        }

        synchronized(this) {
            didReceiveMessage(message)
        }

        messagingService?.showNotifications(notificationMessagesList, deletedMessagesList)
    }

    /**
     * Saves the message without touching conversation data, then refreshes the chat view.
     */
    fun updateMessageWithountConversationAndNotifyView(message: ZangiMessage?) {
        if (message == null) {
            return
        }
        val instance = ZangiEngine.getInstance()
        instance.storageService.updateMessageWithOutConversationInformation(message)
        messagingService?.updateChat(message, message.chat)
    }

    /**
     * Saves the message with conversation data, then refreshes the chat view.
     */
    fun updateMessageAndNotifyView(message: ZangiMessage?) {
        if (message == null) {
            return
        }
        val instance = ZangiEngine.getInstance()
        instance.storageService.updateMessage(message)
        messagingService?.updateChat(message, message.chat)
    }

    fun saveGif(giphyResult: GiphyResult) {
        // The time is taken before the download starts and passed to the listener.
        val time = System.currentTimeMillis()
        // SaveGifListener keeps the GIF and its thumbnail once both are saved.
        GiphyUtils.getGifFile(giphyResult.id, giphyResult.urlGif, SaveGifListener(giphyResult, time))
    }

    /**
     * Encrypts an outgoing message and stores it. A null message, a crypt message or disabled
     * encryption skips both encryption and storage and passes the message to the callback
     * unchanged. Otherwise each non-empty text, info, remote path, file and thumbnail goes into a
     * map keyed by MessageField; the file is read whole into memory. The message is stored as
     * ENCRYPTED on success or UNdECRYPTED on failure, before the callback runs.
     */
    fun encryptMessage(message: ZangiMessage?, file: File?, msgText: String?, msgInfo: String?, remotePath: String?, thumb: ByteArray?, callback: ((ZangiMessage?) -> Unit)? = null) {
        if (message == null || message.messageType == MessageType.crypt) {
            callback?.let { it(message) }
            return
        }
        if (!Constants.IS_ENCRYPTION) {
            callback?.let { it(message) }
            return
        }
        val data = TreeMap<MessageField, Any>()

        if (msgText != null && msgText != "") {
            data[MessageField.A_MSG_TEXT] = msgText
        }
        if (msgInfo != null && msgInfo != "") {
            data[MessageField.C_MSG_INFO] = msgInfo
        }
        if (remotePath != null && remotePath != "") {
            data[MessageField.D_FILE_MSG_REMOTE_PATH] = remotePath
        }

        if (file != null) {
            val byteArray = Utils.getByte(file.absolutePath)
            if (byteArray != null) {
                data[MessageField.E_FILE] = byteArray
            }
        }

        if (thumb != null) {
            data[MessageField.B_MSG_THUMB] = thumb
        }

        // Encryption is keyed by msgId, which must not be null, and by the number taken from the
        // recipient jid.
        CryptManager.encrypt(false, message.msgId!!, ZangiEngineUtils.getNumberFromJid(message.to), data, fun(isSuccess: Boolean, data: TreeMap<MessageField, Any>?) {
            if (isSuccess && data != null) {
                Log.i(TAG, "set data fields encryptMessage = " + message.encryptMessage)
                if (message.encryptMessage != null) {
                    message.msg = ""
                }
                if (data.containsKey(MessageField.A_MSG_TEXT)) {
                    message.encryptMessage = data[MessageField.A_MSG_TEXT] as String
                }

                if (data.containsKey(MessageField.C_MSG_INFO)) {
                    message.encryptMessageInfo = data[MessageField.C_MSG_INFO] as String
                }

                if (data.containsKey(MessageField.D_FILE_MSG_REMOTE_PATH)) {
                    message.encryptFileRemotePath = data[MessageField.D_FILE_MSG_REMOTE_PATH] as String
                }

                if (data.containsKey(MessageField.B_MSG_THUMB)) {
                    message.byteData = data[MessageField.B_MSG_THUMB] as ByteArray
                }

                // Once an encrypted info exists, the plain msgInfo is cleared so only the
                // encrypted form is stored.
                if (message.encryptMessageInfo != null) {
                    message.msgInfo = ""
                }
                storeOutgoingMessage(message, CryptType.ENCRYPTED)
            } else {
                storeOutgoingMessage(message, CryptType.UNdECRYPTED)
            }

            callback?.let { it(message) }
        })
    }

    /**
     * The newest count messages of the conversation, read from storage for its history.
     */
    fun getConversationMessageItems(count: Int, conversation: Conversation): MutableList<ZangiMessage?> {
        // Reads from offset 0; a null storage service gives an empty list.
        return storageService?.getMessages(conversation.conversationJid, count, 0)?.toMutableList() ?: ArrayList()
    }

    /**
     * The key is appended to TEMP_DIR with no separator added, so TEMP_DIR must end with one for
     * the result to be a path inside it.
     */
    fun getEncryptFileDir(key: String): String {
        return PathManager.TEMP_DIR + key
    }

    /**
     * Removes a saved GIF. Its files are deleted only when no stored message has the GIF id in
     * extra, so GIFs already used in chats keep their files. The record is always deleted and the
     * bottom sheet is told to refresh. Nothing happens while storage is null.
     */
    fun deleteGif(giphyResult: GiphyResult) {
        if (storageService != null) {
            val message = storageService!!.getMessageByExtra(giphyResult.id)
            if (message == null) {
                deleteGifFileFromDirectory(giphyResult.id!!, true)
            }
            storageService?.deleteGifById(giphyResult.id)
            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.UPDATE_BOTTOM_SHEET_GIF_STATE, "");
        }
    }

    /**
     * Deletes the GIF file when one exists, and its thumbnail only when isAvailability is true.
     */
    fun deleteGifFileFromDirectory(imageId: String, isAvailability: Boolean) {
        if (ZangiFileUtils.getGiphyFileStatus(imageId) != null) {
            ZangiFileUtils.getGiphyFileStatus(imageId)!!.delete()
        }
        if (ZangiFileUtils.getGiphyThumbStatus(imageId) != null && isAvailability) {
            ZangiFileUtils.getGiphyThumbStatus(imageId)!!.delete()
        }
    }

    /**
     * Created on first use from the context, which must be set by then.
     */
    internal fun getGiphyDao(): GiphyDao {
        if (_giphyDao == null) {
            _giphyDao = GiphyDao(context?.get()!!)
        }
        return _giphyDao!!
    }

    fun getUserName(): String? {
        return configurationService?.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", "")
    }

    fun isPendingExist(messageId: String): Boolean {
        return pendingQueue.isPendingExist(messageId)
    }

    fun getConfigurationService(): IZangiConfigurationService? {
        return configurationService
    }

    fun setConfigurationService(configurationService: IZangiConfigurationService?) {
        MessagingService.configurationService = configurationService
    }

    fun getStorageService(): IStorageService? {
        return storageService
    }

    fun setStorageService(storageService: IStorageService?) {
        MessagingService.storageService = storageService
    }

    fun getContext(): WeakReference<Context>? {
        return context
    }

    fun setContext(context: WeakReference<Context>?) {
        MessagingService.context = context
    }

    fun getPendingQueue(): PendingQueue {
        return pendingQueue
    }

    fun get_isLogIn(): Boolean? {
        return _isLogIn
    }

    fun set_isLogIn(value: Boolean?) {
        _isLogIn = value
    }

    /**
     * Finds the calculation object for the message and changes its displayed status; without one,
     * nothing happens.
     */
    fun updateView(messageId: String, messageStatus: MessageStatus) {
        val calculation = MessageCalculation.getCalculationObject(messageId, null, true)
        calculation?.status?.changeMessageStatus(messageStatus)
    }

    /**
     * Queues a seen answer for one stored message on a background thread. Since seen display is on
     * here, checkMessageSeen returns either a seen pending or null, for example when the
     * conversation is closed.
     */
    fun sendSeen(msgId: String) {
        if (!isSeenOn) {
            return
        }
        asyncThread {
            val message = storageService?.getMessageById(msgId)
            if (message != null) {
                val pending = checkMessageSeen(message)

                if (pending != null) {
                    addMessageToQueue(pending)
                }
            }
        }
    }

    /**
     * Checks every unread message of the chat on a background thread and queues all seen answers
     * in one call.
     */
    fun sendSeens(uid: String) {
        if (!isSeenOn) {
            return
        }
        asyncThread {
            val messages = storageService?.getUnreadMessages(uid)
            var pendings = java.util.ArrayList<Pending>()

            messages?.forEach {
                val pending = checkMessageSeen(it)
                if (pending != null) {
                    pendings.add(pending)
                }
            }

            addMessagesToQueue(pendings)
        }
    }

    /**
     * Asks the queue to load and resend pending entries from its database.
     */
    fun resend() {
        pendingQueue.forceResendFromDb()
    }

    /**
     * An empty list is ignored; otherwise all entries are queued in one call.
     */
    fun send(data: java.util.ArrayList<Pending>) {
        if (data.size == 0) {
            return
        }
        pendingQueue.addMessagesToQueue(data)
    }

    /**
     * Takes the id and time from the map itself; a missing time becomes 0, which the next overload
     * turns into now.
     */
    fun send(map: HashMap<String, Any>?, force: Boolean) {
        if (map == null) {
            return
        }
        val msgId = map["msgId"] as? String
        val time = map["time"] as Long?
        send(map, msgId, time ?: 0L, force)
    }

    /**
     * Queues an outgoing message as a message-type pending with PendingType none; a null map or id
     * is ignored.
     */
    fun send(map: HashMap<String, Any>?, msgId: String?, time: Long, force: Boolean) {
        if (map != null && msgId != null) {
            // a non-positive time means "now"
            val pendingTime = if (time <= 0L) System.currentTimeMillis() else time
            val pending = Pending(map, pendingTime, msgId, force, PendingMessageType.message, PendingType.none)
            pendingQueue.addMessageToQueue(pending)
        }
    }

    /**
     * Sends the part as a JSON string straight to the native layer, without the pending queue.
     */
    fun sendPartMessage(dict: HashMap<String, Any>) {
        ProjectWrapper.sendPartMessage(Json.jsonString(dict))
    }

    fun requestUsersOnlineStatuses(numbers: ArrayList<String>) {
        if (numbers.size == 0) {
            Log.e(TAG, "numbers count is 0")
            return
        }
        // numbers joined with ';'
        var numbersString = ""
        // Empty entries are skipped: ["a", "", "b"] gives "a;b".
        for (number in numbers) {
            if (number != "") {
                if (numbersString == "") {
                    numbersString = number
                    continue
                }
                numbersString = numbersString + ";" + number
            }
        }
        Log.i(TAG, numbersString)
        // The request is sent on a background thread and only while registration reports a
        // connection; otherwise it is dropped.
        if (RegistrationService.isConnected()) {
            asyncThread {
                ProjectWrapper.sendStatusNumberList(numbersString)
            }
        }
    }

    /**
     * Adds one to the conversation's unread count in memory. Group-call messages with a value
     * above start_group_call up to and including end_group_call, messages already seen, and a null
     * conversation leave it unchanged.
     */
    fun setConversationUnreadMessagesCount(message: ZangiMessage, conversation: Conversation?) {
        if (message.messageType.value > MessageType.start_group_call.value && message.messageType.value <= MessageType.end_group_call.value) {
            return
        }
        if (message.status == MessageStatus.seen) {
            return
        }
        if (conversation == null) {
            return
        }
        conversation.unreadMsgCount = conversation.unreadMsgCount + 1
    }
}
