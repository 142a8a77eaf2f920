/*
 * Persists SecurityKey records in the "security_key" table keyed by security_key_id, with a length
 * and two byte blobs per row. Public methods lock syncObj, so lookups, deletes and upserts made
 * through one instance do not interleave. setSecurityKey holds the lock across its lookup and the
 * following insert or update. This works because getSecurityKey takes the same lock again and Java
 * monitors are reentrant. The private helpers do no locking or exception handling of their own.
 */
package com.zalrebex.project.core.dataaccess.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.project.core.endtoend.SecurityKey;
import com.zalrebex.project.core.utils.Log;

public class SecurityKeyDAO {
    /**
     * Instance lock, so separate SecurityKeyDAO instances do not exclude each other.
     */
    private final Object syncObj = new Object();
    public final String[] columns = {"security_key_id", "security_key_rec_data_length", "security_key_o_key_public",
            "security_key_record_data"};
    private Context context;
    private final String TAG = SecurityKeyDAO.class.getSimpleName();

    public SecurityKeyDAO(Context _context) {
        context = _context;
    }

    /**
     * Includes the key id, which insert needs. Update builds its own values without the id,
     * because the id is its match key.
     */
    private ContentValues constructValues(SecurityKey _securityKey) {
        ContentValues values = new ContentValues();
        values.put("security_key_id", _securityKey.getKeyID());
        values.put("security_key_rec_data_length", _securityKey.getKeyLength());
        values.put("security_key_o_key_public", _securityKey.getOKeyPublic());
        values.put("security_key_record_data", _securityKey.getRecData());
        return values;
    }

    /**
     * Expects all four columns in the cursor, which queries using the columns array provide. The
     * length is read as an int and both keys as raw blobs.
     */
    private SecurityKey get(Cursor cursor) {
        SecurityKey securityKey = new SecurityKey(null, null, null, null);
        int columnIndex = cursor.getColumnIndex("security_key_id");
        int columnIndex1 = cursor.getColumnIndex("security_key_rec_data_length");
        int columnIndex2 = cursor.getColumnIndex("security_key_o_key_public");
        int columnIndex3 = cursor.getColumnIndex("security_key_record_data");
        securityKey.setKeyID(cursor.getString(columnIndex));
        securityKey.setKeyLength(cursor.getInt(columnIndex1));
        securityKey.setOKeyPublic(cursor.getBlob(columnIndex2));
        securityKey.setRecData(cursor.getBlob(columnIndex3));
        return securityKey;
    }

    /**
     * The row id returned by SQLiteDatabase.insert is ignored, so a failed insert goes unreported.
     */
    private void insert(SecurityKey _securityKey) {
        SQLiteDatabase writableDb = GetDBHelper.getWritableDb(context);
        ContentValues values = constructValues(_securityKey);
        writableDb.insert("security_key", null, values);
    }

    /**
     * Overwrites the three data columns of the row with a matching id. String.valueOf turns a null
     * key id into the text "null".
     */
    private void update(SecurityKey _securityKey) {
        SQLiteDatabase writableDb = GetDBHelper.getWritableDb(context);
        ContentValues values = new ContentValues();
        values.put("security_key_rec_data_length", _securityKey.getKeyLength());
        values.put("security_key_o_key_public", _securityKey.getOKeyPublic());
        values.put("security_key_record_data", _securityKey.getRecData());
        writableDb.update("security_key", values, "security_key_id = ?",
                new String[]{String.valueOf(_securityKey.getKeyID())});
    }

    /**
     * Null or empty ids return without touching the database. Delete errors are logged, not
     * thrown.
     */
    public void deleteSecurityKey(String _keyID) {
        synchronized (syncObj) {
            if (_keyID == null || _keyID.equals("")) {
                return;
            }
            try {
                SQLiteDatabase writableDb = GetDBHelper.getWritableDb(context);
                if (writableDb != null) {
                    writableDb.delete("security_key", "security_key_id = ?", new String[]{_keyID});
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Returns the stored key or null when there is no match or no readable database. Query
     * exceptions are not caught here; they reach the caller after the finally block closes any
     * open cursor.
     */
    public SecurityKey getSecurityKey(String _keyID) {
        synchronized (syncObj) {
            SecurityKey securityKey = null;
            Cursor cursor = null;
            try {
                SQLiteDatabase readableDb = GetDBHelper.getReadableDb(context);
                if (readableDb == null) {
                    return null;
                }
                String where = "(security_key_id = ?)";
                cursor = readableDb.query("security_key", columns, where, new String[]{String.valueOf(_keyID)},
                        null, null, null);
                if (cursor == null) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return null;
                }
                if (cursor.moveToFirst()) {
                    securityKey = get(cursor);
                }
                return securityKey;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Acts as an upsert: the existing row is looked up, then updated or inserted. The key id is
     * read before locking, so a null argument throws immediately. Because the lookup and write
     * share one lock hold, two calls with the same id on this instance cannot both insert.
     */
    public void setSecurityKey(SecurityKey _securityKey) {
        String keyID = _securityKey.getKeyID();
        synchronized (syncObj) {
            SecurityKey securityKey = getSecurityKey(keyID);
            if (securityKey == null) {
                insert(_securityKey);
            } else {
                update(_securityKey);
            }
        }
    }
}
