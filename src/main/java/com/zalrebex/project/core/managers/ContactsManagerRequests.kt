/*
 * Sends contact-sync requests to a server and applies their replies to local contact storage. Each
 * send method stores its request in a field of this singleton, starts it asynchronously and, in
 * the callback, passes the reply to a matching response method. That method updates Contact and
 * ContactNumber records through the storage service, or forwards the reply to ContactsManager or
 * ImportContactsManager. Most send methods return early while RegistrationService.onBackground is
 * set. The diff sync reads and advances lastSyncTime, which is persisted in the configuration
 * service, and cancelRequests stops the requests still held in the fields.
 */
package com.zalrebex.project.core.managers

import android.content.Intent
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.services.impl.ImportContactsManager
import com.zalrebex.project.core.services.impl.RegistrationService
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.asyncThreadNormal
import com.zalrebex.project.core.utils.contactutils.ContactList

object ContactsManagerRequests {

    /**
     * Each field holds the last request started of its kind. The add, update, delete and diff
     * callbacks set their field back to null once the reply is handled, while the other fields
     * keep their last reference.
     */
    var addContactRequest: AddContactRequest? = null
    var updateContactRequest: UpdateContactRequest? = null
    var deleteContactRequest: DeleteContactRequest? = null
    var diffContactRequest: DiffContactsRequest? = null
    var saveInternalContactRequest: SaveInternalContactRequest? = null
    var deleteInternalRequest: DeleteInternalContactRequest? = null
    var importContactsRequest: ImportContactsRequest? = null
    var getMyContactsRequest: GetMyContactsRequest? = null

    /**
     * Backing cache for lastSyncTime; it stays null until the property is first read or written.
     */
    var _lastSyncTime: Long? = null

    /**
     * Together with Constants.IS_CONTACTS_SEND_TO_SERVER, this gates sendDiffContactRequest, and
     * both must be true for a diff to be sent.
     */
    var isSendDiffContactsRequest  = true

    /**
     * Only non-null held requests are cancelled, followed by ImportContactsManager's own requests.
     */
    fun cancelRequests() {
        importContactsRequest?.cancelRequest()
        addContactRequest?.cancelRequest()
        updateContactRequest?.cancelRequest()
        deleteContactRequest?.cancelRequest()
        diffContactRequest?.cancelRequest()
        saveInternalContactRequest?.cancelRequest()
        deleteInternalRequest?.cancelRequest()
        ImportContactsManager.cancelRequests()
    }

    fun sendAddContactRequest(array: List<Any>) {
        if (RegistrationService.onBackground) return
        addContactRequest = AddContactRequest(array)
        // The error argument is not used. A null or non-list reply becomes null through the safe
        // cast, and responseAddUpdateContactsRequest then returns without doing anything.
        addContactRequest?.sendRequestAsync { responseData, error, otherThreadCancel ->
            responseAddUpdateContactsRequest(responseData as? List<HashMap<String, Any>>)
            addContactRequest = null
        }
    }

    fun sendUpdateContactRequest(updateArray: List<Any>) {
        if (RegistrationService.onBackground) return
        updateContactRequest = UpdateContactRequest(updateArray)
        updateContactRequest?.sendRequestAsync { responseData, error, otherThreadCancel ->
            responseAddUpdateContactsRequest(responseData as? List<HashMap<String, Any>>)
            updateContactRequest = null
        }
    }

    /**
     * This method has no background check of its own; removeDeletedContactsIfExsists performs it
     * before calling. extIds is used only when the reply is handled.
     */
    fun sendDeleteContactRequest(array: ArrayList<Long>, extIds: ArrayList<String>) {
        deleteContactRequest = DeleteContactRequest(array)
        deleteContactRequest?.sendRequestAsync { responseData, error, otherThreadCancel ->
            val success = responseData as? Boolean ?: false
            responseDeleteContactsRequest(success, extIds, error)
            deleteContactRequest = null
        }
    }

