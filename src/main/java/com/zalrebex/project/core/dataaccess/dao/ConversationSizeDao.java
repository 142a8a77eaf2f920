/*
 * Keeps per-conversation media size totals for images, videos, files and voice in the t_c_size
 * table, where each row has a numeric field id and a jid. Implements the BaseDao operations for
 * ConversationSize and adds lookup by jid and removal of all rows. Each database call sits in a
 * try that logs the exception message and carries on. As a result, lookups answer null and writes
 * do nothing when the database cannot be reached. Rows become objects by passing the cursor to a
 * ConversationSize constructor.
 */
package com.zalrebex.project.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.project.core.model.sms.info.ConversationSize;
import com.zalrebex.project.core.utils.Log;

public class ConversationSizeDao extends BaseDao<ConversationSize> {

    private static final String TAG = "ConversationSizeDao";

    private Context mContext;

    public ConversationSizeDao(Context context) {
        this.mContext = context;
    }

    /**
     * Columns fetched by both lookups; the ConversationSize cursor constructor receives rows with
     * exactly these columns.
     */
    private final String[] conversationSizeColumns = {
            "t_c_size_field_id",
            "t_c_size_jid",
            "t_c_images_size",
            "t_c_videos_size",
            "t_c_files_size",
            "t_c_voice_size"};

    /**
     * Both lookups go through this wrapper, so rows are mapped the same way by id and by jid.
     */
    private ConversationSize get(Cursor cursor) {
        return new ConversationSize(cursor);
    }

    public void deleteAll() {
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(mContext);
            if (db != null) {
                db.delete("t_c_size", null, null);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public ConversationSize getById(long chatURL) {
        String queryString = "t_c_size_field_id='" + chatURL + "'";
        ConversationSize conversationSize = null;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(mContext);

            if (db == null) {
                return null;
            }

            cursor = db.query("t_c_size", conversationSizeColumns, queryString, null, null, null, null);
            // The last matching row wins
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    conversationSize = get(cursor);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return conversationSize;
    }

    /**
     * The jid is bound as an argument rather than placed in the clause text. String.valueOf turns
     * a null jid into the text "null", so a null argument searches for that literal instead of
     * failing.
     */
    public ConversationSize getByJid(String jid) {
        String queryString = "(t_c_size_jid = ?)";
        ConversationSize conversationSize = null;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(mContext);

            if (db == null) {
                return null;
            }

            cursor = db.query("t_c_size", conversationSizeColumns, queryString, new String[]{String.valueOf(jid)}, null, null, null);

            // The last matching row wins
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    conversationSize = get(cursor);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return conversationSize;
    }

    @Override
    public void insert(ConversationSize conversationSize) {
        if (conversationSize == null)
            return;

        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(mContext);
            ContentValues values = new ContentValues();
            values.put("t_c_size_jid", conversationSize.getJid());
            values.put("t_c_images_size", conversationSize.getImagesSize());
            values.put("t_c_videos_size", conversationSize.getVideosSize());
            values.put("t_c_files_size", conversationSize.getFilesSize());
            values.put("t_c_voice_size", conversationSize.getVoiceSize());
            long id = db.insert("t_c_size", null, values);
            conversationSize.setId(id);
            Log.i("DB_INSERT_ID", "GROUP_INSERT_ID" + id);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void addOrUpdate(ConversationSize entry) {
    }

    @Override
    public void delete(ConversationSize conversationSize) {
        if (conversationSize == null) {
            return;
        }
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(mContext);
            if (db != null) {
                db.delete("t_c_size", "t_c_size_field_id = '" + conversationSize.getId() + "'", null);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void update(ConversationSize conversationSize, boolean isExternal) {
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(mContext);
            ContentValues values = new ContentValues();
            values.put("t_c_size_field_id", conversationSize.getId());
            values.put("t_c_size_jid", conversationSize.getJid());
            values.put("t_c_images_size", conversationSize.getImagesSize());
            values.put("t_c_videos_size", conversationSize.getVideosSize());
            values.put("t_c_files_size", conversationSize.getFilesSize());
            values.put("t_c_voice_size", conversationSize.getVoiceSize());
            db.update("t_c_size", values, "t_c_size_field_id='" + conversationSize.getId() + "'", null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

}
