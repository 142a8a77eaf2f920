/*
 * Stores VirtualNetwork records in the t_virtual_network table, keyed by t_v_n_id, which holds the
 * network's own networkId rather than a generated id. createVirtualNetwork turns cursor rows into
 * objects, and getVirtualNetworkContentValues turns objects into column values, so both must use
 * the same column names. Writes are upserts: insertVirtualNetwork and multiInsertVirtualNetwork
 * first look the id up with getVirtualNetworkById, then call updateVirtualNetwork when a row
 * exists and insert otherwise. Most public methods are @Synchronized on the instance. Most
 * database errors are caught and logged, leaving empty, null or zero results.
 */
package com.zalrebex.project.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteStatement

import com.zalrebex.project.core.model.http.VirtualNetwork
import com.zalrebex.project.core.utils.Log

class VirtualNetworkDao(val context: Context) {
    private val TAG = VirtualNetworkDao::class.java.simpleName
    /**
     * createVirtualNetwork looks each column up by name, so the order here only sets the order of
     * the cursor's columns.
     */
    val columns = arrayOf(
            "t_v_n_id",
            "t_v_n_nikname",
            "t_v_n_label",
            "t_v_n_callname"
    )

    @Synchronized
    private fun createVirtualNetwork(cursor: Cursor): VirtualNetwork {
        // getColumnIndex returns -1 for a column missing from the projection, so each name read
        // here has to be in columns.
        return VirtualNetwork(
                cursor.getLong(cursor.getColumnIndex("t_v_n_id")),
                cursor.getString(cursor.getColumnIndex("t_v_n_nikname")),
                cursor.getString(cursor.getColumnIndex("t_v_n_label")),
                cursor.getString(cursor.getColumnIndex("t_v_n_callname"))
        )
    }

    @Synchronized
    private fun getVirtualNetworkContentValues(virtualNetwork: VirtualNetwork): ContentValues {
        val contentValues = ContentValues()
        // networkId goes into t_v_n_id itself, so an update that passes these values rewrites the
        // key with the same value.
        contentValues.put("t_v_n_id", virtualNetwork.networkId)
        contentValues.put("t_v_n_nikname", virtualNetwork.nickname)
        contentValues.put("t_v_n_label", virtualNetwork.label)
        contentValues.put("t_v_n_callname", virtualNetwork.callName)
        return contentValues
    }

    fun deleteAllVirtualNetwork() {
        try {
            val db = GetDBHelper.getWritableDb(context)
            // A null selection deletes every row; a null database makes this do nothing.
            db?.delete("t_virtual_network", null, null)

        } catch (e: Exception) {
            Log.e(TAG, "VirtualNetwork deleteAll " + e.message)
        }
    }

    fun deleteVirtualNetworkById(id: Long): Int {
        // The id is written into the where clause as a number; for example, id 42 gives (t_v_n_id
        // = 42).
        val where = "(t_v_n_id = " + id + ")"
        try {
            val db = GetDBHelper.getWritableDb(context)
            if (db != null) {
                // Returns the count of deleted rows; 0 is also returned when there is no database
                // or an exception occurs.
                return db.delete("t_virtual_network", where, null)
            }

        } catch (e: Exception) {
            Log.e(TAG, "VirtualNetwork delete by id " + e.message)
        }

        return 0
    }

    @Synchronized
    fun getVirtualNetworkById(id: Long): VirtualNetwork?  {
        var cursor: Cursor? = null
        var virtualNetwork: VirtualNetwork? = null

        try {
            val db = GetDBHelper.getReadableDb(context) ?: return null
            cursor = db.query("t_virtual_network", columns , "t_v_n_id=" + id, null, null, null, null )
            // Only the first matching row is read, and no match leaves the result null.
            if (cursor != null && cursor.moveToFirst()) {
                virtualNetwork = createVirtualNetwork(cursor)
            }
        } catch (e: Exception) {
            Log.e(TAG, "VirtualNetwork get " + e.message)
        }
        finally {
            if (cursor != null && !cursor.isClosed) {
                cursor.close()
            }
        }

        return virtualNetwork
    }

    @Synchronized
    fun getVirtualNetworkList(): MutableList<VirtualNetwork> {
        val virtualNetworkList = arrayListOf<VirtualNetwork>()
        var cursor: Cursor? = null

        try {
            val db = GetDBHelper.getReadableDb(context)
            if (db != null) {
                cursor = db.query("t_virtual_network", columns, null, null, null, null, null)
            }

            // An empty table or a null database leaves the list empty rather than null.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    virtualNetworkList.add(createVirtualNetwork(cursor))
                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
            Log.e(TAG, "get virtual network list " + e.message)
        } finally {
            cursor?.close()
        }
        return virtualNetworkList
    }