    fun sendDiffContactRequest() {
        if (RegistrationService.onBackground) return
        if(!isSendDiffContactsRequest || !Constants.IS_CONTACTS_SEND_TO_SERVER) return
        // The lock and the isInRequest check keep a second diff from starting while one is in
        // flight. A missing request, or one whose isInRequest is false, is replaced.
        synchronized(this) {
            if (diffContactRequest?.isInRequest != true) {
                // The getter re-reads the stored value, so the request carries the last persisted
                // sync time, or 0 on the first sync.
                diffContactRequest = DiffContactsRequest(lastSyncTime)
                diffContactRequest?.sendRequestAsync() { responseData, error, otherThreadCancel ->
                    val data = responseData as? HashMap<String, Any>
                    data?.let {
                        responseDiffContactsRequest(it)
                    }
                    diffContactRequest = null
                }

            }
        }
    }

    /**
     * In the background the completion is still called, with (null, null), so callers always get a
     * callback.
     */
    fun sendSaveInternalContactRequest(saveArray: List<HashMap<String, Any>>, completion: ((Any?, Error?) -> Unit)?) {
        if (RegistrationService.onBackground) {
            completion?.invoke(null, null)
            return
        }
        saveInternalContactRequest = SaveInternalContactRequest(saveArray)
        // When a completion is given, it receives the raw reply and saveInternalContactResponse is
        // skipped. The elvis branch runs only when completion is null, because invoke returns Unit
        // otherwise.
        saveInternalContactRequest?.sendRequestAsync { responseData, error, otherThreadCancel ->
            completion?.invoke(responseData, error)
                ?:  saveInternalContactResponse(responseData as? List<HashMap<String, Any>>)
        }
    }

    fun sendImportContactsRequest(array: List<Any>) {
        if (RegistrationService.onBackground) return
        importContactsRequest = ImportContactsRequest(array)
        importContactsRequest?.sendRequestAsync { responseData, error, otherThreadCancel ->
            ImportContactsManager.responseImportRequest(responseData as? HashMap<String, Any>)
        }
    }

    /**
     * Returning true means the request was scheduled on a background thread, not that it
     * succeeded. The request object itself is created on that thread.
     */
    fun getMyContactsFromServerRequest(): Boolean {
        if (RegistrationService.onBackground) return false
        asyncThreadNormal {
            getMyContactsRequest = GetMyContactsRequest()
            getMyContactsRequest?.sendRequestAsync { responseData, error, otherThreadCancel ->
                ImportContactsManager.getMyContactsResponse(responseData as? HashMap<String, HashMap<String, Any>>)
            }
        }
        return true
    }

    internal fun responseAddUpdateContactsRequest(responseArr: List<HashMap<String, Any>>?) {
        if (responseArr == null) return
        // If ContactsManager has not started, the reply is dropped and not queued.
        if (ContactsManager.isStart) {
            ContactsManager.updateContactsWithArrayStatus(responseArr)
        }
    }

    internal fun saveInternalContactResponse(responseArr: List<HashMap<String, Any>>?) {
        if (responseArr == null) return
        for (item in responseArr) {
            val number = item["number"] as? String
            val status = item["status"] as? String
            val email = item["email"] as? String
            val fullNumber = item["fullNumber"] as? String

            var contactNumber: ContactNumber? = null
            // A non-empty email takes priority for the lookup. Otherwise fullNumber is tried first
            // and the shorter number is used as a fallback.
            if (!email.isNullOrEmpty()) {
                contactNumber = ContactNumberDao.getContactNumber(null, email)
            } else {
                contactNumber = ContactNumberDao.getContactNumber(fullNumber, null) ?: ContactNumberDao.getContactNumber(number, null)
            }
            // Items with no stored number, or with a number that has no contacts list, are
            // skipped. This makes the later non-null assertions hold.
            if (contactNumber?.contacts == null) continue
            // A fullNumber sent by the server overwrites the stored one before the status is
            // applied.
            if (fullNumber != null) {
                contactNumber?.fullNumber = fullNumber
                ZangiEngine.getInstance().storageService.addOrUpdateContactNumber(contactNumber)
            }
            val identifier = item["identifier"] as? String
            val internalContact = ZangiEngine.getInstance().storageService.getContactByIdentifire(identifier)
            internalContact?.isSynced = true
            ZangiEngine.getInstance().storageService.addOrUpdateContact(internalContact)
            // Any status other than "REGISTERED", including a missing one, detaches the number.
            // For example, status null leads to removeNotInternalContactAndContactNumber.
            if (status != "REGISTERED") {
                removeNotInternalContactAndContactNumber(contactNumber!!)
            } else {
                contactNumber!!.isZangi = 1
                ZangiEngine.getInstance().storageService.addOrUpdateContactNumber(contactNumber)
            }
        }
    }

