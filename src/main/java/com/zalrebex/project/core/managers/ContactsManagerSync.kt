/*
 * Turns stored contacts into key-value maps and hands them to ContactsManagerRequests, which sends
 * them to the server. syncContact is the entry point. If ContactsManagerChanges has a pending
 * change check, it runs that check instead and returns. Otherwise, under a lock, it marks a sync
 * as running and chooses the full add/update/delete path or the internal-numbers path by
 * Constants.IS_CONTACTS_SEND_TO_SERVER. It then clears the flag and sends a diff request. The full
 * path nests per-number maps inside per-contact maps, while the internal path sends flat
 * per-number maps that carry a hash of the contact.
 */
package com.zalrebex.project.core.managers

import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.services.impl.ImportContactsManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log

object ContactsManagerSync {

    /**
     * Read before the lock in syncContact so that a call made while a sync is running returns at
     * once; it is written only inside the synchronized block.
     */
    var isSyncProcess: Boolean = false

    /**
     * Null email and label become empty strings, so every key is always present; extId is passed
     * on but getDispllayNumber does not use it.
     */
    private fun getContactNumberSyncDict(number: com.zalrebex.project.core.model.contact.ContactNumber, extId: String?): java.util.HashMap<String, Any> {
        val num = getDispllayNumber(number, extId)
        val email = number.email ?: ""
        val label = number.label ?: ""

        val favorite = number.isFavorite

        val dict = java.util.HashMap<String, Any>()
        dict.put("label", label)
        dict.put("email", email)
        dict.put("number", num)
        dict.put("favorite", favorite)

        return dict
    }

    /**
     * modifiedDate is the current epoch milliseconds at build time, not a stored edit time, so two
     * builds of the same contact differ.
     */
    private fun getContactSyncDict(contact: com.zalrebex.project.core.model.contact.Contact): java.util.HashMap<String, Any> {
        val array = ArrayList<java.util.HashMap<String, Any>>()
        for (num in contact.contactNumbers) {
            array.add(getContactNumberSyncDict(num, contact.identifire))
        }

        val modifiedDate = System.currentTimeMillis()
        val firstName = contact.firstName ?: ""
        val lastName = contact.lastName ?: ""
        val id = contact.identifire ?: ""

        // A contact with no identifier is forced to not-deleted, as a side effect on the passed
        // object.
        if (id == "") contact.isDeletedObject = false

        val sync = java.util.HashMap<String, Any>()
        sync.put("firstName", firstName)
        sync.put("lastName", lastName)
        sync.put("extId", id)
        sync.put("modifiedDate", modifiedDate)
        sync.put("numbers", array)
        // The server id is added only when contactId is positive; for zero or negative the key is
        // left out entirely.
        if (contact.contactId > 0) {
            sync.put("id", contact.contactId)
        }
        return sync
    }

    private fun getDispllayNumber(num: com.zalrebex.project.core.model.contact.ContactNumber, extId: String?): String {
        // Throws NullPointerException when fullNumber is null, which aborts the whole batch being
        // built.
        return num.fullNumber!!
    }

    /**
     * hashKey lets the server detect changes to the contact's name and numbers; editNumber carries
     * confirmOnServer unchanged.
     */
    private fun getInternalNumberInfoSyncDict(contact: com.zalrebex.project.core.model.contact.Contact, number: String, email: String, confirmOnServer: Boolean): java.util.HashMap<String, Any> {
        val hashKey = getInternalContactHash(contact)
        val dict = java.util.HashMap<String, Any>()
        dict.put("number", number)
        dict.put("firstName", contact.firstName ?: "")
        dict.put("lastName", contact.lastName ?: "")
        dict.put("hashKey", hashKey)
        dict.put("editNumber", confirmOnServer)
        dict.put("internal", contact.isInternal)
        dict.put("identifier", contact.identifire)
        dict.put("email", email)

        return dict
    }

    /**
     * Each sync contact goes into one bucket. Deleted contacts go to remove, contacts with numbers
     * go to update or add, and contacts with no numbers are only marked synced locally. Returns
     * true if anything was marked or sent.
     */
    private fun sendAddUpdateDeleteRequests(): Boolean {
        val engine = ZangiEngine.getInstance()
        val contacts = engine.storageService.getSyncContacts()

        var needSync = false

        val forRemove = ArrayList<com.zalrebex.project.core.model.contact.Contact>()
        val forUpdate = ArrayList<java.util.HashMap<String, Any>>()
        val forAdd = ArrayList<java.util.HashMap<String, Any>>()

        for (contact in contacts) {
            if (contact.isDeletedObject) {
                forRemove.add(contact)
            }  else {
                if (contact.contactNumbers.size > 0) {
                    val contactSync = getContactSyncDict(contact)
                    // Update versus add depends on contact.id, while the map's id key comes from
                    // contactId. For example, id 5 goes to update, and null or 0 goes to add.
                    if (contact.id != null && contact.id!! > 0) {
                        forUpdate.add(contactSync)
                    } else {
                        forAdd.add(contactSync)
                    }
                } else {
                    contact.isSynced = true
                    needSync = true
                }
            }
        }

        // Until the import has reached the server, the built buckets are discarded, though
        // needSync can still be true from number-less contacts.
        if (ImportContactsManager.isImportedToServer()) {

            if (forUpdate.size > 0) {
                ContactsManagerRequests.sendUpdateContactRequest(forUpdate)
                needSync = true
            }
            if (forAdd.size > 0) {
                ContactsManagerRequests.sendAddContactRequest(forAdd)
                needSync = true
            }
            if (forRemove.size > 0) {
                needSync = true
                ContactsManagerRequests.removeDeletedContactsIfExsists(forRemove)
            }
        }

        return needSync
    }