    @Synchronized
    fun insertVirtualNetwork(virtualNetwork: VirtualNetwork) {
        try {
            // A null networkId is looked up as 0, so the existence check for it asks about a row
            // with id 0.
            val oldVirtualNetwork = getVirtualNetworkById(virtualNetwork.networkId ?: 0)
            if (oldVirtualNetwork != null) {
                updateVirtualNetwork(virtualNetwork)
            } else {
                val db = GetDBHelper.getWritableDb(context)
                val virtualNetworkContentValues = getVirtualNetworkContentValues(virtualNetwork)
                db?.insert("t_virtual_network", null, virtualNetworkContentValues)
            }
        } catch (e: Exception) {
            Log.e(TAG, "VirtualNetwork insert " + e.message)
        }
    }

    fun multiInsertVirtualNetwork(virtualNetworkList: Collection<VirtualNetwork>?) {
        // Null and empty input are logged and ignored before the database is opened.
        if (virtualNetworkList == null || virtualNetworkList.isEmpty()) {
            Log.e(TAG, "VIRTUAL_NETWORK multiInsert on empty list")
            return
        }
        val db = GetDBHelper.getWritableDb(context) ?: return
        var insertStmt: SQLiteStatement? = null
        val insertStmtString = "INSERT INTO t_virtual_network (t_v_n_id,t_v_n_nikname,t_v_n_label,t_v_n_callname) VALUES (?,?,?,?)"
        try {
            // The statement is compiled once and rebound for each item, so the SQL is parsed a
            // single time for the whole batch.
            insertStmt = db.compileStatement(insertStmtString)
            if (db.isOpen) {
                // All inserts share one transaction. They are committed together only if the loop
                // finishes and setTransactionSuccessful runs; otherwise endTransaction in the
                // finally block rolls them back.
                db.beginTransaction()
                for (virtualNetwork in virtualNetworkList) {
                    // Items without an id are skipped, so they are neither inserted nor updated.
                    if (virtualNetwork.networkId == null) {
                        continue
                    }
                    // That update runs on the calling thread, so it is part of this transaction
                    // and finishes before it ends.
                    val oldVirtualNetwork = getVirtualNetworkById(virtualNetwork.networkId ?: -1L)
                    if (oldVirtualNetwork != null) {
                        updateVirtualNetwork(virtualNetwork)
                        continue
                    }
                    // clearBindings drops the previous item's values before the four positions are
                    // bound again.
                    insertStmt.clearBindings()
                    if (virtualNetwork.networkId != null) {
                        insertStmt.bindLong(1, virtualNetwork.networkId ?: 0)
                    } else {
                        insertStmt.bindNull(1)
                    }
                    // Each text column is bound as SQL NULL when its value is absent; for example,
                    // nickname null and label "x" bind NULL at position 2 and x at position 3.
                    if (virtualNetwork.nickname != null) {
                        insertStmt.bindString(2, virtualNetwork.nickname)
                    } else {
                        insertStmt.bindNull(2)
                    }
                    if (virtualNetwork.label != null) {
                        insertStmt.bindString(3, virtualNetwork.label)
                    } else {
                        insertStmt.bindNull(3)
                    }

                    if (virtualNetwork.callName != null) {
                        insertStmt.bindString(4, virtualNetwork.callName)
                    } else {
                        insertStmt.bindNull(4)
                    }
                    insertStmt.executeInsert()
                }
                db.setTransactionSuccessful()
            }
        } catch (e: Exception) {
            Log.e(TAG, "VirtualNetwork multiInsert " + e.message, e)
        } finally {
            // Runs on both success and failure, ending any open transaction and releasing the
            // compiled statement.
            if (db.inTransaction()) {
                db.endTransaction()
            }
            insertStmt?.close()
        }
    }

    @Synchronized
    fun updateVirtualNetwork(virtualNetwork: VirtualNetwork) {
        // The Runnable catches its own exceptions, so a failed update is only logged and never
        // reaches insertVirtualNetwork or multiInsertVirtualNetwork.
        val thread = Thread(Runnable {
            try {
                val db = GetDBHelper.getWritableDb(context)
                val contentValues = getVirtualNetworkContentValues(virtualNetwork)

                // Rows are matched by networkId written into the clause. When no row matches,
                // update changes nothing and does not insert.
                db?.update("t_virtual_network", contentValues,
                        "t_v_n_id = " + virtualNetwork.networkId, null)
            } catch (e: Exception) {
                Log.e(TAG, "VirtualNetwork update " + e.message)
            }
        })

        thread.run()
    }
}
