/*
 * Keeps the state of one group call at a time and drives it from three sides. The user's actions
 * (start, join, mute, hold, host change, adding or cancelling members) update the local maps and
 * send commands, some through the pending queue and some straight through ProjectWrapper. Members'
 * call messages (roomCall…) and server events (groupCallEvent…) feed the same maps through
 * changeMemberCallStatus, setStreamIds and the mute map. Screen updates go through ui. callEnded
 * resets the call when an end message names the current room or none.
 */
package com.zalrebex.project.core.managers

import android.os.Looper
import com.google.gson.Gson
import com.zalrebex.project.MainApplication
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.Pending.Pending
import com.zalrebex.project.core.Pending.PendingMessageType
import com.zalrebex.project.core.Pending.PendingType
import com.zalrebex.project.core.Signaling.SignalingMessageFromConference
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.model.sms.ZangiGroup
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.MessagingService
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.wrapper.ProjectWrapper
import java.lang.ref.WeakReference

/**
 * The group (conference) call in progress: its room, initiator, members with their call states,
 * stream ids and mutes. Commands go to the server through the pending queue; its answers and the
 * members' call messages update the state and the call screen's listener.
 */
object ConferenceManager {
    private const val TAG = "ConferenceManager"

    enum class ErrorScreenType {
        NONE,
        CALL_EXIST,
        CALL_INVALID,
        CALL_NOT_EXIST,
        NOT_ALLOWED
    }

    var roomName: String? = null
    var callInitiator: String? = null
    /**
     * Keyed by member jid. It is null until a call starts or a member's status first arrives, and
     * goes back to null when the call ends.
     */
    var callMembersMap: HashMap<String, ChatMember>? = null
    var participantMuteMap: HashMap<String, String>? = null
    /**
     * Maps a server stream id to a member number and is filled by setStreamIds. It is cleared in
     * place and never replaced, so references to it stay valid.
     */
    val membersIdsMap = HashMap<Int, String>()

    /**
     * Holds the last call state set for each jid, so a call screen opened later can read it with
     * checkUiEvent. It is guarded by its own lock because server handlers write it on worker
     * threads.
     */
    private val uiEvents = HashMap<String, ChatMember.CallState>()
    private var uiListener: WeakReference<ConferenceCallUiListener>? = null
    /** A group made for a call; the call starts once the server has created it. */
    private var callAfterCreateGroupUid: String? = null

    val isInitiateByMy: Boolean
        get() = callInitiator != null && callInitiator == ZangiEngineUtils.getCurrentRegisteredUserId()

    /** Calls the call screen's listener on the main thread: the server's events come on worker threads. */
    private fun ui(call: ConferenceCallUiListener.() -> Unit) {
        // The listener is read again inside the posted block, so a listener removed or collected
        // before the post runs is not called.
        if (Looper.myLooper() == Looper.getMainLooper()) uiListener?.get()?.call()
        else MainApplication.mainHandler.post { uiListener?.get()?.call() }
    }

    fun setUiListener(listener: WeakReference<ConferenceCallUiListener>) {
        uiListener = listener
    }

    fun removeUiListener() {
        uiListener = null
    }

    fun checkUiEvent(jid: String?): ChatMember.CallState? = synchronized(uiEvents) { uiEvents[jid] }

    fun removeUiEvent(jid: String?) {
        synchronized(uiEvents) { uiEvents.remove(jid) }
    }

    /**
     * Stamps the body with its msgId and queues it as a setting Pending; the caller's map is
     * changed in place.
     */
    private fun sendCommand(type: PendingMessageType, body: HashMap<String, Any>) {
        val msgId = "msgId${System.currentTimeMillis()}"
        body["msgId"] = msgId
        MessagingService.addMessageToQueue(Pending(body, System.currentTimeMillis(), msgId, true, type, PendingType.setting))
    }

    /**
     * Takes the text after the first slash: "conf/r1" gives "r1". With no slash, indexOf is -1, so
     * the whole string is kept.
     */
    private fun roomOf(dialNumber: String?): String? = dialNumber?.substring(dialNumber.indexOf("/") + 1)

