/*
 * Holds one queued outgoing message or a batch of them, loaded from a database cursor or built
 * from a map, and turns it into a map or a JSON string for sending. A Pending whose type is
 * neither none nor setting is treated as a batch: it collects child Pendings in batches, either
 * from callers or from the PendingDao.getByParentId lookup in the cursor constructor. For such a
 * batch, map and json are built by batchMessagesAndStatusses, which sorts the children by time and
 * packs their dictionaries into a messages list and a statuses list. Other Pendings serialize
 * dictMessage instead, and json caches that string in message. Both getters assign a time-based
 * messageId when none is set, so reading them changes the object.
 */
package com.zalrebex.project.core.Pending

import android.database.Cursor

import com.zalrebex.project.core.PendingDao.PendingDao
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.utils.Json
import com.zalrebex.project.core.utils.Log
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper

class Pending() {
    var dictMessage: HashMap<String, Any>? = null
    var messageId: String? = null
    /**
     * Stays -1 unless the cursor constructor loads it; its value keys the lookup of child pendings
     * by parent id.
     */
    var id = -1
    var time: Long = 0
    var isInternalMessage = true
    var type = PendingType.batch
    var batches = ArrayList<Pending>()
    var parentId = -1
    var isLock = true
    var sendTime: Long = 0
    var messageType = PendingMessageType.message

    /**
     * Cached JSON text, filled from the pending_message column or by json for non-batch types; it
     * is cleared when batch contents change so that stale text isn't returned.
     */
    private var message: String? = null

    val map: HashMap<String, Any>?
        get() {
            // A non-batch with no dictionary has nothing to send, while a batch builds its map
            // from its children even without dictMessage.
            if (dictMessage == null && !isBatch) {
                return null
            }

            if (messageId == null) {
                // Example: time 12345 gives messageId "msgId12345", and time itself is overwritten
                // too.
                time = System.currentTimeMillis()
                messageId = "msgId$time"
            }
            if (type != PendingType.none && type != PendingType.setting) {
                return batchMessagesAndStatusses
            }

            return dictMessage
        }

    val json: String
        get() {
            // A non-empty cached string wins before any type check, so a batch loaded with stored
            // text and no children returns that text.
            if (message != null && message != "") {
                return message!!
            }

            if (messageId == null) {
                time = System.currentTimeMillis()
                messageId = "msgId$time"
            }

            if (type != PendingType.none && type != PendingType.setting) {
                // Batch JSON isn't cached in message, so it is rebuilt on every read and reflects
                // the current children.
                return Json.jsonString(batchMessagesAndStatusses) ?: ""
            }

            message = Json.jsonString(dictMessage)

            // A null serialization is stored as "", which the cursor constructor and
            // batchMessagesAndStatusses treat as no content.
            if (message == null) {
                message = ""
            }

            return message!!
        }

    /**
     * Initializer for load from DB
     *
     * @param cursor
     */
    constructor(cursor: Cursor) : this() {
        id = cursor.getInt(cursor.getColumnIndex("pending_id"))
        time = cursor.getLong(cursor.getColumnIndex("pending_time"))
        message = cursor.getString(cursor.getColumnIndex("pending_message"))
        isLock = cursor.getInt(cursor.getColumnIndex("pending_is_block_batch")) == 1
        isInternalMessage = cursor.getInt(cursor.getColumnIndex("pending_is_internal")) == 1
        messageId = cursor.getString(cursor.getColumnIndex("pending_message_id"))
        // Unknown stored codes fall back: type to none and messageType to message.
        type = PendingType.valueOf(cursor.getInt(cursor.getColumnIndex("pending_type"))) ?: PendingType.none
        parentId = cursor.getInt(cursor.getColumnIndex("pending_parent_id"))
        messageType = PendingMessageType.valueOf(cursor.getInt(cursor.getColumnIndex("pending_message_type"))) ?: PendingMessageType.message
        if (type != PendingType.none && type != PendingType.setting) {
            val list = PendingDao.getByParentId(id)
            // If children are found, message is nulled so that json rebuilds from them; with no
            // children the stored text stays and json returns it.
            if (list.isNotEmpty()) {
                message = null
            }
            for (p in list) {
                this.insert(p)
            }
        } else {
            // Here json returns the loaded column text when it is non-empty, and dictMessage is
            // parsed from that same text.
            if (json != "") {
                dictMessage = Json.jsonObjectFromString(message)
            }
        }
    }

    /**
     * Builds a pending from an in-memory dictionary; type defaults to none, so map and json use
     * dictMessage directly rather than batch packing.
     */
    constructor(map: HashMap<String, Any>, time: Long, msgId: String, isInternalMessage: Boolean, messageType: PendingMessageType, type: PendingType = PendingType.none) : this() {
        dictMessage = map
        this.time = time
        messageId = msgId
        this.isInternalMessage = isInternalMessage
        this.type = type
        this.messageType = messageType
    }


