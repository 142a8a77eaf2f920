package com.zalrebex.project.core.services.impl

import android.text.TextUtils

import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.utils.Log

@Suppress("UNCHECKED_CAST",
    "LocalVariableName",
    "PackageDirectoryMismatch",
    "CanBeParameter",
    "PrivatePropertyName", "UNREACHABLE_CODE", "LABEL_NAME_CLASH", "RedundantSemicolon", "ControlFlowWithEmptyBody", "NAME_SHADOWING", "USELESS_CAST", "DuplicatedCode", "HasPlatformType", "RemoveRedundantQualifierName", "RedundantVisibilityModifier", "REDUNDANT_ELSE_IN_WHEN", "RemoveCurlyBracesFromTemplate", "unused")
/**
 * Every structure here is guarded by syncObj. A conversation is indexed by jid, by field id and,
 * when it has one, by display email.
 */
object ConversationsCache {
    private var conversations = ArrayList<Conversation>()
    private val conversationsMapWithJid = HashMap<String, Conversation>()
    private val conversationMapWithEmail = HashMap<String, Conversation>()
    private val conversationsMapWithFieldId = HashMap<Long, Conversation>()
    private val syncObj = Any()

    /**
     * Matching is by jid first. Field id is used only when jid is null, and a negative id never
     * matches.
     */
    private fun getTwinConversation(conversation: Conversation): Conversation? {
        return if (conversation.conversationJid != null) {
            conversationsMapWithJid.get(conversation.conversationJid!!)
        } else {
            if (conversation.conversationFildId >= 0) {
                conversationsMapWithFieldId.get(conversation.conversationFildId)
            } else {
                null
            }
        }
    }

    /**
     * Copies the incoming state onto the cached instance so that references held elsewhere stay
     * current. Jid and field id are not copied, so the jid and field-id map keys stay valid.
     */
    private fun mergeConversations(persisted: Conversation, notPersisted: Conversation) {
        persisted.incompleteText = notPersisted.incompleteText
        persisted.backgroundPath = notPersisted.backgroundPath
        persisted.lastMessageId = notPersisted.lastMessageId
        persisted.lastUpdateDate = notPersisted.lastUpdateDate
        persisted.groupId = notPersisted.groupId
        persisted.zangiGroup = notPersisted.zangiGroup
        persisted.zangiMessages = notPersisted.zangiMessages
        persisted.isSystemMessage = notPersisted.isSystemMessage
        persisted.displayEmail = notPersisted.displayEmail
        persisted.isComplete = notPersisted.isComplete
        persisted.isPinned = notPersisted.isPinned
        persisted.pinnedDate = notPersisted.pinnedDate
        persisted.isFromServer = notPersisted.isFromServer
        persisted.isNew = notPersisted.isNew
        persisted.isGroupCall = notPersisted.isGroupCall
        persisted.unreadMsgCount = notPersisted.unreadMsgCount
        persisted.displayDate = notPersisted.displayDate
        persisted.currentMute = notPersisted.currentMute
        persisted.isOutgoingSMS = notPersisted.isOutgoingSMS
        persisted.lastMessage = notPersisted.lastMessage
        persisted.lastMessageSpanable = notPersisted.lastMessageSpanable
    }

    /**
     * Only conversations with both a jid and a non-negative field id can enter the cache.
     */
    fun isNormalConversation(conv: Conversation): Boolean {
        return conv.conversationJid != null && conv.conversationFildId >= 0
    }

    // newest first
    private fun sortConversations() {
        // Sorts by lastUpdateDate, newest first. Equal dates compare as 0, and sortWith is stable,
        // so they keep their insertion order.
        conversations.sortWith(fun(a: Conversation, b: Conversation): Int {
            return if (a.lastUpdateDate < b.lastUpdateDate) 1 else if (a.lastUpdateDate == b.lastUpdateDate) 0 else -1
        })
    }

