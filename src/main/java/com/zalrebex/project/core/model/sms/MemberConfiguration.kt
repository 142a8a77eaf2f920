/*
 * Holds a group's permission settings. The no-argument constructor gives the defaults, and the
 * Cursor constructor reads one stored row through the enums' ordinal lookups.
 */
package com.zalrebex.project.core.model.sms

import android.database.Cursor
import java.io.Serializable

/** A group's permissions (row of t_member_configuration). */
class MemberConfiguration() : Serializable {
    var id: Long = 0
    /**
     * Defaults when no row is read: anyone may add members, the admin state is ALL_ADMIN, and only
     * admins may edit the name and photo.
     */
    var addMember: MemberConfigeState? = MemberConfigeState.ALL_MEMBERS
    var adminState: AdminState? = AdminState.ALL_ADMIN
    var editName: MemberConfigeState? = MemberConfigeState.ONLY_ADMINS
    var editPhoto: MemberConfigeState? = MemberConfigeState.ONLY_ADMINS
    var conversationId: String? = null

    constructor(cursor: Cursor) : this() {
        id = cursor.getLong(cursor.getColumnIndexOrThrow("t_m_c_id"))
        // An out-of-range stored ordinal falls back to ONLY_ADMINS here and to ALL_ADMIN for the
        // admin state, through the companions' getOrElse.
        addMember = MemberConfigeState.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("t_m_c_add_member")))
        adminState = AdminState.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("t_m_c_admin_state")))
        editName = MemberConfigeState.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("t_m_c_edit_name")))
        editPhoto = MemberConfigeState.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("t_m_c_edit_photo")))
        // The row's group id column is read as a string into conversationId.
        conversationId = cursor.getString(cursor.getColumnIndexOrThrow("t_m_c_group_id"))
    }
}