    // Detaches the number from internal contacts, deleting contacts that are left without numbers
    private fun removeNotInternalContactAndContactNumber(contactNumber: ContactNumber) {
        // isSynced is set on every linked contact, but storage writes happen only inside the
        // internal branch.
        for (contact in contactNumber.contacts) {
            contact.isSynced = true
            if (contact.isInternal) {
                contact.removeContactNumberObject(contactNumber)
                contactNumber.removeContactObject(contact)
                ZangiEngine.getInstance().storageService.addOrUpdateContactNumber(contactNumber)
                // An internal contact left with zero numbers is deleted. One that still has other
                // numbers is saved instead.
                if (contact.isInternal && contact.contactNumbers.size == 0) {
                    ZangiEngine.getInstance().storageService.deleteContact(contact)
                } else {
                    ZangiEngine.getInstance().storageService.addOrUpdateContact(contact)
                }
            }
        }
        // The id flag is cleared first, and then deleteContactNumberIfNeeded decides whether the
        // number record itself is removed.
        if (contactNumber.isIdNumber) {
            contactNumber.isIdNumber = false
            ZangiEngine.getInstance().storageService.deleteContactNumberIfNeeded(contactNumber)
        }
    }

    fun deleteContactFromServer(deleteArr: List<HashMap<String, Any>>, completition: (Boolean) -> Unit) {
        deleteInternalRequest = DeleteInternalContactRequest(deleteArr)
        deleteInternalRequest?.sendRequestAsync { responseData, error, otherThreadCancel ->
            val data = responseData as? List<HashMap<String, Any>>
            // A null or non-list reply reports false. The error is not inspected.
            if (data == null) {
                completition(false)
            } else {
                deleteContactResponse(data, completition)
            }
        }
    }

