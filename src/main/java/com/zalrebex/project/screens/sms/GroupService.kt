package com.zalrebex.project.screens.sms

import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.ZangiGroup

/**
 * Changes of a chat's settings, told to a listener.
 */
class GroupService private constructor() {

    interface GroupModificationListener {
        fun onModificationGroupSuccess(conversation: Conversation?, group: ZangiGroup?)
        fun onModificationGroupError(error: String)
    }

    /** Keeps timeToLive as the life of the chat's messages. */
    fun conversationSetTimeToLive(conversation: Conversation, timeToLive: Long, listener: GroupModificationListener) {
        conversation.setTimeToLive(timeToLive)
        listener.onModificationGroupSuccess(conversation, conversation.zangiGroup)
    }

    companion object {
        private val instance = GroupService()

        @JvmStatic
        fun getInstance(): GroupService = instance
    }
}
