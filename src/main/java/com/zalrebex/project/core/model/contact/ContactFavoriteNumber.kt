/*
 * Favorite number that sorts by a display name, which falls back from the stored name to the
 * email, then the number, then an empty string.
 */
package com.zalrebex.project.core.model.contact

import android.text.TextUtils

class ContactFavoriteNumber : ContactNumber() {
    var contactName: String? = null
        get() {
            if (!TextUtils.isEmpty(field)) return field
            else if (!TextUtils.isEmpty(email)) return email
            else return if (!TextUtils.isEmpty(number)) number else ""
        }

    override fun compareTo(other: ContactNumber): Int {
        val mOther = other as ContactFavoriteNumber
        // Two null ids also count as the same id here; the cast throws if other is another kind of
        // ContactNumber.
        if (id == mOther.id || (e164Number === mOther.e164Number && contacts == mOther.contacts)) return 0
        // The contactName getter never yields null, so these !! calls cannot fail; case is
        // ignored.
        val result = contactName!!.compareTo(mOther.contactName!!, true)
        // Equal names are never reported as equal
        return if (result != 0) result else 1
    }
}
