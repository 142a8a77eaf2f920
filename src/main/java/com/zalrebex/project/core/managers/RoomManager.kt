/*
 * Tracks group-settings requests (role changes, configuration, leave, delete) sent to the
 * messaging service and reports their outcome to registered RoomModel listeners. Each send method
 * builds a JSON message with a random id. If RegistrationService reports a connection, it sends
 * the message and records a RoomManagerRequest under the room jid; when offline it reports failure
 * at once instead. response() matches a reply to its request id, removes the request and notifies
 * the models, while a 2-second timer expires requests older than 45 seconds as failures. The
 * requests map, models list and timer are shared under the RoomManager object lock, and
 * conversation selects which room's events reach the models.
 */
package com.zalrebex.project.core.managers

import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.Signaling.SignalingGroupInfo
import com.zalrebex.project.core.model.sms.AdminState
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MemberConfigeState
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.model.sms.ZangiGroup
import com.zalrebex.project.core.services.impl.RegistrationService
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import java.util.Random
import java.util.Timer
import java.util.TimerTask

object RoomManager {

    private val TAG = RoomManager::class.java.canonicalName
    /**
     * Listeners for the room in conversation; loops over them run under the RoomManager lock.
     */
    val models = ArrayList<RoomModel>()
    /**
     * Pending requests per room jid; an entry is removed once its list empties, so an empty map
     * means nothing is pending and the timer can stop.
     */
    private val requests = HashMap<String, ArrayList<RoomManagerRequest>>()

    private var settingsTimer: Timer? = null
    /**
     * Seconds a request may wait for a response, compared against createTime, which is also in
     * seconds.
     */
    private var responseTimeOutTime: Long = 45
    /**
     * Room currently shown; only requests and events for this jid reach the models.
     */
    var conversation:Conversation? = null

    @Synchronized
    private fun createRequest(id: Long, jid: String, command: GroupCommand, json: String, number: String? = null, isDleteHistory:Boolean = false
): RoomManagerRequest {
        createTimer()

        val request = RoomManagerRequest(id,command,json,number,isDleteHistory)
        var list = requests[jid]

        if (list == null){
            list = ArrayList<RoomManagerRequest>().apply{
                requests.put(jid, this)
            }
        }

        list.add(request)

        return request

    }

    /**
     * Reports a failed command to every model, but only when jid is the current conversation;
     * failures for other rooms go unreported.
     */
    private fun settingsTimerFired(jid: String, command: GroupCommand, number: String? = null
) {
        if (conversation?.conversationJid == jid){

            synchronized(this){
                for (model in models){
                    model.requestFaild(command,jid,number)
                }
            }
        }
    }

    /**
     * Random id from 1 to 50,000,000 inclusive: nextInt(50000000) yields 0..49,999,999 and the +1
     * keeps it nonzero.
     */
    private fun getId () : Long{
        return (Random().nextInt(50000000) + 1).toLong()
    }

    fun addModel(model: RoomModel){
        synchronized(this){
            models.add(model)
        }
    }

    fun changeALLAdminSettings(conversation:  Conversation, state: AdminState) {
        // ALL_ADMIN makes everyone ADMIN; any other state sends the MEMBER role. The role travels
        // as its ordinal.
        val role = if(state == AdminState.ALL_ADMIN) MemberRole.ADMIN.ordinal else MemberRole.MEMBER.ordinal
        val id = getId()
        val message = SendChangeRoomStateJson(id.toString(),conversation.conversationJid!!,
                    GroupCommand.changeRoleAll.ordinal,
                    role)
        .toJsonString()

        // The request is recorded only after it is sent; when offline nothing is stored and the
        // failure is reported immediately through settingsTimerFired.
        if (RegistrationService.isConnected()){
            ZangiEngine.getInstance().messagingService.sendGroupRequest(message)
            createRequest(id,conversation.conversationJid!!,GroupCommand.changeRoleAll,message!!)
            // Models get rollChanged right away, before the server confirms.
            rollChanged(conversation)
            return;
        }

        settingsTimerFired(conversation.conversationJid!!,GroupCommand.changeRoleAll)
    }

    fun changeMemberRole(conversation: Conversation, role: MemberRole, number: String) {
        val id = getId()
        val list = ArrayList<String>().apply {
            add(number)
        }

        val message = SendChangeRoomMembersRoleJson(id.toString(),conversation.conversationJid!!,
                                                    GroupCommand.changeRole.ordinal,
                                                    role.ordinal,
                                                    list).toJsonString()

        if (RegistrationService.isConnected()){
            ZangiEngine.getInstance().messagingService.sendGroupRequest(message)
            createRequest(id,conversation.conversationJid!!,GroupCommand.changeRole,message!!,number)
            return;
        }

        settingsTimerFired(conversation.conversationJid!!,GroupCommand.changeRole,number)
    }

