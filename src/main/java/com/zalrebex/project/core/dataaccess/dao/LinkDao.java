/*
 * Persists link previews for chat messages in table_links, with each row tied to a message id, a
 * conversation jid and a URI. insert writes all seven columns through constructValues, and update
 * rewrites the preview fields of every row sharing a URI. The delete and lookup methods remove or
 * read rows by message id, conversation jid or URI. Deletion by message or conversation and the
 * URI lookup serialize on one per-instance lock.
 */
package com.zalrebex.project.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.project.core.model.sms.links.MessageLink;
import com.zalrebex.project.core.utils.Log;

public class LinkDao {
    private final String TAG = LinkDao.class.getSimpleName();
    private Context context = null;
    /**
     * Lock taken by deleteMessageLink, deleteConversationLinks and getMessageLink only. It belongs
     * to this instance, so two LinkDao objects do not exclude each other.
     */
    private final Object syncObj = new Object();

    public LinkDao(Context _context) {
        context = _context;
    }

    public final String[] columns = {
            "table_links_msg_id",
            "table_links_conv_jid",
            "table_links_uri",
            "table_links_uri_status",
            "table_links_title",
            "table_links_description",
            "table_links_image_name"
    };

    private MessageLink get(Cursor _cursor) {
        MessageLink messageLink = new MessageLink(_cursor);
        return messageLink;
    }

    /**
     * There is no null check or try/catch, so a null link, a null database or a failing insert
     * throws to the caller. The generated row id is discarded.
     */
    public void insert(MessageLink _messageLink) {
        SQLiteDatabase database = GetDBHelper.getWritableDb(context);
        ContentValues initialValues = constructValues(_messageLink);
        database.insert("table_links", null, initialValues);
    }

    /**
     * Matches on the URI, so every stored row with that URI, across messages and conversations,
     * receives the same status, title, description and image name. msg_id and conv_jid keep their
     * stored values.
     */
    public void update(MessageLink _messageLink) {
        SQLiteDatabase database = GetDBHelper.getWritableDb(context);
        ContentValues values = new ContentValues();

        values.put("table_links_uri", _messageLink.getUri());
        values.put("table_links_uri_status", _messageLink.getURIStatus().getIndex());
        values.put("table_links_title", _messageLink.getTitle());
        values.put("table_links_description", _messageLink.getDescription());
        values.put("table_links_image_name", _messageLink.getImageName());

        database.update("table_links", values, "table_links_uri" + "=?", new String[]{String.valueOf(_messageLink.getUri())});
    }

    private ContentValues constructValues(MessageLink _messageLink) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("table_links_msg_id", _messageLink.getMsgId());
        initialValues.put("table_links_conv_jid", _messageLink.getConversationJid());
        // The URI status is stored as its getIndex() value, which update writes the same way.
        initialValues.put("table_links_uri_status", _messageLink.getURIStatus().getIndex());
        initialValues.put("table_links_uri", _messageLink.getUri());
        initialValues.put("table_links_title", _messageLink.getTitle());
        initialValues.put("table_links_description", _messageLink.getDescription());
        initialValues.put("table_links_image_name", _messageLink.getImageName());
        return initialValues;
    }

    public void deleteAll() {
        try {
            SQLiteDatabase database = GetDBHelper.getWritableDb(context);
            if (database != null) {
                database.delete("table_links", null, null);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public void deleteMessageLink(String _linkId) {
        synchronized (syncObj) {
            // Null or empty ids return before the database is touched; otherwise every link of
            // that message is removed.
            if (_linkId == null || _linkId.isEmpty()) {
                return;
            }
            try {
                SQLiteDatabase database = GetDBHelper.getWritableDb(context);
                if (database != null) {
                    database.delete("table_links", "table_links_msg_id" + " = ?", new String[]{_linkId});
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    public void deleteConversationLinks(String _jid) {
        synchronized (syncObj) {
            // Removes all links of one conversation; null or empty jids are ignored.
            if (_jid == null || _jid.isEmpty()) {
                return;
            }
            try {
                SQLiteDatabase database = GetDBHelper.getWritableDb(context);
                if (database != null) {
                    database.delete("table_links", "table_links_conv_jid" + " = ?", new String[]{_jid});
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    public MessageLink getMessageLink(String _linkUri) {
        synchronized (syncObj) {
            MessageLink result = null;
            Cursor cursor = null;
            try {
                if (_linkUri != null) {
                    SQLiteDatabase database = GetDBHelper.getReadableDb(context);
                    if (database == null) {
                        return result;
                    }
                    String where = "(" + "table_links_uri" + " = ?)";
                    cursor = database.query("table_links", columns, where, new String[]{_linkUri}, null, null, null);
                    if (cursor == null) {
                        return result;
                    }
                    // Only the first row for the URI is returned. Query errors reach the caller
                    // because there is no catch block, while finally still closes the cursor.
                    if (cursor.moveToFirst()) {
                        result = get(cursor);
                    }
                }
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            return result;
        }
    }
}
