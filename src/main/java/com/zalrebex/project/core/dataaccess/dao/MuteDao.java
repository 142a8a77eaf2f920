/*
 * Reads and writes rows of the mute_items table, turning each row into a Mute through Mute(Cursor)
 * when read and Mute.muteToCV when written. update and delete match rows by the item string id,
 * and one lookup uses the conversation id instead. createAndGet and insertOrUpdate first query by
 * string id and then call insert or update on the same instance. Exceptions are logged and turned
 * into null, false or an empty list, and no method here takes a lock.
 */
package com.zalrebex.project.core.dataaccess.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalrebex.project.core.model.mute.Mute;
import com.zalrebex.project.core.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class MuteDao {

    private static final String TAG = "MuteDao";

    /**
     * Passed to every query here, so each Mute built from a cursor sees these seven columns.
     */
    public final String[] muteColumns = { "mute_id", "mute_item_strid", "mute_item_convid", "mute_item_znumid", "mute_type", "mute_time", "mute_delta" };

    private Context context;

    public MuteDao (Context _context) {
        context = _context;
    }

    /**
     * Get-or-create by string id. With no match it inserts a new Mute with only the string id set
     * and returns it, even when insert reports failure; with a match it returns the first row. On
     * an exception it returns whatever muteObj held, which is either null or the new object.
     */
    public Mute createAndGet(String muteStrId) {
        Cursor cursor = null;
        Mute muteObj = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            if (db == null) {
                return null;
            }
            String condition = "(mute_item_strid = ?)";
            cursor = db.query("mute_items", muteColumns, condition, new String[] { String.valueOf(muteStrId) }, null, null, null);
            if (cursor == null) {
                return null;
            }
            if (!cursor.moveToFirst()) {
                muteObj = new Mute();
                muteObj.setItemStrId(muteStrId);
                this.insert(muteObj);
            } else {
                muteObj = new Mute(cursor);
            }
            return muteObj;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return muteObj;
    }

    /**
     * Keeps overwriting mute while walking the rows, so with several matches it returns the last
     * row of the unordered result; it returns null when nothing matches or on error.
     */
    public Mute getMuteByConvId(Long convId) {
        Cursor cursor = null;
        Mute mute = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            if (db == null) {
                return null;
            }
            String condition = "mute_item_convid=?";
            cursor = db.query("mute_items", muteColumns, condition, new String[] { String.valueOf(convId) }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        mute = new Mute(cursor);
                    } while (cursor.moveToNext());
                }
            }
            return mute;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mute;
    }

    /**
     * Uses the same last-row-wins walk as getMuteByConvId, but keyed by string id.
     */
    public Mute getMuteByStrId(String _muteStrId) {
        Cursor cursor = null;
        Mute mute = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            if (db == null) {
                return null;
            }
            String condition = "mute_item_strid=?";
            cursor = db.query("mute_items", muteColumns, condition, new String[] { String.valueOf(_muteStrId) }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        mute = new Mute(cursor);
                    }
                    while (cursor.moveToNext());
                }
            }
            return mute;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mute;
    }

    /**
     * Stores the new row id on the object even when it is -1, the value SQLiteDatabase.insert
     * returns on failure; the result is true only for an id above zero.
     */
    public boolean insert(Mute _muteObj) {
        long addedId = -1;
        if (_muteObj == null) {
            return false;
        }
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            addedId = db.insert("mute_items", null, Mute.muteToCV(_muteObj));
            _muteObj.setId(addedId);
            Log.i(TAG, "MUTE_INSERT id = " + addedId);
            return (addedId > 0) ? true : false;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * Reports true once the lookup query returns a cursor, whatever insert or update then return.
     * It queries through the readable handle and writes through the writable one fetched inside
     * insert or update.
     */
    public boolean insertOrUpdate(Mute _muteObj) {
        boolean isDone = false;
        Cursor cursor = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            if (db == null) {
                return isDone;
            }
            String condition = "(mute_item_strid = ?)";
            cursor = db.query("mute_items", muteColumns, condition, new String[] { String.valueOf(_muteObj.getItemStrId()) }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    this.update(_muteObj);
                } else {
                    this.insert(_muteObj);
                }
                isDone = true;
            }
            return isDone;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isDone;
    }

    /**
     * Matches on string id and returns true whenever no exception is thrown, even if zero rows
     * changed.
     */
    public boolean update(Mute _muteObj) {
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            db.update("mute_items", Mute.muteToCV(_muteObj), "mute_item_strid=?", new String[] { String.valueOf(_muteObj.getItemStrId()) });
            return true;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * Returns true only when at least one row with that string id was removed; a missing object or
     * string id returns false without running a query.
     */
    public boolean delete(Mute _muteObj) {
        if (_muteObj == null || _muteObj.getItemStrId() == null) {
            return false;
        }
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            if (db == null) {
                return false;
            }
            int count = db.delete("mute_items", "mute_item_strid = ?", new String[] { _muteObj.getItemStrId() });
            if (count > 0) {
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return false;
    }

    public void deleteAll() {
        try {
            SQLiteDatabase db = GetDBHelper.getWritableDb(context);
            if (db == null) {
                return;
            }
            // A null where clause removes every row in the table.
            db.delete("mute_items", null, null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns every stored mute in unspecified order, or an empty list when the database is
     * unavailable or the query fails.
     */
    public List<Mute> getAllMutes() {
        List<Mute> mutes = new ArrayList<>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = GetDBHelper.getReadableDb(context);
            if (db != null) {
                cursor = db.query("mute_items", muteColumns, null, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            Mute muteObj = new Mute(cursor);
                            mutes.add(muteObj);
                        } while (cursor.moveToNext());
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mutes;
    }
}
