/*
 * Deletes a device contact through the contacts content provider, using identifier as the contact
 * row id appended to the Contacts URI, and reports whether the delete removed anything.
 */
package com.zalrebex.project.addcontact

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import com.zalrebex.project.core.utils.Log

object ContactsController {

    fun isContactDeleted(context: Context, identifier: String): Boolean {
        var result = -1
        // An empty identifier is answered false without touching the provider; a thrown exception
        // is logged and also yields false.
        if (identifier == "") {
            return false
        }
        try {
            val contentResolver: ContentResolver = context.contentResolver
            val contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, identifier)
            result = contentResolver.delete(contactUri, null, null)
        } catch (e: Exception) {
            Log.e("ContactsController", "isContactDeleted -> $e")
        }

        // This is true only when at least one contact row was removed.
        return result > 0
    }
}
