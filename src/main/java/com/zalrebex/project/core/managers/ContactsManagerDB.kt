/*
 * Turns contact data from three sources (another Contact, a key-value map, or form entry lists)
 * into stored Contact and ContactNumber records, using the storage service of the ZangiEngine
 * singleton. Each path first looks for an existing record, by identifier for contacts and by full
 * number and/or email for numbers, and reuses it if found. Every number it keeps is linked both
 * ways: the contact gets the number and the number gets the contact. The number is then saved, and
 * the contact is saved again after its numbers so that those links are stored. updateContact
 * reconciles a stored contact's numbers with a new set: it matches, adds and hands leftovers to
 * the storage layer for deletion.
 */
package com.zalrebex.project.core.managers

import android.net.Uri
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.AddContactNumbersItem
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.Path.PathType
import com.zalrebex.project.core.utils.ZangiEngineUtils

private val TAG = "ContactsManagerDB"

object ContactsManagerDB {

    /**
     * Always builds a new Contact, because addContactToDB gets a null contact. It saves that
     * contact once before its numbers link to it, and again at the end with the links. Throws if
     * cnItem.contactNumbers is null.
     */
    fun addContact(cnItem: Contact, identifier: String? = null): Contact? {
        val contact = addContactToDB(cnItem, null, identifier)
        ZangiEngine.getInstance().storageService.addOrUpdateContact(contact)
        for (contactnumber in cnItem.contactNumbers!!) {
            // A null full number is looked up as an empty string.
            val fullNumber = contactnumber.fullNumber?:""
            var number: ContactNumber? = ZangiEngine.getInstance().storageService.getContactNumber(fullNumber)
            // createContactNumber already links and saves a new number, so the next three lines
            // repeat that for created numbers and do it for the first time for found ones.
            if (number == null) number = createContactNumber(contactnumber, contact)
            contact.addContactNumberObject(number)
            number.addContactObject(contact)
            ZangiEngine.getInstance().storageService.addOrUpdateContactNumber(number)
        }
        ZangiEngine.getInstance().storageService.addOrUpdateContact(contact)
        return contact
    }

    /**
     * A new Contact is built only when contact is null. It takes the given identifier, else the
     * source's. An existing contact keeps its identifier and favorite flag. The result is
     * always marked unsynced.
     */
    fun addContactToDB(cnContact: Contact, contact: Contact?, identifier: String? = null): Contact {
        // The parameter is shadowed by a var so a null contact can be replaced with a fresh
        // object.
        var contact = contact
        if (contact == null) {
            contact = Contact()
            if (identifier != null) contact!!.identifire = identifier
            else contact!!.identifire = cnContact.identifire
            contact!!.isFavorite = false
        }
        // Names are overwritten even on an existing contact, and a null name becomes an empty
        // string.
        contact!!.firstName = cnContact.firstName ?: ""
        contact.lastName = cnContact.lastName ?: ""
        contact.modificationDate = System.currentTimeMillis()
        contact.isSynced = false
        contact.isDeletedObject = false
        return contact
    }

    /**
     * Returns null when "identifier" is missing or not a String, and missing names become "". A
     * stored contact with that identifier is reused, while a new one is marked internal and not
     * favorite. Unlike addContactToDB, the result is marked synced, and it is not saved here.
     */
    fun createContact(dict: HashMap<String, Any>): Contact? {
        val identifier = dict["identifier"] as? String ?: return null
        val firstName = dict["firstName"] as? String ?: ""
        val lastName = dict["lastName"] as? String ?: ""
        var contact =  ZangiEngine.getInstance().storageService.getContactByIdentifire(identifier)
        if (contact == null) {
            contact = Contact()
            contact.identifire = identifier
            contact.isFavorite = false
            contact.isInternal = true
        }
        contact.modificationDate = System.currentTimeMillis()
        contact.isSynced = true
        contact.isDeletedObject = false
        contact.firstName = firstName
        contact.lastName = lastName
        return contact
    }

    /**
     * Looks up a stored number by full number and email. If none is found it builds one copying
     * fullNumber, label and email. The local number is copied from item even onto a reused record.
     * Numbers of an internal contact are flagged isZangi 1 and id number before saving. Throws if
     * contact.isInternal is null.
     */
    fun createContactNumber(item: ContactNumber, contact: Contact): ContactNumber {
        var number: ContactNumber? = ZangiEngine.getInstance().storageService.getContactNumber(item.fullNumber, item.email)
        if (number == null) {
            number = ContactNumber()
            number.isFavorite = false
            number.isZangi = 0
            number.fullNumber = item.fullNumber
            number.label = item.label
            number.email = item.email
        }
        number.number = item.number
        // Derive the full number from the local number when it is missing
        if ((number.fullNumber == null || number.fullNumber == "")
                && number.number != null && number.number != "") {
            // If E.164 conversion yields null or empty, the raw local number is used, so
            // fullNumber is non-empty after this block whenever number was.
            number.fullNumber = ZangiEngineUtils.getE164WithoutPlus(number.number, ZangiEngineUtils.getZipCode(), false)
            if (number.fullNumber == null || number.fullNumber == "") number.fullNumber = number.number
        }
        contact.addContactNumberObject(number)
        number.addContactObject(contact)
        if (contact.isInternal!!) {
            number.isZangi = 1
            number.isIdNumber = true
        }

        ZangiEngine.getInstance().storageService.addOrUpdateContactNumber(number)
        return number
    }

