/*
 * Keeps an in-memory cache of contacts and contact numbers read from storage. Contacts are indexed
 * by identifier and numeric id, and split into app-user (isZangi) and other lists. Numbers are
 * indexed by full number, lowercased e-mail and id. loadDb fills the cache, numbers first, then
 * sets isDBLoaded. Before that, adds and removes only change the cache. Afterwards they also
 * update ContactList, drop avatar caches and post CONTACT_CHANGED and
 * CONVERSATION_CONTACT_NUMBER_CHANGED notifications. Some number writes and the copy of
 * contactNumbers run under synchronized(this), contacts is a synchronized list, and the other maps
 * and lists take no lock.
 */
package com.zalrebex.project.core.dataaccess

import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.project.core.managers.AvatarManager
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.contactutils.ContactList
import java.util.Collections
import java.util.LinkedList
import java.util.Locale

object DBLoader {
    /**
     * Set only by loadDb and cleared by deleteAll; while false, ContactList is not updated and no
     * notifications are posted.
     */
    private var isDBLoaded = false
    /**
     * One ContactNumber can sit here under two keys, its full number and its e-mail lowercased
     * with the default locale, and getContactNumber reads both kinds.
     */
    private val contactNumbersWithFullNumberMap = HashMap<String?, ContactNumber>()

    private val contactNumbersWithIdsMap = HashMap<Long?, ContactNumber>()
    private val contactWithIdentifierMap = HashMap<String?, Contact>()

    private val contactNumbers = LinkedList<ContactNumber>()
    private val contactWithIdsMap = HashMap<Long?, Contact>()
    private val contacts: MutableList<Contact> = Collections.synchronizedList(LinkedList())

    private val zangiContacts = LinkedList<Contact>()
    private val nonZangiContacts = LinkedList<Contact>()

    /**
     * Null or empty full numbers and e-mails are skipped. A later number with the same key
     * overwrites the earlier entry.
     */
    private fun addToContactNumbersMap(number: ContactNumber?) {
        number?.let {
            if(it.fullNumber != null && "" != it.fullNumber) {
                contactNumbersWithFullNumberMap[it.fullNumber] = number
            }

            if(it.email != null && "" != it.email) {
                contactNumbersWithFullNumberMap[it.email!!.lowercase(Locale.getDefault())] = number
            }
        }
    }

    /**
     * Stores under the caller's longId, which need not equal number.id; only a null number.id
     * skips the store. This lets a duplicate's id map to the number already kept.
     */
    private fun addToContactNumbersWithIdsMap(number: ContactNumber?, longId: Long) {
        number?.let {
            if (it.id != null) {
                contactNumbersWithIdsMap.put(longId, it)
            }
        }
    }

    private fun loadContactNumbers() {
        // Goes through addContactNumber, so numbers sharing a full number or e-mail collapse into
        // the first one loaded.
        for(number in ContactNumberDao.getAllContactNumbers()) {
            addContactNumber(number)
        }
    }

    private fun loadContacts() {
        for (contact in ZangiEngine.getInstance().getStorageService().getContactsFromDB()) {
            if (contact.isDeletedObject) {
                continue
            }

            addContact(contact)
        }
    }

