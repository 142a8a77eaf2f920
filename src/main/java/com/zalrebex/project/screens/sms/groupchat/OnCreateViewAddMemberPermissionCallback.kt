/*
 * Callback handed to the contact permission request; when invoked, it calls the add-member handler
 * on the parent listener's fragment.
 */
package com.zalrebex.project.screens.sms.groupchat

class OnCreateViewAddMemberPermissionCallback(
    private val parent: OnCreateViewAddMemberClickListener
) : Function0<Unit> {

    override fun invoke() {
        parent.fragment._addGroupMemberClick()
    }
}
