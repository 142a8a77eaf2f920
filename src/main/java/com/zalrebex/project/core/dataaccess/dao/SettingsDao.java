/*
 * Stores string settings as key/value rows in the settings table. insertSetting deletes any row
 * with the key before it inserts, so a key written only through it keeps a single row.
 * updateSetting changes the value only of a row that already exists, and getSetting reads the
 * value back. Every method except updateSetting catches its exceptions and logs them instead of
 * throwing.
 */
package com.zalrebex.project.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.project.core.utils.Log;

public class SettingsDao {
    private static final String TAG = SettingsDao.class.getSimpleName();
    private Context context;

    public SettingsDao(Context context) {
        this.context = context;
    }

    public void insertSetting(String key, String value) {
        Log.i(TAG, "!!!!!Insert setting key=" + key + " value" + value);
        try {
            // The old row is removed first so the key does not end up with two rows. deleteKey
            // catches its own exceptions, so the insert below still runs if the delete fails.
            deleteKey(key);
            SQLiteDatabase database = GetDBHelper.getWritableDb(context);
            ContentValues values = new ContentValues();

            values.put("key", key);
            values.put("value", value);
            database.insert("settings", null, values);
        } catch (Exception ex) {
            Log.e(TAG, "!!!!!Can't insert settings");
            Log.e(TAG, ex.getMessage());
        }
    }

    public void updateSetting(String key, String value) {
        Log.i(TAG, "!!!!!update Setting key=" + key + " value" + value);
        SQLiteDatabase database = GetDBHelper.getWritableDb(context);
        if (database != null) {
            ContentValues values = new ContentValues();
            values.put("value", value);
            // If the key was never inserted, no row matches and nothing is written. This method
            // never creates a row.
            database.update("settings", values, "key=?", new String[]{String.valueOf(key)});
        }
    }

    /**
     * Deletes the row for any key, as deleteKey does, but this method is public and skips the call
     * when no database is returned.
     */
    public void deleteNotificationStatus(String key) {
        Log.i(TAG, "!!!!!delete Setting key=" + key);
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            if (db != null) {
                db.delete("settings", "key = ?", new String[]{String.valueOf(key)});
            }
        } catch (Exception e) {
            Log.e(TAG, "SETTINGS + TABLE " + e.getMessage());
        }
    }

    private void deleteKey(String key) {
        Log.i(TAG, "!!!!!Delete setting key=" + key);
        try {
            SQLiteDatabase database = GetDBHelper.getWritableDb(context);
            database.delete("settings", "key = ?", new String[]{String.valueOf(key)});
        } catch (Exception ex) {
            Log.e(TAG, "!!!!!Can't delete settings");
            Log.e(TAG, ex.getMessage());
        }
    }

    public String getSetting(String key) {
        Cursor cursor = null;
        String result = null;

        try {
            String where = "key=?";
            SQLiteDatabase db = GetDBHelper.getReadableDb(this.context);

            if (db == null) {
                return null;
            }

            cursor = db.query("settings", columns, where, new String[]{String.valueOf(key)}, null, null, null);

            // The loop visits every matching row, so result holds the value of the last one. It
            // stays null when there is no row or when an exception is caught.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    int valueColIndex = cursor.getColumnIndex("value");
                    result = cursor.getString(valueColIndex);
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * This is the projection passed to the query in getSetting.
     */
    public final String[] columns = {
            "key",
            "value",
    };
}