    /**
     * Starts a call in the group; the server calls back, and that call is taken as the user's own.
     */
    fun startCall(group: ZangiGroup, isVideo: Boolean) {
        // Members without a jid are left out. If the user is not among the group's actual members,
        // no entry is marked IN_CALL.
        val members = HashMap<String, ChatMember>()
        for (member in group.actualMembers) {
            member.memberJid?.let { members[it] = ChatMember(it, member.memberType) }
        }
        val me = ZangiEngineUtils.getCurrentRegisteredUserId()
        members[me]?.callState = ChatMember.CallState.IN_CALL
        callMembersMap = members
        participantMuteMap = HashMap()
        membersIdsMap.clear()
        roomName = group.filedUid
        callInitiator = me
        callAfterCreateGroupUid = null // a call started otherwise replaces the one waiting for its group
        ProjectWrapper.sendCreateConference(group.filedUid, isVideo)
    }

    fun joinCall(groupUid: String?, callId: String?) {
        if (groupUid == null) return
        roomName = groupUid
        checkCallExist(groupUid, callId)
        ProjectWrapper.sendCreateConference(groupUid, false)
    }

    fun getGroupNameByContactsNumber(numbers: Collection<ContactNumber>): String {
        // Each name is getNumberName of the full number, else the plain number, else empty. Two
        // numbers give "A, B"; an empty collection gives "".
        return numbers.joinToString(", ") { number ->
            number.fullNumber?.let { ContactNumber.getNumberName(it, number.email) } ?: number.number ?: ""
        }
    }

    fun createGroupNameByChatMembers(members: List<ChatMember>): String {
        return members.joinToString(", ") { member ->
            member.memberJid?.let { ContactNumber.getNumberName(it, member.memberEmail) } ?: ""
        }
    }

    /**
     * Makes a group of the numbers, as the group screens do, and starts a call in it once the
     * server has created it.
     */
    fun createGroup(numbers: List<ContactNumber>, name: String) {
        val storage = ZangiEngine.getInstance().storageService
        val group = ZangiGroup()
        group.createGroupChat(numbers, name, "")
        // Without a conversation no group is sent and no call is waited for.
        val conversation = storage.createOrGetConversationForGroup(group.filedUid) ?: return
        // The new group takes the id of the group already stored under this uid, and each member
        // gets that id too before the group table is written.
        group.filedId = conversation.zangiGroup?.filedId
        for (member in group.allMembers) {
            member.groupId = group.filedId
        }
        storage.updatetGroupTable(group)
        conversation.zangiGroup = group
        conversation.lastUpdateDate = System.currentTimeMillis()
        conversation.setGroup(true)
        storage.updateConversation(conversation)
        // Recorded before the create request goes out, so checkConferenceCallId can match the uid
        // whenever it is called for this group.
        callAfterCreateGroupUid = group.filedUid
        ZangiEngine.getInstance().messagingService.sendCreateGroup(conversation)
    }

    /**
     * A group has been created or refreshed: a call waiting for it starts, else the server is
     * asked whether a call goes on in it.
     */
    fun checkConferenceCallId(group: ZangiGroup?) {
        val uid = group?.filedUid ?: return
        if (uid == callAfterCreateGroupUid) {
            // Cleared before startCall, so a later refresh of the same group is only checked and
            // does not start a second call. The call starts as audio.
            callAfterCreateGroupUid = null
            startCall(group, false)
        } else {
            checkCallExist(uid, null)
        }
    }

    fun checkGroupExist(message: ZangiMessage?, group: ZangiGroup?) {
        val uid = group?.filedUid ?: message?.chat ?: return
        checkCallExist(uid, null)
    }

