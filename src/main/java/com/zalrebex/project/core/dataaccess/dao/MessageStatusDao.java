/*
 * Stores per-user delivery status rows for messages in the t_msg_status table and announces each
 * insert or update with a broadcast. save looks up the row keyed by message id and user id, then
 * calls insert or update. Both of those write the five columns built by constructValues and then
 * send a broadcast carrying the conversation jid, the message id and a type of 0 for insert or 1
 * for update. save, insert, update and the single-row lookup hold lockObj, which belongs to each
 * instance; the list query and both deletes do not. Database errors in writes and deletes are
 * logged and swallowed, so callers get no failure signal.
 */
package com.zalrebex.project.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalrebex.project.core.model.sms.info.MessageStatusInfo;

import java.util.ArrayList;
import java.util.List;

public class MessageStatusDao {

    private final String TAG = MessageStatusDao.class.getSimpleName();

    /**
     * Guards the read-then-write sequence in save; Java monitors are reentrant, so save can call
     * the other locked methods while already holding it.
     */
    private final Object lockObj = new Object();

    /**
     * Projection used by both queries; get reads columns by name, so the order here does not
     * matter but all five names must stay present.
     */
    public final String [] columns =                         { "t_msg_status_conv_jid", "t_msg_status_msg_id", "t_msg_status_user_id", "t_msg_status_msg_status", "t_msg_status_time" };

    private Context context;


    public MessageStatusDao(Context _context) {
        context = _context;
    }


    /**
     * Maps every field of the info object to its column, so an update also rewrites the message id
     * and user id with the same values it matched on.
     */
    private ContentValues constructValues(MessageStatusInfo _statusInfo) {
        ContentValues cv = new ContentValues();
        cv.put("t_msg_status_msg_id", _statusInfo.getMsgId());
        cv.put("t_msg_status_conv_jid", _statusInfo.getConvJid());
        cv.put("t_msg_status_user_id", _statusInfo.getUserId());
        cv.put("t_msg_status_msg_status", _statusInfo.getMsgStatus());
        cv.put("t_msg_status_time", _statusInfo.getStatusTime());
        return cv;
    }

    /**
     * Receivers tell the event apart by the type extra: 0 after insert, 1 after update.
     */
    private void sendBroadcast(String _jId, String _msgId, int _type) {
        Intent intent = new Intent("com.voltamovement.org.voltasecurecommunications.GROUP_MSG_STATUS_CHANGE");
        intent.putExtra("com.voltamovement.org.voltasecurecommunications.MSG_STATUS_TYPE", _type);
        intent.putExtra("com.voltamovement.org.voltasecurecommunications.c_jid", _jId);
        intent.putExtra("com.voltamovement.org.voltasecurecommunications.msg_id", _msgId);
        context.sendBroadcast(intent);
    }

    /**
     * Matches on message id plus user id; the returned row count is not checked, so the broadcast
     * goes out even when no row matched. If the database call throws, the broadcast is skipped and
     * the error is only logged.
     */
    public void update(MessageStatusInfo _statusInfo) {
        synchronized (lockObj) {
            SQLiteDatabase db;
            try {
                com.zalrebex.project.core.utils.Log.d(TAG, "__MSG_STATUS_INFO__  update()  info = " + _statusInfo.toString());
                db = GetDBHelper.getWritableDb(context);
                db.update("t_msg_status", constructValues(_statusInfo), "t_msg_status_msg_id=? and t_msg_status_user_id=?", new String[] { String.valueOf(_statusInfo.getMsgId()), String.valueOf(_statusInfo.getUserId()) });
                // type 1: status updated
                sendBroadcast(_statusInfo.getConvJid(), _statusInfo.getMsgId(), 1);
            } catch (Exception e) {
                com.zalrebex.project.core.utils.Log.e(TAG, "__MSG_STATUS_INFO__  update()  e = " + e.toString());
            }
        }
    }

    /**
     * The return value of insert is not checked, so type 0 is broadcast after any call that does
     * not throw.
     */
    public void insert(MessageStatusInfo _statusInfo) {
        synchronized (lockObj) {
            try {
                com.zalrebex.project.core.utils.Log.d(TAG, "__MSG_STATUS_INFO__  insert()  info = " + _statusInfo.toString());
                GetDBHelper.getWritableDb(context).insert("t_msg_status", null, constructValues(_statusInfo));
                // type 0: status inserted
                sendBroadcast(_statusInfo.getConvJid(), _statusInfo.getMsgId(), 0);
            } catch (Exception e) {
                com.zalrebex.project.core.utils.Log.e(TAG, "__MSG_STATUS_INFO__  insert()  e = " + e.toString());
            }
        }
    }

