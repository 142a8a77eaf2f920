/*
 * Reads and writes rows of the Pending SQLite table through database handles from GetDBHelper, all
 * as companion functions. Every read projects the same nine columns and builds one Pending per
 * cursor row; reads log exceptions instead of throwing, and return an empty list or null when no
 * database is available. Writes map Pending fields to columns, storing booleans as 1 or 0 and
 * enums by ordinal. insert behaves as an upsert keyed by pending_id.
 */
package com.zalrebex.project.core.PendingDao

import android.content.ContentValues
import android.database.Cursor
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.Pending.Pending
import com.zalrebex.project.core.Pending.PendingType
import com.zalrebex.project.core.dataaccess.dao.GetDBHelper
import com.zalrebex.project.core.utils.Log

class PendingDao {
    companion object {
        /**
         * Captured once when the companion is initialised and reused by every query.
         */
        private var context = MainApplication.getMainContext()
        private val TAG = PendingDao.javaClass.canonicalName

        /**
         * Every query projects exactly these nine columns, so each Pending(cursor) call sees the
         * same cursor shape.
         */
        fun getColumns(): Array<String> {
            return arrayOf(
                "pending_id",
                "pending_time",
                "pending_message",
                "pending_is_block_batch",
                "pending_is_internal",
                "pending_type",
                "pending_parent_id",
                "pending_message_type",
                "pending_message_id"
            )
        }

        /**
         * Returns every row. If a row fails to parse, the rows already read are still returned.
         */
        fun get(): ArrayList<Pending> {
            val items = ArrayList<Pending>()

            val database = GetDBHelper.getReadableDb(context)
            if (database != null) {
                var cursor: Cursor? = null
                try {
                    cursor = database.query(
                        "Pending",
                        getColumns(),
                        null,
                        null,
                        null,
                        null,
                        null
                    )

                    // moveToFirst is false on an empty result, so no Pending is built and the list
                    // stays empty.
                    if (cursor != null && cursor!!.moveToFirst()) {
                        do {
                            val childDesc =
                                Pending(cursor!!)
                            items.add(childDesc)
                        } while (cursor!!.moveToNext())
                    }

                } catch (ex: Exception) {
                    Log.e(TAG, ex.localizedMessage)
                }

                // Closed after the catch, so the cursor is released even when reading failed.
                if (cursor != null) {
                    cursor!!.close()
                }
            }

            return items
        }

        /**
         * -1 returns an empty list without touching the database. Any other id is compared as
         * quoted text; for example, 5 becomes pending_parent_id='5'.
         */
        fun getByParentId(parentId: Int): ArrayList<Pending> {
            val items = ArrayList<Pending>()
            if (parentId == -1) return items
            val database = GetDBHelper.getReadableDb(context)
            if (database != null) {
                var cursor: Cursor? = null
                try {
                    val where = "pending_parent_id='$parentId'"
                    cursor = database.query(
                        "Pending",
                        getColumns(),
                        where,
                        null,
                        null,
                        null,
                        null
                    )

                    if (cursor != null && cursor!!.moveToFirst()) {
                        do {
                            val childDesc =
                                Pending(cursor!!)
                            items.add(childDesc)
                        } while (cursor!!.moveToNext())
                    }

                } catch (ex: Exception) {
                    Log.e(TAG, ex.localizedMessage)
                }

                if (cursor != null) {
                    cursor!!.close()
                }
            }

            return items
        }

        /**
         * Matches on message id and on type.ordinal, which here equals the stored code (none 0
         * through setting 3). When several rows match, the loop overwrites pending each time, so
         * the last row in cursor order is returned.
         */
        fun get(messageId: String?, type: PendingType): Pending? {
            if (messageId == null) return null
            val database = GetDBHelper.getReadableDb(context) ?: return null
            var cursor: Cursor? = null
            var pending: Pending? = null
            try {
                val where = "pending_message_id=? AND pending_type=" + type.ordinal
                cursor = database.query("Pending", getColumns(), where, arrayOf(messageId), null, null, null)
                // No match leaves pending null.
                if (cursor != null && cursor!!.moveToFirst()) {
                    do {
                        pending = Pending(cursor!!)
                    } while (cursor!!.moveToNext())
                }
            } catch (ex: Exception) {
                Log.e(TAG, ex.localizedMessage)
            }

            if (cursor != null) {
                cursor.close()
            }

            return pending
        }

        /**
         * Returns all rows for the message id, whatever their type. The cursor is declared outside
         * the database check, so the close below covers both paths.
         */
        fun get(messageId: String?): ArrayList<Pending> {
            val items = ArrayList<Pending>()
            if (messageId == null) return items
            var cursor: Cursor? = null
            val database = GetDBHelper.getReadableDb(context)
            if (database != null) {
                try {
                    val where = "pending_message_id=?"
                    cursor = database.query(
                        "Pending",
                        getColumns(),
                        where,
                        arrayOf(messageId),
                        null,
                        null,
                        null
                    )
                    if (cursor != null && cursor!!.moveToFirst()) {
                        do {
                            val childDesc =
                                Pending(cursor!!)
                            items.add(childDesc)
                        } while (cursor!!.moveToNext())
                    }
                } catch (ex: Exception) {
                    Log.e(TAG, ex.localizedMessage)
                }
            }

            if (cursor != null) {
                cursor.close()
            }

            return items
        }

        /**
         * Being an operator, this allows PendingDao[id]. A null id or a missing database gives
         * null, and the last matching row wins.
         */
        operator fun get(id: Int?): Pending? {
            if (id == null) return null
            val database = GetDBHelper.getReadableDb(context) ?: return null
            var cursor: Cursor? = null
            var pending: Pending? = null
            try {
                cursor = database.query(
                    "Pending",
                    getColumns(),
                    "pending_id='$id'",
                    null,
                    null,
                    null,
                    null
                )
                if (cursor != null && cursor!!.moveToFirst()) {
                    do {
                        pending = Pending(cursor!!)
                    } while (cursor!!.moveToNext())
                }
            } catch (ex: Exception) {
                Log.e(TAG, ex.localizedMessage)
            }

            if (cursor != null) {
                cursor.close()
            }

            return pending
        }

        /**
         * Upsert keyed by pending.id. The readable handle only checks whether the row exists, and
         * the write goes through a separate writable handle. A null writable handle throws at !!
         * and is logged by the catch.
         */
        fun insert(pending: Pending) {
            val database = GetDBHelper.getReadableDb(context) ?: return
            val cursor = database.rawQuery("Select * from Pending WHERE pending_id='${pending.id}';", null)
            try {
                if (cursor != null) {
                    val writableDatabase = GetDBHelper.getWritableDb(context)
                    val values = ContentValues()
                    values.put("pending_time", pending.time)
                    values.put("pending_message", pending.json)
                    values.put("pending_is_block_batch", if (pending.isLock) 1 else 0)
                    values.put("pending_is_internal", if (pending.isInternalMessage) 1 else 0)
                    values.put("pending_message_id", pending.messageId)
                    values.put("pending_type", pending.type.ordinal)
                    values.put("pending_parent_id", pending.parentId)
                    values.put("pending_message_type", pending.messageType.ordinal)

                    // For example, id 7 with an existing row updates row 7. With no row, a new row
                    // is inserted; pending_id is not among the values, so the table sets the key.
                    if (cursor.count == 0) {
                        writableDatabase!!.insert("Pending", null, values)
                    } else {
                        writableDatabase!!.update("Pending", values, "pending_id= '${pending.id}'", null)
                    }
                }
            } catch (ex: Exception) {
                Log.e(TAG, "!!!!!Can't from DB Gifs")
                Log.e(TAG, ex.message)
            } finally {
                cursor?.close()
            }
        }

        /**
         * Only changes an existing row with this pending_id; if none exists, nothing is written.
         * Unlike insert, exceptions are not caught here.
         */
        fun update(pending: Pending?) {
            if (pending == null || pending.messageId == null) return
            val database = GetDBHelper.getReadableDb(context)
            if (database != null) {
                val values = ContentValues()
                values.put("pending_time", pending.time)
                values.put("pending_message", pending.json)
                values.put("pending_is_block_batch", if (pending.isLock) 1 else 0)
                values.put("pending_is_internal", if (pending.isInternalMessage) 1 else 0)
                values.put("pending_message_id", pending.messageId)
                values.put("pending_type", pending.type.ordinal)
                values.put("pending_parent_id", pending.parentId)
                values.put("pending_message_type", pending.messageType.ordinal)

                // The id is interpolated unquoted, unlike the quoted comparison used by insert.
                database.update("Pending", values, "pending_id=${pending.id}", null)
            }
        }

        /**
         * Removes every row with this message id, across all types.
         */
        fun delete(messageId: String?) {
            if (messageId == null) return
            try {
                val database = GetDBHelper.getWritableDb(context)
                if (database != null) {
                    val query = "delete FROM Pending WHERE pending_message_id = ? "
                    database.execSQL(query, arrayOf<String>(messageId))
                }
            } catch (ex: Exception) {
                Log.e(TAG, ex.message)
            }
        }

        /**
         * Removes at most the row whose primary id matches.
         */
        fun delete(pendingId: Int?) {
            if (pendingId == null) return
            try {
                val database = GetDBHelper.getWritableDb(context)
                if (database != null) {
                    val query = "delete FROM Pending WHERE pending_id = $pendingId"
                    database.execSQL(query)
                }
            } catch (ex: Exception) {
                Log.e(TAG, ex.message)
            }
        }

        /**
         * Empties the table; failures are logged and the table is left as it was.
         */
        fun deleteAll() {
            try {
                val database = GetDBHelper.getWritableDb(context)
                if (database != null) {
                    val query = "delete FROM Pending"
                    database.execSQL(query)
                }
            } catch (ex: Exception) {
                Log.e(TAG, ex.message)
            }
        }

        /**
         * Upserts each entry in turn; entries without a messageId are logged and skipped, so the
         * rest are still stored.
         */
        fun insert(pendings: ArrayList<Pending>) {
            for (pending in pendings) {
                val messageId = pending.messageId
                if (messageId == null) {
                    Log.e(TAG, "MQ -> Critical Error -> messageId is NULL")
                    continue
                }
                insert(pending)
            }
        }

        /**
         * Type 1 is the batch code, and pending_is_block_batch 0 means isLock was false when
         * written. Of several such rows, the last in cursor order is returned, and none gives
         * null.
         */
        fun getPendingBatch(): Pending? {
            val database = GetDBHelper.getReadableDb(context) ?: return null
            var cursor: Cursor? = null
            var pending: Pending? = null
            try {
                val where = "pending_type= 1 AND pending_is_block_batch=0"
                cursor =
                    database.query("Pending", getColumns(), where, null, null, null, null)

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        pending = Pending(cursor)
                    } while (cursor.moveToNext())
                }

            } catch (ex: Exception) {
                Log.e(TAG, ex.localizedMessage)
            }
            if (cursor != null) {
                cursor.close()
            }
            return pending
        }
    }
}
