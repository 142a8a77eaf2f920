/*
 * Keeps the local contact store in step with the device address book and the server. It gates all
 * work on a stored login flag and on contacts permission, imports native contacts, pushes them to
 * the server, and applies server replies that mark numbers as registered, attach profiles and
 * avatars, or link extra numbers to a contact. start and loadOrInportContacts call each other, and
 * isStart is the flag that lets the second call get past the start step; stop clears it and
 * cancels requests, so a status update already running breaks off. Server results are written to
 * storageService, then needToReloadData is raised and a NotificationCenter event tells listeners
 * to refresh. The two paths that walk bulk server data share one lock.
 */
package com.zalrebex.project.core.services.impl

import android.content.Context
import android.content.Intent
import android.widget.Toast
import com.zalrebex.project.R
import com.zalrebex.project.MainApplication
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.Requests.CheckNumbersRequest
import com.zalrebex.project.core.dataaccess.DBLoader
import com.zalrebex.project.core.dataaccess.dao.ContactNumberDao
import com.zalrebex.project.core.managers.AvatarManager
import com.zalrebex.project.core.managers.ContactAvatarManager
import com.zalrebex.project.core.managers.ContactsManagerChanges
import com.zalrebex.project.core.managers.ContactsManagerDB
import com.zalrebex.project.core.managers.ContactsManagerRequests
import com.zalrebex.project.core.managers.ContactsManagerSync
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.contact.Profile
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.core.utils.CheckNumbersResponse
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.NotificationCenter.NotificationType
import com.zalrebex.project.core.utils.ProfileResponse
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.utils.contactThread
import com.zalrebex.project.core.utils.mainThread

private val TAG = "ContactsManager"

/**
 * A Kotlin object, so the state below is one process-wide instance shared by every caller and
 * thread that reaches it.
 */
object ContactsManager {
    @JvmField
    var LINE_STRING = '-'
    /**
     * Space that getAndChangeNumberIfNeeded puts after the two-digit prefix and
     * getAndReChangeNumberIfNeeded removes again.
     */
    @JvmField
    var SPACE_STRING = ' '
    /**
     * True between a successful start and stop. loadOrInportContacts and importContacts check it,
     * and updateContactsWithArrayStatus checks it on every server entry, so a stop ends that loop
     * early.
     */
    var isStart: Boolean = false
    /**
     * Lock shared by mergeServerContacts and updateContactsWithArrayStatus, so the two never write
     * server results to storage at the same time.
     */
    private val syncUpdateObject = Any()
    /**
     * Raised after each batch of storage writes in this object; nothing shown here sets it back to
     * false.
     */
    var needToReloadData: Boolean = false
    /**
     * Maps a dash-free contact hash to the stored contact. mergeServerContacts fills it and never
     * clears it, so entries from earlier calls stay.
     */
    private var contactCachWithHash: HashMap<String, Contact> = HashMap()
    /**
     * Prefixes that isDummyNumber accepts, with or without a leading plus.
     */
    val validatedNumbers = arrayOf("87", "10")

    /**
     * Thin wrapper, so every event in this object is posted through NotificationCenter the same
     * way.
     */
    fun postNotification(type: NotificationType, obj: Any?) {
        NotificationCenter.postNotificationName(type, obj)
    }

    /**
     * Entry point for a contact load, and nothing runs without the login flag. If the manager has
     * not started, start() runs instead and calls back here once isStart is true. Without contacts
     * permission while contacts go to the server, all local contact data is reset and the manager
     * stops. Otherwise the work moves to contactThread. A first run imports native contacts. A
     * later run sends them to the server if that has not happened yet; if it has, it syncs
     * changes, starting the change watcher on first use.
     */
    fun loadOrInportContacts() {
        if (!autoLogin) {
            return
        }

        if (!isStart) {
            start()
            return
        }

        // Reading isAccessContactsWithAB also stores the current permission and may start a change
        // scan, so this check has a side effect.
        if (!isAccessContactsWithAB && Constants.IS_CONTACTS_SEND_TO_SERVER) {
            Log.i(TAG, "Not have access ---------------")
            resetSettings()
            stop()
            notifyFinishWork()
            return
        }

        if (ImportContactsManager.isContactsImported()) {
            contactThread {
                if (!ImportContactsManager.isImportedToServer()) {
                    ImportContactsManager.importContactToServer()
                } else {
                    if (ContactsManagerChanges.isStartContactChangesManager) {
                        ContactsManagerSync.syncContact()
                    } else {
                        ContactsManagerChanges.start()
                    }
                }
                // CONTACT_CHANGED is posted after every one of the three branches above.
                ContactsManager.notifyFinishWork()
            }
        } else {
            contactThread {
                importContacts()
            }
        }
    }

    /**
     * Posts CONTACT_CHANGED with no payload; used on the stop path and after server work.
     */
    private fun notifyFinishWork() {
        postNotification(NotificationType.CONTACT_CHANGED, null)
    }

    /**
     * Does nothing if already started or if the login flag is off. isStart is set before the
     * permission check and cleared again when access is denied while contacts go to the server;
     * listeners get CONTACT_ACCESS_DENIED or CONTACT_ACCESS_ALLOW either way. Only when the flag
     * stays true does it call loadOrInportContacts, which then passes its own start check because
     * the flag is already set.
     */
    fun start() {
        if (!isStart) {
            if (autoLogin == false) {
                return
            }

            Log.i(TAG, "Contacts manager start ---------------")
            isStart = true
            if (ZangiPermissionUtils.hasPermission(MainApplication.mainContext, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_CONTACTS, true, null) == false && Constants.IS_CONTACTS_SEND_TO_SERVER) {
                isStart = false
                postNotification(NotificationType.CONTACT_ACCESS_DENIED, null)
            } else {
                isStart = true
                postNotification(NotificationType.CONTACT_ACCESS_ALLOW, null)
            }

            if (isStart) {
                loadOrInportContacts()
            }
        }
    }