    /**
     * Lookup and write happen under one hold of lockObj, so two saves on this instance for the
     * same message and user cannot both see no row and both insert.
     */
    public void save(MessageStatusInfo _statusInfo) {
        synchronized (lockObj) {
            MessageStatusInfo info = getMsgStatusInfoByMsgIdAndUserId(_statusInfo.getMsgId(), _statusInfo.getUserId());
            if (info == null) {
                insert(_statusInfo);
            } else {
                update(_statusInfo);
            }
        }
    }

    /**
     * Removes every status row of one conversation; a null or empty jid does nothing. It takes no
     * lock and sends no broadcast, and the deleted count is only logged.
     */
    public void deleteConversationMessageStatusInfo(String _jid) {
        if (_jid == null || _jid.isEmpty()) {
            return;
        }
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            if (db != null) {
                int count = db.delete("t_msg_status", "t_msg_status_conv_jid = ?", new String[] { _jid });
                com.zalrebex.project.core.utils.Log.d(TAG, "__MSG_STATUS_INFO__deleteConversationMessageStatusInfo() count = " + count);
            }
        } catch (Exception e) {
            com.zalrebex.project.core.utils.Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Works like the conversation delete but is keyed by message id, so the rows for all users of
     * that message are removed.
     */
    public void deleteMessageStatusInfo(String _msgId) {
        if (_msgId == null || _msgId.isEmpty()) {
            return;
        }
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            if (db != null) {
                int count = db.delete("t_msg_status", "t_msg_status_msg_id = ?", new String[] { _msgId });
                com.zalrebex.project.core.utils.Log.d(TAG, "__MSG_STATUS_INFO__deleteMessageStatusInfo() count = " + count);
            }
        } catch (Exception e) {
            com.zalrebex.project.core.utils.Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns all rows for one message at one status, ascending by status time, or an empty list
     * for a null id or no database. Exceptions are not caught here and reach the caller after the
     * cursor is closed.
     */
    public List<MessageStatusInfo> getMsgStatusInfoByMsgIdAndStatus(String _msgId, int _status) {
        List<MessageStatusInfo> list = new ArrayList<MessageStatusInfo>();
        if (_msgId == null) {
            return list;
        }
        Cursor cursor = null;
        SQLiteDatabase db;
        try {
            db = GetDBHelper.getReadableDb(context);
            if (db == null) {
                return list;
            }
            // The int status is inlined while the id stays a bound argument; for example, status 2
            // gives (t_msg_status_msg_id = ? and t_msg_status_msg_status = 2).
            String condition = "(t_msg_status_msg_id = ? and t_msg_status_msg_status = " + _status + ")";
            cursor = db.query("t_msg_status", columns, condition, new String[] { _msgId }, null, null, "t_msg_status_time");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        MessageStatusInfo info = get(cursor);
                        list.add(info);
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return list;
    }

    /**
     * Returns the first matching row or null; TextUtils.isEmpty rejects both null and empty ids
     * before any query is run.
     */
    public MessageStatusInfo getMsgStatusInfoByMsgIdAndUserId(String _msgId, String _userId) {
        synchronized (lockObj) {
            if (TextUtils.isEmpty(_msgId) || TextUtils.isEmpty(_userId)) {
                return null;
            }
            Cursor cursor = null;
            SQLiteDatabase db;
            try {
                db = GetDBHelper.getReadableDb(context);
                if (db == null) {
                    return null;
                }
                String condition = "(t_msg_status_msg_id = ? and t_msg_status_user_id = ?)";
                cursor = db.query("t_msg_status", columns, condition, new String[] { _msgId, _userId }, null, null, null);
                if (cursor == null) {
                    return null;
                }
                MessageStatusInfo info = null;
                if (cursor.moveToFirst()) {
                    info =  get(cursor);
                }
                return info;
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Builds one info from the cursor's current row, so the caller must have positioned the cursor
     * first, as the moveToFirst/moveToNext loops do.
     */
    private MessageStatusInfo get(Cursor cursor) {
        int msgIdIndex = cursor.getColumnIndex("t_msg_status_msg_id");
        int convJidIndex = cursor.getColumnIndex("t_msg_status_conv_jid");
        int userIdIndex = cursor.getColumnIndex("t_msg_status_user_id");
        int msgStatusIndex = cursor.getColumnIndex("t_msg_status_msg_status");
        int statusTimeIndex = cursor.getColumnIndex("t_msg_status_time");
        String msgId = cursor.getString(msgIdIndex);
        String convJid = cursor.getString(convJidIndex);
        String userId = cursor.getString(userIdIndex);
        int msgStatus = cursor.getInt(msgStatusIndex);
        long statusTime = cursor.getLong(statusTimeIndex);
        return new MessageStatusInfo(msgId, convJid, userId, msgStatus, statusTime);
    }

}