    /**
     * addContactToDB updates dbContact in place and returns it, so contact and dbContact are the
     * same object. contactNumbersClone starts as a copy of its numbers. A matched source number
     * removes one entry from the copy. An unmatched source number is looked up or created, then
     * linked. Entries left in the copy had no source counterpart and, unless they are id numbers,
     * go to deleteContactNumberIfNeeded.
     */
    fun updateContact(cnContact: Contact, dbContact: Contact): Contact {
        Log.i(TAG, "updateContact START")
        val contact = addContactToDB(cnContact, dbContact, null)
        var isRemoveAllContactNumbers = false
        var isAddContactNumber = false
        // A separate copy lets entries be removed while the contact's own list is still iterated.
        val contactNumbersClone = ArrayList(contact.contactNumbers!!)
        if (cnContact.contactNumbers!!.size > 0) {
            for (contactNumber in cnContact.contactNumbers!!) {
                Log.i(TAG, "updateContact fullNumber -> " + contactNumber.fullNumber)
                // Assumed new until a stored number matches it below.
                isAddContactNumber = true
                for (dbContactNumbers in dbContact.contactNumbers!!) {
                    // Because && binds tighter than ||, either an equal non-empty fullNumber or an
                    // equal non-empty email counts. For example, two records whose full numbers
                    // are both "" or both null do not match on that field.
                    if (dbContactNumbers.fullNumber == contactNumber.fullNumber && dbContactNumbers.fullNumber != "" && dbContactNumbers.fullNumber != null
                            || (dbContactNumbers.email == contactNumber.email && dbContactNumbers.email != "" && dbContactNumbers.email != null)) {
                        for (contactNumbersClonee in contactNumbersClone) {
                            if (contactNumbersClonee.fullNumber == contactNumber.fullNumber && contactNumbersClonee.fullNumber != "" && contactNumbersClonee.fullNumber != null
                                    || (contactNumbersClonee.email == contactNumber.email && contactNumbersClonee.email != "" && contactNumbersClonee.email != null)) {
                                // Only the first matching entry is removed, and break stops
                                // iterating the list just modified.
                                contactNumbersClone.remove(contactNumbersClonee)
                                break
                            }
                        }
                        updateContactNumber(dbContactNumbers, contact, cnContact, contactNumber)
                        // If several stored numbers match, updateContactNumber runs once for each.
                        isAddContactNumber = false
                    }
                }
                if (isAddContactNumber) {
                    Log.i(TAG, "updateContact isAddContactNumber")
                    var number: ContactNumber? = ZangiEngine.getInstance().storageService.getContactNumber(contactNumber.fullNumber, contactNumber.email)
                    if (number == null) number = createContactNumber(contactNumber, contact)
                    number!!.addContactObject(contact)
                    contact.addContactNumberObject(number)
                    ZangiEngine.getInstance().storageService.addOrUpdateContactNumber(number)
                }
            }
        } else isRemoveAllContactNumbers = true
        // Only when the source has no numbers: every stored number except id numbers is passed for
        // deletion.
        if (dbContact.contactNumbers!!.size > 0 && isRemoveAllContactNumbers) {
            for (contactNumber in dbContact.contactNumbers!!) {
                if (contactNumber.isIdNumber!!) continue
                Log.i(TAG, "updateContactWithEmail  deleteContactNumberIfNeeded " + contactNumber.email)
                ZangiEngine.getInstance().storageService.deleteContactNumberIfNeeded(contactNumber, dbContact)
            }
        }

        // Holds the stored numbers no source number matched. When the source list was empty, that
        // is every original number.
        if (contactNumbersClone.size > 0) {
            for (contactNumber in contactNumbersClone) {
                if (contactNumber.isIdNumber!!) continue
                ZangiEngine.getInstance().storageService.deleteContactNumberIfNeeded(contactNumber, contact)
            }
        }
        contact.isSynced = false
        ZangiEngine.getInstance().storageService.addOrUpdateContact(contact)
        return contact
    }

    fun updateContactNumber(contactNumber: ContactNumber, contact: Contact, cnContact: Contact, item: ContactNumber) {
        contactNumber.label = "mobile"
    }