    /**
     * Clears isStart and cancels pending contact requests; a second call does nothing.
     * updateContactsWithArrayStatus reads the flag on each entry, so a stop during an update ends
     * that loop at the next entry.
     */
    fun stop() {
        if (isStart) {
            isStart = false
            ContactsManagerRequests.cancelRequests()
            Log.i(TAG, "Contacts manager stop ---------------")
        }
    }

    /**
     * Runs after a successful native import: it raises the reload flag and posts
     * CONTACT_FINISH_IMPORT before the import is marked done or sent to the server.
     */
    private fun finishImport() {
        commit()
        needToReloadData = true
        postNotification(NotificationType.CONTACT_FINISH_IMPORT, null)
    }

    /**
     * Reads the stored "continue" flag on each access, defaulting to false, so every entry point
     * stops while it is missing.
     */
    val autoLogin: Boolean
        get() {
            return ZangiEngine.getInstance().configurationService.getBoolean("continue", false)
        }

    /**
     * This getter has a side effect. It compares the live permission with the persisted
     * lastContactPermission. When they differ, it stores the new value and, if contacts were
     * already imported, runs ContactsManagerChanges.onContactChanged. Example: access was revoked
     * since the last check, so the stored value is true and the live one false; false is saved and
     * one change scan runs. The next read sees no difference and does nothing.
     */
    val isAccessContactsWithAB: Boolean
        get() {
            val hasPermission = ZangiPermissionUtils.hasPermission(MainApplication.mainContext, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_CONTACTS, true, null)
            if (hasPermission != lastContactPermission) {
                lastContactPermission = hasPermission
                if (ImportContactsManager.isContactsImported()) {
                    Log.i(TAG, "contactPermission -> contactChanged start")
                    ContactsManagerChanges.onContactChanged()
                    Log.i(TAG, "contactPermission -> contactChanged end")
                }
            }
            return hasPermission
        }

    /**
     * Loads the device address book; on failure nothing else happens. On success the finish event
     * is posted first. The import is then marked done and sent to the server only if the manager
     * is still started, so a stop during the load leaves the imported flag unset and the next load
     * imports again.
     */
    fun importContacts() {
        val importResult = ImportContactsManager.startLoadContactsFromNativeContactList()
        if (importResult) {
            finishImport()
            if (isStart) {
                ImportContactsManager.setContactsImported(true)
                ImportContactsManager.importContactToServer()
            } else {
                Log.e(TAG, "Import contacts stop with faild contacts never load from native contacts")
            }
        }
    }

    /**
     * A contact with no identifier, or an empty one, has nothing to fetch, so it is saved as
     * already downloaded. Otherwise it is saved as not downloaded before the request. The callback
     * looks the contact up again by hash so it updates the stored copy, and the found copy gets
     * the flag set even when the download fails. If the lookup finds nothing, the passed contact,
     * still flagged false, is saved. Only a success posts CONTACT_LIST_CHANGED.
     */
    private fun downloadContactAvatar(contact: Contact) {
        val hash: String = contact.identifire ?: ""
        if (hash == "") {
            contact.isDownloadedAvatarFromServer = true
            ZangiEngine.getInstance().storageService.addOrUpdateContact(contact)
        } else {
            contact.isDownloadedAvatarFromServer = false
            ZangiEngine.getInstance().storageService.addOrUpdateContact(contact)
            ContactAvatarManager.downloadContactAvatar(hash) { onSuccess:Boolean ->
                val contactByHash = ZangiEngine.getInstance().storageService.getContactByIdentifire(hash)
                contactByHash?.isDownloadedAvatarFromServer = true
                ZangiEngine.getInstance().storageService.addOrUpdateContact(contactByHash ?: contact)
                if (onSuccess) {
                    val intent = Intent()
                    postNotification(NotificationType.CONTACT_LIST_CHANGED, intent)
                }
            }
        }
    }

    /**
     * Runs block and returns true at once when contacts are not sent to the server. Otherwise it
     * checks the contacts permission and then the storage-contacts permission. The return value
     * comes from the direct hasPermission results and is true only when both report granted, in
     * which case block runs from the second step. The callbacks also run block when access is
     * granted through them.
     */
    fun askContactPermissionIfNeeded(context: Context, helpVisibility: Boolean, block: (() -> Unit)? = null): Boolean {
        if (Constants.IS_CONTACTS_SEND_TO_SERVER == false) {
            block?.invoke()
            return true
        }

        var isAccess = false
        // Permission 1006 is checked first, 1010 only after it was granted
        val hasPermission = ZangiPermissionUtils.hasPermission(context, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_CONTACTS, helpVisibility) { _, _isAccess ->
            if (_isAccess && ZangiPermissionUtils.hasPermission(context, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE_CONTACTS, helpVisibility) { _, _isAccess1 ->
                    if (_isAccess1) {
                        isAccess = true
                        block?.invoke()
                    }
                }) {
                isAccess = true
                block?.invoke()
            }
        }
        // Whatever the callbacks set before this point is replaced by the direct result of the
        // contacts check.
        isAccess = hasPermission

        if (isAccess) {
            isAccess = ZangiPermissionUtils.hasPermission(context, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE_CONTACTS, helpVisibility) { _, _isAccess ->
                if (_isAccess) {
                    block?.invoke()
                } else {
                    isAccess = false
                }
            }
            if (isAccess) {
                block?.invoke()
            }
        }

        return isAccess
    }

