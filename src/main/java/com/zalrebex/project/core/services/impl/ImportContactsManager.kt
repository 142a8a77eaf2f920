/*
 * Copies the device's contacts into local storage once, then uploads them to the server and
 * applies what the server sends back. startLoadContactsFromNativeContactList fills storage and
 * sets the persisted SYNC_DONE flag. importContactToServer turns the stored contacts into maps
 * with convertContactsToDict and sends them, or only requests the server's list when sending is
 * disabled. responseImportRequest and getMyContactsResponse take the response maps, mark the
 * import done, then sync or start ContactsManagerChanges. The importingContacts and
 * importingToServer flags stop overlapping runs, while the persisted flags live in
 * configurationService with cached copies in fields.
 */
package com.zalrebex.project.core.services.impl

import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.dataaccess.DBLoader
import com.zalrebex.project.core.managers.ContactsManagerChanges
import com.zalrebex.project.core.managers.ContactsManagerDB
import com.zalrebex.project.core.managers.ContactsManagerRequests
import com.zalrebex.project.core.managers.ContactsManagerSync
import com.zalrebex.project.core.managers.ContactsNativeManager
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log

private val TAG = "ImportContactsManager"

object ImportContactsManager {
    /**
     * Lock used only by importContactToServer; startLoadContactsFromNativeContactList locks on the
     * object itself, so the two paths do not block each other.
     */
    private var syncImportContactToServerObj = Any()
    /**
     * Checked without a lock as a fast exit, then checked again inside the synchronized block
     * before an import starts.
     */
    var importingContacts = false
    private var _isContactsImported = false
    private var _isImportedToServer = false
    /**
     * Set when an upload or request starts and cleared by each response handler, by cancelRequests
     * or by an early exit; while it is true, importContactToServer returns at once.
     */
    private var importingToServer = false

    fun cancelRequests() {
        // Only resets the flag so the next importContactToServer can run; it does nothing to a
        // request already sent.
        importingToServer = false
    }

    fun convertContactsToDict(array: List<Contact>): ArrayList<HashMap<String, Any>> {
        val result = ArrayList<HashMap<String, Any>>()
        for (contact in array) {
            val numberArray: MutableList<HashMap<String, Any>> = ArrayList()
            for (contactNumber in contact.contactNumbers) {
                // Elements that are not ContactNumber become null, which gives the defaults label
                // "mobile", number "" and email "".
                val number: ContactNumber? = if (contactNumber is ContactNumber) contactNumber else null
                val dictionary = HashMap<String, Any>()
                dictionary["label"] = if (number?.label != null) number.label!! else "mobile"
                dictionary["number"] = if (number?.fullNumber != null) number.fullNumber!! else ""
                dictionary["email"] = if (number?.email != null) number.email!! else ""
                numberArray.add(dictionary)
            }
            // A contact without numbers is still sent with one empty entry
            if (numberArray.isEmpty()) {
                // This filler entry has no "email" key, unlike the entries built from real
                // numbers.
                val dictionary = HashMap<String, Any>()
                dictionary["label"] = ""
                dictionary["number"] = ""
                numberArray.add(dictionary)
            }
            val dictionary = HashMap<String, Any>()
            dictionary["firstName"] = if (contact.firstName != null) contact.firstName!! else ""
            dictionary["lastName"] = if (contact.lastName != null) contact.lastName!! else ""
            dictionary["extId"] = if (contact.identifire != null) contact.identifire!! else ""
            // A null date becomes the Int 0, not a Long, so the map values for this key can differ
            // in type.
            dictionary["modifiedDate"] = if (contact.modificationDate != null) contact.modificationDate!! else 0
            dictionary["numbers"] = numberArray
            result.add(dictionary)
        }

        return result
    }

    /**
     * A null map logs an error and clears the in-progress flag without marking the import done.
     */
    fun getMyContactsResponse(responseArray: HashMap<String, HashMap<String, Any>>?) {
        if (responseArray == null) {
            Log.e(TAG, "Import Array is NULLLL -----------------------------------------------------------------------------")
            importingToServer = false
            return
        }

        if (Constants.IS_DEBUG) {
            for ((key, value) in responseArray) {
                Log.i(TAG, "$key = $value \n")
            }
        }
        // Persisted before the merge, so a later responseImportRequest finds isImportedToServer()
        // true and skips updateContactsWithArrayStatus.
        setImportedToServer(true)
        val contactsManager = ContactsManager
        contactsManager.mergeServerContacts(responseArray)
        contactsManager.addInternalContacts(responseArray)

        val changes = ContactsManagerChanges
        // If the change manager is already running, one sync is run; otherwise it is started
        // instead.
        if (changes.isStartContactChangesManager) {
            ContactsManagerSync.syncContact()
        } else {
            changes.start()
        }

        importingToServer = false
    }

