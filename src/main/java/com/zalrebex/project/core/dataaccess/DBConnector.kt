/*
 * Creates and migrates the app's per-user SQLite database. The helper is built through
 * getDbConnector, which first renames a legacy shared file to the per-user name and then caches
 * one instance. On a fresh install, onCreate builds every table at the current schema. On an older
 * file, onUpgrade runs one guarded block per schema version. Those blocks call the create helpers,
 * add columns through addColumn and isFieldExist, and rewrite stored codes with plain UPDATE
 * statements. Some steps also go through ZangiEngine's storage and configuration services, so
 * those services must be usable while the upgrade runs.
 */
package com.zalrebex.project.core.dataaccess

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.zalrebex.project.MainApplication
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.FileWorker.DataBase.Dao.FileWorkerDao
import com.zalrebex.project.core.FileWorker.MessageStatus
import com.zalrebex.project.core.FileWorker.MessageTransferStatus
import com.zalrebex.project.core.emojiArrays.EmojiUS
import com.zalrebex.project.core.emojiArrays.EmojiUsModel
import com.zalrebex.project.core.model.http.VirtualNetwork
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.TreeMap

/**
 * The file name comes from getCurrentRegisteredUserId, so each registered user gets a separate
 * database; "zangi" is the fallback passed to that call. The version number 75 is what
 * SQLiteOpenHelper compares with the version stored in the file, and the last upgrade block in
 * onUpgrade is guarded by oldVersion < 75. Raising this number requires a matching new block
 * there.
 */
