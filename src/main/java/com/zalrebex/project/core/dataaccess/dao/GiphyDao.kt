/*
 * Stores GIF entries in the table gif_Table, keyed by gif_id, with a file path, thumbnail path,
 * time, width and height. insert checks for an existing id and then inserts or updates, and
 * update(id) sets gif_time to the current time. getAllGifsDao lists entries newest first by
 * gif_time and deletes rows whose file is gone from disk while reading. Rows become Giphy objects
 * through Giphy's cursor constructor.
 */
package com.zalrebex.project.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import android.database.Cursor

import com.zalrebex.project.core.model.sms.Giphy
import com.zalrebex.project.core.utils.Log

import java.io.File

internal class GiphyDao(
        private var context: Context?
) : BaseDao<Giphy>() {

    private val TAG = GiphyDao::class.java.canonicalName

    fun get(cursor: Cursor): Giphy {
        return Giphy(cursor)
    }

    fun getColumns(): Array<String> {
        return arrayOf("gif_id", "gif_path", "gif_thumb_path", "gif_time", "gif_height", "gif_width")
    }

    override fun insert(item: Giphy?) {
        val giphyDb = GetDBHelper.getReadableDb(context)
        if (giphyDb != null) {
            val selectQuery = "Select * from gif_Table WHERE gif_id=?;"
            // Looks up the id first so the same id is written again as an update rather than a
            // second row.
            val cur = giphyDb.rawQuery(selectQuery, arrayOf(item?.id.toString()))
            if (cur != null) {
                try {
                    val db = GetDBHelper.getWritableDb(context)
                    val values = ContentValues()
                    values.put("gif_id", item?.id)
                    values.put("gif_path", item?.path)
                    values.put("gif_thumb_path", item?.thumbPath)
                    values.put("gif_time", item?.time)
                    values.put("gif_width", item?.width)
                    values.put("gif_height", item?.height)

                    // With no row for this id the entry is inserted, otherwise every column of
                    // that row is overwritten. The lookup cursor is closed in finally.
                    if (cur.count == 0) {
                        db.insert("gif_Table", null, values)
                    } else {
                        db.update("gif_Table", values, "gif_id= ?", arrayOf(item?.id.toString()))
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "!!!!!Can't from DB Gifs")
                    Log.e(TAG, e.message)
                } finally {
                    cur.close()
                }
            }
        }
    }

    override fun delete(item: Giphy?) {
        // Items without an id, or with an empty one, are ignored.
        if (item == null || item.id == "") return
        try {
            val db = GetDBHelper.getWritableDb(context)
            if (db != null) {
                db.delete("gif_Table", "gif_id = ?", arrayOf(item.id.toString()))
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        }
    }

    override fun update(item: Giphy?, isHardUpdate: Boolean) {
        if (item == null) return
        try {
            val db = GetDBHelper.getWritableDb(context)
            val values = ContentValues()
            values.put("gif_time", item.time)
            values.put("gif_width", item.width)
            values.put("gif_height", item.height)
            values.put("gif_path", item.path)
            values.put("gif_thumb_path", item.thumbPath)
            // Writes every column except gif_id; if no row has this id, nothing changes.
            db.update("gif_Table", values, "gif_id=?", arrayOf(item.id.toString()))
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        }
    }

    override fun addOrUpdate(item: Giphy?) {}

    override fun getById(id: Long): Giphy? {
        // Lookups by numeric id always return null; GIF ids are strings and go through
        // getById(String).
        return null
    }

    fun getById(id: String?): Giphy? {
        // If several rows match, the last one read wins. This method has no try block, so query
        // errors reach the caller.
        if (id == null) return null
        var cur: Cursor? = null
        var giphy: Giphy? = null
        val db = GetDBHelper.getReadableDb(context)
        if (db != null) {
            val where = "gif_id=?"
            cur = db.query("gif_Table", getColumns(), where, arrayOf(id), null, null, null)
            if (cur != null && cur.moveToFirst()) {
                do {
                    giphy = get(cur)
                } while (cur.moveToNext())
            }
        } else {
            giphy = null
        }
        cur?.close()
        return giphy
    }

    fun getAllGifsDao(): ArrayList<Giphy> {
        val gifs = ArrayList<Giphy>()
        val db = GetDBHelper.getReadableDb(context)
        if (db != null) {
            val selectQuery = "Select * from gif_Table ORDER BY gif_time DESC"

            val cur = db.rawQuery(selectQuery, null)
            if (cur != null) {
                if (cur.moveToFirst()) {
                    do {
                        val gif = Giphy(cur)
                        // A row whose file no longer exists is deleted from the table during the
                        // scan and left out of the result, so the list holds only GIFs still on
                        // disk.
                        val file = File(gif.path)
                        if (file.exists()) {
                            gifs.add(gif)
                        } else {
                            delete(gif)
                        }
                    } while (cur.moveToNext())
                }
                cur.close()
            }
        }
        return gifs
    }

    fun deleteAll() {
        GetDBHelper.getWritableDb(context).execSQL("delete from gif_Table")
    }

    fun update(id: String?) {
        val db = GetDBHelper.getWritableDb(context)
        if (db != null) {
            val selectQuery = "UPDATE gif_Table SET gif_time = ? WHERE gif_id = ?;"
            // Setting gif_time to the current milliseconds moves this GIF to the front of the
            // order used by getAllGifsDao.
            db.execSQL(selectQuery, arrayOf<Any>(System.currentTimeMillis(), id.toString()))
        }
    }

    fun delete(id: String?) {
        // Null or empty ids are skipped, so no delete runs for them.
        if (id != null && id != "") {
            try {
                val db = GetDBHelper.getWritableDb(context)
                if (db != null) {
                    db.delete("gif_Table", "gif_id = ?", arrayOf(id))
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message)
            }
        }
    }
}