    fun importContactToServer() {
        synchronized(syncImportContactToServerObj) {
            if (importingToServer) {
                Log.i(TAG, "Import to server allready in progress")
                return
            }

            Log.i(TAG, "Import contacts to server start")
            importingToServer = true
            if (!Constants.IS_CONTACTS_SEND_TO_SERVER) {
                // No upload happens here; the flag stays true only if the request call returns
                // true.
                importingToServer = ContactsManagerRequests.getMyContactsFromServerRequest()
                return
            }

            val list = ZangiEngine.getInstance().storageService.getContactsList()
            // With nothing stored, no request is sent, and the change manager is started and
            // contacts loaded only if it was not already running.
            if (list.isEmpty()) {
                importingToServer = false
                val changes = ContactsManagerChanges
                if (!changes.isStartContactChangesManager) {
                    changes.start()
                    ContactsManager.loadOrInportContacts()
                }
                return
            }

            val array = convertContactsToDict(list)
            if (!RegistrationService.onBackground) {
                ContactsManagerRequests.sendImportContactsRequest(array)
            } else {
                // In the background nothing is sent and the flag is cleared, so a later call can
                // try again.
                importingToServer = false
            }
        }
    }

    fun isContactsImported(): Boolean {
        // Reads the stored value on every call; the field only caches the last value read.
        _isContactsImported = ZangiEngine.getInstance().configurationService.getBoolean(Constants.SYNC_DONE, false)
        return _isContactsImported
    }

    fun isImportedToServer(): Boolean {
        _isImportedToServer = ZangiEngine.getInstance().configurationService.getBoolean(Constants.IS_IMPORTED_TO_SERVER, false)
        return _isImportedToServer
    }

    fun responseImportRequest(response: HashMap<String, Any>?) {
        if (response != null) {
            // Any List passes this cast because element types are not checked at runtime; a
            // missing or non-list "contacts" gives null.
            val arrayContact = response["contacts"] as? List<Map<String, Any?>>
            if (arrayContact != null) {
                val contactsManager = ContactsManager
                // Statuses are applied only once: while ContactsManager is started and the import
                // is not yet flagged.
                if (contactsManager.isStart && !isImportedToServer()) {
                    Log.i(TAG, "start  updateContactsWithArrayStatus -----------------------------------------------------------")
                    contactsManager.updateContactsWithArrayStatus(arrayContact)
                    setImportedToServer(true)
                } else {
                    Log.e(TAG, "faild to import contact from server, or stoped or is imported to server")
                }

                // If "syncTyme" is absent or not a Long, for example an Int, the previous
                // lastSyncTime is kept.
                ContactsManagerRequests.lastSyncTime = response.get("syncTyme") as? Long ?: ContactsManagerRequests.lastSyncTime
            } else {
                Log.e(TAG, "faild to import contact from server, contact field empty")
            }
        }

        // Also runs for a null response, so syncing still starts after a failed import.
        val changes = ContactsManagerChanges
        if (changes.isStartContactChangesManager) {
            ContactsManagerSync.syncContact()
        } else {
            changes.start()
        }

        importingToServer = false
    }

    fun setContactsImported(contactsImported: Boolean) {
        ZangiEngine.getInstance().configurationService.putBoolean(Constants.SYNC_DONE, contactsImported, true)
        _isContactsImported = contactsImported
    }

    fun setImportedToServer(importedToServer: Boolean) {
        ZangiEngine.getInstance().configurationService.putBoolean(Constants.IS_IMPORTED_TO_SERVER, importedToServer, true)
        _isImportedToServer = importedToServer
    }

    /**
     * Returns false when auto login is off, the import is done or an import is running; it returns
     * true even if the recheck under the lock finds the work already done.
     */
    fun startLoadContactsFromNativeContactList(): Boolean {
        if (!ContactsManager.autoLogin) return false

        if (isContactsImported()) return false

        if (importingContacts) return false

        synchronized(this) {
            if (!importingContacts && !isContactsImported()) {
                Log.i(TAG, "Import contacts start")
                importingContacts = true
                val instance = ZangiEngine.getInstance()
                // Storage is wiped first, so the native list fully replaces any earlier contacts.
                instance.storageService.removeAllContacts()
                for (conatctProxy in ContactsNativeManager.getAllContactsFromCNStore()) {
                    val contactProxy = ContactsManagerDB.addContactToDB(conatctProxy, null)
                    // When contacts are not sent to the server, they are marked synced right away.
                    contactProxy.isSynced = !Constants.IS_CONTACTS_SEND_TO_SERVER
                    for (phoneObj in conatctProxy.contactNumbers) {
                        // This break only stops adding numbers to the current contact; that
                        // contact is still saved and the loop moves on to the next one.
                        if (!ContactsManager.autoLogin) break
                        val contactNumberModel: ContactNumber = ContactsManagerDB.createContactNumber(phoneObj, contactProxy)
                        contactProxy.addContactNumberObject(contactNumberModel)
                        contactNumberModel.addContactObject(contactProxy)
                        ZangiEngine.getInstance().storageService.addOrUpdateContactNumber(contactNumberModel)
                    }
                    ZangiEngine.getInstance().storageService.addOrUpdateContact(contactProxy)
                }
                // The cache is cleared and the done flag set only after every contact is written,
                // and the database is reloaded last.
                ZangiEngine.getInstance().storageService.clearContactsCache()
                importingContacts = false
                setContactsImported(true)
                DBLoader.loadDb()
            }
        }

        return true
    }
}
