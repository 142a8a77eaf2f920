/*
 * Stores and loads chat messages in the SQLite table "message", turning ZangiMessage objects into
 * ContentValues for inserts and updates and turning cursor rows back into ZangiMessage objects for
 * reads. Write paths build their values in getBaseMessageContentValues, and
 * getContentValuesForFullMessage adds chatWith on top. Most methods get their database from
 * GetDBHelper through the stored Context, while the migration-style methods use an SQLiteDatabase
 * passed in by the caller. A multi-part message is saved as a parent row plus child rows, and the
 * parent's group-messages-id column is rewritten once the children have row ids. Most failures are
 * caught and logged, so callers get empty lists, null, zero or -1 instead of an exception.
 */
package com.zalrebex.project.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.TimingLogger;

import com.zalrebex.project.core.FileWorker.MessageStatus;
import com.zalrebex.project.core.FileWorker.MessageStatusHelper;
import com.zalrebex.project.core.FileWorker.MessageTransferStatus;
import com.zalrebex.project.core.enums.SearchBy;
import com.zalrebex.project.core.enums.SharedMediaTypes;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.MessageType;
import com.zalrebex.project.core.model.sms.MessageTypeHelper;
import com.zalrebex.project.core.model.sms.ZangiFileInfo;
import com.zalrebex.project.core.model.sms.ZangiMessage;
import com.zalrebex.project.core.model.sms.links.MessageLink;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ZangiFileUtils;

import com.zalrebex.project.R;

import java.util.ArrayList;
import java.util.List;

public class MessagesDao {
    private static final String TAG = "MessagesDao";
    /**
     * Projection used by most reads of the "message" table, so every ZangiMessage built through
     * get(cursor) sees these 50 columns. Adding a column to the table means adding it here as
     * well, or the cursor constructor will not find it. getBaseMessageContentValues writes most of
     * these names, and the two lists must use the same spelling, including the mixed-case
     * TABLE_MESSAGE_* names.
     */
    public final String[] columns = { "message_id", "chatWith", "date", "msgFrom", "msgTo", "message_msg", "extra", "info", "type",
            "file_size", "file_duration", "msgId", "relID", "message_edit", "isIncoming", "isUnread", "status", "isGroup",
            "seen", "conv_id", "msg_file_transfer_id", "msg_byte_data", "msg_calulation_info", "msg_Live_duration",
            "reply_message_id", "need_to_download", "table_message_aspect_ratio", "table_message_image_url",
            "table_message_is_outgoing_sms", "table_message_email", "ext", "table_message_encrypt_thumb",
            "table_message_encrypt_message", "table_message_encrypt_info", "table_message_remote_path", "e2e_encrypt_info",
            "table_message_resend_count", "table_message_exist_key", "TABLE_MESSAGE_VERIFIED", "TABLE_MESSAGE_DESCRIPTION",
            "TABLE_MESSAGE_TITLE", "TABLE_MESSAGE_CANNONICAL_URL", "TABLE_MESSAGE_IS_VIDEO_URL",
            "TABLE_MESSAGE_IS_YOUTUBE_VIDEO_URL", "TABLE_MESSAGE_FIELD_PARENT_ID",
            "TABLE_MESSAGE_FIELD_GROUP_MESSAGES_ID", "TABLE_MESSAGE_PART_COUNT", "TABLE_MESSAGE_MY_MESSAGE_FROM_OTHER_DEVICE",
            "TABLE_MESSAGE_FIELD_DID_LISTEN_VOICE", "TABLE_MESSAGE_TRANSFER_STATUS" };

    /**
     * Columns of the older "zibil_conversations" table, read only by getMessagesHistoryList and
     * parsed by getOldMessages. The old table names its text column "message" rather than
     * "message_msg" and has "_id" instead of "message_id".
     */
    public final String[] oldMessagesColumns = { "_id", "msgId", "date", "chatWith", "msgFrom", "msgTo", "message",
            "extra", "info", "type", "file_size", "file_duration", "isDelivered", "isUnread", "status", "isIncoming",
            "isGroup", "seen", "seenDelivered" };

    /**
     * Reduced projection of eight columns used by getKeepMediaMessages. ZangiMessage objects built
     * from it have only these fields filled from the row.
     */
    public final String[] liveDurationColumns = { "message_id", "type", "file_size", "msgId", "relID", "msg_byte_data",
            "isIncoming", "msg_Live_duration" };

    /**
     * LIKE wildcards that the search methods escape in user input, so a typed "%" or "_" is
     * matched literally instead of as a pattern.
     */
    private static final String SQL_WILDCARD_ONE = "_";
    private static final String SQL_WILDCARD_ALL = "%";
    /**
     * Appended after each LIKE when the key holds a wildcard, declaring '!' as the escape
     * character that the search methods put before every literal '%', '_' and '!'.
     */
    private static final String SQL_ESCAPE = " escape '!' ";

    /**
     * Stored at construction and passed to GetDBHelper on every call that opens the database, and
     * used by setLastMsg to load string resources.
     */
    private Context context;

    public MessagesDao(Context context) {
        this.context = context;
    }


    /**
     * Single place where most reads turn the current cursor row into a ZangiMessage;
     * getAllMessagesForP2P and getLastMessage call the constructor directly.
     */
    private ZangiMessage get(Cursor cursor) {
        return new ZangiMessage(cursor);
    }

    /**
     * Maps every persisted field of a message to its column, except chatWith, which
     * getContentValuesForFullMessage adds. Booleans become 1 or 0 and enums are stored through
     * getValue(), except the crypt info. Because ContentValues only touches keys that are present,
     * an update built from this map leaves untouched any column whose key was skipped by the null
     * checks below, while an insert leaves those columns at their table defaults.
     */
    private ContentValues getBaseMessageContentValues(ZangiMessage item) {
        ContentValues values = new ContentValues();
        values.put("date", item.getTime());
        values.put("msgId", item.getMsgId());
        values.put("relID", item.getRel());
        values.put("msgFrom", item.getFrom());
        values.put("msgTo", item.getTo());
        values.put("message_msg", item.getMsg());
        values.put("extra", item.getExtra());
        values.put("info", item.getMsgInfo());
        values.put("type", item.getMessageType().getValue());
        values.put("file_size", item.getFileSize());
        values.put("ext", item.getExt());
        values.put("message_edit", item.isEdited() ? 1 : 0);
        values.put("isUnread", item.isUnread() ? 1 : 0);
        values.put("status", item.getStatus().getValue());
        values.put("isIncoming", item.isIncoming() ? 1 : 0);
        values.put("isGroup", item.isGroup() ? 1 : 0);
        values.put("seen", item.isSeen() ? 1 : 0);
        values.put("conv_id", item.getConvId());
        values.put("msg_file_transfer_id", item.getFileTransferId());
        values.put("msg_byte_data", item.getByteData());
        values.put("table_message_aspect_ratio", item.getAspectRatio());
        values.put("table_message_image_url", item.getImageUrl());
        values.put("table_message_is_outgoing_sms", item.isOutgoingSMS() ? 1 : 0);
        values.put("table_message_email", item.getEmail());
        values.put("table_message_encrypt_thumb", item.getEncryptThumbnailData());
        values.put("table_message_encrypt_message", item.getEncryptMessage());
        values.put("table_message_encrypt_info", item.getEncryptMessageInfo());
        values.put("table_message_remote_path", item.getEncryptFileRemotePath());
        // The crypt info is stored as the enum ordinal, so rows already written depend on the
        // declaration order of that enum; reordering its constants would change how older rows
        // read back.
        values.put("e2e_encrypt_info", item.getCryptInfo().ordinal());
        values.put("table_message_resend_count", item.getResendCount());
        values.put("table_message_exist_key", item.getIsExistKey());
        values.put("TABLE_MESSAGE_VERIFIED", item.isVerified() ? 1 : 0);
        values.put("TABLE_MESSAGE_DESCRIPTION", item.getDescription());
        values.put("TABLE_MESSAGE_TITLE", item.getTitle());
        values.put("TABLE_MESSAGE_CANNONICAL_URL", item.getCannonicalUrl());
        values.put("TABLE_MESSAGE_IS_VIDEO_URL", item.isVideoUrl() ? 1 : 0);
        values.put("TABLE_MESSAGE_IS_YOUTUBE_VIDEO_URL", item.isYouTubeVideoUrl() ? 1 : 0);
        values.put("TABLE_MESSAGE_FIELD_PARENT_ID", item.getParentId());
        values.put("TABLE_MESSAGE_FIELD_GROUP_MESSAGES_ID", item.getGroupMessagesIds());
        values.put("TABLE_MESSAGE_PART_COUNT", item.getPartCount());
        values.put("TABLE_MESSAGE_MY_MESSAGE_FROM_OTHER_DEVICE", item.isMyMessageFromOtherDevice() ? 1 : 0);
        values.put("TABLE_MESSAGE_FIELD_DID_LISTEN_VOICE", item.getDidVoiceListen() ? 1 : 0);
        values.put("TABLE_MESSAGE_TRANSFER_STATUS", item.getTransferStatus().getValue());
        // The related calculation info, reply and live-duration rows are linked only by their ids,
        // and each key is set only when the object exists, so a message without a reply has no
        // reply_message_id entry at all rather than a null one.
        if (item.getZangiMessageInfo() != null)
            values.put("msg_calulation_info", item.getZangiMessageInfo().getId());
        if (item.getReplyMessage() != null) {
            values.put("reply_message_id", item.getReplyMessage().getId());
        }
        if (item.getLiveDuration() != null)
            values.put("msg_Live_duration", item.getLiveDuration().getId());
        // file_duration is written only for the video type; for other types the key is absent, so
        // an insert leaves the default and updateMessage keeps whatever duration the row already
        // had.
        if (item.getMessageType() == MessageType.video) {
            values.put("file_duration", item.getFileDuration());
        }
        return values;
    }

