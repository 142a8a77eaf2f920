/*
 * Keeps a table of emoji names and codes, emoji_us, and offers methods to insert a pair, to delete
 * all rows or the rows with one code, and to read codes back either all at once or through a name
 * search. Writes go through GetDBHelper.getWritableDb and reads through getReadableDb. Every
 * method catches and logs its exceptions, so callers get an empty or partial list, or a skipped
 * write, rather than an error.
 */
package com.zalrebex.project.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalrebex.project.core.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class EmojiUsDAO {
    private final String TAG = EmojiUsDAO.class.getSimpleName();
    public final String[] columns = new String[]{
            "emoji_name",
            "emoji_code"
    };
    private Context context;

    public EmojiUsDAO(Context context) {
        this.context = context;
    }

    /**
     * Finds emoji_code by name, so it works both with the one-column query in getAllCodes and with
     * SELECT * in getSearchCodes.
     */
    private String get(Cursor cursor) {
        return cursor.getString(cursor.getColumnIndex("emoji_code"));
    }

    public void deleteAllUSEmoji() {
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            if (db != null) {
                db.delete("emoji_us", null, null);
            }
        } catch (Exception _ex) {
            Log.e(TAG, _ex.getMessage());
        }
    }

    public void deleteByCode(String _code) {
        // A null or empty code returns at once and never reaches the delete as a bind value.
        if (TextUtils.isEmpty(_code)) {
            return;
        }
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            if (db != null) {
                db.delete("emoji_us", "emoji_code = ?", new String[]{_code});
            }
        } catch (Exception _ex) {
            Log.e(TAG, _ex.getMessage());
        }
    }

    public List<String> getAllCodes() {
        List<String> retValue = new ArrayList<String>();
        Cursor c = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            String table = "emoji_us";
            String[] column = {"emoji_code"};
            c = db.query(table, column, null, null, null, null, null);
            // Rows are collected in the order the database returns them; a failure midway leaves
            // the codes read so far in the list.
            if (c != null && c.moveToFirst()) {
                do {
                    retValue.add(get(c));
                } while (c.moveToNext());
            }
        } catch (Exception _ex) {
            Log.e(TAG, _ex.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return retValue;
    }

    public List<String> getSearchCodes(String _searchKey) {
        List<String> codes = new ArrayList<String>();
        if (_searchKey == null) {
            return codes;
        }
        Cursor c = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            String query = "SELECT * FROM emoji_us WHERE " + "emoji_name" + " LIKE ? ";

            // Wrapped in % on both sides, so any emoji whose name contains the key matches. A % or
            // _ inside the key is not escaped and keeps its wildcard meaning.
            _searchKey = "%" + _searchKey + "%";
            c = db.rawQuery(query, new String[]{_searchKey});

            if (c != null && c.moveToFirst()) {
                do {
                    codes.add(get(c));
                } while (c.moveToNext());
            }
        } catch (Exception _ex) {
            Log.e(TAG, _ex.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return codes;
    }

    public void insert(String emojiName, String emojiCode) {
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            ContentValues values = new ContentValues();
            values.put("emoji_name", emojiName);
            values.put("emoji_code", emojiCode);
            // insertOrThrow raises on a constraint failure, and the catch below only logs it, so
            // the caller is not told that the pair was rejected.
            db.insertOrThrow("emoji_us", null, values);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e.getMessage());
        }
    }
}
