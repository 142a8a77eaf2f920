/*
 * Stores live-duration times linked to message ids in message_live_duration, implementing BaseDao
 * for LiveDuration. insert writes the message id and time. Rows are read back by row id or by
 * message id through LiveDuration(Cursor), and are changed or removed by row id. Each database
 * call catches and logs its exceptions, so failures show up as null results or unchanged rows.
 */
package com.zalrebex.project.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.project.core.model.sms.LiveDuration;
import com.zalrebex.project.core.utils.Log;

public class LiveDurationDao extends BaseDao<LiveDuration> {

    private Context context = null;
    private static final String TAG = "LiveDurationDao";

    public LiveDurationDao(Context _context) {
        context = _context;
    }

    public final String[] liveDurationColumns = {
            "message_live_duration_id",
            "message_live_duration_msg_id",
            "message_live_duration_time",
    };

    private LiveDuration get(Cursor _cursor) {
        LiveDuration result = new LiveDuration(_cursor);
        return result;
    }

    /**
     * Public entry point for callers that already hold a cursor positioned on a row carrying
     * liveDurationColumns.
     */
    public LiveDuration getByCursor(Cursor cursor) {
        return get(cursor);
    }

    @Override
    public LiveDuration getById(long id) {
        LiveDuration result = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = GetDBHelper.getReadableDb(context);
            if (database == null) {
                return result;
            }

            // The id is compared as a quoted string in the selection rather than passed as a bound
            // argument.
            String query = "message_live_duration_id" + "='" + id + "'";

            cursor = database.query("message_live_duration", liveDurationColumns, query, null, null, null, null);

            // The loop reads every matching row and keeps the last one. With a unique id, at most
            // one row matches, so the result is that row or null.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    result = get(cursor);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;

    }

    /**
     * Returns the last row read for the message id, or null when none matches or the query fails.
     * A null msgId becomes the text "null" through String.valueOf.
     */
    public LiveDuration getByMsSQLiteDatabasegId(String msgId) {
        LiveDuration result = null;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = GetDBHelper.getReadableDb(context);
            if (database == null) {
                return result;
            }

            String query = "message_live_duration_msg_id" + "=?";

            cursor = database.query("message_live_duration", liveDurationColumns, query, new String[]{String.valueOf(msgId)}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    result = get(cursor);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    @Override
    public void insert(LiveDuration entry) {
        if (entry == null) {
            return;
        }


        try {
            SQLiteDatabase mDatabase = GetDBHelper.getWritableDb(context);
            ContentValues initialValues = new ContentValues();
            initialValues.put("message_live_duration_time", entry.getLiveDurationTime());
            initialValues.put("message_live_duration_msg_id", entry.getMsgId());
            // insert returns the new row id, or -1 on failure, and that value becomes the entry's
            // id.
            long insert = mDatabase.insert("message_live_duration", null, initialValues);
            entry.setId(insert);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

    }

    @Override
    public void addOrUpdate(LiveDuration data) {

    }

    @Override
    public void update(LiveDuration entry, boolean isNeedSetUserDataEnabled) {
        try {
            SQLiteDatabase mDatabase = GetDBHelper.getWritableDb(context);
            ContentValues initialValues = new ContentValues();
            // Only the id and time are written, so the message id column keeps its stored value;
            // the row is chosen by the entry's id.
            initialValues.put("message_live_duration_id", entry.getId());
            initialValues.put("message_live_duration_time", entry.getLiveDurationTime());

            String whereClause = "message_live_duration_id" + "='" + entry.getId() + "'";
            mDatabase.update("message_live_duration", initialValues, whereClause, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void delete(LiveDuration entry) {
        // Null entries are skipped; otherwise the single row with the entry's id is deleted.
        if (entry == null) {
            return;
        }
        try {
            SQLiteDatabase database = GetDBHelper.getWritableDb(context);
            if (database != null) {
                database.delete("message_live_duration", "message_live_duration_id" + " = '" + entry.getId() + "'", null);
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