    /**
     * Finds the contact by identifire or creates it, sets status 0, and points the avatar URI at
     * "<identifire>/image.png" under the contactAvatar path. The contact is saved before numbers
     * link to it and again at the end.
     */
    fun addContact(firstName: String?, lastName:String?, numberItems: ArrayList<AddContactNumbersItem>, emailItems: ArrayList<AddContactNumbersItem>, identifire: String): Contact {
        var contact =  ZangiEngine.getInstance().storageService.getContactByIdentifire(identifire)
        if (contact == null) {
            contact = Contact()
            contact!!.identifire = identifire
        }
        contact.modificationDate = System.currentTimeMillis()
        contact.firstName = firstName ?: ""
        contact.lastName = lastName ?: ""
        contact.status = 0
        contact.imageUri = Uri.parse(PathManager.getMessagePath("$identifire/image.png",PathType.contactAvatar))

        ZangiEngine.getInstance().storageService.addOrUpdateContact(contact)

        for (item in numberItems) {
            // Empty phone entries are skipped.
            if (item.number == "") continue;
            // Converts to E.164 without the plus and falls back to the typed number when the
            // result is null or empty.
            val fullNumber = ZangiEngineUtils.getE164WithoutPlus(item.number, ZangiEngineUtils.getZipCode(), false)?.takeIf { it != "" }?:item.number
            var number: ContactNumber? = ZangiEngine.getInstance().storageService.getContactNumber(fullNumber)
            if (number == null) {
                // The overload returns null only for an empty full number. A newly created number
                // gets the typed text as its local number, replacing the "+"-prefixed value set
                // inside, and becomes an id number. A reused stored number keeps its fields.
                number = createContactNumber(fullNumber, contact)
                if (number == null) continue
                number.number = item.number
                number.isIdNumber = true
            }
            contact.addContactNumberObject(number)
            number.addContactObject(contact)
            ZangiEngine.getInstance().storageService.addOrUpdateContactNumber(number)
        }

        // Email entries are handled only when this constant is true.
        if (Constants.IS_CONTACTS_SEND_TO_SERVER) {
            for (item in emailItems) {
                if (item.email == "") continue;
                // Unlike the phone loop, only a null conversion falls back to item.number, so an
                // empty result is kept.
                val fullNumber = ZangiEngineUtils.getE164WithoutPlus(item.number, ZangiEngineUtils.getZipCode(), false)?:item.number
                var number: ContactNumber? = ZangiEngine.getInstance().storageService.getContactNumber(fullNumber, item.email)
                if (number == null) {
                    number = createContactNumber(fullNumber, item.email, contact)
                    if (number == null) continue
                    number.isIdNumber = true
                }
                contact.addContactNumberObject(number)
                number.addContactObject(contact)
                ZangiEngine.getInstance().storageService.addOrUpdateContactNumber(number)
            }
        }

        ZangiEngine.getInstance().storageService.addOrUpdateContact(contact)
        return contact
    }

    /**
     * Returns null for an empty full number. Looks up by full number with a null email, and new
     * records get label "mobile". The local number is always rebuilt as "+" plus fullNumber, so
     * "15551234567" becomes "+15551234567".
     */
    fun createContactNumber(fullNumber: String, contact: Contact): ContactNumber? {
        if (fullNumber == "") return null
        var number: ContactNumber? = ZangiEngine.getInstance().storageService.getContactNumber(fullNumber, null)
        if (number == null) {
            number = ContactNumber()
            number.isFavorite = false
            number.isZangi = 0
            number.fullNumber = fullNumber
            number.label = "mobile"
        }
        number.number = "+" + fullNumber
        contact.addContactNumberObject(number)
        number.addContactObject(contact)
        if (contact.isInternal!!) {
            number.isZangi = 1
            number.isIdNumber = true
        }
        ZangiEngine.getInstance().storageService.addOrUpdateContactNumber(number)
        return number
    }

    /**
     * Returns null for an empty email. Looks up by both full number and email. A new record stores
     * the email as both fullNumber and email with label "home", and its local number is left
     * unset.
     */
    fun createContactNumber(fullNumber: String, email: String, contact: Contact): ContactNumber? {
        if (email == "") return null
        var number: ContactNumber? = ZangiEngine.getInstance().storageService.getContactNumber(fullNumber, email)
        if (number == null) {
            number = ContactNumber()
            number.isFavorite = false
            number.isZangi = 0
            number.fullNumber = email
            number.email = email
            number.label = "home"
        }

        contact.addContactNumberObject(number)
        number.addContactObject(contact)
        if (contact.isInternal!!) {
            number.isZangi = 1
            number.isIdNumber = true
        }
        ZangiEngine.getInstance().storageService.addOrUpdateContactNumber(number)
        return number
    }

    fun getContactsForDownloadAvatars(): MutableList<Contact?>{
        return ArrayList()
    }

}