    /**
     * Same flow as the overload above, but it always checks against MainApplication.mainContext
     * instead of a context passed in by the caller.
     */
    fun askContactPermissionIfNeeded(helpVisibility: Boolean, block: (() -> Unit)? = null): Boolean {
        if (Constants.IS_CONTACTS_SEND_TO_SERVER == false) {
            block?.invoke()
            return true
        }

        var isAccess = false
        val hasPermission = ZangiPermissionUtils.hasPermission(MainApplication.mainContext, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_CONTACTS, helpVisibility) { _, _isAccess ->
            if (_isAccess && ZangiPermissionUtils.hasPermission(MainApplication.mainContext, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE_CONTACTS, helpVisibility) { _, _isAccess1 ->
                    if (_isAccess1) {
                        isAccess = true
                        block?.invoke()
                    }
                }) {
                isAccess = true
                block?.invoke()
            }
        }
        isAccess = hasPermission

        if (isAccess) {
            isAccess = ZangiPermissionUtils.hasPermission(MainApplication.mainContext, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE_CONTACTS, helpVisibility) { _, _isAccess ->
                if (_isAccess) {
                    block?.invoke()
                } else {
                    isAccess = false
                }
            }
            if (isAccess) {
                block?.invoke()
            }
        }

        return isAccess
    }

    /**
     * Last contacts permission seen by isAccessContactsWithAB. It is persisted under
     * "is_contact_permission", so a change made while the app was not running is still detected;
     * it reads false when never stored.
     */
    var lastContactPermission: Boolean
        get() {
            return ZangiEngine.getInstance().configurationService.getBoolean("is_contact_permission", false)
        }
        set(value) {
            ZangiEngine.getInstance().configurationService.putBoolean("is_contact_permission", value, true)
        }

    /**
     * Adds the contacts the server reports as internal. Entries with an empty key are logged and
     * skipped, and only an explicit internal=false skips a contact, so a missing or non-Boolean
     * flag counts as internal. Each created contact gets a number built from its key, is saved,
     * and has its avatar fetched. One CONTACT_LIST_CHANGED is posted after the loop, and only if
     * at least one contact was created.
     */
    fun addInternalContacts(serverContacts: HashMap<String, HashMap<String, Any>>) {
        var needNotifyChanges: Boolean = false
        for ((hashKey, contactDict) in serverContacts) {
            if (hashKey == "") {
                Log.i(TAG, "ct -> $contactDict")
                continue
            }
            val isInternal = contactDict["internal"] as? Boolean
            if (isInternal != null && isInternal == false) {
                continue
            }
            val newContact = ContactsManagerDB.createContact(contactDict)
            if (newContact != null) {
                ContactsManagerDB.createContactNumber(hashKey, newContact)
                ZangiEngine.getInstance().storageService.addOrUpdateContact(newContact)
                downloadContactAvatar(newContact)
                needNotifyChanges = true
            }
        }
        if (needNotifyChanges == true) {
            commit()
            needToReloadData = true
            val intent = Intent()
            postNotification(NotificationType.CONTACT_LIST_CHANGED, intent)
        }
    }

    /**
     * Applies check results to stored numbers and skips unregistered entries. A registered entry
     * with no stored match makes the method return, so entries after it in the list are not
     * applied. The stored number is formatted with the isZangi value it had before this update,
     * because isZangi is changed only on the line after.
     */
    fun changeNotInternalNumbersAndEmailsStatuses(response: CheckNumbersResponse) {
        for (element in response.numbers) {
            if (element.registered == false) {
                continue
            }
            val numberFromDb = ZangiEngine.getInstance().storageService.getContactNumber(element.fullNumber, element.email) ?: return
            numberFromDb.email = element.email
            numberFromDb.fullNumber = element.fullNumber
            if (element.fullNumber != null && element.fullNumber != "") {
                numberFromDb.number = getNumberWithPlusIfNeeded(element.fullNumber, numberFromDb.isZangi == 1)
            }
            // Unregistered entries were skipped above, so this always sets 1 here.
            numberFromDb.isZangi = if (element.registered) 1 else 0
            if (element.profileInfo != null && element.registered == true) {
                createContactNumberProfile(numberFromDb, element.profileInfo, null)
            }
            ZangiEngine.getInstance().storageService.addOrUpdateContactNumber(numberFromDb)
        }
    }

    /**
     * Sends every non-empty full number and email of the contact to the server in one async
     * request. With neither, it returns without calling completition, and a null response also
     * leaves completition uncalled. Stored numbers are updated before completition receives the
     * parsed response.
     */
    fun checkContactNumbersForZangi(contact: Contact, completition: ((CheckNumbersResponse) -> Unit)? = null) {
        val fullNumbers = getFullNumbersFromContactsNumber(contact.contactNumbers)
        val emails = getEmailsFromContactNumbers(contact.contactNumbers)
        if (fullNumbers.isEmpty() && emails.isEmpty()) {
            return
        }

        val checkRequest = CheckNumbersRequest(fullNumbers, emails)
        checkRequest.sendRequestAsync { response, _, _ ->
            if (response != null) {
                val checkResponse = CheckNumbersResponse(response as? List<HashMap<String, Any>>)
                changeNotInternalNumbersAndEmailsStatuses(checkResponse)
                completition?.invoke(checkResponse)
            }
        }
    }

