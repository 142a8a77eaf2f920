/*
 * Reads and writes rows of the t_member_configuration table, which holds per-group permission
 * settings keyed by a group id string. Reads build a MemberConfiguration from the cursor row
 * through get. Writes store each enum setting as its ordinal and put a fixed default in place of
 * any null setting. insert stores the passed jid in t_m_c_group_id and writes the new row id back
 * into the object, and update and getByJid find rows by that same group id column. Every method
 * catches and logs exceptions, so a failure shows up as a null result or an unchanged table rather
 * than a thrown error.
 */
package com.zalrebex.project.core.dataaccess.dao

import android.content.ContentValues
import android.database.Cursor

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.model.sms.AdminState
import com.zalrebex.project.core.model.sms.MemberConfigeState
import com.zalrebex.project.core.model.sms.MemberConfiguration
import com.zalrebex.project.core.utils.Log

object MemberConfigurationDAO {

    private val TAG = MemberConfigurationDAO::class.java.canonicalName

    /**
     * Both lookups query with this projection, so the cursor handed to MemberConfiguration holds
     * exactly these seven columns.
     */
    val columns = arrayOf(
        "t_m_c_id",
        "t_m_c_add_member",
        "t_m_c_admin_state",
        "t_m_c_edit_name",
        "t_m_c_edit_photo",
        "t_m_c_group_id",
        "t_m_c_member_id"
    )

    private fun get(cursor: Cursor): MemberConfiguration {
        return MemberConfiguration(cursor)
    }

    fun getByDbId(dbId: Long): MemberConfiguration? {
        // Zero is treated as no row id, so no query is made and null is returned.
        if (dbId == 0L) {
            return null
        }
        var memberConfiguration: MemberConfiguration? = null
        var cursor: Cursor? = null

        try {
            val db = GetDBHelper.getReadableDb(MainApplication.mainContext) ?: return null
            cursor = db.query("t_member_configuration", columns, "t_m_c_id='" + dbId + "'", null, null, null, null)

            // If more than one row matches, each one is built in turn and the last row read is the
            // one returned; no match leaves the result null.
            if (cursor != null && cursor!!.moveToFirst()) {
                do {
                    memberConfiguration = get(cursor!!)
                } while (cursor!!.moveToNext())
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        } finally {
            // Closed whether the query succeeded or threw, so an exception after the query does
            // not leave the cursor open.
            cursor?.close()
        }

        return memberConfiguration
    }

    fun getByJid(jid: String?): MemberConfiguration? {
        // A null jid returns null without opening the database.
        if (jid == null) {
            return null
        }
        var memberConfiguration: MemberConfiguration? = null
        var cursor: Cursor? = null

        try {
            val db = GetDBHelper.getReadableDb(MainApplication.mainContext) ?: return null
            // The jid is bound as a parameter and compared with t_m_c_group_id, the column that
            // insert fills from its jid argument.
            cursor = db.query("t_member_configuration", columns, "t_m_c_group_id=?", arrayOf(jid), null, null, null)

            if (cursor != null && cursor!!.moveToFirst()) {
                do {
                    memberConfiguration = get(cursor!!)
                } while (cursor!!.moveToNext())
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        } finally {
            cursor?.close()
        }

        return memberConfiguration
    }

    @Synchronized
    fun insert(memberConfiguration: MemberConfiguration?, jid: String) {
        if (memberConfiguration == null) {
            return
        }

        try {
            val db = GetDBHelper.getWritableDb(MainApplication.mainContext)

            val contentValues = ContentValues()
            // Null settings get defaults. For example, a configuration with only adminState set is
            // written with addMember as ALL_MEMBERS and editName and editPhoto as ONLY_ADMINS,
            // each stored as an ordinal, so reordering the enum constants changes what stored rows
            // mean.
            contentValues.put("t_m_c_add_member", if (memberConfiguration.addMember != null) memberConfiguration.addMember!!.ordinal else MemberConfigeState.ALL_MEMBERS.ordinal)
            contentValues.put("t_m_c_admin_state", if (memberConfiguration.adminState != null) memberConfiguration.adminState!!.ordinal else AdminState.ALL_ADMIN.ordinal)
            contentValues.put("t_m_c_edit_name", if (memberConfiguration.editName != null) memberConfiguration.editName!!.ordinal else MemberConfigeState.ONLY_ADMINS.ordinal)
            contentValues.put("t_m_c_edit_photo", if (memberConfiguration.editPhoto != null) memberConfiguration.editPhoto!!.ordinal else MemberConfigeState.ONLY_ADMINS.ordinal)
            contentValues.put("t_m_c_group_id", jid)
            val rowID = db.insert("t_member_configuration", null, contentValues)
            // SQLiteDatabase.insert returns -1 when the row cannot be inserted, so id can end up
            // as -1 rather than a real row id.
            memberConfiguration.id = rowID
            Log.i("DB_INSERT_ID", "MEMBER_CONFIGURATION_INSERT_ID$rowID")

        } catch (e: Exception) {
            Log.e(TAG, e.message)
        }

    }

    @Synchronized
    fun update(memberConfiguration: MemberConfiguration?) {
        if (memberConfiguration == null) {
            return
        }

        try {
            val db = GetDBHelper.getWritableDb(MainApplication.mainContext)

            val contentValues = ContentValues()
            // These are the same null defaults as insert, so an update with an unset field writes
            // the default back rather than keeping the stored value.
            contentValues.put("t_m_c_add_member", if (memberConfiguration.addMember != null) memberConfiguration.addMember!!.ordinal else MemberConfigeState.ALL_MEMBERS.ordinal)
            contentValues.put("t_m_c_admin_state", if (memberConfiguration.adminState != null) memberConfiguration.adminState!!.ordinal else AdminState.ALL_ADMIN.ordinal)
            contentValues.put("t_m_c_edit_name", if (memberConfiguration.editName != null) memberConfiguration.editName!!.ordinal else MemberConfigeState.ONLY_ADMINS.ordinal)
            contentValues.put("t_m_c_edit_photo", if (memberConfiguration.editPhoto != null) memberConfiguration.editPhoto!!.ordinal else MemberConfigeState.ONLY_ADMINS.ordinal)

            // Rows are found by comparing conversationId, converted to a string, with
            // t_m_c_group_id. Neither t_m_c_id nor t_m_c_group_id is rewritten.
            db.update("t_member_configuration", contentValues, "t_m_c_group_id=?", arrayOf(memberConfiguration.conversationId.toString()))

        } catch (e: Exception) {
            Log.e(TAG, e.message)
        }
    }
}