    internal fun deleteContactResponse(responseArr: List<HashMap<String, Any>>, completition: (Boolean) -> Unit) {
        for (item in responseArr) {
            val identifire = item["identifier"] as? String
            if (identifire == null) continue
            // The lookup searches deleted contacts, not live ones, by server identifier.
            val internalContact = ZangiEngine.getInstance().storageService.getDeletedContactByIdentifire(identifire)
            // The contact is flagged as deleted before its numbers are handed, together with the
            // contact, to deleteContactNumberIfNeeded.
            internalContact?.isDeletedObject =true
            internalContact?.let {
                for (contactNumber in it.contactNumbers) {
                    ZangiEngine.getInstance().storageService.deleteContactNumberIfNeeded(contactNumber, internalContact)
                }
                ZangiEngine.getInstance().storageService.deleteContact(it)
            }
        }
        // The notification is posted once after the loop, and completion reports true even when no
        // item matched a stored contact.
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONTACT_LIST_CHANGED, Intent())
        completition(true)
    }

    fun deleteNumberFromServer(deleteArr: List<HashMap<String, Any>>, completition: (Boolean) -> Unit) {
        // This shares deleteInternalRequest with deleteContactFromServer, so a later call replaces
        // the held reference.
        deleteInternalRequest = DeleteInternalContactRequest(deleteArr)
        deleteInternalRequest?.sendRequestAsync { responseData, error, otherThreadCancel ->
            val data = responseData as? List<HashMap<String, Any>>
            if (data == null) {
                completition(false)
            } else {
                deleteNumberResponse(data, completition)
            }
        }
    }

    internal fun deleteNumberResponse(responseArr: List<HashMap<String, Any>>, completition: (Boolean) -> Unit) {
        for (item in responseArr) {
            val identifire = item["identifier"] as? String
            val number = item["number"] as? String
            // Items missing an identifier or a number, or whose records are not found locally, are
            // skipped.
            if (identifire == null || number == null) continue
            val contact = ZangiEngine.getInstance().storageService.getContactByIdentifire(identifire)
            val contactNumber = ZangiEngine.getInstance().storageService.getContactNumber(number)
            if (contact == null || contactNumber == null) continue
            // The link is removed on both sides so that neither object still points at the other.
            contactNumber.removeContactObject(contact)
            contact.removeContactNumberObject(contactNumber)
            // Once no contacts remain, including when the list is null, the id flag is cleared
            // before deleteContactNumberIfNeeded is asked.
            if ((contactNumber.contacts?.size ?: 0) == 0) {
                contactNumber.isIdNumber = false
            }
            ZangiEngine.getInstance().storageService.deleteContactNumberIfNeeded(contactNumber)
            ZangiEngine.getInstance().storageService.addOrUpdateContact(contact)
            // The in-memory ContactList is updated as well as storage.
            ContactList.addOrUpdateContact(contact)
        }
        completition(true)
    }

    fun responseDeleteContactsRequest(result: Boolean, extIds: List<String>?, error: Error?) {
        // A success deletes each local contact found by identifier. A failure deletes them only
        // when an error object is present.
        if (result) {
            extIds?.let {
                for (id in it) {
                    ZangiEngine.getInstance().storageService.getContactByIdentifire(id)?.let { contact ->
                        ZangiEngine.getInstance().storageService.deleteContact(contact)
                    }
                }
            }
        } else {
            error?.let { err ->
                extIds?.let {
                    for (id in it) {
                        ZangiEngine.getInstance().storageService.getContactByIdentifire(id)?.let { contact ->
                            ZangiEngine.getInstance().storageService.deleteContact(contact)
                        }
                    }
                }
            }
        }
        // The reload flag is set in every case, even when nothing was deleted.
        ContactsManager.needToReloadData = true
    }

    fun removeDeletedContactsIfExsists(deletedObject: List<Contact>) {
        val contactsId = ArrayList<Long>()
        val extIds = ArrayList<String>()
        for (contact in deletedObject) {
            contactsId.add(contact.contactId)
            // Contacts with an empty identifier are still sent by id but are left out of extIds.
            if (contact.identifire != "") {
                extIds.add(contact.identifire!!)
            }
        }
        // In the background, neither the request nor the local deletes happen.
        if (!RegistrationService.onBackground) {
            sendDeleteContactRequest(contactsId, extIds)
        }
    }

    internal fun responseDiffContactsRequest(responseData: HashMap<String, Any>) {
        // When syncTyme is missing or not a Long, the current stored value is written back
        // unchanged. For example, a stored 500 stays 500.
        lastSyncTime = responseData["syncTyme"] as? Long ?: lastSyncTime
        val contactList = responseData["contacts"] as? List<Map<String, Any?>>
        // A missing or empty contacts list changes nothing, and updates apply only once
        // ContactsManager has started.
        if (contactList != null && contactList.size != 0) {
            if (ContactsManager.isStart) {
                ContactsManager.updateContactsWithArrayStatus(contactList)
                ContactsManager.needToReloadData = true
                ContactsManager.postNotification(NotificationCenter.NotificationType.CONTACT_CHANGED, Intent())
            }
        }
    }

    // Always read from the stored configuration; the cached value is refreshed on each read
    var lastSyncTime: Long
        get() {
            // When nothing is stored yet, 0 is returned.
            _lastSyncTime = ZangiEngine.getInstance().configurationService.getLong(Constants.SYNC_CONTACT, 0L)
            return _lastSyncTime!!
        }
        set(value) {
            ZangiEngine.getInstance().configurationService.putLong(Constants.SYNC_CONTACT, value, true)
            _lastSyncTime = value
        }
}
