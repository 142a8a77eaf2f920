/*
 * Builds a ModelForContactInfoFragment from a contact, and uses the recent group only when the
 * contact is null.
 */
@file:JvmName("ModelForContactInfoFragmentKt")

package com.zalrebex.project.core.model

import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.recent.ZangiRecentGroup

fun getContactInfo(contact: Contact?, recent: ZangiRecentGroup?): ModelForContactInfoFragment {
    val model = ModelForContactInfoFragment()
    // When both arguments are null, the model is returned with every field at its default.
    if (contact != null) {
        model.isInternal = contact.isZangi
        model.identifier = contact.identifire
        model.contactName = contact.getName()
        model.displayName = contact.getName()
        model.displayNumber = contact.displayNumber
        model.ppUriSuffix = contact.ppUriSuffix
        model.numbers = contact.contactNumbers
    } else if (recent != null) {
        // Only date and the two display fields come from the recent group.
        model.date = recent.date
        model.displayNumber = recent.displayNumber
        model.displayName = recent.displayName
    }
    return model
}
