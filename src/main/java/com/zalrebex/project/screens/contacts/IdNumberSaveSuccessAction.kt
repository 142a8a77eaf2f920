/*
 * Main-thread step after an ID number save. It passes the result to the completion first. Only on
 * success does it broadcast a contact-list change and reload the fragment's contact from storage.
 */
package com.zalrebex.project.screens.contacts

import android.content.Intent
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.utils.NotificationCenter

internal class IdNumberSaveSuccessAction(private val parent: IdNumberSaveCallback, private val isSuccess: Boolean) : () -> Unit {
    override fun invoke() {
        parent.completion(isSuccess)
        if (isSuccess) {
            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONTACT_LIST_CHANGED, Intent())
            if (parent.fragment.zangiContact != null) {
                // Reloads by identifier so the fragment holds the stored copy. If the lookup gives
                // null, an empty identifier is passed below.
                parent.fragment.zangiContact = ZangiEngine.getInstance().storageService.getContactByIdentifire(parent.fragment.zangiContact!!.identifire)
                parent.fragment.contactListChanged(parent.fragment.zangiContact?.identifire ?: "")
            }
        }
    }
}
