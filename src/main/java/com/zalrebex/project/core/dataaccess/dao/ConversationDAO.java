package com.zalrebex.project.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.project.core.dataaccess.DBConstants;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.model.sms.ZangiGroup;
import com.zalrebex.project.core.services.impl.ConversationsCache;
import com.zalrebex.project.core.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for table t_conversation. Rows are read joined with their t_group row, so a group
 * conversation comes back with its ZangiGroup. Every method catches and logs its own exceptions.
 * A chat read here is the one instance that ConversationsCache keeps for it, so a change made
 * through one holder (a new last message) shows through every other (the chat list's row).
 */
public class ConversationDAO {
    private static final String TAG = ConversationDAO.class.getSimpleName();
    private static final String SELECT = "SELECT * FROM " + DBConstants.TABLE_CONVERSATION
            + " LEFT JOIN t_group ON " + DBConstants.TABLE_CONVERSATION_GROUP_ID + " = g_group_id";

    private final Context context;

    public ConversationDAO(Context context) {
        this.context = context;
    }

    private List<Conversation> query(SQLiteDatabase db, String where, String[] args, String suffix) {
        List<Conversation> result = new ArrayList<>();
        if (db == null) return result;
        String sql = SELECT + (where == null ? "" : " WHERE " + where) + (suffix == null ? "" : " " + suffix);
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                result.add(new Conversation(cursor));
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        // the chat list shows a chat by its last message (ChatSearchAdapter.isNotShowEmptyConversation)
        List<Conversation> shared = new ArrayList<>();
        for (Conversation c : result) {
            Conversation kept = ConversationsCache.INSTANCE.getConversation(c.getConversationJid());
            if (kept != null) {
                shared.add(kept);
                continue;
            }
            if (c.getLastMessageId() != null && c.getLastMessageId() > 0) c.setZangiMessages(new MessagesDao(context).getByDbId(c.getLastMessageId()));
            ConversationsCache.INSTANCE.addConversation(c);
            shared.add(c);
        }
        return shared;
    }

    private Conversation first(String where, String[] args, String suffix) {
        List<Conversation> list = query(GetDBHelper.getReadableDb(context), where, args, suffix);
        return list.isEmpty() ? null : list.get(0);
    }

    private ContentValues values(Conversation conversation) {
        ContentValues values = new ContentValues();
        values.put(DBConstants.TABLE_CONVERSATION_JID, conversation.getConversationJid());
        values.put(DBConstants.TABLE_CONVERSATION_EMAIL, conversation.getDisplayEmail());
        values.put(DBConstants.TABLE_CONVERSATION_FIELD_INCOMPLETE_TEXT, conversation.getIncompleteText());
        values.put(DBConstants.TABLE_CONVERSATION_FIELD_BACKGROUND, conversation.getBackgroundPath());
        values.put(DBConstants.TABLE_CONVERSATION_LAST_MESSAGE_ID, conversation.getLastMessageId());
        values.put(DBConstants.TABLE_CONVERSATION_REPLY_MESSAGE_ID, conversation.getReplyMessageId());
        values.put(DBConstants.TABLE_CONVERSATION_EDIT_MESSAGE_ID, conversation.getEditMessageId());
        values.put(DBConstants.TABLE_CONVERSATION_LAST_UPDATE_DATE, conversation.getLastUpdateDate());
        values.put(DBConstants.TABLE_CONVERSATION_LAST_MESSAGE, conversation.getLastMessage());
        values.put(DBConstants.TABLE_CONVERSATION_GROUP_ID, conversation.getGroupId());
        values.put(DBConstants.TABLE_CONVERSATION_IS_PINNED, conversation.isPinned() ? 1 : 0);
        values.put(DBConstants.TABLE_CONVERSATION_PIN_UPDATE_DATE, conversation.getPinnedDate());
        values.put(DBConstants.TABLE_CONVERSATION_IS_OUTGOING_SMS, conversation.isOutgoingSMS() ? 1 : 0);
        values.put(DBConstants.TABLE_CONVERSATION_UNREAD_MESSAGES_COUNT, conversation.getUnreadMsgCount());
        values.put(DBConstants.TABLE_CONVERSATION_SERVER, conversation.isFromServer() ? 1 : 0);
        return values;
    }

    private long insert(Conversation conversation, SQLiteDatabase db) {
        long id = db.insert(DBConstants.TABLE_CONVERSATION, null, values(conversation));
        conversation.setConversationFildId(id);
        return id;
    }

    /**
     * Returns the conversation stored for the jid, creating it (and for a group its t_group row)
     * when there is none. A notification conversation is marked as coming from the server.
     */
    public synchronized Conversation createAndGet(String jid, String email, boolean isGroup, boolean isNotification) {
        Conversation conversation = getConversationByChat(jid);
        if (conversation != null) return conversation;
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            if (db == null) return null;
            conversation = new Conversation();
            conversation.setConversationJid(jid);
            conversation.setDisplayEmail(email);
            conversation.setFromServer(isNotification);
            if (isGroup) {
                ZangiGroup group = new GroupDao(context).createAndGet(jid);
                conversation.setZangiGroup(group);
                conversation.setGroupId(group.getFiledId());
                conversation.setGroup(true);
            }
            insert(conversation, db);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return conversation;
    }

    /**
     * Used while the database is being upgraded, on the database handed in: finds or creates the
     * conversation row of an old message.
     */
    public Conversation createAndGetOldMessages(String chat, boolean isGroup, SQLiteDatabase db) {
        List<Conversation> list = query(db, DBConstants.TABLE_CONVERSATION_JID + " = ?", new String[]{chat}, null);
        if (!list.isEmpty()) return list.get(0);
        Conversation conversation = new Conversation();
        conversation.setConversationJid(chat);
        conversation.setGroup(isGroup);
        try {
            insert(conversation, db);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            return null;
        }
        return conversation;
    }

    /** Stores a conversation that has only a draft so far, and returns it with its new id. */
    public Conversation createEmptyConversationForDraftText(Conversation conversation) {
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            if (db != null) insert(conversation, db);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return conversation;
    }

    public void deleteConversation(String jid) {
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            if (db != null) db.delete(DBConstants.TABLE_CONVERSATION, DBConstants.TABLE_CONVERSATION_JID + " = ?", new String[]{jid});
            ConversationsCache.INSTANCE.deleteConversation(jid);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void deleteAll() {
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            if (db != null) db.delete(DBConstants.TABLE_CONVERSATION, null, null);
            ConversationsCache.INSTANCE.deleteAllConversations();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public List<String> getAllJids() {
        List<String> jids = new ArrayList<>();
        SQLiteDatabase db = GetDBHelper.getReadableDb(context);
        if (db == null) return jids;
        try (Cursor cursor = db.query(DBConstants.TABLE_CONVERSATION, new String[]{DBConstants.TABLE_CONVERSATION_JID}, null, null, null, null, null)) {
            while (cursor.moveToNext()) jids.add(cursor.getString(0));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return jids;
    }

    public Conversation getConversationByChat(String jid) {
        if (jid == null) return null;
        return first(DBConstants.TABLE_CONVERSATION_JID + " = ?", new String[]{jid}, null);
    }

    public Conversation getConversationByEmail(String email) {
        if (email == null) return null;
        return first(DBConstants.TABLE_CONVERSATION_EMAIL + " = ?", new String[]{email}, null);
    }

    public Conversation getSingleConversationById(long id) {
        return first(DBConstants.TABLE_CONVERSATION_FIELD_ID + " = ?", new String[]{String.valueOf(id)}, null);
    }

    /** Pinned conversations first, then the most recently updated. */
    public List<Conversation> getConversations() {
        return getConversationsFromDb(GetDBHelper.getReadableDb(context));
    }

    public List<Conversation> getConversationsFromDb(SQLiteDatabase db) {
        return query(db, null, null, "ORDER BY " + DBConstants.TABLE_CONVERSATION_IS_PINNED + " DESC, "
                + DBConstants.TABLE_CONVERSATION_LAST_UPDATE_DATE + " DESC");
    }

    public List<Conversation> getGroupConversations() {
        return query(GetDBHelper.getReadableDb(context), DBConstants.TABLE_CONVERSATION_GROUP_ID + " > 0", null,
                "ORDER BY " + DBConstants.TABLE_CONVERSATION_LAST_UPDATE_DATE + " DESC");
    }

    /** The ids of the conversation rows stored under the jid. */
    public List<Long> getConversationsByJid(String jid, SQLiteDatabase db) {
        List<Long> ids = new ArrayList<>();
        if (jid == null || db == null) return ids;
        try (Cursor cursor = db.query(DBConstants.TABLE_CONVERSATION, new String[]{DBConstants.TABLE_CONVERSATION_FIELD_ID},
                DBConstants.TABLE_CONVERSATION_JID + " = ?", new String[]{jid}, null, null, null)) {
            while (cursor.moveToNext()) ids.add(cursor.getLong(0));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return ids;
    }

    /** The most recently updated conversation. */
    public Conversation getLastItem() {
        return first(null, null, "ORDER BY " + DBConstants.TABLE_CONVERSATION_LAST_UPDATE_DATE + " DESC LIMIT 1");
    }

    private int sumUnread(String where, String[] args) {
        SQLiteDatabase db = GetDBHelper.getReadableDb(context);
        if (db == null) return 0;
        String sql = "SELECT SUM(" + DBConstants.TABLE_CONVERSATION_UNREAD_MESSAGES_COUNT + ") FROM " + DBConstants.TABLE_CONVERSATION
                + (where == null ? "" : " WHERE " + where);
        try (Cursor cursor = db.rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return 0;
    }

    public int getUnreadMessagesCount(String jid) {
        return sumUnread(DBConstants.TABLE_CONVERSATION_JID + " = ?", new String[]{jid});
    }

    public int getAllUnreadMessagesCount() {
        return sumUnread(null, null);
    }

    public boolean isConversationCreated(String jid) {
        return !getConversationsByJid(jid, GetDBHelper.getReadableDb(context)).isEmpty();
    }

    private boolean update(Conversation conversation, ContentValues values, SQLiteDatabase db) {
        if (conversation == null || db == null) return false;
        try {
            return db.update(DBConstants.TABLE_CONVERSATION, values, DBConstants.TABLE_CONVERSATION_FIELD_ID + " = ?",
                    new String[]{String.valueOf(conversation.getConversationFildId())}) > 0;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return false;
    }

    public boolean update(Conversation conversation) {
        return conversation != null && update(conversation, values(conversation), GetDBHelper.getWritableDb(context));
    }

    public void update(Conversation conversation, SQLiteDatabase db) {
        if (conversation != null) update(conversation, values(conversation), db);
    }

    public boolean updateIncompleteText(Conversation conversation) {
        ContentValues values = new ContentValues();
        values.put(DBConstants.TABLE_CONVERSATION_FIELD_INCOMPLETE_TEXT, conversation.getIncompleteText());
        return update(conversation, values, GetDBHelper.getWritableDb(context));
    }

    private ContentValues lastMessageValues(Conversation conversation) {
        ContentValues values = new ContentValues();
        values.put(DBConstants.TABLE_CONVERSATION_LAST_MESSAGE_ID, conversation.getLastMessageId());
        values.put(DBConstants.TABLE_CONVERSATION_LAST_UPDATE_DATE, conversation.getLastUpdateDate());
        values.put(DBConstants.TABLE_CONVERSATION_LAST_MESSAGE, conversation.getLastMessage());
        return values;
    }

    public void updateLastMessage(Conversation conversation) {
        if (conversation != null) update(conversation, lastMessageValues(conversation), GetDBHelper.getWritableDb(context));
    }

    public void updateOldMessages(Conversation conversation, SQLiteDatabase db) {
        update(conversation, lastMessageValues(conversation), db);
    }

    public boolean updateConversationPinned(Conversation conversation, boolean isPinned) {
        if (conversation == null) return false;
        conversation.setPinned(isPinned);
        conversation.setPinnedDate(isPinned ? System.currentTimeMillis() : 0);
        ContentValues values = new ContentValues();
        values.put(DBConstants.TABLE_CONVERSATION_IS_PINNED, isPinned ? 1 : 0);
        values.put(DBConstants.TABLE_CONVERSATION_PIN_UPDATE_DATE, conversation.getPinnedDate());
        return update(conversation, values, GetDBHelper.getWritableDb(context));
    }

    public void updateConversationUnreadMessageCount(Conversation conversation) {
        ContentValues values = new ContentValues();
        values.put(DBConstants.TABLE_CONVERSATION_UNREAD_MESSAGES_COUNT, conversation.getUnreadMsgCount());
        update(conversation, values, GetDBHelper.getWritableDb(context));
    }
}