    fun addConversation(conversation: Conversation) {
        if (!isNormalConversation(conversation)) {
            Log.e("ConversationsCache", "can't add conversation to cache, conversationId is null")
            return;
        }

        synchronized(syncObj) {
            // For a jid that is already cached, the existing entry is kept and the new object is
            // ignored. The list is still re-sorted.
            if (conversationsMapWithJid.get(conversation.conversationJid!!) == null) {
                conversationsMapWithFieldId.put(conversation.conversationFildId, conversation)
                conversationsMapWithJid.put(conversation.conversationJid!!, conversation)
                if (!TextUtils.isEmpty(conversation.displayEmail)) {
                    conversationMapWithEmail.put(conversation.displayEmail!!, conversation);
                }
                conversations.add(conversation)
            }

            sortConversations()
        }
    }

    fun addConversations(conversations: MutableList<Conversation>) {
        for (conversation in conversations) {
            addConversation(conversation)
        }
    }

    fun addOrUpdateConversation(conversation: Conversation) {
        if (!isNormalConversation(conversation)) {
            Log.e(
                "ConversationsCache",
                "can't addOrUpdateConversation conversation to cache, conversationId is null"
            )
            return;
        }

        // Existence is decided by jid. updateConversation then finds the cached twin by that same
        // jid.
        if (!isConversationExist(conversation.conversationJid!!))
            addConversation(conversation)
        else
            updateConversation(conversation)
    }

    fun deleteAllConversations() {
        synchronized(syncObj) {
            conversationsMapWithFieldId.clear()
            conversationsMapWithJid.clear()
            conversationMapWithEmail.clear()
            conversations.clear();
        }
    }

    fun deleteConversation(jid: String) {
        synchronized(syncObj) {
            var conv = conversationsMapWithJid.get(jid)

            if (conv != null) {
                conversations.remove(conv)
                var mail = conv.displayEmail
                if (mail != null) {
                    conversationMapWithEmail.remove(mail)
                }
            }

            conversationsMapWithJid.remove(jid)
        }
    }

    /**
     * Returns the live list rather than a copy, so callers see later sorts and removals.
     */
    fun getAllConversations(): MutableList<Conversation> {
        synchronized(syncObj) {
            return conversations
        }
    }

    fun getAllUnreadMessagesCount(): Int {
        synchronized(syncObj) {
            var result = 0;
            for (con in conversations) {
                // Sums over all cached conversations. For example, counts of 2, 0 and 5 give 7.
                result += con.unreadMsgCount
            }

            return result
        }
    }

    fun getConversation(jid: String): Conversation? {
        synchronized(syncObj) {
            return conversationsMapWithJid.get(jid)
        }
    }

    fun getConversationByEmail(email: String): Conversation? {
        synchronized(syncObj) {
            return conversationMapWithEmail.get(email)
        }
    }


    fun getConversation(conversationId: Long): Conversation? {
        synchronized(syncObj) {
            return conversationsMapWithFieldId.get(conversationId)
        }
    }

    fun getGroupConversations(): MutableList<Conversation> {
        synchronized(syncObj) {
            // Builds a new list, so callers can modify it without changing the cache.
            return conversations.filter { it.zangiGroup != null }.toMutableList()
        }
    }

    fun getUnreadMessagesCount(jid: String): Int {
        synchronized(syncObj) {
            return conversationsMapWithJid.get(jid)?.unreadMsgCount ?: 0
        }
    }

    fun isConversationExist(jid: String): Boolean {
        return conversationsMapWithJid.get(jid) != null
    }

    fun isConversationExist(conversationFieldId: Long): Boolean {
        return conversationsMapWithFieldId.get(conversationFieldId) != null
    }

    fun updateConversation(conversation: Conversation) {
        synchronized(syncObj) {
            var forUpdate = getTwinConversation(conversation);
            if (forUpdate != null) {
                mergeConversations(forUpdate, conversation);
                // The merge may have changed lastUpdateDate, so the order must be restored.
                sortConversations()
            } else {
                Log.e(
                    "ConversationsCache",
                    "can't update conversation to cache, conversation in map is null"
                )
            }
        }
    }

    fun deleteConversation(conversationFieldId: Long) {
        synchronized(syncObj) {
            var conv = conversationsMapWithFieldId.get(conversationFieldId)

            if (conv != null) {
                conversations.remove(conv)
            }

            conversationsMapWithFieldId.remove(conversationFieldId)
        }
    }
}