    /**
     * Full-row values used by the insert methods, updateMessage and updateWithConversation. A null
     * getChat() stores NULL in chatWith, which insertGroupMessage relies on for child rows.
     */
    private ContentValues getContentValuesForFullMessage(ZangiMessage item) {
        ContentValues values = getBaseMessageContentValues(item);
        values.put("chatWith", item.getChat());
        return values;
    }

    /**
     * Builds a ZangiMessage from one row of the older conversations table by reading each column
     * by name. It fills only the fields the old schema has; fields such as conversation id,
     * transfer status and encryption data keep whatever defaults the no-argument ZangiMessage
     * constructor gives them.
     */
    private ZangiMessage getOldMessages(Cursor cursor) {
        ZangiMessage item = new ZangiMessage();

        int dateIndex = cursor.getColumnIndex("date");
        int chatWithIndex = cursor.getColumnIndex("chatWith");
        int msgFromIndex = cursor.getColumnIndex("msgFrom");
        int msgToIndex = cursor.getColumnIndex("msgTo");
        int messageIndex = cursor.getColumnIndex("message");
        int extraIndex = cursor.getColumnIndex("extra");
        int infoIndex = cursor.getColumnIndex("info");
        int typeIndex = cursor.getColumnIndex("type");
        int fileSizeIndex = cursor.getColumnIndex("file_size");
        int fileDurationIndex = cursor.getColumnIndex("file_duration");
        int msgIdIndex = cursor.getColumnIndex("msgId");
        int isDeliveredIndex = cursor.getColumnIndex("isDelivered");
        int isUnreadIndex = cursor.getColumnIndex("isUnread");
        int statusIndex = cursor.getColumnIndex("status");
        int isIncomingIndex = cursor.getColumnIndex("isIncoming");
        int isGroupIndex = cursor.getColumnIndex("isGroup");
        int seenIndex = cursor.getColumnIndex("seen");
        int seenDeliveredIndex = cursor.getColumnIndex("seenDelivered");

        // For outgoing media rows (image, thumb_image, video, thumb_video, voice or file with
        // isIncoming 0) the old "extra" column is taken as the local file path. Incoming media
        // rows get no file path, and every row still copies "extra" into the extra field below.
        int typeRes = cursor.getInt(typeIndex);
        if ((typeRes == MessageType.image.getValue() || typeRes == MessageType.thumb_image.getValue() || typeRes == MessageType.video.getValue() || typeRes == MessageType.thumb_video.getValue()
                || typeRes == MessageType.voice.getValue() || typeRes == MessageType.file.getValue())
                && cursor.getInt(isIncomingIndex) == 0) {
                item.setFilePath(cursor.getString(extraIndex));
        }

        // The stored integer is mapped back to a MessageType through the helper, so the value
        // written by getValue() in the new table and the value in the old table share one
        // numbering.
        item.setMessageType(MessageTypeHelper.Companion.messageTypeFromInt(typeRes));
        item.setTime(cursor.getLong(dateIndex));
        item.setChat(cursor.getString(chatWithIndex));
        item.setFrom(cursor.getString(msgFromIndex));
        item.setTo(cursor.getString(msgToIndex));
        item.setMsg(cursor.getString(messageIndex));
        item.setExtra(cursor.getString(extraIndex));
        item.setMsgInfo(cursor.getString(infoIndex));
        item.setMsgId(cursor.getString(msgIdIndex));
        item.setFileDuration(cursor.getInt(fileDurationIndex));
        item.setUnread(1 == (cursor.getInt(isUnreadIndex)));
        item.setStatus(MessageStatusHelper.Companion.messageTypeFromInt(cursor.getInt(statusIndex)));
        item.setFileSize(cursor.getLong(fileSizeIndex));
        item.setIncoming(1 == cursor.getInt(isIncomingIndex));
        item.setGroup(1 == (cursor.getInt(isGroupIndex)));
        item.setSeen(1 == (cursor.getInt(seenIndex)));

        return item;
    }