    fun changeMemberRoleAndLeave(conversation: Conversation, number: String ,admin: String?,delete:Boolean) {
        val id = getId()
        val list = ArrayList<String>().apply {
            add(number)
        }

        // A null admin is sent as an empty string.
        val message = SendChangeRoomAndLeaveJson(id.toString(),conversation.conversationJid!!,admin ?: "",number).toJsonString()

        if (RegistrationService.isConnected()){
            ZangiEngine.getInstance().messagingService.sendChangeRoleAndLeave(message)
            // The delete flag is kept on the request so response() can later choose between
            // deleting the conversation and marking it DELETED.
            createRequest(id,conversation.conversationJid!!,GroupCommand.changeRoleAndLeave,message!!,number,delete)
            return;
        }

        settingsTimerFired(conversation.conversationJid!!,GroupCommand.changeRoleAndLeave,number)
    }

    fun changeMemberSettings(conversation: Conversation, state: MemberConfigeState, command: GroupCommand) {
        val id = getId()
        val message = SendChangeRoomConfigurationJson(id.toString(),conversation.conversationJid!!,
                command.ordinal,
                state.ordinal)
        .toJsonString()

        if (RegistrationService.isConnected()){
            ZangiEngine.getInstance().messagingService.sendGroupRequest(message)
            createRequest(id,conversation.conversationJid!!,command,message!!)
            return;
        }

        settingsTimerFired(conversation.conversationJid!!,command)
    }

    /**
     * A request matches only when both command and number are equal, so role requests are told
     * apart per member while room-wide commands match with number null.
     */
    fun checkRequest(jid : String,command: GroupCommand,number :String? = null) :Boolean{
        val item = requests[jid]
        if (item != null){
            for (i in item){
                if (i.type == command && i.number == number){
                    return true
                }
            }
        }
        return false
    }

    @Synchronized
    fun checkTimeFired() {
        // Whole seconds, matching createTime. Example: a request created at 100 expires on the
        // first tick at or after 145.
        val nowTime = System.currentTimeMillis() / 1000
        val iterator = requests.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val i = entry.value.iterator()
            while (i.hasNext()) {
                val request = i.next()
                if ((request.createTime + responseTimeOutTime) <= nowTime) {
                    settingsTimerFired(entry.key, request.type, request.number)
                    // Removed through the iterator so the loop over the same list stays valid.
                    i.remove()
                }
            }

            if (entry.value.size == 0) {
                iterator.remove()
            }
        }