    fun removePendingFromBatch(pending: Pending?) {
        if (pending == null) {
            return
        }
        removeFromBatch(pending)
        // Clearing message keeps json from returning text built before the removal.
        message = null
    }

    private fun removeFromBatch(pending: Pending) {
        // indexOf uses the overridden equals, so the first child matching directly or through
        // nested batches is the one removed.
        val pos = batches.indexOf(pending)
        batches.removeAt(pos)
    }

    fun insert(pendings: ArrayList<Pending>) {
        for (pending in pendings) {
            // Children without a messageId are logged and skipped, since equals never matches a
            // null id.
            if (pending.messageId == null) {
                Log.e(TAG, "MQ -> Critical Error -> messageId is NULL")
                continue
            }
            insert(pending)
        }
    }

    fun insert(pending: Pending) {
        // contains uses equals, so a pending matching on messageId, messageType and type, directly
        // or through batches, isn't added twice.
        if (!batches.contains(pending)) {
            batches.add(pending)
        }
    }

    val isBatch: Boolean
        get() = type == PendingType.batch || type == PendingType.lockBatch

    private val batchMessagesAndStatusses: HashMap<String, Any>
        get() {
            val dict = HashMap<String, Any>()
            var msgTo: String = ""
            // The two branches differ only in msgType; lockBatch also fills "to" from a child
            // later.
            if (type == PendingType.lockBatch) {
                msgTo = ""
                dict["to"] = msgTo
                val messageType = MessageType.fromType(MessageType.transport_locked)!!
                dict["msgType"] = messageType
            } else {
                dict["to"] = msgTo
                val messageType = MessageType.fromType(MessageType.transport)!!
                dict["msgType"] = messageType
            }
            // map and json assign messageId before calling this getter.
            dict["msgId"] = messageId!!
            var jsonDict: HashMap<String, Any> = HashMap()
            var list: ArrayList<HashMap<String, Any>> = ArrayList()
            var statusses: ArrayList<HashMap<String, Any>> = ArrayList()
            if (this.batches.size > 0) {
                if (this.batches.size > 1) {
                    // Sorting by time puts children in send order and reorders batches in place.
                    this.batches.sortBy { it.time }
                }
                for (pending in this.batches) {
                    // A child without a parsed dictionary is parsed from its json text; children
                    // whose text is empty or doesn't parse are skipped.
                    if (pending.dictMessage == null) {
                        if (pending.json == "") {
                            continue
                        }
                        pending.dictMessage = Json.jsonObjectFromString(pending.message)
                        if (pending.dictMessage == null) {
                            continue
                        }
                    }
                    // Only message children go to messages; every other PendingMessageType, such
                    // as delivery or seen, goes to statuses.
                    if (pending.messageType == PendingMessageType.message) {
                        list.add(pending.dictMessage!!)
                    } else {
                        statusses.add(pending.dictMessage!!)
                    }
                    if (type == PendingType.lockBatch) {
                        // Only the first included child sets "to"; this expects that child's
                        // dictionary to hold a "to" entry.
                        if (!(dict["to"] as String).isEmpty()) {
                            continue
                        }
                        dict["to"] = pending.dictMessage!!["to"]!!
                    }
                }
            }

            jsonDict["messages"] = list
            jsonDict["statuses"] = statusses
            // msgInfo carries the nested JSON as a string, e.g.
            // {"messages":[...],"statuses":[...]}, and becomes "" if serialization returns null.
            msgTo = Json.jsonString(jsonDict) ?: ""
            dict["msgInfo"] = msgTo
            return dict
        }

    /**
     * Equal when both ids are set and the two match on messageId, messageType and type, either
     * directly or where one matches a child in the other's batches.
     */
    override fun equals(other: Any?): Boolean {
        val o = other as? Pending ?: return false
        if (o.messageId != null && messageId != null) {
            if (o.messageId == messageId && o.messageType == messageType && o.type == type) {
                return true
            }
            if (batches.size > 0) {
                for (p in batches) {
                    if (o.messageId == p.messageId && o.messageType == p.messageType && o.type == p.type) {
                        return true
                    }
                }
            }
            if (o.batches.size > 0) {
                for (p in o.batches) {
                    if (this.messageId == p.messageId && this.messageType == p.messageType && this.type == p.type) {
                        return true
                    }
                }
            }
        }
        return false
    }

    companion object {
        private val objMapper = ObjectMapper().apply {
            configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true)
            configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            configure(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS, true)
        }
    }
}