    /**
     * A null list gives an empty list; null and empty fullNumber values are dropped and the order
     * is kept.
     */
    fun getFullNumbersFromContactsNumber(arrOfContactNumbers: List<ContactNumber>?): List<String> {
        val arr: MutableList<String> = mutableListOf()
        if (arrOfContactNumbers == null) return arr
        for (element in arrOfContactNumbers) {
            if (element.fullNumber != null && element.fullNumber != "") {
                arr.add(element.fullNumber!!)
            }
        }
        return arr
    }

    /**
     * Same filtering as getFullNumbersFromContactsNumber, applied to email.
     */
    fun getEmailsFromContactNumbers(arrOfContactNumbers: List<ContactNumber>?): List<String> {
        val arr: MutableList<String> = mutableListOf()
        if (arrOfContactNumbers == null) return arr
        for (element in arrOfContactNumbers) {
            if (element.email != null && element.email != "") {
                arr.add(element.email!!)
            }
        }
        return arr
    }

    /**
     * Looks up by email alone and returns the first contact linked to that number record, or null.
     */
    fun getContactByEmail(email: String?): Contact? {
        val contactNumber = ZangiEngine.getInstance().storageService.getContactNumber(null, email)
        return contactNumber?.firstContact
    }

    /**
     * Every plus sign is removed before the lookup, so "+123" is searched as "123". A null number
     * or no match gives null.
     */
    fun getContactByNumber(number: String?): Contact? {
        if (number == null) {
            return null
        }
        val numberWithoutPlus = if (number.startsWith("+")) number.replace("+", "") else number
        val contactNumber = ZangiEngine.getInstance().storageService.getContactNumber(numberWithoutPlus, null)
        return contactNumber?.firstContact
    }

    /**
     * Links server-side hashes to existing contacts while holding the shared lock. First it fills
     * contactCachWithHash from every stored contact, keyed by its internal hash with all dashes
     * removed, so "ab-cd" is keyed as "abcd". Then the "hashKey" field of each non-internal server
     * entry with a non-empty key is cleaned the same way and looked up. A hit with an identifier
     * saves the entry key as a number on that contact without a per-number event, and one
     * CONTACT_LIST_CHANGED follows at the end.
     */
    fun mergeServerContacts(serverContacts: HashMap<String, HashMap<String, Any>>) {
        synchronized(syncUpdateObject) {
            val contactsArrr = ZangiEngine.getInstance().storageService.getContactsList()
            for (contact in contactsArrr) {
                var hex = ContactsManagerSync.getInternalContactHash(contact)
                if (hex.contains("-")) {
                    hex = hex.replace("-", "")
                }
                if (Constants.IS_DEBUG) {
                    Log.i(TAG, contact.firstName + " hashValue = " + hex)
                }
                if (hex != "") {
                    contactCachWithHash.put(hex, contact)
                }
            }

            var needUpdateTableData = false
            for ((hashKey, contactDict) in serverContacts) {
                if (hashKey == "") {
                    Log.i(TAG, "ct -> $contactDict")
                    continue
                }
                val isInternal = contactDict["internal"] as? Boolean
                // Only an explicit true skips here, the opposite test to addInternalContacts, so
                // entries without the flag are handled by both.
                if (isInternal == true) {
                    continue
                }
                var hashedKeyForContactDict = contactDict["hashKey"] as? String
                if (hashedKeyForContactDict != null && hashedKeyForContactDict.contains("-")) {
                    hashedKeyForContactDict = hashedKeyForContactDict.replace("-", "")
                }
                if (hashedKeyForContactDict != null) {
                    val existingContact = contactCachWithHash[hashedKeyForContactDict]
                    if (existingContact?.identifire != null) {
                        // Defaults to true for a number the contact does not have yet; a number
                        // already on the contact, matched by full number, keeps its current
                        // isIdNumber value.
                        var isIdnumber: Boolean = true
                        val contactNumber: ContactNumber? = existingContact.contactNumbers.find { it.fullNumber == hashKey }
                        if (contactNumber != null) {
                            isIdnumber = contactNumber.isIdNumber
                        }
                        saveIdNumberToDb(existingContact.identifire ?: "", hashKey, isIdnumber, false)
                        needUpdateTableData = true
                    }
                }
            }

            if (needUpdateTableData == true) {
                commit()
                needToReloadData = true
                val intent = Intent()
                postNotification(NotificationType.CONTACT_LIST_CHANGED, intent)
            }
        }
    }

    /**
     * A null number gives false rather than a match.
     */
    fun isNumberStartWithGivenKey(number: String?, key: String): Boolean {
        return number?.startsWith(key) ?: false
    }

    /**
     * A code containing a dash counts as formatted and is not used as a dialing code by the two
     * helpers below.
     */
    private fun isFormatNumber(number: String?): Boolean {
        return number?.contains("-") ?: false
    }

    /**
     * True when the number starts with any listed prefix, bare or after a plus: "871" and "+101"
     * match, "5587" does not. Null gives false.
     */
    fun isDummyNumber(number: String?): Boolean {
        if (number == null) {
            return false
        }
        for (prefix in validatedNumbers) {
            if (number.startsWith(prefix) || number.startsWith("+$prefix")) {
                return true
            }
        }
        return false
    }