    /**
     * The input is the name string, plus the identifier's hash when the contact is internal, plus
     * each non-ID number's hash, all concatenated and hashed again. For example, name A with
     * number 1 gives the string "A49" before the final hash. The order of numbers changes the
     * result.
     */
    fun getInternalContactHash(contact: com.zalrebex.project.core.model.contact.Contact): String {
        var all: String = contact.getContactName().toString()
        if (contact.isInternal) {
            all = all + "${contact.identifire.hashCode()}"
        }
        for (cn in contact.contactNumbers) {
            if (cn.isIdNumber) {
                continue
            }
            all += "${cn.fullNumber!!.hashCode()}"
        }
        return all.hashCode().toString()
    }

    /**
     * Only ID numbers are included, and the one equal to excludeNumber is skipped. The result is
     * an empty list when the contact has no idNumbers.
     */
    fun getInternalContactSyncDict(contact: com.zalrebex.project.core.model.contact.Contact, excludeNumber: String?): ArrayList<java.util.HashMap<String, Any>> {
        val array = ArrayList<java.util.HashMap<String, Any>>()
        if (contact.idNumbers.isNotEmpty()) {
            for (cn in contact.contactNumbers) {
                if (cn.isIdNumber) {
                    if (cn.fullNumber != excludeNumber) {
                        val num = cn.fullNumber!!
                        val email = cn.email ?: ""
                        val cdict = getInternalNumberInfoSyncDict(contact, num, email, true)
                        array.add(cdict)
                    }
                }
            }
        }
        return array
    }

    /**
     * Extra numbers are appended with an empty email. The request, with the optional callback,
     * goes out only when the list is non-empty, and the return value says whether it was sent.
     */
    fun sendInternalNumberInformationToServer(contact: com.zalrebex.project.core.model.contact.Contact, numbers: List<String>, exclude: String?, callback: ((Any?, Error?) -> Unit)? = null): Boolean {
        val array = getInternalContactSyncDict(contact, exclude)

        for (number in numbers) {
            val dict = getInternalNumberInfoSyncDict(contact, number, "", true)
            array.add(dict)
        }

        if (array.size > 0) {
            ContactsManagerRequests.sendSaveInternalContactRequest(array, callback)
            return true
        }
        return false
    }

    /**
     * Deleted contacts are removed from local storage here without any server call. All numbers of
     * the remaining contacts, ID numbers included, go in one request with editNumber false.
     */
    fun sendInternalNumbersInformationToServer(contacts: List<com.zalrebex.project.core.model.contact.Contact>): Boolean {
        val array = ArrayList<java.util.HashMap<String, Any>>()
        var needSync = false

        for (contact in contacts) {
            if (contact.isDeletedObject) {
                val engine = ZangiEngine.getInstance()
                engine.storageService.deleteContact(contact)
            } else {
                if (contact.contactNumbers.size > 0) {
                    for (cn in contact.contactNumbers) {
                        val num = cn.fullNumber!!
                        val email = cn.email ?: ""
                        val dict = getInternalNumberInfoSyncDict(contact, num, email, false)
                        array.add(dict)
                    }
                } else {
                    contact.isSynced = true
                    needSync = true
                }
            }
        }
        if (array.size > 0) {
            ContactsManagerRequests.sendSaveInternalContactRequest(array, null)
            needSync = true
        }
        return needSync
    }

   public fun syncContact() {
        if (ContactsManagerChanges.needCheckContactChanged) {
            Log.i("syncContact", "needCheckContactChanged -> contactChanged start")
            ContactsManagerChanges.onContactChanged()
            Log.i("syncContact", "needCheckContactChanged -> contactChanged end")
            return
        }
        if (isSyncProcess == true) {
            return
        }
        // The object itself is the lock, so concurrent callers that pass the flag check run one
        // after another.
        synchronized(this) {
            isSyncProcess = true
            if (Constants.IS_CONTACTS_SEND_TO_SERVER) {
                sendAddUpdateDeleteRequests()
            } else {
                val engine = ZangiEngine.getInstance()
                val contacts = engine.storageService.getSyncContacts()
                sendInternalNumbersInformationToServer(contacts)
            }
            isSyncProcess = false
            // The diff request runs after the flag is cleared but still inside the lock, on both
            // paths.
            ContactsManagerRequests.sendDiffContactRequest()
        }
    }

}