        // The timer stops once the last request is gone; createRequest restarts it.
        if (requests.size == 0) {
            invalidateSettingsTimer()
            return
        }
    }

    /**
     * Called after reconnecting: resends every pending request with the send method matching its
     * type. createTime is not reset, so the timeout keeps counting from the first send.
     */
    fun connected() {
        synchronized(this) {
            val iterator = requests.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                val i = entry.value.iterator()
                while (i.hasNext()) {
                    val request = i.next()
                    if (request.type == GroupCommand.delete){
                        ZangiEngine.getInstance().messagingService.sendDeleteGroup(request.json)
                    }else if (request.type == GroupCommand.changeRoleAndLeave){
                        ZangiEngine.getInstance().messagingService.sendChangeRoleAndLeave(request.json)
                    }else{
                        ZangiEngine.getInstance().messagingService.sendGroupRequest(request.json)
                    }
                }
            }

            // Group info is refreshed only when nothing is pending, at least one model is
            // listening and the current conversation is not kicked.
            if (models.size > 0 && requests.size == 0 && !(conversation != null && conversation?.isKicked!!)) {
                ZangiEngine.getInstance().messagingService.updateGroupInfo(conversation?.conversationJid)
            }
        }
    }

    fun deleteGroup(jid : String,email: String) {
        val id = getId()
        val message = SendDeleteRoomJson(id.toString(),jid,email).toJsonString()

        if (RegistrationService.isConnected()){
            ZangiEngine.getInstance().messagingService.sendDeleteGroup(message)
            createRequest(id,jid,GroupCommand.delete,message!!)
            return;
        }

        settingsTimerFired(jid,GroupCommand.delete)
    }

    fun infoChanged(event: SignalingGroupInfo) {
        // Events for rooms with no stored conversation are ignored.
        val conv = ZangiEngine.getInstance().storageService.getConversationItemByChat(event.roomUid) ?: return

        if (conv.conversationJid == conversation?.conversationJid){
            conversation = conv

            // When the user's role is MEMBER, models are destroyed before they receive
            // infoChanged.
            if (conv.me?.memberType == MemberRole.MEMBER){
                synchronized(this){
                    for (model in models){
                        model.destroy()
                    }
                }
            }

            synchronized(this){
                for (model in models){
                    model.infoChanged(conv)
                }
            }
        }

    }

    fun membersChanged(conversation: Conversation) {
        if (conversation.conversationJid == this.conversation?.conversationJid){
            this.conversation = conversation
            // A MEMBER or DELETED state destroys the models before onMembersChanged is delivered.
            if (conversation.myState ==  MemberRole.MEMBER || conversation.myState == MemberRole.DELETED){
                synchronized(this){
                    for (model in models){
                        model.destroy()
                    }
                }
            }

            synchronized(this){
                for (model in models){
                    model.onMembersChanged()
                }
            }
        }
    }

    fun removeModel(model: RoomModel){
        synchronized(this){
            models.remove(model)
        }
    }

    fun response(command: GroupCommand, info: SignalingGroupInfo?) {

        // The stored conversation is looked up first; an unknown room ends here.
        val conv = ZangiEngine.getInstance().storageService.getConversationItemByChat(info?.roomUid) ?: return

        if (conv.conversationJid == conversation?.conversationJid){
            conversation = conv
        }

        // A missing requestId returns here, after conversation may already have been refreshed.
        val request = deleteRequest(conv,command,info?.requestId ?: return)

        // Only leave and delete requests change local storage. The history is deleted or the group
        // marked DELETED, the user's own number is removed from the members, and GROUP_CHANGED is
        // posted.
        if (request != null && (request.type == GroupCommand.changeRoleAndLeave || request.type == GroupCommand.delete)){
            if(request.isDleteHistory)  {
                ZangiEngine.getInstance().storageService.deleteConversation(conv)
            }else{
                conv.changeGroupState(ZangiGroup.GroupState.DELETED,false)
            }

            conv.removeMember(AppUserManager.userNumber!!,true);

            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.GROUP_CHANGED,conv)
        }
    }

    /**
     * Removes the request whose id equals requestId, drops the jid entry if its list is now empty
     * and tells the current room's models of the response. Returns the removed request, or null
     * when no id matches. requestId must be numeric, or toLong throws NumberFormatException.
     */
    @Synchronized
    private fun deleteRequest(conversation: Conversation, command: GroupCommand, requestId: String) : RoomManagerRequest?{
        var result: RoomManagerRequest? = null
        val list = requests[conversation.conversationJid!!]
        if (list != null) {
            val i = list.iterator()
            while (i.hasNext()) {
                val request = i.next()
                if (request.id == requestId.toLong()) {
                    // Removing through the list instead of the iterator works only because the
                    // loop breaks right after.
                    list.remove(request)

                    if (list.size == 0) {
                        requests.remove(conversation.conversationJid!!)
                    }

                    if (conversation.conversationJid == this.conversation?.conversationJid){
                        // Reentrant: the @Synchronized method already holds this lock.
                        synchronized(this) {
                            for (model in models){
                                model.requestResponce(command,conversation,request.number)
                            }
                        }
                    }

                    result = request
                    break
                }
            }
        }

        // Checked even when nothing matched, so an empty map always stops the timer.
        if (requests.size == 0) {
            invalidateSettingsTimer()
        }

        return result
    }

    /**
     * Returns early if a timer exists, so one timer serves all pending requests. It first fires
     * after 2 seconds, then every 2 seconds, on the Timer's own thread.
     */
    private fun createTimer() {
        if (settingsTimer != null){
            return;
        }

        Log.i(TAG, "init settingsTimer")
        settingsTimer = Timer()
        // Periodically drops requests that got no response in time
        val task = object : TimerTask() {
            override fun run() {
                checkTimeFired()
            }
        }
        settingsTimer?.schedule(task,2000,2000)
    }

    /**
     * Cancel stops future ticks; nulling the field lets createTimer start a fresh Timer, since a
     * cancelled Timer cannot be scheduled again.
     */
    private fun invalidateSettingsTimer() {
        settingsTimer?.cancel()
        settingsTimer?.purge()
        settingsTimer = null
    }

    /**
     * Only for the current room: stores the updated conversation and passes its jid to every
     * model.
     */
    fun rollChanged(conversation: Conversation){
        if ( conversation.conversationJid == this.conversation?.conversationJid){
            this.conversation =  conversation
            synchronized(this){
                for (model in models){
                    model.rollChanged(conversation.conversationJid!!)
                }
            }
        }
    }
}