    /**
     * Null or empty gives false. Any listed symbol gives true, and so does any ASCII letter
     * through the regex. Dash, space and digits are not in the set, so "123-45 6" gives false,
     * while "+123" gives true because of the plus.
     */
    fun isNumberContainsLetterOrSpecialCharacter(number: String?): Boolean {
        if (number == null || number.length == 0) {
            return false
        }
        val specialCharacters = "!@#$%&*()'+,./:;<=>?[]^_`{|}\u00f7\u20ac"
        for (i in 0 until specialCharacters.length) {
            if (number.contains(specialCharacters[i])) {
                return true
            }
        }
        return Regex(".*[a-zA-Z].*").matches(number)
    }

    /**
     * Undoes getAndChangeNumberIfNeeded. Only for numbers starting with "10" while contacts are
     * not sent to the server, every dash and space is removed, so "10 1234-5678" becomes
     * "1012345678"; anything else is returned as given.
     */
    fun getAndReChangeNumberIfNeeded(number: String?): String? {
        if (isNumberStartWithGivenKey(number, "10") && !Constants.IS_CONTACTS_SEND_TO_SERVER) {
            return number?.replace(LINE_STRING.toString(), "")?.replace(SPACE_STRING.toString(), "")
        }
        return number
    }

    /**
     * Formats a "10"-prefixed number for display under the same condition. Old separators are
     * stripped first so they are not doubled. The insert positions come from a range built once
     * from the length after the space, so they do not follow the growing string. Example:
     * "1012345678901" becomes "10 12345678901", the range yields 7 and 12, and the result is "10
     * 1234-5678-901".
     */
    fun getAndChangeNumberIfNeeded(number: String?): String? {
        var num = number;
        if (isNumberStartWithGivenKey(number, "10") && !Constants.IS_CONTACTS_SEND_TO_SERVER) {
            var tmpNumber = StringBuilder(getAndReChangeNumberIfNeeded(number) ?: "")
            // A space after the two-digit prefix, then a dash every five characters
            if (tmpNumber.length > 2) {
                tmpNumber.insert(2, SPACE_STRING)
                if (tmpNumber.length > 7) {
                    for (i in (7 until tmpNumber.length).step(5)) {
                        if (tmpNumber.length >= i) {
                            tmpNumber.insert(i, LINE_STRING)
                        } else {
                            break
                        }
                    }
                }
            }
            num = tmpNumber.toString()
        }
        return num
    }

    /**
     * A null number gives "". The number is left without a plus only when contacts are not sent to
     * the server, isZangi is true and the number has a dummy prefix; every other case goes through
     * numberWithPlus.
     */
    fun getNumberWithPlusIfNeeded(number: String?, isZangi: Boolean, zipcodeIp: String? = null): String {
        if (number == null) {
            return ""
        }
        return if (!Constants.IS_CONTACTS_SEND_TO_SERVER && isZangi && isDummyNumber(number)) {
            numberWithOutPlus(number, zipcodeIp)
        } else {
            numberWithPlus(number, zipcodeIp)
        }
    }

    /**
     * With a usable code, meaning non-null and without a dash, the number is converted by getE164
     * with that code; otherwise getNumberFromJidWithoutPlus derives it from the number alone.
     */
    private fun numberWithOutPlus(number: String, code: String? = null): String {
        val e164: String
        if (code != null && !isFormatNumber(code)) {
            e164 = ZangiEngineUtils.getE164(number, code, false)
        } else {
            e164 = ZangiEngineUtils.getNumberFromJidWithoutPlus(number)
        }
        return e164
    }

    /**
     * Same choice as numberWithOutPlus; only the fallback differs, using getNumberFromJidWithPlus.
     */
    private fun numberWithPlus(number: String, code: String? = null): String {
        val e164: String
        if (code != null && !isFormatNumber(code)) {
            e164 = ZangiEngineUtils.getE164(number, code, false)
        } else {
            e164 = ZangiEngineUtils.getNumberFromJidWithPlus(number)
        }
        return e164
    }

    /**
     * Validates, normalizes and sends numbers to be linked to an existing contact. A null
     * identifier, empty list, unknown contact or number that normalizes to empty calls
     * completition(false) and shows an invalid-number toast, and one such number aborts the whole
     * request. Each number is converted with the device zip code, the raw input is kept when the
     * conversion returns null, and plus signs are removed. Inside the loop _fullNumber is the loop
     * variable; after it, the name means the parameter again, which is passed on as the previous
     * number to replace.
     */
    fun createIdNumberAndSendServer(identifier: String?, numbers: List<String>, _fullNumber: String?, completition: (Boolean) -> Unit) {
        if (identifier == null) {
            Log.e(TAG, "can't add id Number, identifire is null")
            completition(false)
            Toast.makeText(MainApplication.mainContext, R.string.invalid_number, Toast.LENGTH_LONG).show()
            return
        }
        if (numbers.isEmpty()) {
            Log.e(TAG, "can't add id Number, number is null")
            completition(false)
            Toast.makeText(MainApplication.mainContext, R.string.invalid_number, Toast.LENGTH_LONG).show()
            return
        }

        val contact = ZangiEngine.getInstance().storageService.getContactByIdentifire(identifier)
        if (contact == null) {
            Log.e(TAG, "can't add id Number, contact is null")
            completition(false)
            Toast.makeText(MainApplication.mainContext, R.string.invalid_number, Toast.LENGTH_LONG).show()
            return
        }

        var fullNumbersArr = mutableListOf<String>()
        for (_fullNumber in numbers) {
            var fullNumber = ZangiEngineUtils.getE164WithoutPlus(_fullNumber, ZangiEngineUtils.getZipCode(), false)
            if (fullNumber == null) {
                fullNumber = _fullNumber
            }

            if (fullNumber == "") {
                Log.e(TAG, "can't add id Number, fullNumber is null")
                completition(false)
                Toast.makeText(MainApplication.mainContext, R.string.invalid_number, Toast.LENGTH_LONG).show()
                return
            }
            if (fullNumber.startsWith("+")) {
                // replace removes every plus, not only a leading one.
                fullNumber = fullNumber.replace("+", "")
            }
            fullNumbersArr.add(fullNumber)
        }

        sendUpdateContactRequest(contact, fullNumbersArr, _fullNumber, completition)
    }

