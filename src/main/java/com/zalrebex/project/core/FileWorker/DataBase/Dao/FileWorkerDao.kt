/*
 * Reads and writes file-transfer parts in one SQLite table that is indexed on the part key. Every
 * lookup goes through query, which applies a one-argument where clause on the readable database
 * and returns the parts ordered by part number. insert, update and delete use the writable
 * database and match rows by key. A missing database or an exception gives an empty list, null or
 * no change instead of throwing.
 */
package com.zalrebex.project.core.FileWorker.DataBase.Dao

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.FileWorker.DataBase.FileWorkerPart
import com.zalrebex.project.core.FileWorker.FileWorkerState
import com.zalrebex.project.core.dataaccess.DBConstants
import com.zalrebex.project.core.dataaccess.dao.GetDBHelper
import com.zalrebex.project.core.utils.Log

/**
 * Access to FileWorkerPartTable, which keeps the parts of running file transfers by key. Every
 * method logs its own exceptions.
 */
object FileWorkerDao {
    private const val TAG = "FileWorkerDao"

    fun createFileWorkerTable(database: SQLiteDatabase?) {
        // IF NOT EXISTS lets both statements run again on an existing database without error; with
        // a null database nothing runs.
        database?.execSQL("CREATE TABLE IF NOT EXISTS " + DBConstants.tableFileWorkerPart + " (" +
                DBConstants.tableFileWorkerPartId + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                DBConstants.tableFileWorkerPartKey + " TEXT, " +
                DBConstants.tableFileWorkerPartNumber + " INT, " +
                DBConstants.tableFileWorkerPartStartIndex + " INT, " +
                DBConstants.tableFileWorkerPartLenght + " INT, " +
                DBConstants.tableFileWorkerPartState + " INT, " +
                DBConstants.tableFileWorkerFileSize + " INT);")
        // The key index serves the exact-key matches in getByKey, update and delete; the LIKE
        // pattern with a leading % in getByLikeId cannot use it.
        database?.execSQL("CREATE INDEX IF NOT EXISTS " + DBConstants.tableFileWorkerPartKeyIdx + " ON " +
                DBConstants.tableFileWorkerPart + " (" + DBConstants.tableFileWorkerPartKey + ");")
    }

    /**
     * Holds every stored column except the id, so insert and update write the same set; on insert
     * the id comes from AUTOINCREMENT.
     */
    private fun values(part: FileWorkerPart): ContentValues {
        val values = ContentValues()
        values.put(DBConstants.tableFileWorkerPartKey, part.key)
        values.put(DBConstants.tableFileWorkerPartNumber, part.number)
        values.put(DBConstants.tableFileWorkerPartStartIndex, part.startIndex)
        values.put(DBConstants.tableFileWorkerPartLenght, part.chunkLength)
        values.put(DBConstants.tableFileWorkerPartState, part.state.value)
        values.put(DBConstants.tableFileWorkerFileSize, part.fileSizeForTransfer)
        return values
    }

    private fun get(cursor: Cursor): FileWorkerPart {
        val part = FileWorkerPart()
        part.id = cursor.getLong(cursor.getColumnIndexOrThrow(DBConstants.tableFileWorkerPartId))
        part.key = cursor.getString(cursor.getColumnIndexOrThrow(DBConstants.tableFileWorkerPartKey))
        part.number = cursor.getInt(cursor.getColumnIndexOrThrow(DBConstants.tableFileWorkerPartNumber))
        part.startIndex = cursor.getInt(cursor.getColumnIndexOrThrow(DBConstants.tableFileWorkerPartStartIndex))
        part.chunkLength = cursor.getInt(cursor.getColumnIndexOrThrow(DBConstants.tableFileWorkerPartLenght))
        // A stored state value that matches no FileWorkerState falls back to none, so state is
        // never left null.
        part.state = FileWorkerState.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow(DBConstants.tableFileWorkerPartState))) ?: FileWorkerState.none
        part.fileSizeForTransfer = cursor.getInt(cursor.getColumnIndexOrThrow(DBConstants.tableFileWorkerFileSize))
        return part
    }

    private fun query(where: String, arg: String): List<FileWorkerPart> {
        val result = ArrayList<FileWorkerPart>()
        try {
            // Without a readable database the empty list is returned.
            val db = GetDBHelper.getReadableDb(MainApplication.mainContext) ?: return result
            // Sorting by part number hands callers the parts in transfer order. use closes the
            // cursor even if get throws.
            db.query(DBConstants.tableFileWorkerPart, null, where, arrayOf(arg), null, null, DBConstants.tableFileWorkerPartNumber).use {
                while (it.moveToNext()) result.add(get(it))
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        }
        return result
    }

    /**
     * Matches the whole key exactly, unlike getByLikeId.
     */
    fun getByKey(key: String): List<FileWorkerPart> = query(DBConstants.tableFileWorkerPartKey + " = ?", key)

    /** The parts whose key contains the id. */
    fun getByLikeId(id: String): List<FileWorkerPart> = query(DBConstants.tableFileWorkerPartKey + " LIKE ?", "%$id%")

    /**
     * Stores a new part. When a part with the same key is stored already, that stored part is
     * returned instead (a resumed transfer keeps its state); null on failure.
     */
    fun insert(part: FileWorkerPart): FileWorkerPart? {
        // When the key is already stored, the stored part is returned and none of the argument's
        // fields are written.
        getByKey(part.key).firstOrNull()?.let { return it }
        try {
            val db = GetDBHelper.getWritableDb(MainApplication.mainContext) ?: return null
            val id = db.insert(DBConstants.tableFileWorkerPart, null, values(part))
            // SQLiteDatabase.insert returns -1 on failure; in that case the part keeps its old id
            // and null is returned.
            if (id == -1L) return null
            part.id = id
            return part
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        }
        return null
    }

    fun update(part: FileWorkerPart?) {
        if (part == null) return
        try {
            val db = GetDBHelper.getWritableDb(MainApplication.mainContext) ?: return
            // Rewrites every column but the id from the part, in each row that has this key.
            db.update(DBConstants.tableFileWorkerPart, values(part), DBConstants.tableFileWorkerPartKey + " = ?", arrayOf(part.key))
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        }
    }

    fun delete(key: String?) {
        if (key == null) return
        try {
            val db = GetDBHelper.getWritableDb(MainApplication.mainContext) ?: return
            // Removes each row with exactly this key; keys that only contain it, which getByLikeId
            // would match, are kept.
            db.delete(DBConstants.tableFileWorkerPart, DBConstants.tableFileWorkerPartKey + " = ?", arrayOf(key))
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        }
    }
}
