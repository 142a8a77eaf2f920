/*
 * Stores and reads message-info entries in the SQLite table "message_info". Single and batched
 * inserts write the row id the database generated back onto each object. Update and delete find
 * rows by that id, and lookups return one entry by row id or by the linked message id. Each call
 * gets its database from GetDBHelper with the stored Context, and reads turn a cursor row into an
 * object through the ZangiMessageInfo cursor constructor. Most methods catch and log exceptions,
 * so a failure shows up as a null result or an unchanged table; the bulk insert instead rolls back
 * and lets the exception propagate.
 */
package com.zalrebex.project.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.project.core.model.sms.info.ZangiMessageInfo;
import com.zalrebex.project.core.utils.Log;

import java.util.List;

public class ZangiMessageInfoDao extends BaseDao<ZangiMessageInfo> {
    private static final String TAG = "ZangiMessageInfoDao";

    /**
     * Context passed to GetDBHelper on every call to obtain a readable or writable database.
     */
    private Context context;

    public ZangiMessageInfoDao(Context context) {
        this.context = context;
    }

    private ZangiMessageInfo get(Cursor cur){
        return new ZangiMessageInfo(cur);
    }

    /**
     * Projection used by both lookups, so every cursor that reaches get carries exactly these six
     * columns in this order.
     */
    public final String[] zangiMessageInfoColumns  = new String[]  {
            "messageInfo_id",
            "zangiMessage_id",
            "zangiMessageInfo_hasLink",
            "zangiMessageInfo_hasSmile",
            "zangiMessageInfo_width",
            "zangimessageInfo_lWidth"
            };

    /**
     * A null entry is ignored. The row id is not put into the values, so the database assigns it,
     * and setId then receives that id, or -1 if SQLiteDatabase.insert fails without throwing.
     */
    @Override
    public void insert(ZangiMessageInfo zangiMessageInfo) {
        if (zangiMessageInfo != null) {
            try {
                SQLiteDatabase mSqLiteDatabase = GetDBHelper.getWritableDb(context);
                ContentValues values = new ContentValues();

                values.put("zangiMessageInfo_hasLink", zangiMessageInfo.getHasLink());
                values.put("zangiMessageInfo_hasSmile", zangiMessageInfo.getHasSmile());
                values.put("zangiMessage_id", zangiMessageInfo.getMsgId());
                values.put("zangiMessageInfo_width", zangiMessageInfo.getWidth());
                values.put("zangimessageInfo_lWidth", zangiMessageInfo.getlWidth());

                long id = mSqLiteDatabase.insert("message_info", null, values);
                zangiMessageInfo.setId(id);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    @Override
    public void addOrUpdate(ZangiMessageInfo entry) {

    }

    /**
     * All rows go into one transaction, and it is committed only if the loop finishes. A null list
     * or a null element throws, and endTransaction without setTransactionSuccessful then rolls
     * back every row already inserted. A single failed insert does not stop the loop; that entry
     * simply gets -1 as its id.
     */
    public void bulkInsetMessageInfos(List<ZangiMessageInfo> zangiMessageInfo){
        SQLiteDatabase db;
        ContentValues values;

        db = GetDBHelper.getWritableDb(context);
        db.beginTransaction();

        try {
            for (ZangiMessageInfo msg : zangiMessageInfo) {
                values = new ContentValues();

                values.put("zangiMessageInfo_hasLink", msg.getHasLink());
                values.put("zangiMessageInfo_hasSmile", msg.getHasSmile());
                values.put("zangiMessage_id", msg.getMsgId());
                values.put("zangiMessageInfo_width", msg.getWidth());
                values.put("zangimessageInfo_lWidth", msg.getlWidth());

                long id = db.insert("message_info", null, values);

                msg.setId( id);
            }
            // Marks the transaction for commit; the finally block below ends it either way.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Matches the row by the object's current id and rewrites every column, including the id
     * itself with the same value. A null entry throws inside the try and is only logged.
     */
    @Override
    public void update(ZangiMessageInfo zangiMessageInfo, boolean isExternal) {
        try {
            SQLiteDatabase mSqLiteDatabase = GetDBHelper.getWritableDb(context);
            ContentValues values = new ContentValues();

            values.put("messageInfo_id", zangiMessageInfo.getId());
            values.put("zangiMessageInfo_hasLink", zangiMessageInfo.getHasLink());
            values.put("zangiMessageInfo_hasSmile", zangiMessageInfo.getHasSmile());
            values.put("zangiMessage_id", zangiMessageInfo.getMsgId());
            values.put("zangiMessageInfo_width", zangiMessageInfo.getWidth());
            values.put("zangimessageInfo_lWidth", zangiMessageInfo.getlWidth());

            mSqLiteDatabase.update("message_info", values, "messageInfo_id='" + zangiMessageInfo.getId() +"'", null);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void delete(ZangiMessageInfo zangiMessageInfo) {
        // A null entry is a no-op rather than a logged error.
        if(zangiMessageInfo == null){
            return;
        }

        try{
            SQLiteDatabase mSqLiteDatabase = GetDBHelper.getWritableDb(context);
            if(mSqLiteDatabase != null) {
                mSqLiteDatabase.delete("message_info", "messageInfo_id = '" + zangiMessageInfo.getId() + "'", null);
            }
        }catch (Exception e){
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns null when no database is available, when no row has this id, or when the query
     * throws. The cursor is always closed in finally.
     */
    @Override
    public ZangiMessageInfo getById(long id) {
        Cursor c = null;
        ZangiMessageInfo msg = null;

        try {
            SQLiteDatabase mSqLiteDatabase = GetDBHelper.getReadableDb(context);

            if (mSqLiteDatabase == null) return msg;

            String whereClause = "messageInfo_id='" + id +"'";

            c = mSqLiteDatabase.query("message_info", zangiMessageInfoColumns,
                    whereClause,null, null, null, null);

            if(c!=null) {
                if (c.moveToFirst()) {
                    // If several rows match, each one is built in turn and only the last one is
                    // kept.
                    do {
                        msg = get(c);
                    }
                    while (c.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }finally {
            if(c != null){
                c.close();
            }
        }
        return msg;
    }

    /**
     * Looks the entry up by the linked message id, passed as a bound selection argument rather
     * than built into the clause. When several rows share that message id, the last row the cursor
     * returns wins. The null cases are the same as in getById.
     */
    public ZangiMessageInfo getByCalculationId(String id) {
        Cursor c = null;
        ZangiMessageInfo msg = null;

        try {
            SQLiteDatabase mSqLiteDatabase = GetDBHelper.getReadableDb(context);

            if (mSqLiteDatabase == null)  return msg;

            String whereClause = "zangiMessage_id=?";

            c = mSqLiteDatabase.query("message_info", zangiMessageInfoColumns,
                    whereClause, new String[]{String.valueOf(id)}, null, null, null);

            if(c!=null) {
                if (c.moveToFirst()) {
                    do {
                        msg = get(c);
                    }
                    while (c.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }finally {
            if(c != null){
                c.close();
            }
        }
        return msg;
    }

    /**
     * Reads the current row of a cursor the caller already positioned; the cursor is neither moved
     * nor closed here, so the caller keeps ownership of it.
     */
    public ZangiMessageInfo zangiMessageInfoByCursor(Cursor cursor){
        return get(cursor);
    }
}