    /**
     * Inserts one part of a multi-part message and returns its new row id, or -1 when the message
     * is null or the insert throws. It changes the passed object: its chat is cleared and its id
     * is set to the new row id.
     */
    private long insertGroupMessage(ZangiMessage message) {
        long id = -1L;
        if (message == null)
            return id;
        try {
            // Clearing the chat stores the part with a NULL chatWith, so the chatWith = ? queries
            // in this class, such as getMessages and getLastMessage, never return the parts on
            // their own; they are found through the parent's group-messages-id list or their
            // parent id.
            message.setChat(null);
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            ContentValues values = getContentValuesForFullMessage(message);
            // insertOrThrow raises on a failed insert instead of returning -1, so the catch below
            // is what turns a failure into the -1 result and leaves the message id unchanged.
            id = db.insertOrThrow("message", null, values);
            message.setId(id);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
        return id;
    }

    /**
     * Produces the short preview text for a message: a localized placeholder for media types, and
     * the raw message text for every other type, which may be null if the message has no text.
     */
    private String setLastMsg(ZangiMessage item) {
        String lastMsg;
        switch (item.getMessageType()) {
            case image:
            case thumb_image:
                // Image and thumb_image share a branch, and isGif() picks the GIF placeholder over
                // the generic image one.
                if (item.isGif()) {
                    lastMsg = context.getString(R.string.gif_message);
                } else {
                    lastMsg = context.getString(R.string.image_message);
                }
                break;
            case sticker:
                lastMsg = context.getString(R.string.sticker_message);
                break;
            case voice:
                lastMsg = context.getString(R.string.voice_message);
                break;
            case video:
            case thumb_video:
                lastMsg = context.getString(R.string.video_message);
                break;
            case location:
                lastMsg = context.getString(R.string.location_message);
                break;
            case contact:
                lastMsg = context.getString(R.string.contact_message);
                break;
            case file:
                // A file message without file info gets an empty string instead of a placeholder,
                // so the preview list can contain "" for it.
                ZangiFileInfo fileInfo = item.getZangiFileInfo();
                if (fileInfo == null) {
                    lastMsg = "";
                    break;
                }
                // The file's type decides between the audio placeholder and the generic file
                // placeholder; every non-audio extension type falls into the default branch.
                switch (ZangiFileUtils.getFileExtensionType(fileInfo.getFileType())) {
                    case AUDIO:
                        lastMsg = context.getString(R.string.audio_message);
                        break;
                    default:
                        lastMsg = context.getString(R.string.file_message);
                        break;
                }
                break;
            default:
                lastMsg = item.getMsg();
                break;
        }
        return lastMsg;
    }

    /**
     * Deletes every message row of one chat. Null or empty chatWith is ignored. Rows stored with a
     * NULL chatWith, such as the parts written by insertGroupMessage, do not match the clause and
     * stay in the table.
     */
    public void delete(String chatWith) {
        if (chatWith == null || chatWith.equals("")) {
            return;
        }
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            if (db == null) {
                return;
            }
            db.delete("message", "chatWith = ?", new String[] { chatWith });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void deleteAll() {
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            if (db == null) {
                return;
            }
            db.delete("message", null, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Deletes the rows whose msgId equals the given value; null or empty ids are ignored, and if
     * several rows share the msgId all of them go.
     */
    public void deleteMessage(String msgId) {
        if (msgId == null || msgId.equals("")) {
            return;
        }
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            if (db == null) {
                return;
            }
            db.delete("message", "msgId = ?", new String[] { msgId });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Deletes one row by its database id; ids below 1 are ignored. Because dbId is a long of at
     * least 1, the text spliced into the clause consists only of digits.
     */
    public void deleteMessageById(long dbId) {
        if (dbId < 1)
            return;
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            if (db == null) {
                return;
            }
            db.delete("message", "message_id = '" + dbId + "'", null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns every message whose transfer status value is above transferDone's value, across all
     * chats. The query has no ORDER BY, and add(0, ...) puts each row in front, so the list is the
     * reverse of whatever order SQLite returned.
     */
    public List<ZangiMessage> getAllFailedConversations() {
        List<ZangiMessage> list = new ArrayList<ZangiMessage>();
        Cursor cursor = null;
        // The clause compares the numeric status codes, so it selects every status whose value is
        // greater than transferDone's value; a new status constant with a larger value would be
        // picked up here automatically.
        String sql = "(TABLE_MESSAGE_TRANSFER_STATUS > " + MessageTransferStatus.transferDone.getValue() + ")";
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            if (db == null)
                return list;
            cursor = db.query("message", columns, sql, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    ZangiMessage item = get(cursor);
                    list.add(0, item);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * Loads every row of the message table, including group-message parts with a NULL chatWith, in
     * the order SQLite returns them.
     */
    public List<ZangiMessage> getAllMessages() {
        // 500 is only the initial capacity of the list; it does not cap the number of rows read.
        List<ZangiMessage> allMessages = new ArrayList<ZangiMessage>(500);
        Cursor cursor = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            if (db != null) {
                cursor = db.query("message", columns, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage message = get(cursor);
                        allMessages.add(message);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return allMessages;
    }

    /**
     * Loads every message except those of the video type; thumb_video and all other types are
     * included.
     */
    public List<ZangiMessage> getAllMessagesForP2P() {
        List<ZangiMessage> allMessages = new ArrayList<ZangiMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            if (db != null) {
                String selection = "(type != " + MessageType.video.getValue() + ")";
                cursor = db.query("message", columns, selection, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage message = new ZangiMessage(cursor);
                        allMessages.add(message);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return allMessages;
    }

    /**
     * Looks up one message by its row id; 0 returns null at once, while negative ids still reach
     * the query and simply match nothing.
     */
    public ZangiMessage getByDbId(long aMessageDbId) {
        if (aMessageDbId == 0)
            return null;
        Cursor cursor = null;
        ZangiMessage message = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            if (db == null) {
                return null;
            }
            String sql = "message_id" + "=" + "'" + aMessageDbId + "'";
            cursor = db.query("message", columns, sql, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // The loop keeps the last matching row, so if several rows shared the id, the one
                // read last would be returned.
                do {
                    message = get(cursor);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return message;
    }

    /**
     * Lists the image, thumb_image, thumb_video and video messages of one chat. With isFilter set,
     * only rows whose transfer status is transferDone are kept.
     */
    public List<ZangiMessage> getConversationFiles(String chatWith, boolean isFilter) {
        List<ZangiMessage> list = new ArrayList<ZangiMessage>();
        if (chatWith == null)
            return list;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            String sql = "";
            if (isFilter) {
                sql = "(chatWith = ? and (type = " + MessageType.image.getValue() + " or type = " + MessageType.thumb_image.getValue() + " or type = " + MessageType.thumb_video.getValue() + " or type = " + MessageType.video.getValue() + ") and TABLE_MESSAGE_TRANSFER_STATUS = " + MessageTransferStatus.transferDone.getValue() + ")";
            } else {
                sql = "(chatWith = ? and (type = " + MessageType.image.getValue() + " or type = " + MessageType.thumb_image.getValue() + " or type = " + MessageType.thumb_video.getValue() + " or type = " + MessageType.video.getValue() + "))";
            }
            // Rows come back newest id first and add(0, ...) reverses them, so the list ends up in
            // ascending id order: rows read as ids 9, 7, 4 give the list 4, 7, 9.
            String orderBy = "message_id DESC";
            if (db != null) {
                cursor = db.query("message", columns, sql, new String[] { chatWith }, null, null, orderBy, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage im = get(cursor);
                        list.add(0, im);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * Returns all file-type messages from every chat in ascending row id order, with no reversal.
     */
    public List<ZangiMessage> getFileMessages() {
        List<ZangiMessage> list = new ArrayList<ZangiMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            String sql = "(type = " + MessageType.file.getValue() + ")";
            if (db != null) {
                cursor = db.query("message", columns, sql, null, null, null, "message_id");
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage im = get(cursor);
                        list.add(im);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * Collects image, thumb_image, thumb_video, voice and video messages across all chats, built
     * from the reduced liveDurationColumns projection. With no ORDER BY and add(0, ...), the list
     * is the reverse of SQLite's return order.
     */
    public List<ZangiMessage> getKeepMediaMessages() {
        Cursor cursor = null;
        List<ZangiMessage> list = new ArrayList<ZangiMessage>();
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            String sql = "(type = " + MessageType.image.getValue() + " or type = " + MessageType.thumb_image.getValue() + " or type = " + MessageType.thumb_video.getValue() + " or type = " + MessageType.voice.getValue() + " or type = " + MessageType.video.getValue() + ")";
            String orderBy = null;
            if (db != null) {
                cursor = db.query("message", liveDurationColumns, sql, null, null, null, orderBy, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage im = get(cursor);
                        list.add(0, im);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * Returns the message with the highest row id in the chat, ignoring edit-type rows, or null
     * when there is none or the query fails.
     */
    public ZangiMessage getLastMessage(String chatwith) {
        ZangiMessage item = null;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            if (db == null) {
                return item;
            }
            String sql = "(chatWith = ? AND type != " + MessageType.edit.getValue() + ")";
            // String.valueOf on a null String gives the text "null", so a null chatwith searches
            // for a chat literally named "null" instead of returning early.
            cursor = db.query("message", columns, sql, new String[] { String.valueOf(chatwith) }, null, null, "message_id DESC");
            if (cursor != null && cursor.moveToFirst()) {
                item = new ZangiMessage(cursor);
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return item;
    }

    /**
     * Returns the msgId of every message of the given type in one chat; null or empty jid gives an
     * empty list.
     */
    public List<String> getMegIdListByType(String jid, int type) {
        List<String> resultMsgIds = new ArrayList<String>();
        if (jid == null || jid.equals("")) {
            return resultMsgIds;
        }

        Cursor cursor = null;

        String[] columnName = new String[] {
                "msgId"
        };
        // type is an int, so splicing it into the clause yields only a number; "==" is SQLite's
        // equality operator, the same as "=".
        String sql = "(chatWith = ? AND type == " + type + ")";
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            if (db == null) {
                return resultMsgIds;
            }
            cursor = db.query("message", columnName, sql, new String[] { jid }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String mId = cursor.getString(cursor.getColumnIndex("msgId"));
                    resultMsgIds.add(mId);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return resultMsgIds;
    }

    /**
     * Finds a message whose extra column equals the given value exactly; if several match, the
     * last row read is returned.
     */
    public ZangiMessage getMessageByExtra(String extra) {
        if (extra == null)
            return null;
        Cursor cursor = null;
        ZangiMessage item = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            String sql = "(extra = ?)";
            if (db == null) {
                return null;
            }
            cursor = db.query("message", columns, sql, new String[] { extra }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    item = get(cursor);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return item;
    }

    /**
     * Shortcut that passes false for the isBadMessage flag.
     */
    public ZangiMessage getMessageById(String id) {
        return getMessageById(id, false);
    }

    /**
     * Looks up a message by its msgId column, returning the last matching row read, or null for a
     * null id, a missing database, no match or a failed query.
     */
    public ZangiMessage getMessageById(String id, boolean isBadMessage) {
        if (id == null)
            return null;
        Cursor cursor = null;
        ZangiMessage item = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            String sql = isBadMessage ? "(msgId = ?)" : "(msgId = ?)";
            if (db == null) {
                return null;
            }
            cursor = db.query("message", columns, sql, new String[] { id }, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    item = get(cursor);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return item;
    }

    /**
     * Loads one page of a chat, joined with message_info so calculation data comes in the same
     * row, and skips edit and crypt rows.
     */
    public List<ZangiMessage> getMessages(String chatWith, int count, int start) {
        List<ZangiMessage> list = new ArrayList<ZangiMessage>();
        if (chatWith == null)
            return list;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            String sql = "";
            // SQLite reads "LIMIT a,b" as offset a and row count b. With start 20 and count 20 the
            // query skips the 20 newest messages and returns the next 20.
            String limit = start + "," + count;
            if (db != null) {
                String orderBy = "date";
                String[] args = new String[3];
                args[0] = chatWith;
                args[1] = String.valueOf(MessageType.edit.getValue());
                args[2] = String.valueOf(MessageType.crypt.getValue());
                // The LEFT OUTER JOIN keeps messages that have no message_info row; for them the
                // joined columns are NULL.
                sql = "SELECT * FROM message LEFT OUTER JOIN message_info ON msg_calulation_info = messageInfo_id WHERE (chatWith = ? AND type != ? AND type != ?) ORDER BY " + orderBy + " DESC " + " LIMIT " + limit;
                cursor = db.rawQuery(sql, args);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage im = get(cursor);
                        // Rows arrive newest date first, and inserting each at index 0 turns the
                        // page into oldest-first order for display.
                        list.add(0, im);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * Loads a conversation's messages by conv_id from the database the caller passes in; convId 0
     * returns an empty list at once.
     */
    public List<ZangiMessage> getMessagesByConvIdVER25(long convId, SQLiteDatabase db) {
        List<ZangiMessage> messages = new ArrayList<ZangiMessage>();
        if (convId == 0)
            return messages;
        Cursor cursor = null;
        // This local projection hides the field of the same name and has only the 20 columns
        // listed, so the messages built from it have the remaining fields unfilled.
        String[] columns = new String[] { "message_id", "chatWith", "date", "msgFrom", "msgTo",
                "message_msg", "extra", "info", "type", "file_size", "file_duration", "msgId", "relID",
                "isIncoming", "isUnread", "status", "isGroup", "seen", "conv_id",
                "msg_file_transfer_id" };
        try {
            // Rows come back newest date first and are inserted at index 0, so the returned list
            // is in ascending date order.
            String selection = "(conv_id = " + convId + " )";
            if (db != null) {
                cursor = db.query("message", columns, selection, null, null, null, "date DESC", null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage im = get(cursor);
                        messages.add(0, im);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return messages;
    }

    /**
     * Reads every row of the older "zibil_conversations" table from the database the caller passes
     * in and converts it with getOldMessages.
     */
    public List<ZangiMessage> getMessagesHistoryList(SQLiteDatabase vdb) {
        long start = System.currentTimeMillis();
        List<ZangiMessage> messages = new ArrayList<ZangiMessage>();
        ZangiMessage item = null;
        Cursor cursor = null;
        try {
            String table = "zibil_conversations";
            String[] columns = oldMessagesColumns;
            String selection = null;
            // The list keeps the query order, so it starts with the highest _id; unlike most
            // methods here it is not reversed.
            cursor = vdb.query(table, columns, selection, null, null, null, "_id DESC");
            if (cursor.moveToFirst()) {
                do {
                    item = getOldMessages(cursor);
                    // The group flag read from the row is overwritten, so every history message
                    // comes back as a non-group message.
                    item.setGroup(false);
                    messages.add(item);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        long end = System.currentTimeMillis();
        // The elapsed time in milliseconds is logged at info level after each run, including runs
        // that failed and returned an empty list.
        Log.i(TAG, "!!!!!getZangiChatHistoryList Duration=" + (end - start));
        return messages;
    }

    /**
     * Loads image, thumb_image, thumb_video, voice and video messages across all chats together
     * with their live-duration row, if any.
     */
    public List<ZangiMessage> getMessagesWithLiveDuration() {
        List<ZangiMessage> list = new ArrayList<ZangiMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            String[] args = new String[5];
            args[0] = String.valueOf(MessageType.image.getValue());
            args[1] = String.valueOf(MessageType.thumb_image.getValue());
            args[2] = String.valueOf(MessageType.thumb_video.getValue());
            args[3] = String.valueOf(MessageType.voice.getValue());
            args[4] = String.valueOf(MessageType.video.getValue());
            // The five "?" placeholders take the type values from args in order; the LEFT OUTER
            // JOIN keeps media messages without a live-duration row.
            String sql = "SELECT * FROM message LEFT OUTER JOIN message_live_duration ON msg_Live_duration = message_live_duration_id WHERE " + "(type = ? or type = ? or type = ? or type = ? or type = ?)";
            if (db != null) {
                cursor = db.rawQuery(sql, args);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage im = get(cursor);
                        list.add(0, im);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * Returns every row whose status column is 0, across all chats, oldest row id first.
     */
    public List<ZangiMessage> getPendingMessages() {
        List<ZangiMessage> messages = new ArrayList<ZangiMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            if (db != null) {
                String orderBy = "message_id";
                String selection = "(status == 0)";
                cursor = db.query("message", columns, selection, null, null, null, orderBy);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage im = get(cursor);
                        messages.add(im);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return messages;
    }

    /**
     * Searches message text in all chats for the key at the start of the text or at the start of
     * any word after a space. Results come back date DESC and are inserted at index 0, so the list
     * is oldest first.
     */
    public List<ZangiMessage> getSearchMessages(String searchKey) {
        List<ZangiMessage> messages = new ArrayList<ZangiMessage>();
        if (searchKey == null)
            return messages;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            String like = " like ? ";
            // Escaping runs only when the key holds a wildcard. '!' is doubled first, so the
            // escape marks added next are not doubled too: "50%_off!" becomes "50!%!_off!!", which
            // LIKE with escape '!' matches as the literal text.
            if (searchKey.contains(SQL_WILDCARD_ALL) || searchKey.contains(SQL_WILDCARD_ONE)) {
                like = " like ? " + SQL_ESCAPE;
                searchKey = searchKey.replaceAll("!", "!!").replaceAll(SQL_WILDCARD_ALL, "!" + SQL_WILDCARD_ALL).replaceAll(SQL_WILDCARD_ONE, "!" + SQL_WILDCARD_ONE);
            }
            String selection = "(message_msg" + like + " OR message_msg" + like + ")";
            if (db != null) {
                // The first pattern matches text that starts with the key and the second matches a
                // word starting after a space. For "cat", "cats here" and "my cat" match, while
                // "bobcat" matches neither.
                String[] selectionArgs = new String[] { searchKey + "%", "% " + searchKey + "%" };
                cursor = db.query("message", columns, selection, selectionArgs, null, null, "date DESC", null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage im = get(cursor);
                        messages.add(0, im);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return messages;
    }

    /**
     * Lists a chat's shared items of one category. MEDIA, FILE and ALL read the message table,
     * LINK reads messages joined with table_links, and ALL also appends the link rows after the
     * media rows. A null mediaTypes makes the switch throw inside the try, so the result is an
     * empty list.
     */
    public List<ZangiMessage> getConversationFiles(String ownerJid, String searchKey, SharedMediaTypes mediaTypes) {
        List<ZangiMessage> messages = new ArrayList<ZangiMessage>();
        String selection = "";
        if (ownerJid == null)
            return messages;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            int[] mediaTypesArray;
            switch (mediaTypes) {
                case MEDIA:
                    mediaTypesArray = new int[] { MessageType.image.getValue(), MessageType.video.getValue(), MessageType.voice.getValue() };
                    break;
                case FILE:
                    mediaTypesArray = new int[] { MessageType.file.getValue() };
                    break;
                case LINK:
                    mediaTypesArray = new int[] { MessageType.image.getValue(), MessageType.video.getValue(), MessageType.text.getValue() };
                    break;
                case ALL:
                    mediaTypesArray = new int[] { MessageType.image.getValue(), MessageType.video.getValue(), MessageType.voice.getValue(), MessageType.file.getValue() };
                    break;
                default:
                    mediaTypesArray = new int[] { MessageType.image.getValue(), MessageType.video.getValue(), MessageType.voice.getValue(), MessageType.file.getValue() };
                    break;
            }
            String column = "";
            // Builds one "type = ?" per type joined by " or ". For MEDIA's three types this gives
            // "type = ? or type = ? or type = ?".
            for (int i = 0; i < mediaTypesArray.length; i++) {
                if (i == mediaTypesArray.length - 1) {
                    column += "type = ?";
                } else {
                    column += "type = ? or ";
                }
            }

            String[] selectionArgs;
            // selectionArgs holds the chat id first, then one entry per type, and the search
            // pattern in the last slot when a key is given. MEDIA with key "rep" gives five slots:
            // jid, three type values, pattern.
            if (searchKey != null && !searchKey.isEmpty()) {
                selectionArgs = new String[mediaTypesArray.length + 2];
                if (mediaTypes == SharedMediaTypes.LINK) {
                    // For links, the key is matched anywhere in the message text.
                    searchKey = "%" + searchKey + "%";
                    selection = "(chatWith = ? and (" + column + ") and message_msg like ?)";
                } else {
                    // For non-link categories the key is matched against the info column, looking
                    // for a "fileName":" entry whose value starts with the key. Key "rep" gives
                    // %"fileName":"rep%"%, which matches info text holding
                    // "fileName":"report.pdf".
                    searchKey = "%" + "\"fileName\":\"" + searchKey + "%\"%";
                    selection = "(chatWith = ? and (" + column + ") and info like ?)";
                }
                selectionArgs[selectionArgs.length - 1] = searchKey;
            } else {
                selectionArgs = new String[mediaTypesArray.length + 1];
                selection = "(chatWith = ? and (" + column + "))";
            }
            selectionArgs[0] = ownerJid;
            for (int i = 0; i < mediaTypesArray.length; i++) {
                selectionArgs[i + 1] = String.valueOf(mediaTypesArray[i]);
            }

            if (db != null) {
                if (mediaTypes == SharedMediaTypes.LINK) {
                    // The INNER JOIN yields one row per link, so a message with two links appears
                    // twice, each time carrying a different MessageLink.
                    String sql = "SELECT * FROM message INNER JOIN table_links ON msgId = table_links_msg_id WHERE " + selection + " ORDER BY date DESC ";
                    cursor = db.rawQuery(sql, selectionArgs);
                } else if (mediaTypes == SharedMediaTypes.ALL) {
                    // the search key is not applied to all types
                    String[] allTypesArgs = new String[mediaTypesArray.length + 1];
                    // Copies only the chat id and type values, leaving out the search pattern in
                    // the last slot, so the ALL query matches the plain selection built on the
                    // next line.
                    System.arraycopy(selectionArgs, 0, allTypesArgs, 0, allTypesArgs.length);
                    String allTypesSelection = "(chatWith = ? and (" + column + "))";
                    String orderBy = "message_id DESC";
                    cursor = db.query("message", columns, allTypesSelection, allTypesArgs, null, null, orderBy, null);
                } else {
                    cursor = db.query("message", columns, selection, selectionArgs, null, null, "message_id DESC", null);
                }
                // For ALL the media rows are appended in id-descending order with no
                // transfer-status filter, then the cursor is closed and reassigned to the links
                // query, whose rows are appended after them in date-descending order.
                if (mediaTypes == SharedMediaTypes.ALL) {
                    if (cursor.moveToFirst()) {
                        do {
                            ZangiMessage im = get(cursor);
                            messages.add(im);
                        } while (cursor.moveToNext());
                    }
                    // The first cursor must be closed here because the variable is reassigned
                    // below; the finally block only sees the last cursor.
                    cursor.close();
                    int[] types = { MessageType.image.getValue(), MessageType.video.getValue(), MessageType.text.getValue() };
                    column = "";
                    for (int i = 0; i < types.length; i++) {
                        if (i == types.length - 1) {
                            column += "type = ?";
                        } else {
                            column += "type = ? or ";
                        }
                    }
                    selection = "(chatWith = ? and (" + column + "))";
                    String[] whereArgs = new String[types.length + 1];
                    whereArgs[0] = ownerJid;
                    for (int i = 0; i < types.length; i++) {
                        whereArgs[i + 1] = String.valueOf(types[i]);
                    }
                    String sql = "SELECT * FROM message INNER JOIN table_links ON msgId = table_links_msg_id WHERE " + selection + " ORDER BY date DESC ";
                    cursor = db.rawQuery(sql, whereArgs);
                    if (cursor.moveToFirst()) {
                        do {
                            ZangiMessage im = get(cursor);
                            MessageLink link = new MessageLink(cursor);
                            im.addLink(link);
                            messages.add(im);
                        } while (cursor.moveToNext());
                    }
                } else if (cursor != null && cursor.moveToFirst()) {
                    do {
                        // LINK rows are inserted at index 0, reversing the date-descending query
                        // so the list runs oldest first.
                        if (mediaTypes == SharedMediaTypes.LINK) {
                            MessageLink link = null;
                            ZangiMessage im = get(cursor);
                            link = new MessageLink(cursor);
                            im.addLink(link);
                            messages.add(0, im);
                        } else {
                            ZangiMessage im = get(cursor);
                            // Only parts whose transfer is done or that have no transfer are
                            // added, but the part rows listed in getMessagesIdsList are fetched by
                            // row id and added right after it whether or not the parent itself
                            // passed this check.
                            if (im.getTransferStatus().getValue() == MessageTransferStatus.transferDone.getValue() || im.getTransferStatus().getValue() == MessageTransferStatus.transferNone.getValue()) {
                                messages.add(im);
                            }
                            if (im.getMessagesIdsList() != null && !im.getMessagesIdsList().isEmpty()) {
                                for (int i = 0; i < im.getMessagesIdsList().size(); i++) {
                                    // Each part lookup runs its own query through getByDbId while
                                    // this cursor is still open; parts whose row no longer exists
                                    // come back null and are skipped.
                                    ZangiMessage item = getByDbId(im.getMessagesIdsList().get(i));
                                    if (item != null) {
                                        messages.add(item);
                                    }
                                }
                            }
                        }
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return messages;
    }

    /**
     * Returns the incoming messages of a chat whose seen column is 0, oldest row id first.
     */
    public List<ZangiMessage> getSeenUndeliveredMessages(String chatwith) {
        List<ZangiMessage> messages = new ArrayList<ZangiMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            String orderBy = "message_id";
            String selection = "";
            selection = "(isIncoming = 1 AND seen = 0 AND chatWith = ?)";
            if (db != null) {
                cursor = db.query("message", columns, selection, new String[] { String.valueOf(chatwith) }, null, null, orderBy);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage im = get(cursor);
                        messages.add(im);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return messages;
    }

    /**
     * Counts a chat's shared items as the sum of two queries: finished image, video, voice and
     * file rows, plus one per link row of finished image, video and text messages. A chat with 3
     * finished images, one of them with 2 links, plus 1 text with 1 link counts 3 + 3 = 6.
     */
    public int getSharedMediaCount(String jid) {
        int count = 0;
        Cursor cursor = null;
        if (jid == null)
            return count;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            if (db != null) {
                int[] types = new int[4];
                types[0] = MessageType.image.getValue();
                types[1] = MessageType.video.getValue();
                types[2] = MessageType.voice.getValue();
                types[3] = MessageType.file.getValue();
                String column = "";
                String newSelection = "";
                // Each type gets its own "(type = ? and TABLE_MESSAGE_TRANSFER_STATUS = done)"
                // group joined by " or ", so the transfer condition binds to each type separately.
                for (int i = 0; i < types.length; i++) {
                    if (i == types.length - 1) {
                        column += "(type = ? and TABLE_MESSAGE_TRANSFER_STATUS = " + MessageTransferStatus.transferDone.getValue() + ")";
                    } else {
                        column += "(type = ? and TABLE_MESSAGE_TRANSFER_STATUS = " + MessageTransferStatus.transferDone.getValue() + ")" + " or ";
                    }
                }
                newSelection = "(chatWith = ? and (" + column + "))";
                String[] selectionArgs = new String[types.length + 1];
                selectionArgs[0] = jid;
                for (int i = 0; i < types.length; i++) {
                    selectionArgs[i + 1] = String.valueOf(types[i]);
                }
                // The full projection is queried only to read getCount(), and the cursor is closed
                // right away before the variable is reused for the second query.
                cursor = db.query("message", columns, newSelection, selectionArgs, null, null, null, null);
                if (cursor != null) {
                    int anotherCount = cursor.getCount();
                    count += anotherCount;
                    cursor.close();
                }
                // messages with links are counted through the links table
                types = new int[3];
                types[0] = MessageType.image.getValue();
                types[1] = MessageType.video.getValue();
                types[2] = MessageType.text.getValue();
                column = "";
                newSelection = "";
                for (int i = 0; i < types.length; i++) {
                    if (i == types.length - 1) {
                        column += "(type = ? and TABLE_MESSAGE_TRANSFER_STATUS = " + MessageTransferStatus.transferDone.getValue() + ")";
                    } else {
                        column += "(type = ? and TABLE_MESSAGE_TRANSFER_STATUS = " + MessageTransferStatus.transferDone.getValue() + ")" + " or ";
                    }
                }
                newSelection = "(chatWith = ? and (" + column + "))";
                selectionArgs = new String[types.length + 1];
                selectionArgs[0] = jid;
                for (int i = 0; i < types.length; i++) {
                    selectionArgs[i + 1] = String.valueOf(types[i]);
                }
                // Joining on table_links counts one per link, so an image with links adds to both
                // the first count and this one.
                String sql = "SELECT * FROM message INNER JOIN table_links ON msgId = table_links_msg_id WHERE " + newSelection + " ORDER BY date DESC ";
                cursor = db.rawQuery(sql, selectionArgs);
                if (cursor != null) {
                    int callCount = cursor.getCount();
                    count += callCount;
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return count;
    }

    /**
     * Same two-part count as getSharedMediaCount but without voice in the first query.
     */
    public int getSharedMediaCountWithoutVoice(String jid) {
        int count = 0;
        Cursor cursor = null;
        if (jid == null)
            return count;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            if (db != null) {
                int[] types = new int[3];
                types[0] = MessageType.image.getValue();
                types[1] = MessageType.video.getValue();
                types[2] = MessageType.file.getValue();
                String column = "";
                String newSelection = "";
                for (int i = 0; i < types.length; i++) {
                    if (i == types.length - 1) {
                        column += "(type = ? and TABLE_MESSAGE_TRANSFER_STATUS = " + MessageTransferStatus.transferDone.getValue() + ")";
                    } else {
                        column += "(type = ? and TABLE_MESSAGE_TRANSFER_STATUS = " + MessageTransferStatus.transferDone.getValue() + ")" + " or ";
                    }
                }
                newSelection = "(chatWith = ? and (" + column + "))";
                String[] selectionArgs = new String[types.length + 1];
                selectionArgs[0] = jid;
                for (int i = 0; i < types.length; i++) {
                    selectionArgs[i + 1] = String.valueOf(types[i]);
                }
                cursor = db.query("message", columns, newSelection, selectionArgs, null, null, null, null);
                if (cursor != null) {
                    int anotherCount = cursor.getCount();
                    count += anotherCount;
                    cursor.close();
                }

                // messages with links are counted through the links table
                types = new int[3];
                types[0] = MessageType.image.getValue();
                types[1] = MessageType.video.getValue();
                types[2] = MessageType.text.getValue();
                column = "";
                newSelection = "";
                // In this links query the image and video terms carry the transferDone condition,
                // while the last term, for text, is a bare "(type = ?)" with no transfer
                // condition.
                for (int i = 0; i < types.length; i++) {
                    if (i == types.length - 1) {
                        column += "(type = ?)";
                    } else {
                        column += "(type = ? and TABLE_MESSAGE_TRANSFER_STATUS = " + MessageTransferStatus.transferDone.getValue() + ")" + " or ";
                    }
                }
                newSelection = "(chatWith = ? and (" + column + "))";
                selectionArgs = new String[types.length + 1];
                selectionArgs[0] = jid;
                for (int i = 0; i < types.length; i++) {
                    selectionArgs[i + 1] = String.valueOf(types[i]);
                }
                String sql = "SELECT * FROM message INNER JOIN table_links ON msgId = table_links_msg_id WHERE " + newSelection + " ORDER BY date DESC ";
                cursor = db.rawQuery(sql, selectionArgs);
                if (cursor != null) {
                    int anotherCount = cursor.getCount();
                    count += anotherCount;
                    cursor.close();
                }

            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return count;
    }

    /**
     * Returns every message whose transfer status value is above transferDone's value, like
     * getAllFailedConversations, but in ascending row id order without reversal.
     */
    public List<ZangiMessage> getUndeliveredFiles() {
        List<ZangiMessage> messages = new ArrayList<ZangiMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            String orderBy = "message_id";
            String selection = "";
            selection = "(TABLE_MESSAGE_TRANSFER_STATUS >" + MessageTransferStatus.transferDone.getValue() + ")";
            if (db != null) {
                cursor = db.query("message", columns, selection, null, null, null, orderBy);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage im = get(cursor);
                        messages.add(im);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return messages;
    }

    /**
     * Returns up to seven incoming messages of a chat that are not marked seen, newest date first.
     */
    public List<ZangiMessage> getUnreadMessages(final String chatwith) {
        List<ZangiMessage> messages = new ArrayList<ZangiMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            String orderBy = "date DESC";
            String selection = "";
            // "seen != 1" is not true for a NULL seen value in SQL, so rows with a NULL seen
            // column are left out.
            selection = "(seen != " + 1 + " AND chatWith = ? AND isIncoming = 1 )";

            String limit = "7";
            if (db != null) {
                cursor = db.query("message", columns, selection, new String[] { String.valueOf(chatwith) }, null, null, orderBy, limit);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage im = get(cursor);
                        messages.add(im);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return messages;
    }

    /**
     * Counts incoming messages of a chat that have isUnread 1; unlike getUnreadMessages, which
     * tests the seen column, this count uses isUnread.
     */
    public int getUnreadMessagesCount(final String chatwith) {
        int count = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            if (db != null) {
                String sql = "SELECT COUNT(*) FROM message WHERE " + " isUnread = " + 1 + " AND chatWith = ? AND isIncoming = " + 1 + "";
                cursor = db.rawQuery(sql, new String[] { String.valueOf(chatwith) });
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            // On failure the count read so far is returned from the catch, skipping the clamp
            // below; the finally block still closes the cursor.
            return count;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        if (count < 0) {
            count = 0;
        }
        return count;
    }

    /**
     * Returns preview texts for up to six incoming unseen messages of a chat, newest first, each
     * produced by setLastMsg.
     */
    public List<String> getUnreadMessagesText(final String chatwith) {
        List<String> messages = new ArrayList<String>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            String orderBy = "date DESC";
            String selection = "";
            selection = "(seen != " + 1 + " AND chatWith = ? AND isIncoming = 1 )";

            String limit = "6";
            if (db != null) {
                cursor = db.query("message", columns, selection, new String[] { String.valueOf(chatwith) }, null, null, orderBy, limit);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage im = get(cursor);
                        // A text-type message with null text adds a null entry, since setLastMsg
                        // returns the raw text for non-media types.
                        messages.add(setLastMsg(im));
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return messages;
    }

    /**
     * Returns all incoming messages of a chat with isUnread 1, oldest row id first, with no limit.
     */
    public List<ZangiMessage> getUnrededMessages(String chatwith) {
        List<ZangiMessage> messages = new ArrayList<ZangiMessage>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            String orderBy = "message_id";
            String selection = "";
            selection = "(isIncoming = 1 AND isUnread = 1 AND chatWith = ?)";
            if (db != null) {
                cursor = db.query("message", columns, selection, new String[] { String.valueOf(chatwith) }, null, null, orderBy);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage im = get(cursor);
                        messages.add(im);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return messages;
    }

    /**
     * Reports whether a chat holds any group_create message. A null chatWith gives false, and any
     * failure, including a missing database, is caught and gives false.
     */
    public boolean hasCreatedGroupMessage(String chatWith) {
        if (chatWith == null)
            return false;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            String sql = "(chatWith = ? AND type == "
                    + MessageType.group_create.getValue() + ")";
            cursor = db.query("message", new String[] { "message_id" }, sql, new String[] { chatWith }, null, null, null, null);
            // Only the row count matters, so the projection is just message_id; the finally block
            // closes the cursor even after the early return.
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }

        } catch (Exception e) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
        return false;
    }

    /**
     * Inserts a message into a conversation, then inserts its parts as child rows and records
     * their ids on the parent. Null message or conversation is ignored; if the parent insert
     * throws, no parts are inserted.
     */
    public void insert(Conversation conv, ZangiMessage message) {

        if (message == null || conv == null) {
            return;
        }

        try {

            // The part list is taken before the insert and set back after setId, so the message
            // keeps the original list and the loop below works on it.
            ArrayList<ZangiMessage> groupMessages = message.getGroupMessagesSet();
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            // The conversation id is copied onto the message first because
            // getContentValuesForFullMessage reads conv_id from the message.
            message.setConvId(conv.getConversationFildId());
            ContentValues values = getContentValuesForFullMessage(message);
            long messageId = db.insertOrThrow("message", null, values);
            message.setId(messageId);
            message.setGroupMessagesSet(groupMessages);

            if (groupMessages != null && !groupMessages.isEmpty()) {
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < groupMessages.size(); i++) {
                    ZangiMessage currentMessage = groupMessages.get(i);
                    // Each part points back to the parent's new row id before insertGroupMessage
                    // writes it.
                    currentMessage.setParentId(messageId);
                    long id = insertGroupMessage(currentMessage);
                    if (id != -1) {
                        stringBuilder.append(id);
                        // Every successful part adds "id/aspect," to the list. Parts inserted as
                        // rows 41 with ratio 1.5 and 42 with ratio 0.75 give "41/1.5,42/0.75,"
                        // with a trailing comma; failed parts are left out.
                        stringBuilder.append("/" + currentMessage.getAspectRatio());
                        stringBuilder.append(",");
                    }
                }
                // If no part was inserted the builder stays empty and the parent row keeps the
                // group-messages-id value it was inserted with.
                if (!TextUtils.isEmpty(stringBuilder.toString())) {
                    message.setGroupMessagesIds(stringBuilder.toString());
                    updateMessagesIds(message);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Copies a message into the message table of a database the caller supplies, using its own
     * narrower column set: conv_id comes from the conversation, and fields such as relID, ext,
     * message_edit, aspect ratio, image url, byte data and the linked ids are not written.
     */
    public void insertOldMessages(Conversation conv, ZangiMessage message, SQLiteDatabase db) {

        if (message == null || conv == null) {
            return;
        }
        long messageId = -1L;
        try {
            ContentValues values = new ContentValues();
            values.put("date", message.getTime());
            values.put("msgId", message.getMsgId());
            values.put("chatWith", message.getChat());
            values.put("msgFrom", message.getFrom());
            values.put("msgTo", message.getTo());
            values.put("table_message_email", message.getEmail());
            values.put("table_message_is_outgoing_sms", message.isOutgoingSMS() ? 1 : 0);
            values.put("message_msg", message.getMsg());
            values.put("extra", message.getExtra());
            values.put("info", message.getMsgInfo());
            values.put("type", message.getMessageType().getValue());
            values.put("file_size", message.getFileSize());
            values.put("isUnread", message.isUnread() ? 1 : 0);
            values.put("status", message.getStatus().getValue());
            values.put("isIncoming", message.isIncoming() ? 1 : 0);
            values.put("isGroup", message.isGroup() ? 1 : 0);
            values.put("seen", message.isSeen() ? 1 : 0);
            values.put("conv_id", conv.getConversationFildId());
            values.put("table_message_encrypt_thumb", message.getEncryptThumbnailData());
            values.put("table_message_encrypt_message", message.getEncryptMessage());
            values.put("table_message_encrypt_info", message.getEncryptMessageInfo());
            values.put("table_message_remote_path", message.getEncryptFileRemotePath());
            values.put("e2e_encrypt_info", message.getCryptInfo().ordinal());
            values.put("table_message_resend_count", message.getResendCount());
            values.put("table_message_exist_key", message.getIsExistKey());
            values.put("TABLE_MESSAGE_VERIFIED", message.isVerified() ? 1 : 0);
            values.put("TABLE_MESSAGE_DESCRIPTION", message.getDescription());
            values.put("TABLE_MESSAGE_TITLE", message.getTitle());
            values.put("TABLE_MESSAGE_CANNONICAL_URL", message.getCannonicalUrl());
            values.put("TABLE_MESSAGE_IS_VIDEO_URL", message.isVideoUrl() ? 1 : 0);
            values.put("TABLE_MESSAGE_IS_YOUTUBE_VIDEO_URL", message.isYouTubeVideoUrl() ? 1 : 0);
            values.put("TABLE_MESSAGE_FIELD_PARENT_ID", message.getParentId());
            values.put("TABLE_MESSAGE_FIELD_GROUP_MESSAGES_ID", message.getGroupMessagesIds());
            values.put("TABLE_MESSAGE_PART_COUNT", message.getPartCount());
            values.put("TABLE_MESSAGE_TRANSFER_STATUS", message.getTransferStatus().getValue());
            values.put("TABLE_MESSAGE_MY_MESSAGE_FROM_OTHER_DEVICE", message.isMyMessageFromOtherDevice() ? 1 : 0);
            values.put("TABLE_MESSAGE_FIELD_DID_LISTEN_VOICE", message.getDidVoiceListen() ? 1 : 0);
            if (message.getMessageType() == MessageType.video) {
                values.put("file_duration", message.getFileDuration());
            }
            // db.insert returns -1 instead of throwing on a failed insert, so in that case the
            // message id is set to -1.
            messageId = db.insert("message", null, values);
            message.setId(messageId);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Inserts a message as a full row with no conversation handling and no part processing,
     * setting the new row id on the message.
     */
    public void insertReplyMessage(ZangiMessage message) {
        if (message == null) {
            return;
        }
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            ContentValues values = getContentValuesForFullMessage(message);
            long id = db.insertOrThrow("message", null, values);
            message.setId(id);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Same flow as insert but without a Conversation, so conv_id is whatever the message already
     * holds. Parts are inserted as child rows and their "id/aspect," list is written back to the
     * parent row.
     */
    public void insertWithoutConversation(ZangiMessage message) {
        if (message == null) {
            return;
        }
        try {
            ArrayList<ZangiMessage> groupMessages = message.getGroupMessagesSet();
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            ContentValues values = getContentValuesForFullMessage(message);
            long messageId = db.insertOrThrow("message", null, values);
            message.setId(messageId);
            message.setGroupMessagesSet(groupMessages);

            if (groupMessages != null && !groupMessages.isEmpty()) {
                StringBuilder stringBuilder = new StringBuilder();
                for (int i = 0; i < groupMessages.size(); i++) {
                    ZangiMessage currentMessage = groupMessages.get(i);
                    currentMessage.setParentId(messageId);
                    long id = insertGroupMessage(currentMessage);
                    if (id != -1) {
                        stringBuilder.append(id);
                        stringBuilder.append("/" + currentMessage.getAspectRatio());
                        stringBuilder.append(",");
                    }
                }
                if (!TextUtils.isEmpty(stringBuilder.toString())) {
                    message.setGroupMessagesIds(stringBuilder.toString());
                    updateMessagesIds(message);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Deletes every row of one chat with a raw DELETE statement. Only null is rejected, so an
     * empty chatwith deletes rows whose chatWith is the empty string; rows with a NULL chatWith do
     * not match.
     */
    public void removeConversationHistory(String chatwith) {

        if (chatwith == null) {
            return;
        }

        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            if (db == null)
                return;
            // The builder capacity of 2 is only an initial size; the builder grows as the
            // statement is appended.
            StringBuilder builder = new StringBuilder(2);
            builder.append("DELETE FROM ");
            builder.append("message");
            builder.append(" WHERE ");
            builder.append("chatWith");
            builder.append(" = ? ");
            String[] args = { chatwith };
            db.execSQL(builder.toString(), args);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Sets isUnread to 0 on the rows with the given msgId; the seen and status columns are not
     * touched.
     */
    public void setMessageReaded(String msgId) {

        if (msgId == null) {
            return;
        }

        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            ContentValues values = new ContentValues();
            values.put("isUnread", 0);
            db.update("message", values, "msgId=?", new String[] { msgId });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Marks the rows with the given msgId as seen and sets their status to seen. chatwith is only
     * checked for null; the rows are picked by msgId alone, and a null msgId becomes the text
     * "null".
     */
    public void setMessageSeen(String chatwith, String msgId) {
        if (chatwith == null) {
            return;
        }
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            ContentValues values = new ContentValues();
            values.put("seen", 1);
            values.put("status", MessageStatus.seen.getValue());
            db.update("message", values, "msgId=?", new String[] { String.valueOf(msgId) });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Writes a raw status code to the rows with the given msgId; the value is not checked against
     * MessageStatus.
     */
    public void setMessageStatus(String msgId, int status) {
        if (msgId == null) {
            return;
        }
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            ContentValues values = new ContentValues();
            values.put("status", status);
            db.update("message", values, "msgId=?", new String[] { msgId });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Sets the status of every incoming message of a chat to seen and returns the number of rows
     * changed, 0 for a null chat or a failure. The isUnread and seen columns are left as they are.
     */
    public int setUnreadToRead(String chatwith) {
        int count = 0;

        if (chatwith == null) {
            return count;
        }

        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);

            String selection = "( isIncoming = " + 1 + " AND chatWith=? )";
            ContentValues values = new ContentValues();
            values.put("status", MessageStatus.seen.getValue());
            count = db.update("message", values, selection, new String[] { chatwith });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return count;
    }

    /**
     * Counts incoming messages with isUnread 1 across all chats; a failure returns the count read
     * so far, normally 0.
     */
    public int totalUnreadMessages() {
        int count = 0;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            if (db != null) {
                String sql = "SELECT COUNT(*) FROM message WHERE " + " isUnread = " + 1 + " AND isIncoming = " + 1 + "";
                cursor = db.rawQuery(sql, null);
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return count;
    }

    /**
     * Updates the row with the message's msgId using a partial column set: date, chatWith, from,
     * to, type, conv_id, title, aspect ratio and byte data are not written.
     */
    public void update(ZangiMessage message) {

        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            ContentValues values = new ContentValues();
            values.put("status", message.getStatus().getValue());
            values.put("message_edit", message.isEdited());
            values.put("file_size", message.getFileSize());
            values.put("file_duration", message.getFileDuration());
            values.put("extra", message.getExtra());
            values.put("message_msg", message.getMsg());
            values.put("table_message_image_url", message.getImageUrl());
            values.put("table_message_is_outgoing_sms", message.isOutgoingSMS() ? 1 : 0);
            values.put("table_message_email", message.getEmail());
            values.put("table_message_encrypt_thumb", message.getEncryptThumbnailData());
            values.put("table_message_encrypt_message", message.getEncryptMessage());
            values.put("table_message_encrypt_info", message.getEncryptMessageInfo());
            values.put("table_message_remote_path", message.getEncryptFileRemotePath());
            values.put("e2e_encrypt_info", message.getCryptInfo().ordinal());
            values.put("table_message_resend_count", message.getResendCount());
            values.put("table_message_exist_key", message.getIsExistKey());
            values.put("TABLE_MESSAGE_VERIFIED", message.isVerified() ? 1 : 0);
            values.put("TABLE_MESSAGE_DESCRIPTION", message.getDescription());
            values.put("TABLE_MESSAGE_CANNONICAL_URL", message.getCannonicalUrl());
            values.put("TABLE_MESSAGE_IS_VIDEO_URL", message.isVideoUrl() ? 1 : 0);
            values.put("TABLE_MESSAGE_IS_YOUTUBE_VIDEO_URL", message.isYouTubeVideoUrl() ? 1 : 0);
            values.put("TABLE_MESSAGE_FIELD_PARENT_ID", message.getParentId());
            values.put("TABLE_MESSAGE_FIELD_GROUP_MESSAGES_ID", message.getGroupMessagesIds());
            values.put("TABLE_MESSAGE_PART_COUNT", message.getPartCount());
            values.put("TABLE_MESSAGE_MY_MESSAGE_FROM_OTHER_DEVICE", message.isMyMessageFromOtherDevice() ? 1 : 0);
            values.put("TABLE_MESSAGE_FIELD_DID_LISTEN_VOICE", message.getDidVoiceListen() ? 1 : 0);
            values.put("TABLE_MESSAGE_TRANSFER_STATUS", message.getTransferStatus().getValue());
            db.update("message", values, "msgId=?", new String[] { String.valueOf(message.getMsgId()) });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Updates only the aspect ratio, finding the row by message_id. Like the other message_id
     * updates below, it needs the row id set on the message, as the insert methods do through
     * setId; an id that matches no row changes nothing.
     */
    public void updateAspectRatio(ZangiMessage currentTextMessage) {
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            ContentValues values = new ContentValues();
            values.put("table_message_aspect_ratio", currentTextMessage.getAspectRatio());
            db.update("message", values, "message_id='" + currentTextMessage.getId() + "'", null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Writes only the byte data column of the row with the message's row id.
     */
    public void updateByteData(ZangiMessage zangiMessage) {
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            ContentValues values = new ContentValues();
            values.put("msg_byte_data", zangiMessage.getByteData());
            db.update("message", values, "message_id='" + zangiMessage.getId() + "'", null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Writes only the canonical URL column of the row with the message's row id.
     */
    public void updateCannonicalUrl(ZangiMessage zangiMessage) {
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            ContentValues values = new ContentValues();
            values.put("TABLE_MESSAGE_CANNONICAL_URL", zangiMessage.getCannonicalUrl());
            db.update("message", values, "message_id='" + zangiMessage.getId() + "'", null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Writes only the description column of the row with the message's row id.
     */
    public void updateDescription(ZangiMessage zangiMessage) {
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            ContentValues values = new ContentValues();
            values.put("TABLE_MESSAGE_DESCRIPTION", zangiMessage.getDescription());
            db.update("message", values, "message_id='" + zangiMessage.getId() + "'", null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Writes only the extra column of the row with the message's row id.
     */
    public void updateExtra(ZangiMessage zangiMessage) {
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            ContentValues values = new ContentValues();
            values.put("extra", zangiMessage.getExtra());
            db.update("message", values, "message_id='" + zangiMessage.getId() + "'", null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Stores the file transfer id on the rows with the given msgId; a null msgId becomes the text
     * "null" and matches nothing unless a row has that text.
     */
    public void updateFileMessageTransferId(String msgId, int transferId) {
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            ContentValues values = new ContentValues();
            values.put("msg_file_transfer_id", transferId);
            db.update("message", values, "msgId=?", new String[] { String.valueOf(msgId) });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Writes only the image URL column of the row with the message's row id.
     */
    public void updateImageUrl(ZangiMessage zangiMessage) {
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            ContentValues values = new ContentValues();
            values.put("table_message_image_url", zangiMessage.getImageUrl());
            db.update("message", values, "message_id='" + zangiMessage.getId() + "'", null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Writes both video-URL flags together, so the two columns are updated in one statement.
     */
    public void updateIsVideoUrl(ZangiMessage zangiMessage) {
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            ContentValues values = new ContentValues();
            values.put("TABLE_MESSAGE_IS_VIDEO_URL", zangiMessage.isVideoUrl());
            values.put("TABLE_MESSAGE_IS_YOUTUBE_VIDEO_URL", zangiMessage.isYouTubeVideoUrl() ? 1 : 0);
            db.update("message", values, "message_id='" + zangiMessage.getId() + "'", null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Rewrites the row with the message's msgId using the full value set, including chatWith. Keys
     * that getBaseMessageContentValues left out, such as reply_message_id when there is no reply,
     * keep their stored values.
     */
    public void updateMessage(ZangiMessage message) {
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            ContentValues values = getContentValuesForFullMessage(message);
            db.update("message", values, "msgId=?", new String[] { String.valueOf(message.getMsgId()) });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Stores raw bytes on the rows with the given msgId without going through a ZangiMessage.
     */
    public void updateMessageByteData(String msgId, byte[] data) {
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            ContentValues values = new ContentValues();
            values.put("msg_byte_data", data);
            db.update("message", values, "msgId=?", new String[] { String.valueOf(msgId) });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Updates a row by msgId from the base value set, which has no chatWith, and drops date as
     * well, so the row keeps its original chat and timestamp while every other base field is
     * overwritten.
     */
    public void updateMessageWithOutConversationInformation(ZangiMessage message) {
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            ContentValues values = getBaseMessageContentValues(message);
            values.remove("date");
            db.update("message", values, "msgId=?", new String[] { String.valueOf(message.getMsgId()) });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Writes the "id/aspect," part list onto the parent row found by row id; insert and
     * insertWithoutConversation call it once all parts are stored.
     */
    public void updateMessagesIds(ZangiMessage zangiMessage) {
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            ContentValues values = new ContentValues();
            values.put("TABLE_MESSAGE_FIELD_GROUP_MESSAGES_ID", zangiMessage.getGroupMessagesIds());
            db.update("message", values, "message_id='" + zangiMessage.getId() + "'", null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Updates text, status, crypt info, info, resend count, key flag and transfer status by msgId;
     * a null message or null msgId is skipped without touching the database.
     */
    public void updateMsgFiled(ZangiMessage zangiMessage) {
        if (zangiMessage != null && zangiMessage.getMsgId() != null) {
            try {
                SQLiteDatabase db = GetDBHelper.getWritableDb(context);
                ContentValues values = new ContentValues();
                values.put("message_msg", zangiMessage.getMsg());
                values.put("status", zangiMessage.getStatus().getValue());
                values.put("e2e_encrypt_info", zangiMessage.getCryptInfo().ordinal());
                values.put("info", zangiMessage.getMsgInfo());
                values.put("table_message_resend_count", zangiMessage.getResendCount());
                values.put("table_message_exist_key", zangiMessage.getIsExistKey());
                values.put("TABLE_MESSAGE_TRANSFER_STATUS", zangiMessage.getTransferStatus().getValue());
                db.update("message", values, "msgId=?", new String[] { zangiMessage.getMsgId() });
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Writes only the status of the rows with the message's msgId.
     */
    public void updateOnlyStatus(ZangiMessage zangiMessage) {
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            ContentValues values = new ContentValues();
            values.put("status", zangiMessage.getStatus().getValue());
            db.update("message", values, "msgId=?", new String[] { String.valueOf(zangiMessage.getMsgId()) });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Writes only the title column of the row with the message's row id.
     */
    public void updateTitle(ZangiMessage zangiMessage) {
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            ContentValues values = new ContentValues();
            values.put("TABLE_MESSAGE_TITLE", zangiMessage.getTitle());
            db.update("message", values, "message_id='" + zangiMessage.getId() + "'", null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Writes only the transfer status of the rows with the message's msgId.
     */
    public void updateTransferStatus(ZangiMessage message) {
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            ContentValues values = new ContentValues();
            values.put("TABLE_MESSAGE_TRANSFER_STATUS", message.getTransferStatus().getValue());
            db.update("message", values, "msgId=?", new String[] { String.valueOf(message.getMsgId()) });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Attaches the message to a conversation, copying its id and object onto the message, then
     * rewrites the full row found by msgId, chatWith included.
     */
    public void updateWithConversation(Conversation conv, ZangiMessage message) {
        if (message == null || conv == null) {
            return;
        }

        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            message.setConvId(conv.getConversationFildId());
            message.setConversation(conv);
            ContentValues values = getContentValuesForFullMessage(message);
            db.update("message", values, "msgId=?", new String[] { String.valueOf(message.getMsgId()) });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Loads a chat's messages starting from a row id anchor. It returns the messages whose row id
     * is at least msgId, or a plain page of count rows from offset start when the anchor yields
     * fewer than count. Either way the result is reversed into oldest-first order.
     */
    public List<ZangiMessage> getMessages(String chatWith, int count, int start, long msgId) {
        List<ZangiMessage> list = new ArrayList<ZangiMessage>();
        if (chatWith == null)
            return list;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            String sql = "";
            String limit = "";
            // The limit is built here only for a negative anchor, but the raw query below does not
            // use it; a negative msgId matches every row of the chat whose message_id is not below
            // it.
            if (msgId < 0) {
                limit = start + "," + count;
            }
            if (db != null) {
                // TimingLogger writes its splits only when verbose logging is enabled for its tag,
                // so in a normal run the addSplit and dumpToLog calls produce no output.
                TimingLogger asd = new TimingLogger("asd", "pf -> getMessages");
                asd.addSplit("A");
                String orderBy = "date";
                String[] args = new String[2];
                args[0] = chatWith;
                args[1] = String.valueOf(msgId);
                // This first query compares against message_id, the row id, not the msgId column,
                // and keeps all types, including edit and crypt rows.
                sql = "SELECT * FROM message LEFT OUTER JOIN message_info ON msg_calulation_info = messageInfo_id WHERE (chatWith = ? AND message_id>= ? )" + " ORDER BY " + orderBy + " DESC ";
                cursor = db.rawQuery(sql, args);
                asd.addSplit("B");
                asd.dumpToLog();
                // fall back to a plain page when too few messages are newer than msgId
                if (cursor != null && msgId >= 0) {
                    // With count 30, msgId 500 and only 12 rows at or above row id 500, the anchor
                    // result is dropped and replaced by the 30 newest rows of the chat from offset
                    // start, read without the message_info join.
                    if (cursor.getCount() < count) {
                        cursor.close();
                        limit = start + "," + count;
                        sql = "(chatWith = ? AND type != " + MessageType.crypt.ordinal() + ")";
                        cursor = db.query("message", columns, sql, new String[] { chatWith }, null, null, "date DESC", limit);
                    }
                }
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage im = get(cursor);
                        list.add(0, im);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return list;
    }

    /**
     * Returns the msgId of every message of the given type across all chats, in SQLite's return
     * order.
     */
    public List<String> getMegIdListByType(int type) {
        List<String> resultMsgIds = new ArrayList<String>();
        String[] columnName = new String[] {
                "msgId"
        };
        String sql = "(type == " + type + ")";
        Cursor cursor = null;

        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            if (db != null) {
                cursor = db.query("message", columnName, sql, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        String mId = cursor.getString(cursor.getColumnIndex("msgId"));
                        resultMsgIds.add(mId);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return resultMsgIds;
    }

    /**
     * Searches one chat by sender, message text or date according to searchBy. A null searchKey
     * returns an empty list before any query.
     */
    public List<ZangiMessage> getSearchMessages(String searchKey, String chatWith, SearchBy searchBy) {
        List<ZangiMessage> messages = new ArrayList<ZangiMessage>();
        String selection = "";
        boolean isDsc = false;
        if (searchKey == null)
            return messages;
        String column = "";
        // This switch is outside the try block, so a null searchBy throws to the caller instead of
        // being logged.
        switch (searchBy) {
            case CONTACTS:
                column = "msgFrom";
                isDsc = true;
                break;
            case MESSAGE:
                column = "message_msg";
                isDsc = true;
                break;
            case DATE:
                column = "date";
                break;
        }
        Cursor cursor = null;
        String key = "";
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            String orderBy = "";

            key = searchKey;

            // The same escaping as the single-key search: "a_b" becomes "a!_b" and the LIKE
            // fragment gains the escape clause, so '_' is matched literally.
            if (searchKey.contains(SQL_WILDCARD_ALL) || searchKey.contains(SQL_WILDCARD_ONE)) {
                key = searchKey.replaceAll("!", "!!").replaceAll(SQL_WILDCARD_ALL, "!" + SQL_WILDCARD_ALL).replaceAll(SQL_WILDCARD_ONE, "!" + SQL_WILDCARD_ONE);
                selection += " like ? " + SQL_ESCAPE;
            } else {
                selection += " like ? ";
            }

            // CONTACTS and MESSAGE sort newest first and DATE oldest first, but the add(0, ...) below
            // reverses either order, so CONTACTS and MESSAGE results come back oldest first and DATE
            // results newest first.
            String dsc = isDsc ? " DESC" : " ASC";

            orderBy = "date" + dsc;
            String arg1;
            String[] selectionArgs = { "" };
            switch (searchBy) {
                case CONTACTS:
                case MESSAGE:
                    // The LIKE fragment built above is spliced in twice. A CONTACTS search on "ann"
                    // gives "(chatWith = ? and ( msgFrom like ?  OR msgFrom like ? ))" with three
                    // bound values.
                    selection = "(chatWith = ? and ( " + column + selection + " OR " + column + selection + "))";
                    arg1 = "%" + key + "%";
                    String arg2 = "% " + key + "%";
                    selectionArgs = new String[] { String.valueOf(chatWith), arg1, arg2 };
                    break;
                case DATE:
                    // DATE compares date against the key as given, so the caller must pass the key
                    // in the form the date column is stored in.
                    selection = "(chatWith = ? and ( " + column + " >= ?))";
                    arg1 = key;
                    selectionArgs = new String[] { String.valueOf(chatWith), arg1 };
                    break;
                // With the default branch the selection is empty and the args array holds one
                // empty string, which the query is given together with that empty selection.
                default:
                    selection = "";
                    break;
            }
            if (db != null) {
                cursor = db.query("message", columns, selection, selectionArgs, null, null, orderBy, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        ZangiMessage im = get(cursor);
                        messages.add(0, im);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return messages;
    }

    /**
     * Rewrites the chat, sender, recipient, email, outgoing-SMS flag and part count of one row
     * found by row id, using the database the caller passes in.
     */
    public void update(ZangiMessage zangiMessage, SQLiteDatabase db) {

        try {
            ContentValues values = new ContentValues();
            values.put("chatWith", zangiMessage.getChat());
            values.put("msgFrom", zangiMessage.getFrom());
            values.put("table_message_email", zangiMessage.getEmail());
            values.put("table_message_is_outgoing_sms", zangiMessage.isOutgoingSMS() ? 1 : 0);
            values.put("msgTo", zangiMessage.getTo());
            values.put("TABLE_MESSAGE_PART_COUNT", zangiMessage.getPartCount());
            db.update("message", values, "message_id='" + zangiMessage.getId() + "'", null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

}