    /**
     * Same checks as createIdNumberAndSendServer, except that a number that cannot be converted
     * fails the whole call instead of falling back to the raw input. No previous number is passed
     * on, so nothing is removed locally after a success.
     */
    fun deleteIdNumberAndSendServer(identifier: String?, numbers: List<String>, completition: (Boolean) -> Unit) {
        if (identifier == null) {
            Log.e(TAG, "can't add id Number, identifire is null")
            completition(false)
            Toast.makeText(MainApplication.mainContext, R.string.invalid_number, Toast.LENGTH_LONG).show()
            return
        }
        if (numbers.size == 0) {
            Log.e(TAG, "can't add id Number, number is null")
            completition(false)
            Toast.makeText(MainApplication.mainContext, R.string.invalid_number, Toast.LENGTH_LONG).show()
            return
        }

        val contact = ZangiEngine.getInstance().storageService.getContactByIdentifire(identifier)
        if (contact == null) {
            Log.e(TAG, "can't add id Number, contact is null")
            completition(false)
            Toast.makeText(MainApplication.mainContext, R.string.invalid_number, Toast.LENGTH_LONG).show()
            return
        }

        val fullNumbersArr = mutableListOf<String>()
        for (fullNumber in numbers) {
            val editFullNumber = ZangiEngineUtils.getE164WithoutPlus(fullNumber, ZangiEngineUtils.getZipCode(), false)
            if (editFullNumber == null) {
                Log.e(TAG, "can't add id Number, fullNumber is null")
                completition(false)
                Toast.makeText(MainApplication.mainContext, R.string.invalid_number, Toast.LENGTH_LONG).show()
                return
            }
            if (editFullNumber.startsWith("+")) {
                fullNumbersArr.add(editFullNumber.replace("+", ""))
            } else {
                fullNumbersArr.add(editFullNumber)
            }
        }

        sendUpdateContactRequest(contact, fullNumbersArr, null, completition)
    }

    /**
     * Only sends a removal request: each number becomes a map with "number" and "identifier", and
     * the local database is not changed here. A null identifier, or a contact without one, calls
     * completition(false) without a toast.
     */
    fun deleteIdNumber(identifier: String?, fullNumbers: List<String>, completition: (Boolean) -> Unit) {
        if (identifier == null) {
            Log.e(TAG, "can't delete id Number, identifire is null")
            completition(false)
            return
        }

        val contact = ZangiEngine.getInstance().storageService.getContactByIdentifire(identifier)
        if (contact?.identifire == null) {
            Log.e(TAG, "can't delete id Number, contact is null")
            completition(false)
            return
        }

        var arr = mutableListOf<HashMap<String, Any>>()
        for (fullNumber in fullNumbers) {
            var dict = HashMap<String, Any>()
            dict.put("number", fullNumber)
            dict.put("identifier", contact?.identifire as Any)
            arr.add(dict)
        }
        ContactsManagerRequests.deleteNumberFromServer(arr, completition)
    }

    /**
     * Unlinks the number and the contact in both directions, and clears isIdNumber once no contact
     * uses the number. deleteContactNumberIfNeeded then decides whether the record goes.
     * Afterwards it saves the contact, drops the cached and stored avatars for that full number,
     * and posts CONTACT_CHANGED. A number the DAO cannot find leaves everything untouched.
     */
    private fun deleteIdNumberFromDb(contact: Contact, number: String) {
        val contactNumber = ContactNumberDao.getContactNumber(number)
        if (contactNumber != null) {
            contactNumber?.removeContactObject(contact)
            contact.removeContactNumberObject(contactNumber)

            if (contactNumber.contacts.size == 0) {
                contactNumber.isIdNumber = false
            }
            ContactNumberDao.deleteContactNumberIfNeeded(contactNumber)
            ZangiEngine.getInstance().storageService.addOrUpdateContact(contact)
            needToReloadData = true
            AvatarManager.removeProfileImageCache(contactNumber.fullNumber)
            AvatarManager.removeAvatarFromStorage(contactNumber.fullNumber)
            NotificationCenter.postNotificationName(NotificationType.CONTACT_CHANGED, null)
        }
    }

    /**
     * Creates the number record if needed, links it to the contact both ways and stores isDelete
     * as the number's isIdNumber flag. An unknown identifier returns without changes. With notify
     * on, it also clears the profile image cache for the number and posts CONTACT_CHANGED with the
     * identifier; batch callers pass false and post one event themselves.
     */
    fun saveIdNumberToDb(identifire: String, fullNumber: String, isDelete: Boolean, notify: Boolean = true) {
        var contact = ZangiEngine.getInstance().storageService.getContactByIdentifire(identifire)
        if (contact == null) {
            return
        }

        var contactNumber = ZangiEngine.getInstance().storageService.createInternalNumberIfNeeded(fullNumber)

        contactNumber?.addContactObject(contact)
        contact.addContactNumberObject(contactNumber)
        contactNumber?.isIdNumber = isDelete
        ZangiEngine.getInstance().storageService.addOrUpdateContactNumber(contactNumber)
        ZangiEngine.getInstance().storageService.addOrUpdateContact(contact)

        if (notify) {
            commit()
            needToReloadData = true
            var arr = mutableListOf<String>()
            arr.add(contact.identifire)
            AvatarManager.removeProfileImageCache(contactNumber?.fullNumber)
            postNotification(NotificationType.CONTACT_CHANGED, identifire)
        }
    }

