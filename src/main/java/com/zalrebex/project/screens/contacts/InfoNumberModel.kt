/*
 * Holds one contact entry's number or email for display and editing. configure copies fields from
 * a ContactNumber and stores fullNumber in oldFullNumber so that later edits can be compared
 * against it. equals compares fullNumber, number, email, numberType and contactNumber. The
 * remaining flags are state that callers set.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.services.impl.ContactsManager

class InfoNumberModel() {
    var contactNumber: ContactNumber? = null
    var fullNumber: String? = null
    var oldFullNumber: String? = null
    var number: String? = null
    var email: String? = null
    var numberType: String = "mobile"
    var isInternal: Boolean = false
    var isInVirtualNetwork: Boolean = false
    var isIdNumber = false
    var status: String? = null
    var isEditingMode: Boolean = false
    var isLoadingContactSave: Boolean = false
    var isHighlighted: Boolean = false

    fun configure(contactNumber: ContactNumber, isInVirtualNetwork: Boolean) {
        this.contactNumber = contactNumber
        fullNumber = contactNumber.fullNumber
        // number is filled only for a non-null, non-empty fullNumber; otherwise it keeps its
        // current value, which is null on a new model.
        if(contactNumber.fullNumber!= null && contactNumber.fullNumber != "") {
            number = ContactsManager.getNumberWithPlusIfNeeded(fullNumber, contactNumber.isZangi == 1)
        }
        email = contactNumber.email
        // A null label keeps the existing type, which is "mobile" on a new model.
        numberType = contactNumber.label?: numberType
        // Only ever set to true here and never reset, so a model that is configured again keeps an
        // earlier true value; it also needs at least one linked contact.
        if(contactNumber.contacts.size > 0 && contactNumber.isIdNumber) {
            this.isIdNumber = true
        }
        isInternal = contactNumber.isZangi == 1
        this.isInVirtualNetwork = isInVirtualNetwork
        oldFullNumber = fullNumber
        status = contactNumber.onlineStatus
    }

    /**
     * isInternal, status and the editing, loading and highlight flags play no part in equality.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is InfoNumberModel) {
            return false
        }

        if (fullNumber != (other as InfoNumberModel).fullNumber) {
            return false
        }

        if (number != (other as InfoNumberModel).number) {
            return false
        }

        if (email != (other as InfoNumberModel).email) {
            return false
        }

        if (numberType != other.numberType) {
            return false
        }


        return contactNumber == other.contactNumber
    }

    /**
     * Returns true only for an email that is neither null nor empty.
     */
    fun isEmailExist(): Boolean {
        if (email != null && email != "") {
            return true
        }
        return false
    }
}
