/*
 * Holds one member row's display data. Ordering compares only name, using case-sensitive String
 * comparison, so sorted lists are alphabetical by name and ignore number and role.
 */
package com.zalrebex.project.screens.sms.groupchat

import com.zalrebex.project.core.model.sms.MemberRole

data class SelectOwnerInfoItem(
    var number: String,
    var email: String?,
    var name: String,
    var extId: String? = null,
    var role: MemberRole,
    var isLoading: Boolean = false
) : Comparable<SelectOwnerInfoItem> {
    override fun compareTo(other: SelectOwnerInfoItem): Int {
        return this.name.compareTo(other.name)
    }
}