    /**
     * Sends the numbers with the optional previous number and handles the reply. A null response
     * or an error shows a not-connected toast, and an unreadable reply an invalid-number toast,
     * each after completion(false). A reply entry counts when its number or fullNumber equals a
     * sent number and its status is "REGISTERED"; that number is saved as linked. If none counts,
     * the call fails. If any counts, the previous number is removed, and completion(true) follows
     * even when other sent numbers were rejected.
     */
    private fun sendUpdateContactRequest(contact: Contact, fullNumbers: List<String>, previousNumber: String?, completion: (Boolean) -> Unit) {
        val identifier = contact.identifire
        ContactsManagerSync.sendInternalNumberInformationToServer(contact, fullNumbers, previousNumber) { response, error ->
            if (response == null) {
                Log.e(TAG, "can't add id number to server, response is null")
                completion(false)
                mainThread {
                    Toast.makeText(MainApplication.mainContext, R.string.not_connected, Toast.LENGTH_LONG).show()
                }
                return@sendInternalNumberInformationToServer
            }
            if (error != null) {
                Log.e(TAG, "can't add id number to server, error came from server")
                completion(false)
                mainThread {
                    Toast.makeText(MainApplication.mainContext, R.string.not_connected, Toast.LENGTH_LONG).show()
                }
                return@sendInternalNumberInformationToServer
            }

            val responseHashArr = response as? List<HashMap<String, Any?>>
            if (responseHashArr == null) {
                Log.e(TAG, "can't add id number to server, can't parse response to arr")
                completion(false)
                mainThread {
                    Toast.makeText(MainApplication.mainContext, R.string.invalid_number, Toast.LENGTH_LONG).show()
                }
                return@sendInternalNumberInformationToServer
            }

            var isAllRight = false
            for (responseValue in responseHashArr) {
                val number = responseValue["number"] as? String ?: ""
                val fullNumber = responseValue["fullNumber"] as? String ?: ""
                val status = responseValue["status"] as? String ?: ""

                for (sentNumber in fullNumbers) {
                    if ((number == sentNumber || fullNumber == sentNumber) && "REGISTERED" == status) {
                        isAllRight = true
                        // Saves with notify on, so each accepted number posts its own
                        // CONTACT_CHANGED.
                        saveIdNumberToDb(identifier, sentNumber, true)
                        break
                    }
                }
            }
            if (!isAllRight) {
                Log.e(TAG, "invalide number")
                completion(false)
                mainThread {
                    Toast.makeText(MainApplication.mainContext, R.string.invalid_number, Toast.LENGTH_LONG).show()
                }
                return@sendInternalNumberInformationToServer
            } else {
                // The old number is dropped only after at least one new number was accepted, so a
                // rejected change keeps it.
                if (previousNumber != null) {
                    val contactFromId = ZangiEngine.getInstance().storageService.getContactByIdentifire(identifier)
                    if (contactFromId != null) {
                        deleteIdNumberFromDb(contactFromId, previousNumber)
                    }
                }
            }

            completion(true)
            return@sendInternalNumberInformationToServer
        }
    }

    /**
     * Applies per-contact sync results while holding the shared lock. Each entry's extId finds the
     * stored contact, and unknown ones are skipped. Server numbers are matched to the contact's
     * numbers by email when the stored number has one, and by fullNumber otherwise; a match
     * updates isZangi, fullNumber and the profile. Every contact found is marked synced and given
     * the server id, and an id not delivered as a Long becomes 0. One CONTACT_LIST_CHANGED follows
     * if any contact was saved.
     */
    fun updateContactsWithArrayStatus(cts: List<Map<String, Any?>>?) {
        if (cts == null) {
            return
        }

        synchronized(syncUpdateObject) {
            var needUpdateTableData = false
            var arr = arrayListOf<String>()
            for (ct in cts) {
                // Lets stop() end a long update between entries; contacts already processed stay
                // saved and still trigger the final event.
                if (!isStart) {
                    break
                }

                val hash = ct["extId"] as? String
                if (hash != null) {
                    arr.add(hash)
                }
                val contactId = ct["id"] as? Long
                var contact = ZangiEngine.getInstance().storageService.getContactByIdentifire(hash)

                if (contact == null) {
                    continue
                }
                val arrOfNumbers = ct["numbers"] as? List<HashMap<String, Any?>>
                if (arrOfNumbers != null) {
                    for (number in arrOfNumbers) {
                        val isZangi = number["zangi"] as? Boolean ?: false
                        var fullNumber = number["fullNumber"] as? String
                        val email = number["email"] as? String

                        var contactNumbersList = contact.contactNumbers
                        for (contactNumber in contactNumbersList) {
                            if (contactNumber.email != null) {
                                if (email != null && email == contactNumber.email) {
                                    contactNumber.isZangi = if (isZangi) 1 else 0
                                    // An entry whose fullNumber is missing or equal to the email
                                    // has its full number stored as "".
                                    if (fullNumber == null || fullNumber == email) {
                                        fullNumber = ""
                                    }

                                    contactNumber.fullNumber = fullNumber
                                    ZangiEngine.getInstance().storageService.addOrUpdateContactNumber(contactNumber)
                                    val profile = ProfileResponse(number["profile"] as? HashMap<String, Any?>)
                                    createContactNumberProfile(contactNumber, profile, null)
                                }
                            } else if (contactNumber.fullNumber != null) {
                                if (fullNumber != null && fullNumber == contactNumber.fullNumber) {
                                    contactNumber.isZangi = if (isZangi) 1 else 0
                                    if (fullNumber == null || fullNumber == email) {
                                        fullNumber = ""
                                    }
                                    contactNumber.fullNumber = fullNumber
                                    ZangiEngine.getInstance().storageService.addOrUpdateContactNumber(contactNumber)
                                    val profile = ProfileResponse(number["profile"] as? HashMap<String, Any?>)
                                    createContactNumberProfile(contactNumber, profile, null)
                                }
                            }
                        }
                    }
                }
                contact.isSynced = true
                contact.contactId = contactId?.toLong() ?: 0L
                ZangiEngine.getInstance().storageService.addOrUpdateContact(contact)
                needUpdateTableData = true
            }
            if (needUpdateTableData == true) {
                commit()
                needToReloadData = true
                val intent = Intent()
                postNotification(NotificationType.CONTACT_LIST_CHANGED, intent)
            }
        }
    }