    fun checkRecentUpdate(group: ZangiGroup?) {
        val id = group?.filedId ?: return
        // The recent list is refreshed only when it already holds an entry for this group.
        if (ZangiEngine.getInstance().storageService.getRecentByGroupFieldId(id) != null) {
            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.UPDATE_RECENT_LIST, null)
        }
    }

    fun checkCallExist(groupUid: String?, callId: String?) {
        if (groupUid == null) return
        sendCommand(PendingMessageType.checkConferenceCallExist, hashMapOf("roomName" to groupUid, "callId" to (callId ?: "")))
    }

    fun holdUnholdConference(callId: String?, hold: Boolean, dialNumber: String?) {
        // The room is taken from dialNumber through roomOf, not from roomName.
        sendCommand(PendingMessageType.holdUnlholdInConference, hashMapOf("callId" to (callId ?: ""), "roomName" to (roomOf(dialNumber) ?: ""), "hold" to hold))
    }

    fun muteMember(callId: String?, mute: String, memberJid: String?) {
        if (memberJid == null) return
        // Stored before the server answers. While participantMuteMap is null, the local value is
        // dropped but the command still goes out.
        participantMuteMap?.put(memberJid, mute)
        sendCommand(PendingMessageType.muteMemberInConference, hashMapOf("callId" to (callId ?: ""), "roomName" to (roomName ?: ""), "number" to memberJid, "mute" to mute))
    }

    fun muteUnMuteAllMembers(callId: String?, mute: String) {
        // Nothing changes locally; the mute map changes only when a mute event is applied.
        sendCommand(PendingMessageType.muteUnMuteAllMembersInConference, hashMapOf("callId" to (callId ?: ""), "roomName" to (roomName ?: ""), "mute" to mute))
    }

    fun changeHost(callId: String?, memberJid: String?) {
        if (memberJid == null) return
        sendCommand(PendingMessageType.changeConferenceInitiator, hashMapOf("callId" to (callId ?: ""), "roomName" to (roomName ?: ""), "initiator" to memberJid))
    }

    fun cancelMember(memberJid: String?, callId: String?) {
        if (memberJid == null) return
        changeMemberCallStatus(memberJid, ChatMember.CallState.DECLINE)
        sendCommand(PendingMessageType.cancelMemberInConferenece, hashMapOf("callId" to (callId ?: ""), "roomName" to (roomName ?: ""), "number" to memberJid))
    }

    fun addMember(memberJid: String?, callId: String?) {
        memberJid?.let { addMembers(listOf(it), callId) }
    }

    fun addMembers(numbers: List<String>, callId: String?) {
        // Each number replaces any entry already kept for it. The request goes straight through
        // ProjectWrapper as JSON, not through the pending queue.
        val members = callMembersMap ?: HashMap<String, ChatMember>().also { callMembersMap = it }
        for (number in numbers) {
            members[number] = ChatMember(number, MemberRole.MEMBER)
        }
        ProjectWrapper.sendAddConfMember(Gson().toJson(hashMapOf("callId" to (callId ?: ""), "roomName" to (roomName ?: ""), "members" to numbers)))
        ui { inCallMembersChange() }
    }

    fun changeMemberCallStatus(memberJid: String?, state: ChatMember.CallState) {
        if (memberJid == null) return
        val members = callMembersMap ?: HashMap<String, ChatMember>().also { callMembersMap = it }
        // Unknown jids are added as MEMBER, so a status that arrives before the member list still
        // lands in the map.
        val member = members.getOrPut(memberJid) { ChatMember(memberJid, MemberRole.MEMBER) }
        member.callState = state
        // The state is kept for checkUiEvent as well as sent to the listener, which may be absent.
        synchronized(uiEvents) { uiEvents[memberJid] = state }
        ui { updateCallStatus(memberJid, state) }
    }

    private fun info(message: ZangiMessage?): ConferenceCallMessageInfo? {
        val json = message?.msgInfo ?: return null
        // Bad JSON is logged and yields null, so the handlers below skip whatever needs the info.
        return try {
            Gson().fromJson(json, ConferenceCallMessageInfo::class.java)
        } catch (e: Exception) {
            Log.e(TAG, "bad conference info " + e.message)
            null
        }
    }

    private fun setStreamIds(ids: List<MemberStreamId>?) {
        ids ?: return
        for (item in ids) {
            // Entries without an id or number are skipped, and a repeated id overwrites: {3, A}
            // then {3, B} leaves 3 mapped to B.
            val id = item.id ?: continue
            item.number?.let { membersIdsMap[id] = it }
        }
    }

    fun roomCallRinging(message: ZangiMessage) {
        changeMemberCallStatus(message.from, ChatMember.CallState.RINGING)
    }

    fun roomCallJoin(message: ZangiMessage) {
        setStreamIds(info(message)?.membersIds)
        changeMemberCallStatus(message.from, ChatMember.CallState.IN_CALL)
        // changeMemberCallStatus has already reported this member's state; this call also has the
        // screen redraw the whole member list.
        ui { inCallMembersChange() }
    }

    fun roomCallLeave(message: ZangiMessage) {
        changeMemberCallStatus(message.from, ChatMember.CallState.LEAVE)
        // Everyone's leave is recorded, but callLeave is called only for the user's own leave when
        // its info carries a callId.
        if (message.from == ZangiEngineUtils.getCurrentRegisteredUserId()) {
            info(message)?.callId?.let { ui { callLeave(it) } }
        }
    }

    fun roomCallDecline(message: ZangiMessage) {
        changeMemberCallStatus(message.from, ChatMember.CallState.DECLINE)
        if (message.from == ZangiEngineUtils.getCurrentRegisteredUserId()) {
            info(message)?.callId?.let { ui { callDecline(it) } }
        }
    }

    fun roomCallEnd(message: ZangiMessage) {
        // A message without a chat ends whatever call is kept; a message for another room is
        // ignored.
        if (message.chat == null || message.chat == roomName) callEnded()
    }

    private fun callEnded() {
        // On a worker thread, callEnd runs later, after the fields below are already cleared.
        // roomName stays set until the next call replaces it.
        ui { callEnd() }
        callMembersMap = null
        participantMuteMap = null
        callInitiator = null
        membersIdsMap.clear()
        synchronized(uiEvents) { uiEvents.clear() }
    }

    fun roomCallChangeInitiator(message: ZangiMessage) {
        // Falls back to the sender when the info is missing or has no initiator.
        callInitiator = info(message)?.initiator ?: message.from
        ui { inCallMembersChange() }
    }

    /**
     * The members the server reports in the call, each with its status, stream id and mute.
     */
    fun changeOrCreateCurrentMembersInConference(message: ZangiMessage) {
        val info = info(message) ?: return
        info.initiator?.let { callInitiator = it }
        setStreamIds(info.membersIds)
        info.participantMuteMap?.let { participantMuteMap = HashMap(it) }
        // Joined members are set to IN_CALL first, so a status for the same jid in
        // memberStatusMap, applied afterwards, wins.
        info.joinedMemberList?.forEach { changeMemberCallStatus(it, ChatMember.CallState.IN_CALL) }
        info.memberStatusMap?.forEach { (jid, status) ->
            ChatMember.CallState.values().firstOrNull { it.name.equals(status, true) }?.let { changeMemberCallStatus(jid, it) }
        }
        ui { inCallMembersChange() }
    }

    fun handleMuteEvent(message: ZangiMessage) {
        info(message)?.participantMuteMap?.forEach { (jid, mute) ->
            (participantMuteMap ?: HashMap<String, String>().also { participantMuteMap = it })[jid] = mute
            message.from?.let { ui { changeMute(jid, it) } }
        }
    }

    fun handleHoldEvent(message: ZangiMessage) {
        // Only the value 1 counts as held, and holds are not stored.
        info(message)?.participantHoldMap?.forEach { (jid, hold) -> ui { changeHold(jid, hold == 1) } }
    }

    private fun applyMutes(event: SignalingMessageFromConference?) {
        event?.participantMuteMap?.forEach { mut ->
            val number = mut.number ?: return@forEach
            val status = mut.status ?: return@forEach
            (participantMuteMap ?: HashMap<String, String>().also { participantMuteMap = it })[number] = status
            event.initiator?.let { ui { changeMute(number, it) } }
        }
    }

    private fun answered(event: SignalingMessageFromConference?) {
        event ?: return
        // Only the fields the event carries overwrite the kept ones.
        event.roomName?.let { roomName = it }
        event.initiator?.let { callInitiator = it }
        setStreamIds(event.membersIds)
        event.joinedMemberList?.forEach { changeMemberCallStatus(it, ChatMember.CallState.IN_CALL) }
    }

    fun groupCallEventMute(event: SignalingMessageFromConference?) = applyMutes(event)

    fun groupCallEventMuteAll(event: SignalingMessageFromConference?) = applyMutes(event)

    fun groupCallEventChangeInitiator(event: SignalingMessageFromConference?) {
        answered(event)
        ui { inCallMembersChange() }
    }

    fun groupCallEventCreate(event: SignalingMessageFromConference?) {
        answered(event)
        // A null event ends nothing. An isValid of 0 ends the call after its room and initiator
        // were taken.
        if (event?.isValid == 0) {
            Log.e(TAG, "conference create refused for ${event.roomName}")
            callEnded()
        }
    }

    fun groupCallEventJoin(event: SignalingMessageFromConference?) {
        answered(event)
        ui { inCallMembersChange() }
    }

    fun groupCallEventAdd(event: SignalingMessageFromConference?) {
        answered(event)
        ui { inCallMembersChange() }
    }

    /**
     * The answer to checkCallExist: the group's recents and screens are refreshed.
     */
    fun groupCallEventCheck(event: SignalingMessageFromConference?) {
        event ?: return
        // Nothing from the answer is stored here; only the log line and the recent-list refresh
        // follow.
        Log.i(TAG, "call in ${event.roomUid ?: event.roomName} exists = ${event.isCallExist}")
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.UPDATE_RECENT_LIST, null)
    }

    fun groupCallEventEnd(event: SignalingMessageFromConference?) {
        // Unlike roomCallEnd, a null event ends nothing; an event without a room ends any call.
        if (event != null && (event.roomName == null || event.roomName == roomName)) callEnded()
    }
}