    /**
     * Before loadDb this does nothing. Afterwards it drops the contact's cached avatar, then posts
     * one CONTACT_CHANGED and one CONVERSATION_CONTACT_NUMBER_CHANGED per attached number.
     */
    private fun notifyContactChanged(contact: Contact?) {
        if (contact == null || contact.identifire == null) {
            return
        }

        if (isDBLoaded) {
            AvatarManager.removeContactAvatarForRecalculate(contact.identifire)

            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONTACT_CHANGED, contact.identifire)

            for (number in contact.contactNumbers) {
                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_CONTACT_NUMBER_CHANGED, number.fullNumber)
            }
        }
    }

    /**
     * Contacts are unique by identifier. If one is already stored, that stored contact is kept,
     * moved to the app users' list or out of it as its numbers now say, and notified; the new one
     * is dropped. A contact with a null id is stored but not found by getContactById.
     */
    fun addContact(contact: Contact?) {
        if (contact == null || contact.identifire == null) {
            return
        }
        val existingContact = getContactByIdentifier(contact.identifire)
        if (existingContact != null) {
            // The contact moves only when it is found by reference in the opposite list, so one
            // already in the right list is not added twice.
            if (existingContact.isZangi && nonZangiContacts.removeIf { it === existingContact }) zangiContacts.add(existingContact)
            if (!existingContact.isZangi && zangiContacts.removeIf { it === existingContact }) nonZangiContacts.add(existingContact)
            if (isDBLoaded) {
                notifyContactChanged(existingContact)
            }
            return
        }

        contacts.add(contact)
        contactWithIdentifierMap.put(contact.identifire, contact)
        contact.id?.let {
            contactWithIdsMap.put(it, contact)
        }
        if (contact.isZangi) {
            zangiContacts.add(contact)
        } else {
            nonZangiContacts.add(contact)
        }

        // Contacts added before loadDb reach ContactList through the pass at the end of loadDb
        // instead.
        if (isDBLoaded) {
            ContactList.addOrUpdateContact(contact)
        }

        notifyContactChanged(contact)
    }

    /**
     * Numbers are unique by full number, then by e-mail. For a duplicate, the stored object is
     * kept and the new id is also mapped to it if that id is free, so getContactNumberById returns
     * the same object for either id. The id is read with !!, so it is expected to be non-null.
     */
    fun addContactNumber(contactNumber: ContactNumber) {
        // This lookup can also give an e-mail-only stored number the incoming full number; see
        // getContactNumber.
        val existingNumber = getContactNumber(contactNumber.fullNumber, contactNumber.email)
        if (existingNumber != null) {
            if (isDBLoaded) {
                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_CONTACT_NUMBER_CHANGED, existingNumber.fullNumber)
            }

            if (contactNumbersWithIdsMap[contactNumber.id] == null) {
                addToContactNumbersWithIdsMap(existingNumber, contactNumber.id!!)
            }
            return
        }

        synchronized(this) {
            contactNumbers.add(contactNumber)
            addToContactNumbersMap(contactNumber)
            addToContactNumbersWithIdsMap(contactNumber, contactNumber.id!!)
        }

        if (isDBLoaded) {
            // Clears the cached profile image so it is rebuilt, then tells every linked contact
            // and the number's conversation.
            AvatarManager.removeProfileImageCache(contactNumber.fullNumber)

            for (contact in contactNumber.contacts) {
                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONTACT_CHANGED, contact.identifire)
            }

            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_CONTACT_NUMBER_CHANGED, contactNumber.fullNumber)
        }
    }

    /**
     * Contacts are cleared, but numbers stay cached with only their contact links emptied.
     * Resetting isDBLoaded stops ContactList updates and notifications until loadDb runs again.
     */
    fun deleteAll() {
        contactWithIdentifierMap.clear()
        contactWithIdsMap.clear()
        contacts.clear()
        zangiContacts.clear()
        nonZangiContacts.clear()
        takeOutAllContactsFromContactNumbers()
        isDBLoaded = false
    }

    fun getAllContactNumbers(): MutableList<ContactNumber> {
        // Copies under the lock so callers can iterate without holding it. The elements are the
        // cached objects themselves.
        synchronized(this) {
            return LinkedList(contactNumbers)
        }
    }

    fun getAllContacts(): MutableList<Contact> {
        return LinkedList(contacts)
    }

    fun getContactById(id: Long): Contact? {
        return contactWithIdsMap[id]
    }

    fun getContactByIdentifier(identifier: String?): Contact? {
        if (identifier == null) {
            return null
        }
        val contact = contactWithIdentifierMap[identifier]

        return contact
    }

    fun getContactNumber(fullNumber: String?, email: String?): ContactNumber? {
        var number: ContactNumber? = null

        if (fullNumber != null && "" != fullNumber) {
            number = contactNumbersWithFullNumberMap[fullNumber]
        }

        if (number != null) {
            return number
        }

        if(email != null && "" != email) {
            number = contactNumbersWithFullNumberMap[email.lowercase(Locale.getDefault())]
            if (number != null) {
                // A number found by e-mail gets the full number too, so later lookups by number find it
                if ((number.fullNumber == null || "" == number.fullNumber) && fullNumber != null && "" != fullNumber) {
                    number.fullNumber = fullNumber
                    contactNumbersWithFullNumberMap[fullNumber] = number
                }
            }
        }

        return number
    }

    fun getContactNumberById(contactNumberId: Long): ContactNumber? {
        return contactNumbersWithIdsMap[contactNumberId]
    }

    fun getNonZangiContacts(): MutableList<Contact> {
        return LinkedList(nonZangiContacts)
    }

    fun getZangiContacts(): MutableList<Contact> {
        return LinkedList(zangiContacts)
    }

    /**
     * Numbers load before contacts, and isDBLoaded is set only after both. The loads therefore
     * post nothing, and every loaded contact then reaches ContactList in a single pass.
     */
    fun loadDb() {
        loadContactNumbers()
        loadContacts()
        isDBLoaded = true
        contacts.forEach { ContactList.addOrUpdateContact(it) }
    }

    /**
     * Unlinks the contact from each of its numbers, which stay cached, before removing it from
     * every list and map.
     */
    fun removeContact(contact: Contact?) {
        if (contact == null) {
            return
        }

        for (number in contact.contactNumbers) {
            number.removeContact(contact)
        }

        contacts.remove(contact)
        zangiContacts.remove(contact)
        nonZangiContacts.remove(contact)

        contactWithIdentifierMap.remove(contact.identifire)

        contact.id?.let {
            contactWithIdsMap.remove(it)
        }

        // A one-element list is built because ContactList.deleteContacts takes a list.
        if (isDBLoaded) {
            val deleteContactList: MutableList<Contact?> = ArrayList<Contact?>()
            deleteContactList.add(contact)
            ContactList.deleteContacts(deleteContactList)
        }

        notifyContactChanged(contact)
    }

    fun removeContactNumber(contactNumber: ContactNumber) {
        // Both the number keys and the id entry are dropped under the lock. Notifications are
        // posted after it is released.
        synchronized(this) {
            if(contactNumber.fullNumber != null && "" != contactNumber.fullNumber) {
                contactNumbersWithFullNumberMap.remove(contactNumber.fullNumber)
            }

            if(contactNumber.email != null && "" != contactNumber.email) {
                contactNumbersWithFullNumberMap.remove(contactNumber.email!!.lowercase(Locale.getDefault()))
            }
            contactNumber.id?.let { contactNumbersWithIdsMap.remove(it) }
        }

        if (isDBLoaded) {
            AvatarManager.removeProfileImageCache(contactNumber.fullNumber, contactNumber.email)

            for (contact in contactNumber.contacts) {
                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONTACT_CHANGED, contact.identifire)
            }

            NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_CONTACT_NUMBER_CHANGED, contactNumber.fullNumber)
        }
    }

    /**
     * Numbers stay in the cache; only each number's links to contacts are emptied.
     */
    fun takeOutAllContactsFromContactNumbers() {
        for (number in contactNumbers) {
            number.clearContacts()
        }
    }
}