    /**
     * Merges server profile data into a number's profile. Null inputs do nothing, and all three
     * server fields null removes the profile and saves the number. A change is recorded for a new
     * profile, a differing stored name, a local image or a new avatar hash. Names are compared
     * only when a stored name exists: stored "Ann" against incoming "Anna" is a change, stored
     * null against "Anna" is not. Only on change is the profile saved, through save for a new one
     * and update otherwise, followed by a broadcast and a PROFILE_CHANGED event.
     */
    fun createContactNumberProfile(contactNumber: ContactNumber?, profileInfo: ProfileResponse?, localImg: String?): Unit {
        if (contactNumber == null || profileInfo == null) {
            return
        }

        if (profileInfo.firstName == null && profileInfo.lastName == null && profileInfo.avatarHash == null) {
            contactNumber.profile = null
            ZangiEngine.getInstance().storageService.addOrUpdateContactNumber(contactNumber)
            return
        }

        var isNewProfile: Boolean = false
        var isProfileChanged: Boolean = false
        if (contactNumber.profile == null) {
            contactNumber.profile = Profile()
            isNewProfile = true
            isProfileChanged = true
        }

        val firstName = contactNumber.profile?.firstName
        if (firstName != null) {
            if (contactNumber.profile?.firstName != profileInfo.firstName) {
                isProfileChanged = true
            }
        }

        val lastName = contactNumber.profile?.lastName
        if (lastName != null) {
            if (contactNumber.profile?.lastName != profileInfo.lastName) {
                isProfileChanged = true
            }
        }

        contactNumber.profile?.firstName = profileInfo.firstName
        contactNumber.profile?.lastName = profileInfo.lastName
        if (localImg != null) {
            isProfileChanged = true
        }

        // State 1 marks an avatar that still has to be downloaded
        if (contactNumber.profile?.state != 1) {
            // Any other state becomes 2; a pending 1 from an earlier call is kept, so the download
            // below is requested again.
            contactNumber.profile?.state = 2
        }

        // A null on either side is compared as "", so a stored "" or null and an incoming null count as equal.
        // A stored null against a real hash always marks the avatar for download.
        if ((contactNumber.profile?.img ?: "") != (profileInfo.avatarHash ?: "")) {
            contactNumber.profile?.state = 1
            isProfileChanged = true
        }

        contactNumber.profile?.img = profileInfo.avatarHash
        // Runs both for a hash that just changed and for a state of 1 left over from an earlier
        // call.
        if (contactNumber.profile?.state == 1) {
            ZangiProfileServiceImpl.getInstance().downloadProfilesBucketFromAmazon(contactNumber.profile, contactNumber.fullNumber, "avatar")
        }

        if (isProfileChanged) {
            if (isNewProfile) {
                ZangiProfileServiceImpl.getInstance().saveUserProfileValues(contactNumber.profile, contactNumber.fullNumber)
            } else {
                ZangiProfileServiceImpl.getInstance().updateProfile(contactNumber.profile, contactNumber.fullNumber)
            }
            // setPackage limits the broadcast to this app's own receivers; the image URI extra is
            // added even when localImg is null.
            val intent = Intent("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_INTENT")
            intent.setPackage(MainApplication.mainContext.packageName)
            intent.putExtra("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_USER_NUMBER", contactNumber.fullNumber)
            intent.putExtra("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_URI", localImg)

            if (profileInfo.avatarHash != null) {
                intent.putExtra("com.voltamovement.org.voltasecurecommunications.PROFILE_PICTURE_HASH", profileInfo.avatarHash)
            }

            MainApplication.mainContext.sendBroadcast(intent)
            NotificationCenter.postNotificationName(NotificationType.PROFILE_CHANGED, intent)
        }
    }

    /**
     * Clears both import flags so the next load imports from scratch, removes all stored contacts,
     * reloads the database and clears caches, then posts CONTACT_CHANGED. loadOrInportContacts
     * calls it when contacts access is missing.
     */
    fun resetSettings() {
        ImportContactsManager.setContactsImported(false)
        ImportContactsManager.setImportedToServer(false)

        ZangiEngine.getInstance().storageService.removeAllContacts()
        DBLoader.loadDb()
        CacheManager.removeAllCache()
        postNotification(NotificationType.CONTACT_CHANGED, null)
    }

    fun commit() {
    }

}