class DBConnector constructor(context: Context) : SQLiteOpenHelper(context, ZangiEngineUtils.getCurrentRegisteredUserId("zangi") + ".db", null, 75) {
    /**
     * Rewrites each conversation whose stored jid contains "@", and all of its messages, to the
     * number form returned by getNumberFromJid. Only the converted conversations are returned;
     * conversations already in number form are skipped and left out of the list. A failure
     * part-way is logged and ends the loop, but updates already written through storageService
     * stay in the database.
     */
    private fun convertConversationFromJidToNumber(database: SQLiteDatabase): MutableList<Conversation> {
        val conversationList: MutableList<Conversation> = ArrayList()

        try {
            val conversations: List<Conversation> = ZangiEngine.getInstance().storageService.getConversationsFromDb(database)
            for (conv: Conversation in conversations) {
                val convJid: String? = conv.conversationJid
                // A null jid, or one without "@", counts as already converted, so running this
                // method a second time finds nothing to change for those rows.
                if (convJid != null && convJid.contains("@")) {
                    val messages: List<ZangiMessage> = ZangiEngine.getInstance().storageService.getMessagesByConvIdVER25(conv.conversationFildId, database)

                    // The new value is computed once per conversation and reused for every message
                    // in it, so the conversation row and its messages end up with the same chat
                    // value.
                    val newJid: String = ZangiEngineUtils.getNumberFromJid(convJid)

                    for (msg: ZangiMessage in messages) {
                        // Incoming messages keep the peer in "from" and outgoing ones keep it in
                        // "to", so only that side is rewritten. The user's own side of each
                        // message is left unchanged.
                        if (msg.isIncoming) {
                            msg.chat = newJid
                            msg.from = newJid
                        } else {
                            msg.chat = newJid
                            msg.to = newJid
                        }
                        // Each message is written through the same database handle that onUpgrade
                        // received, so the write goes to the file being upgraded.
                        ZangiEngine.getInstance().storageService.updateMessage(msg, database)
                    }
                    conv.conversationJid = newJid
                    ZangiEngine.getInstance().storageService.updateConversation(conv, database)
                    // Only converted conversations are collected. For the version 29 step this
                    // list is the input to deleteDublicatedConversation.
                    conversationList.add(conv)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message)
            Log.e(TAG, e.toString())
        }
        return conversationList
    }

    /**
     * Used by onCreate and by the version 15 upgrade step. There is no IF NOT EXISTS here, so
     * calling it when blocked_numbers already exists throws.
     */
    private fun createBlockedNumbersTable(database: SQLiteDatabase?) {
        val sql = "CREATE TABLE blocked_numbers (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "number TEXT, " +
                "ext_field TEXT " +
                ");"

        database?.execSQL(sql)
    }

    /**
     * Unlike most helpers here it uses IF NOT EXISTS, so it can run both in the version 66 step
     * (after the old contacts table is dropped) and in the version 70 step without failing on the
     * second call.
     */
    private fun createContactsTable(database: SQLiteDatabase?) {
        val sql: String = "CREATE TABLE IF NOT EXISTS contacts2 (" +
                "contact_field_auto_increment_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "contact_first_name TEXT, " +
                "contact_last_name TEXT, " +
                "contact_modify_date INT ," +
                "contact_field_status INT, " +
                "contact_isDeletedObject INT, " +
                "contact_synced INT, " +
                "contact_id INT, " +
                "contact_identifier TEXT, " +
                "contact_internal INT, " +
                "contact_downloaded_Avatar_From_Server INT, " +
                "contact_favorite INT, " +
                "contact_number_ids TEXT, " +
                "contact_version INT" +
                ");"
        database?.execSQL(sql)
    }

    /**
     * One row per jid holds per-media-kind byte totals. Every size column defaults to 0, so a
     * freshly inserted row starts at zero for all kinds.
     */
    private fun createConversationSizeTable(database: SQLiteDatabase?) {
        val sql: String = "CREATE TABLE t_c_size (" +
                "t_c_size_field_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "t_c_size_jid TEXT," +
                "t_c_images_size INT DEFAULT 0," +
                "t_c_videos_size INT DEFAULT 0," +
                "t_c_files_size INT DEFAULT 0," +
                "t_c_voice_size INT DEFAULT 0" +
                ");"
        database?.execSQL(sql)
    }

    /**
     * This is the current full shape of t_conversation. Databases upgraded from older versions
     * reach the same columns through the addColumn calls in onUpgrade, for example c_conv_pinned
     * at version 26 and c_reply_message_id at version 66.
     */
    private fun createConversationTable(database: SQLiteDatabase?) {
        val sql: String = "CREATE TABLE t_conversation (" +
                "c_conversation_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "c_background TEXT, " +
                "c_incomplete_text TEXT, " +
                "c_last_message_id BIGINT," +
                "c_reply_message_id BIGINT," +
                "c_edit_message_id BIGINT," +
                "c_last_update_date BIGINT," +
                "c_conversation_jid TEXT," +
                "c_conversation_email TEXT," +
                "c_conversation_last_message TEXT," +
                "c_conv_pinned INT DEFAULT 0," +
                "is_outgoing_sms INT DEFAULT 0," +
                "c_conv_pin_date BIGINT," +
                "c_group_id BIGINT," +
                "c_conversation_unread_messages_count INT," +
                "TABLE_CONVERSATION_SERVER INT" +
                ");"

        database?.execSQL(sql)
    }

    /**
     * The table is created synchronously, but it is filled on a separate thread. The caller
     * returns before any emoji rows exist, so readers may briefly see an empty table.
     */
    private fun createEmojiUSTable(database: SQLiteDatabase?) {
        Log.d(TAG, "createEmojiTable()")
        val sql: String = "CREATE TABLE emoji_us (" +
                "emoji_name TEXT, " +
                "emoji_code TEXT " +
                ");"

        database?.execSQL(sql)

        // Fill the emoji table in the background
        Thread {
            // The rows are inserted through storageService.insertEmoji rather than through the
            // database parameter. The thread therefore depends on that service being available
            // after onCreate or onUpgrade has returned.
            val emojiUSs: MutableList<EmojiUsModel> = EmojiUS().emojiUS
            for (emojiModel: EmojiUsModel in emojiUSs) {
                ZangiEngine.getInstance().storageService.insertEmoji(emojiModel.name, emojiModel.code)
            }
        }.start()
    }

    /**
     * The subscription id is the primary key, so a second row with the same id is rejected. The
     * status defaults to 0. The version 55 step checks for the id column before calling this,
     * because CREATE TABLE fails if the table exists.
     */
    private fun createEnd2EndSubscriptionTable(database: SQLiteDatabase?) {
        Log.d(TAG, "createEnd2EndSubscriptionTable()")
        val sql: String = "CREATE TABLE end_to_end_subscription (" +
                "end_to_end_subscription_id TEXT PRIMARY KEY , " +
                "end_to_end_subscription_status INT DEFAULT 0 " +
                ");"

        database?.execSQL(sql)
    }

    /**
     * IF NOT EXISTS lets the version 41 upgrade step call this on a database that may already have
     * gif_Table. Missing columns are then added by the version 42 and 43 steps.
     */
    private fun createGifTable(database: SQLiteDatabase?) {
        val sql: String = "CREATE TABLE IF NOT EXISTS gif_Table (" +
                "gif_id TEXT, " +
                "gif_path TEXT, " +
                "gif_thumb_path TEXT, " +
                "gif_time BIGINT, " +
                "gif_height INT, " +
                "gif_width INT " +
                ");"
        database?.execSQL(sql)
    }

    /**
     * m_member_configuration_id links a member row to t_member_configuration. On upgraded
     * databases that column and m_chatemail are added later by addColumn, at versions 57 and 48.
     */
    private fun createGroupMembersTable(database: SQLiteDatabase?) {
        val sql: String = "CREATE TABLE t_chat_members (" +
                "m_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "m_chatjid TEXT, " +
                "m_chatemail TEXT, " +
                "m_member_group_id BIGINT, " +
                "m_member_chat_uid TEXT," +
                "m_memberrole INT," +
                "m_member_configuration_id INT," +
                "m_memberjid TEXT" +
                ");"

        database?.execSQL(sql)
    }

    /**
     * g_configuration_id, g_syncProfile and g_recent_id are also added by addColumn at versions
     * 57, 61 and 66, so both the fresh and the upgraded path end with this column set.
     */
    private fun createGroupTable(database: SQLiteDatabase?) {
        val sql: String = "CREATE TABLE t_group (" +
                "g_group_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "g_name TEXT, " +
                "g_uid TEXT, " +
                "g_state INT, " +
                "g_status TEXT, " +
                "g_members TEXT, " +
                "g_avatar TEXT, " +
                "g_configuration_id INT, " +
                "g_syncProfile INT, " +
                "g_type INT, " +
                "g_recent_id INT" +
                ");"

        database?.execSQL(sql)
    }

    /**
     * Holds per-member permission flags keyed by group id and member id. The log tag it writes
     * names a different method, so log searches for this step need that other string.
     */
    private fun createMemberConfigurationTable(database: SQLiteDatabase?) {
        Log.d(TAG, "createSecurityKeyTable()")
        val sql: String = "CREATE TABLE t_member_configuration (" +
                "t_m_c_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "t_m_c_add_member INT, " +
                "t_m_c_admin_state INT, " +
                "t_m_c_edit_name INT, " +
                "t_m_c_edit_photo INT, " +
                "t_m_c_group_id TEXT, " +
                "t_m_c_member_id TEXT " +
                ");"

        database?.execSQL(sql)
    }

    /**
     * Link previews are keyed by message id and conversation jid, not by an autoincrement key.
     * table_links_uri_status starts at 0 for new rows.
     */
    private fun createMessageLinkTable(database: SQLiteDatabase?) {
        Log.i(TAG, "createMessageLinkTable()")
        val sql: String = "CREATE TABLE table_links (" +
                "table_links_msg_id TEXT , " +
                "table_links_conv_jid TEXT , " +
                "table_links_uri TEXT, " +
                "table_links_uri_status INT DEFAULT 0 , " +
                "table_links_title TEXT, " +
                "table_links_description TEXT, " +
                "table_links_image_name TEXT " +
                ");"

        database?.execSQL(sql)
    }

    /**
     * One row per status change of a message, recorded per user. There is no key or unique
     * constraint, so repeated status reports add rows instead of replacing them.
     */
    private fun createMessageStatusTable(database: SQLiteDatabase?) {
        Log.i(TAG, "createMessageStatusTable()")
        val sql: String = "CREATE TABLE t_msg_status (" +
                "t_msg_status_conv_jid TEXT," +
                "t_msg_status_msg_id TEXT," +
                "t_msg_status_msg_status INT," +
                "t_msg_status_time INT," +
                "t_msg_status_user_id TEXT " +
                ");"

        database?.execSQL(sql)
    }

    /**
     * UNIQUE (msgId) makes a second insert with the same message id fail. relID is not part of
     * this definition; onCreate adds it afterwards with ALTER TABLE, and the version 24 upgrade
     * step adds it with addColumn.
     */
    private fun createMessagesTable(database: SQLiteDatabase?) {
        val sql: String = "CREATE TABLE message (" +
                "message_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "msgId TEXT," +
                "date INT," +
                "chatWith TEXT," +
                "msgFrom TEXT," +
                "msgTo TEXT," +
                "message_msg TEXT," +
                "extra TEXT," +
                "info TEXT," +
                "type INT," +
                "message_edit INT DEFAULT 0," +
                "file_size INT," +
                "file_duration INT," +
                "isUnread INT," +
                "status INT," +
                "isIncoming INT," +
                "isGroup INT," +
                "seen INT," +
                "conv_id BIGINT, " +
                "msg_file_transfer_id INT DEFAULT -1, " +
                "msg_byte_data BLOB DEFAULT NULL, " +
                "msg_calulation_info INT, " +
                "msg_Live_duration INT, " +
                "reply_message_id INT, " +
                "ext TEXT, " +
                "need_to_download INT DEFAULT 0, " +
                "table_message_aspect_ratio INT, " +
                "table_message_image_url TEXT, " +
                "table_message_is_outgoing_sms INT DEFAULT 0, " +
                "table_message_email TEXT," +
                "table_message_encrypt_thumb BLOB DEFAULT NULL, " +
                "table_message_encrypt_info TEXT, " +
                "table_message_remote_path TEXT, " +
                "table_message_encrypt_message TEXT, " +
                "table_message_resend_count INT, " +
                "table_message_exist_key INT, " +
                "e2e_encrypt_info INT, " +
                "TABLE_MESSAGE_VERIFIED INT, " +
                "TABLE_MESSAGE_DESCRIPTION TEXT, " +
                "TABLE_MESSAGE_TITLE TEXT, " +
                "TABLE_MESSAGE_CANNONICAL_URL TEXT, " +
                "TABLE_MESSAGE_IS_VIDEO_URL INT, " +
                "TABLE_MESSAGE_IS_YOUTUBE_VIDEO_URL INT, " +
                "TABLE_MESSAGE_FIELD_PARENT_ID BIGINT, " +
                "TABLE_MESSAGE_FIELD_GROUP_MESSAGES_ID TEXT, " +
                "TABLE_MESSAGE_PART_COUNT INT DEFAULT -1, " +
                "TABLE_MESSAGE_TRANSFER_STATUS INT DEFAULT 0, " +
                "TABLE_MESSAGE_MY_MESSAGE_FROM_OTHER_DEVICE INT DEFAULT 0, " +
                "TABLE_MESSAGE_FIELD_DID_LISTEN_VOICE INT DEFAULT 0, " +
                "UNIQUE (msgId) " +
                ");"

        database?.execSQL(sql)
    }

    /**
     * mute_item_strid is UNIQUE, so each muted item can appear only once. Inserting an existing id
     * fails unless the caller replaces the row.
     */
    private fun createMuteTable(database: SQLiteDatabase?) {
        val sql: String = "CREATE TABLE mute_items (" +
                "mute_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "mute_item_strid TEXT UNIQUE, " +
                "mute_item_convid INT, " +
                "mute_item_znumid INT, " +
                "mute_type INT, " +
                "mute_time INT, " +
                "mute_delta INT" +
                ");"

        database?.execSQL(sql)
    }

    /**
     * Used both for fresh installs and by renameNumberIdFieldName, which drops numbers and calls
     * this. After version 66 the table therefore has exactly these columns, and its earlier rows
     * are discarded.
     */
    private fun createNumbersTable(database: SQLiteDatabase?) {
        val sql: String = "CREATE TABLE numbers (" +
                "number_field_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "display_number TEXT, " +
                "display_email TEXT, " +
                "e164number TEXT, " +
                "label TEXT, " +
                "contact_ids TEXT, " +
                "is_zangi INT, " +
                "is_favorite INT, " +
                "is_syncProfile INT, " +
                "table_number_id_number INT, " +
                "table_number_engine_version TEXT" +
                ");"

        database?.execSQL(sql)
    }

    /**
     * zibil_conversations keeps the shape of the pre-version-21 conversations table. The version
     * 21 step renames the old table to this name and then empties it after copying; onCreate
     * creates it empty.
     */
    private fun createOldConversationsTable(database: SQLiteDatabase?) {
        val sql: String = "CREATE TABLE zibil_conversations (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "msgId TEXT," +
                "date INT," +
                "chatWith TEXT," +
                "msgFrom TEXT," +
                "msgTo TEXT," +
                "message TEXT," +
                "extra TEXT," +
                "info TEXT," +
                "type INT," +
                "file_size INT," +
                "file_duration INT," +
                "isUnread INT," +
                "status INT," +
                "isIncoming INT," +
                "isGroup INT," +
                "isDelivered INT," +
                "seen INT," +
                "seenDelivered INT, " +
                "UNIQUE (msgId) " +
                ");"
        database?.execSQL(sql)
    }

    /**
     * Holds queued outgoing items. pending_parent_id and pending_is_block_batch group related
     * entries, but nothing here enforces that link.
     */
    private fun createPendingTable(database: SQLiteDatabase?) {
        Log.d(TAG, "createPendingTable()")
        val sql: String = "CREATE TABLE Pending (" +
                "pending_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "pending_message TEXT, " +
                "pending_time INT, " +
                "pending_message_id TEXT, " +
                "pending_is_internal INT, " +
                "pending_type INT, " +
                "pending_parent_id INT, " +
                "pending_message_type INT, " +
                "pending_is_block_batch INT" +
                ");"

        database?.execSQL(sql)
    }

    /**
     * call_id is UNIQUE here. The version 21 upgrade reaches the same rule by filling call_id from
     * id and creating the unique index call_id_idx. call_traffic defaults to -1 and
     * recent_back_termination defaults to 0.
     */
    private fun createRecentTable(database: SQLiteDatabase?) {
        val sql: String = "CREATE TABLE recents (" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "status INT, " +
                "startTime BIGINT, " +
                "endTime BIGINT, " +
                "e164number TEXT, " +
                "number TEXT, " +
                "email TEXT, " +
                "call_traffic INT DEFAULT -1, " +
                "call_id TEXT UNIQUE, " +
                "network_id INT, " +
                "recent_back_termination INT DEFAULT 0, " +
                "network_call_name TEXT, " +
                "recent_group_fled_uid INT" +
                ");"

        database?.execSQL(sql)
    }

    /**
     * One row per key id, which is the primary key. The key material is stored as BLOBs, and
     * security_key_rec_data_length records the length of the record data.
     */
    private fun createSecurityKeyTable(database: SQLiteDatabase?) {
        Log.d(TAG, "createSecurityKeyTable()")
        val sql: String = "CREATE TABLE security_key (" +
                "security_key_id TEXT PRIMARY KEY , " +
                "security_key_rec_data_length INTEGER, " +
                "security_key_o_key_public BLOB, " +
                "security_key_record_data BLOB " +
                ");"

        database?.execSQL(sql)
    }

    /**
     * The four tables hold buckets, their images, box layouts and each image's cell position
     * within a box. They are created in the order bucket, images, box, box images, and none of
     * them declares foreign keys.
     */
    private fun createStickerMarketTables(database: SQLiteDatabase?) {
        val sqlBucket: String = "CREATE TABLE bucket (id INTEGER PRIMARY KEY AUTOINCREMENT, key INT , title TEXT, path TEXT, downloaded INT , fake INT, show INT, sort_id INT, is_sticker_seen INT DEFAULT 1, is_for_info INT DEFAULT 0);"
        val sqlBucketImages: String = "CREATE TABLE bucket_images (id INTEGER PRIMARY KEY AUTOINCREMENT, bucket_id INT, title TEXT, path TEXT );"
        val sqlBucketBox: String = "CREATE TABLE bucket_box (id INTEGER PRIMARY KEY AUTOINCREMENT, bucket_id INT, row_count INT, column_count INT );"
        val sqlBucketBoxImages: String = "CREATE TABLE box_images (box_id INT, image_id INT, x_count INT, y_count INT, x_position INT, y_position INT, file_path TEXT );"
        database?.execSQL(sqlBucket)
        database?.execSQL(sqlBucketImages)
        database?.execSQL(sqlBucketBox)
        database?.execSQL(sqlBucketBoxImages)
    }

    /**
     * id is a plain INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite picks the next rowid only
     * when the caller does not supply one.
     */
    private fun createUserProfileTable(database: SQLiteDatabase?) {
        val sql: String = "CREATE TABLE user_profile (" +
                "id INTEGER PRIMARY KEY , " +
                "first_name TEXT, " +
                "last_name TEXT, " +
                "photo_hash TEXT, " +
                "profile_state INT, " +
                "cont_extid INT, " +
                "TABLE_USER_PROFILE_PATH TEXT " +
                ");"

        database?.execSQL(sql)
    }

    /**
     * t_v_n_id is the primary key and receives the network id directly. Migrated rows from
     * insertVirtualNetworkFromOldJsonToTable therefore keep their original ids.
     */
    private fun createVirtualNetworkTable(database: SQLiteDatabase?) {
        Log.d(TAG, "createSecurityKeyTable()")
        val sql: String = "CREATE TABLE t_virtual_network (" +
                "t_v_n_id INTEGER PRIMARY KEY, " +
                "t_v_n_nikname TEXT, " +
                "t_v_n_label TEXT, " +
                "t_v_n_callname TEXT " +
                ");"

        database?.execSQL(sql)
    }

    /**
     * The flag and width columns default to -1, which separates rows never measured from rows
     * measured as 0.
     */
    private fun createZangiMessageInfoTable(database: SQLiteDatabase?) {
        val sql: String = "CREATE TABLE message_info (" +
                "messageInfo_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "zangiMessageInfo_hasLink INT DEFAULT -1," +
                "zangiMessage_id TEXT," +
                "zangiMessageInfo_width INT DEFAULT -1," +
                "zangimessageInfo_lWidth INT DEFAULT -1," +
                "zangiMessageInfo_hasSmile INT DEFAULT -1" +
                ");"

        database?.execSQL(sql)
    }

    /**
     * Holds one duration per message id, with 0 as the default. It is created at version 33,
     * together with the msg_Live_duration column on message.
     */
    private fun createZangiMessageLiveDurationTable(database: SQLiteDatabase?) {
        val sql: String = "CREATE TABLE message_live_duration (" +
                "message_live_duration_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "message_live_duration_msg_id TEXT," +
                "message_live_duration_time INT DEFAULT 0" +
                ");"

        database?.execSQL(sql)
    }

    /**
     * For each converted conversation, this looks up every conversation row that has the same jid.
     * When there is more than one, it deletes only the first id returned. Any exception is logged
     * and ends the loop.
     */
    private fun deleteDublicatedConversation(database: SQLiteDatabase, conversations: MutableList<Conversation>) {
        try {
            for (conv: Conversation in conversations) {
                val conversaionIds: List<*> = ZangiEngine.getInstance().storageService.getConversationsByJid(conv.conversationJid, database)
                // A single row for a jid is kept untouched. With three rows for one jid, one pass
                // removes one of them and two remain.
                if (conversaionIds.size > 1) {
                    // The list is untyped, so the id is read as a Number and widened to Long
                    // before it is used in the delete.
                    val id: Long = (conversaionIds[0] as Number).toLong()
                    database.delete("t_conversation", "c_conversation_id = '" + id + "'", null)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        }
    }

    /**
     * Moves the virtual-network list out of a JSON string in the settings table into
     * t_virtual_network, one row per network. It runs right after createVirtualNetworkTable in the
     * version 58 step, so the target table exists.
     */
    private fun insertVirtualNetworkFromOldJsonToTable(database: SQLiteDatabase?) {
        val columns: Array<String?> = arrayOf("key", "value")
        var cursor: Cursor? = null
        var jsonString: String? = null

        try {
            // The settings key column is the primary key, so at most one row matches. The loop
            // below keeps the last value read.
            cursor = database?.query("settings", columns, "key='com.voltamovement.org.voltasecurecommunications.VIRTUAL_NETWORK_LIST'", null, null, null, null)

            if (cursor != null && cursor.moveToFirst()) {
                // If the cursor is null or has no rows, jsonString stays null and nothing is
                // inserted.
                do {
                    jsonString = cursor.getString(cursor.getColumnIndex("value"))
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        } finally {
            if (cursor != null && !cursor.isClosed) {
                cursor.close()
            }
        }
        // The JSON is parsed with Gson into VirtualNetworkOldObject entries. A null result from
        // Gson skips the inserts through the safe call on forEach.
        if (!jsonString.isNullOrEmpty()) {
            val type: Type = object : TypeToken<ArrayList<VirtualNetworkOldObject>>() {
            }.type
            // Gson fills VirtualNetworkOldObject by matching JSON field names to its property
            // names callName, description, networkId and nickname.
            val incomingVirtualNetwork: List<VirtualNetworkOldObject>? = Gson().fromJson(jsonString, type)
            val networksArrayList: MutableList<VirtualNetwork> = ArrayList<VirtualNetwork>()
            incomingVirtualNetwork?.forEach { vn: VirtualNetworkOldObject ->
                networksArrayList.add(VirtualNetwork(vn.networkId, vn.nickname,
                        vn.description, vn.callName))
            }
            networksArrayList.forEach { vn: VirtualNetwork ->
                val vnValues: ContentValues = ContentValues()
                vnValues.put("t_v_n_id", vn.networkId)
                vnValues.put("t_v_n_nikname", vn.nickname)
                // The old description is passed as the third VirtualNetwork argument and written
                // here through vn.label, so it ends up in t_v_n_label.
                vnValues.put("t_v_n_label", vn.label)
                vnValues.put("t_v_n_callname", vn.callName)
                database?.insert("t_virtual_network", null, vnValues)
            }
        }
    }

    /**
     * The code does not rename a column here. It drops numbers and recreates it from
     * createNumbersTable, so every existing row in numbers is discarded.
     */
    private fun renameNumberIdFieldName(database: SQLiteDatabase) {
        database.execSQL("DROP TABLE numbers")
        createNumbersTable(database)
    }

    /**
     * Drops the old contacts table and creates contacts2. The old rows are not copied, so contact
     * data must be rebuilt afterwards.
     */
    private fun renamecontactIdFieldName(database: SQLiteDatabase) {
        database.execSQL("DROP TABLE contacts")
        createContactsTable(database)
    }

    /**
     * Order matters. Role 0 becomes 2 first, and only then does 3 become 0. In the reverse order,
     * a member changed from 3 to 0 would then be changed again to 2.
     */
    private fun updateMembersType(database: SQLiteDatabase?) {
        database?.execSQL("UPDATE t_chat_members SET m_memberrole = 2 WHERE m_memberrole=0")
        database?.execSQL("UPDATE t_chat_members SET m_memberrole = 0 WHERE m_memberrole=3")
    }

    /**
     * The codes are inserted as literal SQL text and compared against the integer type column. A
     * code with no matching rows updates nothing.
     */
    private fun updateMessageStatusType(oldType: String, newType: String, database: SQLiteDatabase?) {
        database?.execSQL("UPDATE message SET type = $newType WHERE type=$oldType")
    }

    /**
     * Adds transfer states and renumbers message status in several steps. Later WHERE clauses read
     * values written by earlier ones. For example, the pending step selects the rows the first
     * statement marked transferFailed. The TABLE_MESSAGE_TRANSFER_STATUS column must already
     * exist, which the version 68 block ensures before calling this.
     */
    private fun updateMessageTransferStatusType(database: SQLiteDatabase?) {
        // Messages with a negative status that are not of type file are marked transferFailed.
        // This runs before the status renumbering, while status still holds the old values.
        database?.execSQL("UPDATE message SET TABLE_MESSAGE_TRANSFER_STATUS = " + MessageTransferStatus.transferFailed.value + " WHERE (status<0 AND type!= " + MessageType.file.value + ")")
        database?.execSQL("UPDATE message SET status = " + MessageStatus.preAckServer.value + " WHERE status=0")
        database?.execSQL("UPDATE message SET status = " + MessageStatus.serverRecived.value + " WHERE status=1")
        database?.execSQL("UPDATE message SET status = " + MessageStatus.seen.value + " WHERE seen=1")
        database?.execSQL("UPDATE message SET status = " + MessageStatus.delivery.value + " WHERE (isIncoming=1 AND status<=" + MessageStatus.pending.value + ")")
        // Runs after the seen and delivery steps, so a failed transfer ends at pending even if an
        // earlier line in this method changed its status.
        database?.execSQL("UPDATE message SET status = " + MessageStatus.pending.value + " WHERE TABLE_MESSAGE_TRANSFER_STATUS=" + MessageTransferStatus.transferFailed.value)
        // Media and file messages whose status is above pending are marked transferDone. Messages
        // left at pending keep the transfer state set earlier.
        database?.execSQL("UPDATE message SET TABLE_MESSAGE_TRANSFER_STATUS = " + MessageTransferStatus.transferDone.value + " WHERE (type=" + MessageType.image.value + " OR type=" + MessageType.video.value + " OR type=" + MessageType.thumb_image.value + " OR type=" + MessageType.thumb_video.value + " OR type=" + MessageType.file.value + " OR type=" + MessageType.voice.value + ") AND status>" + MessageStatus.pending.value)
    }

    /**
     * A single statement shifts each positive status up by one, for example 1 to 2 and 2 to 3.
     * Rows at 0 or below are unchanged. Because it is one UPDATE, no row is shifted twice.
     */
    private fun updateMessagesStatusForrecievedMessage(database: SQLiteDatabase?) {
        database?.execSQL("UPDATE message SET status = status + 1 WHERE status>0")
    }

    // Maps the old message type codes to the new ones
    private fun updateMessagesStatusType(database: SQLiteDatabase?) {
        // Order matters. Each old code is rewritten before any later step produces that same code
        // as a new value. For example, a row of type 18 becomes 12 only after the 12 to 104 step
        // has run, so it stays 12 and is not carried on to 104.
        updateMessageStatusType("6", "9", database)
        updateMessageStatusType("7", "115", database)
        updateMessageStatusType("8", "101", database)
        updateMessageStatusType("11", "106", database)
        updateMessageStatusType("12", "104", database)
        updateMessageStatusType("13", "103", database)
        updateMessageStatusType("15", "17", database)
        updateMessageStatusType("16", "17", database)
        updateMessageStatusType("18", "12", database)
        updateMessageStatusType("19", "13", database)
        updateMessageStatusType("20", "14", database)
        updateMessageStatusType("21", "15", database)
        updateMessageStatusType("22", "11", database)
        updateMessageStatusType("23", "10", database)
        updateMessageStatusType("25", "16", database)
        updateMessageStatusType("26", "113", database)
        updateMessageStatusType("35", "114", database)
        updateMessageStatusType("36", "27", database)
        updateMessageStatusType("39", "160", database)
        updateMessageStatusType("41", "162", database)
        updateMessageStatusType("42", "163", database)
        updateMessageStatusType("43", "164", database)
        updateMessageStatusType("44", "175", database)
    }

    /**
     * Adds the column only when isFieldExist reports it missing, so repeated calls leave the table
     * unchanged. The SQL type text comes from DBTableType.getType.
     */
    fun addColumn(database: SQLiteDatabase?, tableName: String?, columnName: String, type: DBTableType) {
        if (!isFieldExist(database, tableName, columnName)) database?.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + DBTableType.getType(type))
    }

    /**
     * Clearing the cached instance means the next getDbConnector call builds a new helper instead
     * of returning this closed one.
     */
    override fun close() {
        super.close()
        dbConnector = null
    }

    /**
     * Inserts one key and value pair into settings. Because key is the primary key, inserting a
     * key that already exists does not overwrite it: SQLiteDatabase.insert reports the conflict by
     * returning -1 instead of throwing.
     */
    fun insertSetting(key: String?, value: String?, database: SQLiteDatabase?) {

        Log.e(TAG, "!!!!!Insert setting key=" + key + " value" + value)

        try {
            val valuesContent = ContentValues()
            valuesContent.put("key", key)
            valuesContent.put("value", value)
            // A null database skips the insert silently through the safe call.
            database?.insert("settings", null, valuesContent)
        } catch (e: Exception) {
            Log.e(TAG, "!!!!!Can't insert settings")
            Log.e(TAG, e.message)
        }
    }

    /**
     * Reports whether tableName has a column named fieldName by reading the column names of a
     * one-row query. The column names are present even when the table has no rows. A missing
     * table, or a null database, raises an exception that is caught, so the result is false in
     * both cases.
     */
    fun isFieldExist(database: SQLiteDatabase?, tableName: String?, fieldName: String?): Boolean {
        var isExist: Boolean = false
        var cursor: Cursor? = null
        try {
            cursor = database?.rawQuery("SELECT * from " + tableName + " limit 1", null)
            // getColumnIndex returns -1 for an unknown name. The !! turns a null cursor into an
            // exception, which the catch block turns into false.
            isExist = (cursor!!.getColumnIndex(fieldName) != -1)
        } catch (e: Exception) {
            Log.e(TAG, "isFieldExist() e = " + e)
        } finally {
            cursor?.close()
        }
        Log.i(TAG, "tableName = " + tableName + " fieldName = " + fieldName + " isFieldExist()  = " + isExist)
        return isExist
    }

    /**
     * Builds the whole current schema at once, so a fresh install at version 75 never runs
     * onUpgrade. settings is created first because other steps, such as the later reads from it,
     * depend on it. New tables or columns added to onUpgrade must also be added here.
     */
    override fun onCreate(database: SQLiteDatabase?) {
        val sql: String = "CREATE TABLE settings (key TEXT PRIMARY KEY, value TEXT);"
        database?.execSQL(sql)
        createOldConversationsTable(database)
        createRecentTable(database)
        createNumbersTable(database)
        createContactsTable(database)
        createStickerMarketTables(database)
        createBlockedNumbersTable(database)
        createUserProfileTable(database)
        createGifTable(database)
        createMessagesTable(database)
        createConversationTable(database)
        createGroupTable(database)
        createGroupMembersTable(database)
        createMessageLinkTable(database)
        createMuteTable(database)
        createZangiMessageLiveDurationTable(database)
        createConversationSizeTable(database)
        createZangiMessageInfoTable(database)
        createSecurityKeyTable(database)
        createEnd2EndSubscriptionTable(database)
        createMemberConfigurationTable(database)
        createVirtualNetworkTable(database)
        createEmojiUSTable(database)
        createPendingTable(database)
        FileWorkerDao.createFileWorkerTable(database)
        // relID is not in createMessagesTable, so it is added here. The check matches the
        // addColumn path that upgraded databases take at version 24.
        if (!this.isFieldExist(database, "message", "relID")) {
            database?.execSQL("ALTER TABLE message ADD COLUMN relID TEXT")
        }
        createMessageStatusTable(database)
        Log.i(TAG, "Tables created")
    }

    /**
     * The version blocks are cumulative: each one runs whenever oldVersion is below its bound. An
     * upgrade from 27 therefore runs the blocks for 28, 29, 30 and every later one in order. New
     * steps belong at the end, guarded by the new version.
     */
    override fun onUpgrade(database: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
        // A null database ends the upgrade without changes, and every later step can then use the
        // non-null handle.
        if (database == null) return
        Log.i(TAG, "Upgrade sqlite to newVersion=" + newVersion)
        // For versions below 6 only a log line is written; the later blocks do the actual changes.
        if (oldVersion < 6) {
            Log.i(TAG, "Upgrade sqlite to version 6")
        }
        if (oldVersion < 7) {
            // A legacy background file is renamed to a name that includes the user id. The rename
            // happens only if the old file exists; an existing target is not checked first.
            val oldFile: File = File(PathManager.BACKGROUNDS_DIR + "customBackground" + ".jpg")
            if (oldFile.exists()) {
                val file: File = File(PathManager.BACKGROUNDS_DIR + ZangiEngineUtils.getCurrentRegisteredUserId("customBackground") + ".jpg")
                oldFile.renameTo(file)
            }
            val path: String? = ZangiEngine.getInstance().configurationService.getString("DEFAULT_BACKGROUND_PATH", "bg01.jpg")
            ZangiEngine.getInstance().storageService.setSettings("DEFAULT_BACKGROUND_PATH", path)
            ZangiEngine.getInstance().storageService.setSettings("SHOW_ONLINE_STATUS", ZangiEngine.getInstance().configurationService.getBoolean("SHOW_ONLINE_STATUS", true).toString())
            val isSwipeLeft: Boolean = false
            // The swipe setting is always written as false, while the other values are copied from
            // configurationService with their stated defaults.
            insertSetting(Constants.SWITCH_TO_LEFT, isSwipeLeft.toString(), database)
            val isQucikChat: Boolean = ZangiEngine.getInstance().configurationService.getBoolean(Constants.QUICK_CHAT_ENABLE, false)
            insertSetting(Constants.QUICK_CHAT_ENABLE, isQucikChat.toString(), database)
            insertSetting("SHOW_TYPING", ZangiEngine.getInstance().configurationService.getBoolean("SHOW_TYPING", true).toString(), database)
            insertSetting("SHOW_ONLINE_STATUS", ZangiEngine.getInstance().configurationService.getBoolean("SHOW_ONLINE_STATUS", true).toString(), database)

            val isSyncDone: Boolean = ZangiEngine.getInstance().configurationService.getBoolean(Constants.SYNC_DONE, false)
            if (!isSyncDone) {
                ZangiEngine.getInstance().storageService.getContactsList().isEmpty()
            }
        }
        // At this point the table is still named conversations; the version 21 step later renames
        // it to zibil_conversations.
        if (oldVersion < 11) {
            database.execSQL("ALTER TABLE conversations ADD COLUMN seen INT")
            updateConversationSeen(database)
        }
        // The sticker tables are created before updateOldStickerValues rewrites the sticker names
        // stored in conversations.
        if (oldVersion < 12) {
            createStickerMarketTables(database)
            updateOldStickerValues(database)
        }
        if (oldVersion < 14) {
            database.execSQL("ALTER TABLE conversations ADD COLUMN file_duration INT")
        }
        if (oldVersion < 15) {
            createBlockedNumbersTable(database)
        }
        // Resets the default background setting to a fixed file name and writes a null string
        // under the same configuration key that versions 17, 27 and 31 also write.
        if (oldVersion < 16) {
            ZangiEngine.getInstance().storageService.setSettings("DEFAULT_BACKGROUND_PATH", "a007.jpg")
            ZangiEngine.getInstance().configurationService.putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true)
        }
        if (oldVersion < 17) {
            ZangiEngine.getInstance().configurationService.putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true)
        }
        if (oldVersion < 18) {
            createUserProfileTable(database)
            ZangiEngine.getInstance().getZangiBackgroundService().loadBackgroundByScreenDestination(ZangiFileUtils.getBackgroundsBucketDestination())
        }
        if (oldVersion < 19) {
            ZangiEngine.getInstance().getZangiBackgroundService().loadBackgroundByScreenDestination(ZangiFileUtils.getBackgroundsBucketDestination())
            MainApplication.getMainContext().getSharedPreferences(Constants.HASH_MAP_FROM_PREFERANCE + ZangiEngine.getInstance().zangiProfileService.myProfile.key, Context.MODE_PRIVATE).edit().remove(Constants.HASH_MAP_IN_PREFERANCE).commit()
        }
        if (oldVersion < 20) {
            // call_traffic defaults to -1 for existing call rows, which matches the default in
            // createRecentTable.
            database.execSQL("ALTER TABLE recents ADD COLUMN call_traffic INT DEFAULT -1")
        }
        if (oldVersion < 21) {
            // The old table must be renamed before the new tables are created and before
            // getOldMessagesHistoryList runs, because that method reads the old data under its new
            // name.
            database.execSQL("ALTER TABLE conversations RENAME TO zibil_conversations;")
            createConversationTable(database)
            createGroupTable(database)
            createGroupMembersTable(database)
            createMessagesTable(database)
            // Each old row is copied through addConversationFromOldTable, which writes into the
            // new tables. Only after all copies finish is zibil_conversations emptied; the table
            // itself is kept.
            val oldMessageHistoryList: List<ZangiMessage> = ZangiEngine.getInstance().storageService.getOldMessagesHistoryList(database)
            for (zangiMessage: ZangiMessage in oldMessageHistoryList) {
                ZangiEngine.getInstance().storageService.addConversationFromOldTable(zangiMessage, database)
            }
            database.delete("zibil_conversations", null, null)
            createMessageLinkTable(database)
            createMuteTable(database)
            // Existing calls get call_id filled from their row id. This makes the values distinct
            // before the unique index is created, so the CREATE UNIQUE INDEX does not fail on
            // duplicates.
            database.execSQL("ALTER TABLE recents ADD COLUMN call_id TEXT")
            database.execSQL("UPDATE recents SET call_id=id")
            database.execSQL("CREATE UNIQUE INDEX call_id_idx ON recents(call_id)")
        }
        if (oldVersion < 22) {
            if (!isFieldExist(database, "message", "msg_file_transfer_id")) database.execSQL("ALTER TABLE message ADD COLUMN msg_file_transfer_id INT DEFAULT -1")
        }
        if (oldVersion < 23) {
            if (!isFieldExist(database, "bucket", "is_for_info")) database.execSQL("ALTER TABLE bucket ADD COLUMN is_for_info INT DEFAULT 0")
            if (!isFieldExist(database, "bucket", "is_sticker_seen")) database.execSQL("ALTER TABLE bucket ADD COLUMN is_sticker_seen INT DEFAULT 1")
        }
        // Every conversation's c_incomplete_text is set to an empty string, because update is
        // given no WHERE clause.
        if (oldVersion < 24) {
            val contentValues: ContentValues = ContentValues()
            contentValues.put("c_incomplete_text", "")
            database.update("t_conversation", contentValues, null, null)
            addColumn(database, "message", "relID", DBTableType.DBSTRING)
        }
        if (oldVersion < 25) {
            createMessageStatusTable(database)
        }
        if (oldVersion < 26) {
            addColumn(database, "t_conversation", "c_conv_pinned", DBTableType.DBINT_DEFAULT)
            addColumn(database, "t_conversation", "c_conv_pin_date", DBTableType.DBBIGINT_DEFAULT)
        }
        if (oldVersion < 27) {
            // Converts jid-based conversations and messages to number form and discards the
            // returned list. The version 29 step runs the conversion again and uses its result.
            convertConversationFromJidToNumber(database)
            ZangiEngine.getInstance().configurationService.putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true)
        }
        if (oldVersion < 28) {
            addColumn(database, "message", "message_edit", DBTableType.DBINT_DEFAULT)
        }
        if (oldVersion < 29) {
            // The conversations converted in this pass are passed to deleteDublicatedConversation,
            // which removes one extra row per jid that has duplicates.
            var conversations: MutableList<Conversation> = convertConversationFromJidToNumber(database)
            deleteDublicatedConversation(database, conversations)
        }
        if (oldVersion < 30) {
            addColumn(database, "message", "msg_byte_data", DBTableType.DBBLOB_DEFAULT)
        }
        if (oldVersion < 31) {
            ZangiEngine.getInstance().configurationService.putString("RTMP_HOST_v330.com.beint.zangi.core.c.b", null, true)
        }
        if (oldVersion < 32) {
            addColumn(database, "message", "msg_calulation_info", DBTableType.DBINT)
            addColumn(database, "message", "reply_message_id", DBTableType.DBINT)
            createZangiMessageInfoTable(database)
            updateMessagesStatusForrecievedMessage(database)
        }
        if (oldVersion < 33) {
            createZangiMessageLiveDurationTable(database)
            addColumn(database, "message", "msg_Live_duration", DBTableType.DBINT)
        }
        if (oldVersion < 34) {
            createConversationSizeTable(database)
        }
        if (oldVersion < 36) {
            addColumn(database, "message", "need_to_download", DBTableType.DBINT)
        }
        if (oldVersion < 37) {
            addColumn(database, "message", "table_message_aspect_ratio", DBTableType.DBINT)
        }
        if (oldVersion < 39) {
            addColumn(database, "message", "table_message_image_url", DBTableType.DBSTRING)
        }
        if (oldVersion < 41) {
            createGifTable(database)
            addColumn(database, "message", "ext", DBTableType.DBSTRING)
        }
        if (oldVersion < 42) {
            addColumn(database, "gif_Table", "gif_path", DBTableType.DBSTRING)
            addColumn(database, "gif_Table", "gif_thumb_path", DBTableType.DBSTRING)
        }
        if (oldVersion < 43) {
            addColumn(database, "gif_Table", "gif_height", DBTableType.DBSTRING)
        }
        if (oldVersion < 44) {
            addColumn(database, "numbers", "display_email", DBTableType.DBSTRING)
        }
        if (oldVersion < 45) {
            addColumn(database, "message", "table_message_email", DBTableType.DBSTRING)
        }
        if (oldVersion < 46) {
            addColumn(database, "recents", "email", DBTableType.DBSTRING)
        }
        if (oldVersion < 47) {
            addColumn(database, "t_conversation", "c_conversation_email", DBTableType.DBSTRING)
        }
        if (oldVersion < 48) {
            addColumn(database, "t_chat_members", "m_chatemail", DBTableType.DBSTRING)
        }
        if (oldVersion < 49) {
            addColumn(database, "t_c_size", "t_c_voice_size", DBTableType.DBINT)
        }
        if (oldVersion < 51) {
            addColumn(database, "t_conversation", "is_outgoing_sms", DBTableType.DBINT)
            addColumn(database, "message", "table_message_is_outgoing_sms", DBTableType.DBINT)
        }
        if (oldVersion < 52) {
            addColumn(database, "message", "table_message_encrypt_message", DBTableType.DBSTRING)
            addColumn(database, "message", "table_message_encrypt_info", DBTableType.DBSTRING)
            addColumn(database, "message", "table_message_remote_path", DBTableType.DBSTRING)
            addColumn(database, "message", "table_message_encrypt_thumb", DBTableType.DBINT)
            addColumn(database, "message", "table_message_resend_count", DBTableType.DBBLOB_DEFAULT)
            addColumn(database, "message", "e2e_encrypt_info", DBTableType.DBINT)
            createSecurityKeyTable(database)
            createEnd2EndSubscriptionTable(database)
        }
        if (oldVersion < 53) {
            addColumn(database, "t_conversation", "c_conversation_last_message", DBTableType.DBSTRING)
        }
        if (oldVersion < 55) {
            addColumn(database, "message", "table_message_exist_key", DBTableType.DBINT)
            // end_to_end_subscription may already exist from the version 52 step. Checking for its
            // id column avoids a second CREATE TABLE, which would throw.
            if (!isFieldExist(database, "end_to_end_subscription", "end_to_end_subscription_id")) {
                createEnd2EndSubscriptionTable(database)
            }
        }
        if (oldVersion < 57) {
            createMemberConfigurationTable(database)
            addColumn(database, "t_group", "g_configuration_id", DBTableType.DBINT)
            addColumn(database, "t_chat_members", "m_member_configuration_id", DBTableType.DBINT)
            // Runs after m_member_configuration_id exists. It remaps member roles in the fixed
            // order explained in updateMembersType.
            updateMembersType(database)
        }
        if (oldVersion < 58) {
            createVirtualNetworkTable(database)
            // The table is created first so the rows parsed from settings have somewhere to go.
            insertVirtualNetworkFromOldJsonToTable(database)
        }
        if (oldVersion < 59) {
            // These columns are added with raw ALTER TABLE statements guarded by isFieldExist,
            // which has the same effect as addColumn.
            if (!isFieldExist(database, "recents", "network_id"))
                database.execSQL("ALTER TABLE recents ADD COLUMN network_id INT DEFAULT 0")
            if (!isFieldExist(database, "recents", "network_call_name"))
                database.execSQL("ALTER TABLE recents ADD COLUMN network_call_name TEXT")
        }
        if (oldVersion < 61) {
            addColumn(database, "recents", "recent_back_termination", DBTableType.DBINT_DEFAULT)
            addColumn(database, "numbers", "is_syncProfile", DBTableType.DBBIGINT)
            addColumn(database, "t_group", "g_syncProfile", DBTableType.DBBIGINT)
        }
        if (oldVersion < 62) {
            addColumn(database, "t_conversation", "TABLE_CONVERSATION_SERVER", DBTableType.DBINT_DEFAULT)
            addColumn(database, "message", "TABLE_MESSAGE_VERIFIED", DBTableType.DBBIGINT)
            addColumn(database, "user_profile", "TABLE_USER_PROFILE_PATH", DBTableType.DBSTRING)
        }
        if (oldVersion < 63) {
            addColumn(database, "message", "TABLE_MESSAGE_DESCRIPTION", DBTableType.DBSTRING)
            addColumn(database, "message", "TABLE_MESSAGE_TITLE", DBTableType.DBSTRING)
        }
        if (oldVersion < 64) {
            addColumn(database, "message", "TABLE_MESSAGE_CANNONICAL_URL", DBTableType.DBSTRING)
        }
        if (oldVersion < 65) {
            addColumn(database, "message", "TABLE_MESSAGE_IS_VIDEO_URL", DBTableType.DBINT)
        }
        if (oldVersion < 66) {
            createEmojiUSTable(database)
            addColumn(database, "recents", "recent_group_fled_uid", DBTableType.DBINT)
            addColumn(database, "t_group", "g_recent_id", DBTableType.DBINT)
            addColumn(database, "t_conversation", "c_conversation_unread_messages_count", DBTableType.DBINT)
            addColumn(database, "t_conversation", "c_reply_message_id", DBTableType.DBBIGINT)
            addColumn(database, "t_conversation", "c_edit_message_id", DBTableType.DBBIGINT)

            // Message type codes are remapped once in this step. Code 112 is remapped separately
            // at the end of this block, after contacts and numbers are rebuilt.
            updateMessagesStatusType(database)

            createPendingTable(database)
            addColumn(database, "message", "TABLE_MESSAGE_FIELD_PARENT_ID", DBTableType.DBBIGINT)
            addColumn(database, "message", "TABLE_MESSAGE_FIELD_GROUP_MESSAGES_ID", DBTableType.DBSTRING)
            // Both helpers drop tables and recreate them empty, so contacts and numbers data from
            // before version 66 is not carried forward.
            renamecontactIdFieldName(database)
            renameNumberIdFieldName(database)
            // After this, rows with code 23 (remapped earlier in this block) and rows with code
            // 112 both hold 10.
            updateMessageStatusType("112", "10", database)
        }
        if (oldVersion < 67) {
            FileWorkerDao.createFileWorkerTable(database)
        }
        if (oldVersion < 68) {
            addColumn(database, "numbers", "table_number_engine_version", DBTableType.DBSTRING)
            addColumn(database, "message", "TABLE_MESSAGE_PART_COUNT", DBTableType.DBINT)
            addColumn(database, "message", "TABLE_MESSAGE_TRANSFER_STATUS", DBTableType.DBINT_DEFAULT)
            // The transfer-status column is added just above, so the UPDATE statements in
            // updateMessageTransferStatusType can reference it.
            updateMessageTransferStatusType(database)
        }
        if (oldVersion < 69) {
            addColumn(database, "numbers", "table_number_id_number", DBTableType.DBINT_DEFAULT)
        }
        if (oldVersion < 70) {
            // contacts2 may already exist from the version 66 step; IF NOT EXISTS in
            // createContactsTable makes this call a no-op then.
            createContactsTable(database)
            addColumn(database, "numbers", "contact_ids", DBTableType.DBSTRING)
        }
        if (oldVersion < 72) {
            addColumn(database, "contacts2", "contact_id", DBTableType.DBINT)
        }
        if (oldVersion < 73) {
            addColumn(database, "message", "TABLE_MESSAGE_MY_MESSAGE_FROM_OTHER_DEVICE", DBTableType.DBINT_DEFAULT)
        }
        if (oldVersion < 74) {
            addColumn(database, "message", "TABLE_MESSAGE_IS_YOUTUBE_VIDEO_URL", DBTableType.DBINT)
        }
        if (oldVersion < 75) {
            addColumn(database, "message", "TABLE_MESSAGE_FIELD_DID_LISTEN_VOICE", DBTableType.DBINT_DEFAULT)
        }
    }


    /**
     * Sets seen=1 on every row of conversations, with no filter. Failures are logged and do not
     * stop the upgrade.
     */
    fun updateConversationSeen(database: SQLiteDatabase?) {
        Log.e(TAG, "!!!!!Update conversation table for seen functionality")
        try {
            val cv: ContentValues = ContentValues()
            cv.put("seen", 1)
            database?.update("conversations", cv, null, null)
        } catch (e: Exception) {
            Log.e(TAG, "!!!!!Can't update conversation")
            Log.e(TAG, e.message)
        }
    }

    /**
     * Replaces sticker names stored in conversations.info with bucket-prefixed ids, for example "yes"
     * becomes "1000_1000". The new values never equal any old name, so iteration order does not
     * affect the result.
     */
    fun updateOldStickerValues(database: SQLiteDatabase?) {

        Log.e(TAG, "!!!!!Update old stickers to new numeric values")

        val old_stickers: TreeMap<String, String> = TreeMap()

        old_stickers["yes"] = "1000_1000"
        old_stickers["zangi"] = "1000_1001"
        old_stickers["no"] = "1000_1002"
        old_stickers["sheep"] = "1000_1019"
        old_stickers["worm_apple"] = "1000_1008"
        old_stickers["scul"] = "1000_1024"
        old_stickers["cat"] = "1000_1023"
        old_stickers["cactoos"] = "1000_1003"
        old_stickers["iceman"] = "1000_1017"
        old_stickers["ok"] = "1000_1004"
        old_stickers["hahaha"] = "1000_1030"
        old_stickers["wtf"] = "1000_1015"
        old_stickers["wow"] = "1000_1005"
        old_stickers["great"] = "1000_1018"
        old_stickers["of"] = "1000_1010"
        old_stickers["crash"] = "1000_1033"
        old_stickers["hello"] = "1000_1012"
        old_stickers["bye"] = "1000_1014"
        old_stickers["thanku"] = "1000_1013"
        old_stickers["callme"] = "1000_1011"
        old_stickers["beer"] = "1000_1027"
        old_stickers["lips"] = "1000_1034"
        old_stickers["hearts"] = "1000_1009"
        old_stickers["box"] = "1000_1026"
        old_stickers["flower_stik"] = "1000_1016"
        old_stickers["clock"] = "1000_1029"
        old_stickers["cup"] = "1000_1028"


        // Each key gets its own try block, so a failed update for one sticker name is logged with
        // that name and the remaining names are still processed.
        for (oldName: String in old_stickers.navigableKeySet()) {
            try {
                val stNew: String? = old_stickers[oldName]
                // The WHERE clause compares the whole info value, so only rows whose info equals
                // the old name exactly are changed.
                val where: String = "info" + "='" + oldName + "'"
                val cv: ContentValues = ContentValues()
                cv.put("info", stNew)
                database?.update("conversations", cv, where, null)
            } catch (e: Exception) {
                Log.e(TAG, "!!!!!Can't update conversation func_updateOldStickerValues")
                Log.e(TAG, oldName)
            }
        }
    }

    /**
     * Holds one entry of the old JSON list. All properties are nullable, so Gson can leave missing
     * fields as null.
     */
    class VirtualNetworkOldObject(var callName: String?, var description: String?, var networkId: Long?, var nickname: String?)

    companion object {

        /**
         * Used as the log tag in every Log call in this class.
         */
        private val TAG: String? = DBConnector::class.java.canonicalName
        /**
         * Holds the single cached helper. It is set in getDbConnector and cleared in close.
         */
        private var dbConnector: DBConnector? = null

        /**
         * Returns Context.deleteDatabase's result: true if the named database was deleted, false
         * if it was not. Any exception thrown by the call is also turned into false.
         */
        fun deleteUserDatabase(_context: Context, name: String): Boolean {
            var result: Boolean = false
            try {
                result = _context.deleteDatabase(name)
            } catch (e: Exception) {
                result = false
            }
            return result
        }


        /**
         * Builds the helper on first use and returns the cached one after that. Before building,
         * it moves a legacy file named zangi.db to the current user's file name, so the helper
         * opens the existing data instead of creating a new database.
         */
        fun getDbConnector(context: Context): DBConnector? {
            if (dbConnector == null) {
                val newDbFile: File = context.getDatabasePath(ZangiEngineUtils.getCurrentRegisteredUserId("zangi") + ".db")
                val oldDbFile: File = context.getDatabasePath("zangi.db")
                // Move the legacy shared database file to the per-user name
                if (oldDbFile.exists()) {
                    Log.i(TAG, "!!!!!App.db exist " + oldDbFile.exists())
                    // The legacy file is renamed only when the per-user file is absent. An
                    // existing per-user database is never overwritten, and in that case the legacy
                    // file is left in place.
                    if (!newDbFile.exists()) {
                        Log.e(TAG, "!!!!!newDbFile.getName " + newDbFile.getName())
                        Log.i(TAG, "!!!!!App.db exist " + newDbFile.exists())
                        oldDbFile.renameTo(newDbFile)
                    }
                }

                // The helper is stored in dbConnector only when the user id differs from the
                // fallback "zangi". In the other branch an instance is built but not kept, so
                // dbConnector stays null and this call returns null.
                if (ZangiEngineUtils.getCurrentRegisteredUserId("zangi") != "zangi") dbConnector = DBConnector(context) else DBConnector(context)

            }
            return dbConnector
        }
    }
}
