/*
 * Main-thread step after an ID number save. It reports the result to the completion and refreshes
 * the fragment for the current contact, if any. It broadcasts a contact-list change whether or not
 * the save succeeded.
 */
package com.zalrebex.project.screens.contacts

import android.content.Intent
import com.zalrebex.project.core.utils.NotificationCenter

internal class ContactListChangedAction(private val parent: IdNumberSaveListener, private val isSuccess: Boolean) : () -> Unit {
    override fun invoke() {
        parent.completion(isSuccess)
        if (parent.fragment.zangiContact != null) {
            parent.fragment.contactListChanged(parent.fragment.zangiContact!!.identifire)
        }
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONTACT_LIST_CHANGED, Intent())
    }
}
