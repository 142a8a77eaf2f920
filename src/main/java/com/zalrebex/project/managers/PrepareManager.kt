/*
 * Runs one-time startup steps, each guarded by a boolean stored in the configuration service and
 * flipped once the step has run. prepareApp resets old backgrounds, migrates contacts, moves and
 * copies stored files, and on Android 8 and later resets notification channels.
 * prepareAppAfterLoadDb marks internal contacts for resending and records the contact permission.
 * The contact step reads a join of the contacts and numbers tables into nested hash maps, deletes
 * those rows, and rebuilds Contact and ContactNumber objects through the storage service. Several
 * steps run on a separate thread or onGlobalThread and set their flag only when their work ends.
 */
package com.zalrebex.project.managers

import android.content.Context
import android.database.Cursor
import android.os.Build
import android.os.Environment
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.ZFramework.ZFileManager
import com.zalrebex.project.core.dataaccess.dao.GetDBHelper
import com.zalrebex.project.core.managers.SystemServiceManager
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.services.impl.ImportContactsManager
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.core.utils.onGlobalThread
import java.io.File

object PrepareManager {
    private val TAG = PrepareManager::class.java.canonicalName
    /**
     * Without auto-login the flag is cleared and no migration happens, so it is not tried again.
     * With auto-login the flag is cleared last, inside the async block, so an interrupted
     * migration runs again on the next start.
     */
    private fun changeContactImportBollFlag() {
        if (isContactImport()) {

            if (!LoginManager.autoLogin) {
                setContactImport(false)
                return
            }

            onGlobalThread {
                updateOldContact()
                ImportContactsManager.setContactsImported(true)
                ImportContactsManager.setImportedToServer(true)
                setContactImport(false)
            }
        }
    }

    /**
     * Takes a map from getOldContact and stores a Contact with its numbers. A missing "extId" or a
     * non-Long value makes the cast throw. The contact is saved before the loop and again after
     * it, so the second save carries the number links added in the loop.
     */
    private fun createContact(contactObj: HashMap<String, Any?>) {
        val contact = Contact()

        contact.firstName = contactObj.get("firstName") as String? ?: ""
        contact.lastName = contactObj.get("lastName") as String? ?: ""
        contact.modificationDate = contactObj.get("modifiedDate") as Long?

        contact.version = contactObj.get("version") as Int? ?: 0
        contact.status = contactObj.get("status") as Int? ?: 0
        contact.isFavorite = contactObj.get("favorite") as Boolean? ?: false
        contact.identifire = (contactObj.get("extId") as Long).toString()

        ZangiEngine.getInstance().storageService.addOrUpdateContact(contact)

        (contactObj.get("numbers") as List<HashMap<String, Any?>>).forEach { contactNumberObj ->
            val contactNumber = createContactNumber(contactNumberObj)
            contactNumber.addContactObject(contact)
            contact.addContactNumberObject(contactNumber)
            ZangiEngine.getInstance().storageService.addOrUpdateContactNumber(contactNumber)
        }

        ZangiEngine.getInstance().storageService.addOrUpdateContact(contact)
    }

    /**
     * Both "extId" and "id" come from the same extId column, so they hold equal values. "numbers"
     * starts empty and is filled by getOldContact.
     */
    private fun createContactMapFromCursor(cursor: Cursor, contactExtId: Long): HashMap<String, Any?> {
        val contactObj = HashMap<String, Any?>()
        contactObj["extId"] = contactExtId
        contactObj["id"] = getLongValue(cursor, "extId")
        contactObj["firstName"] = getStringValue(cursor, "firstName")
        contactObj["lastName"] = getStringValue(cursor, "lastName")
        contactObj["modifiedDate"] = getLongValue(cursor, "modifyDate")
        contactObj["suffix"] = getStringValue(cursor, "name_suffix")
        contactObj["prefix"] = getStringValue(cursor, "name_prefix")
        contactObj["version"] = getIntValue(cursor, "version")
        contactObj["status"] = getIntValue(cursor, "contact_status")
        contactObj["ppUriSuffix"] = getStringValue(cursor, "contact_pp_uri")
        contactObj["zangi"] = getIntValue(cursor, "zangi") == 1
        contactObj["favorite"] = getIntValue(cursor, "favorite") == 1
        contactObj["numbers"] = mutableListOf<HashMap<String, Any?>>()
        contactObj["identifire"] = contactExtId.toString()
        return contactObj
    }

    /**
     * Reuses a stored ContactNumber that matches the normalized number and email; only when none
     * is found are the map's fields copied into a new one and saved. A reused number is returned
     * unchanged.
     */
    private fun createContactNumber(contactNumberObj: HashMap<String, Any?>): ContactNumber {
        var fullNumber = contactNumberObj["fullNumber"] as String?
        val number = contactNumberObj["number"] as String? ?: ""

        // Without a stored full number, derive it from the display number
        if (fullNumber == "" && number != "") {
            fullNumber = ZangiEngineUtils.getE164WithoutPlus(number, ZangiEngineUtils.getZipCode(), false)
            if (fullNumber == null || fullNumber == "") fullNumber = number
        }

        var finalNumber = fullNumber
        // replace removes every '+', not only a leading one; "+37491123456" becomes "37491123456".
        if (finalNumber != null && finalNumber.startsWith("+")) {
            finalNumber = finalNumber.replace("+", "")
        }

        val email = contactNumberObj["email"] as String?
        val existedContactNumber = ZangiEngine.getInstance().storageService.getContactNumber(finalNumber, email)

        if (existedContactNumber != null) {
            return existedContactNumber
        }

        val contactNumber = ContactNumber()
        contactNumber.fullNumber = finalNumber ?: ""
        contactNumber.number = contactNumberObj["number"] as String? ?: ""
        contactNumber.email = email ?: ""
        contactNumber.label = contactNumberObj["label"] as String? ?: ""
        // The map holds is_zangi as an Int from getIntValue, while the favorite, sync and id flags
        // were already turned into Booleans.
        contactNumber.isZangi = contactNumberObj["isZangi"] as Int? ?: 0
        contactNumber.isFavorite = contactNumberObj["isFavorite"] as Boolean? ?: false
        contactNumber.isSyncProfile = contactNumberObj["isSyncProfile"] as Boolean? ?: false
        contactNumber.engineVersion = contactNumberObj["engineVersion"] as String? ?: ""
        contactNumber.isIdNumber = contactNumberObj["isIdNumber"] as Boolean? ?: false

        if (contactNumberObj["isZangi"] == 1) {
            Log.i(TAG, "fdsjshfdk")
        }

        ZangiEngine.getInstance().storageService.addOrUpdateContactNumber(contactNumber)
        return contactNumber
    }

    /**
     * fullNumber arrives from the e164number column; null becomes "", so createContactNumber can
     * derive it from the display number.
     */
    private fun createNumberMapFromCursor(cursor: Cursor, fullNumber: String?): HashMap<String, Any?> {
        val contactNumberObj = HashMap<String, Any?>()
        contactNumberObj["id"] = getLongValue(cursor, "number_field_id")
        contactNumberObj["number"] = getStringValue(cursor, "display_number")
        contactNumberObj["email"] = getStringValue(cursor, "display_email")
        contactNumberObj["fullNumber"] = fullNumber ?: ""
        contactNumberObj["label"] = getStringValue(cursor, "label")
        contactNumberObj["contactExtId"] = getLongValue(cursor, "contact_id")
        contactNumberObj["isZangi"] = getIntValue(cursor, "is_zangi")
        contactNumberObj["isFavorite"] = getIntValue(cursor, "is_favorite") == 1
        contactNumberObj["isSyncProfile"] = getIntValue(cursor, "is_syncProfile") == 1
        contactNumberObj["engineVersion"] = getStringValue(cursor, "table_number_engine_version")
        contactNumberObj["isIdNumber"] = getIntValue(cursor, "table_number_id_number") == 1
        contactNumberObj["contacts"] = mutableListOf<HashMap<String, Any?>>()
        return contactNumberObj
    }

    /**
     * The where clause is built by inserting the Long id into the text. Any failure is logged and
     * swallowed, so updateOldContact goes on with the next step.
     */
    fun delete(contactExtId: Long) {
        try {
            val db = GetDBHelper.getWritableDb(MainApplication.mainContext)
            db?.delete("contacts", "extId = $contactExtId", null)
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        }
    }

    /**
     * Deletes one row by number_field_id; errors are logged with the id and not rethrown.
     */
    fun deleteContactNumber(id: Long) {
        try {
            val db = GetDBHelper.getWritableDb(MainApplication.mainContext)
            db.delete("numbers", "number_field_id = $id", null)
        } catch (e: Exception) {
            Log.e(TAG, "faild to delete $id")
        }
    }

    /**
     * getColumnIndex returns -1 for an unknown column, so a missing column reads as 0.
     */
    private fun getIntValue(cursor: Cursor, columnName: String): Int {
        val index = cursor.getColumnIndex(columnName)
        return if (index >= 0) cursor.getInt(index) else 0
    }

    /**
     * A missing column reads as 0L.
     */
    private fun getLongValue(cursor: Cursor, columnName: String): Long {
        val index = cursor.getColumnIndex(columnName)
        return if (index >= 0) cursor.getLong(index) else 0L
    }

    // Groups the joined contact/number rows by contact, sharing number maps by full number or email
    private fun getOldContact(): HashMap<Long, HashMap<String, Any?>> {
        // Maps each contact's extId to its map. The rows are joined, so a contact with several
        // numbers appears in several rows and is merged here.
        val resultContacts = HashMap<Long, HashMap<String, Any?>>()
        // Indexes number maps by full number, or by email when the full number is empty. A number
        // shared by two contacts then gets a single map whose "contacts" list holds both.
        val numbers = HashMap<String, HashMap<String, Any?>>()
        var c: Cursor? = null

        try {
            val db = GetDBHelper.getReadableDb(MainApplication.mainContext)
            if (db != null) {
                var query = "SELECT * FROM contacts LEFT OUTER JOIN numbers ON contact_id = extId"
                c = db.rawQuery(query, null)

                if (c != null && c.moveToFirst()) {
                    do {
                        val contactExtId = c.getLong(c.getColumnIndex("extId"))
                        // Later rows of the same contact reuse the map stored on an earlier row.
                        var contactObj = resultContacts[contactExtId] ?: createContactMapFromCursor(c, contactExtId)

                        // A contact without numbers comes back from the outer join with null number columns.
                        val numberIdIndex = c.getColumnIndex("number_field_id")
                        if (numberIdIndex >= 0 && c.isNull(numberIdIndex)) {
                            resultContacts[contactExtId] = contactObj
                            // In a do-while, continue still evaluates moveToNext, so the loop
                            // moves on to the next row.
                            continue
                        }

                        val fullNumber = getStringValue(c, "e164number")
                        val email = getStringValue(c, "display_email")

                        // Empty strings are never stored as keys (see below). An empty full number
                        // therefore falls through to the email lookup, and if both are empty a new
                        // map is created.
                        var numberObj: HashMap<String, Any?>? = numbers[fullNumber] ?: numbers[email]

                        if (numberObj == null) {
                            numberObj = createNumberMapFromCursor(c, fullNumber)
                        }

                        // mutableListOf creates a java.util.ArrayList on the JVM, so this cast
                        // holds for lists made by the two map builders.
                        @Suppress("UNCHECKED_CAST")
                        val contactNumberList = contactObj["numbers"] as ArrayList<HashMap<String, Any?>>
                        contactNumberList.add(numberObj)
                        contactObj["numbers"] = contactNumberList

                        @Suppress("UNCHECKED_CAST")
                        val numberContactsList = numberObj["contacts"] as ArrayList<HashMap<String, Any?>>
                        numberContactsList.add(contactObj)
                        numberObj["contacts"] = numberContactsList

                        // A number with neither a full number nor an email is never indexed, so
                        // each such row gets its own map.
                        if (fullNumber != "") {
                            numbers[fullNumber] = numberObj
                        } else if (email != "") {
                            numbers[email] = numberObj
                        }

                        resultContacts[contactExtId] = contactObj

                    } while (c.moveToNext())
                }
            }
        } catch (e: Exception) {
            // On an error the maps built so far are returned, which may be a partial set of
            // contacts.
            Log.e(TAG, e.message)
        } finally {
            c?.takeIf { !it.isClosed }?.close()
        }

        return resultContacts
    }

    /**
     * For a PDF the name is fileName plus "." plus fileType, e.g. "report" and "PDF" give
     * "<INCOMING_DIR>report.PDF". Other files are named by msgId.
     */
    fun getOldFilePath(message: ZangiMessage): String {
        var path = if (message.zangiFileInfo != null && message.zangiFileInfo?.fileType != null && message.zangiFileInfo!!.fileType.lowercase().contains("pdf")) {
            "${PathManager.INCOMING_DIR}${message.zangiFileInfo?.fileName}.${message.zangiFileInfo?.fileType}"
        } else {
            PathManager.INCOMING_DIR + message.msgId
        }

        // The hidden directory is tried only when the normal path is missing. If neither file
        // exists, the normal path is still returned.
        if (!File(path).exists()) {
            val hiddenPath = if (message.zangiFileInfo != null && message.zangiFileInfo?.fileType != null && message.zangiFileInfo!!.fileType.lowercase().contains("pdf")) {
                "${PathManager.INCOMING_DIR_HIDDEN}${message.zangiFileInfo?.fileName}.${message.zangiFileInfo?.fileType}"
            } else {
                PathManager.INCOMING_DIR_HIDDEN.toString() + message.msgId
            }
            if (File(hiddenPath).exists()) {
                path = hiddenPath
            }
        }

        return path
    }

    private fun getStringValue(cursor: Cursor, columnName: String): String {
        val index = cursor.getColumnIndex(columnName)
        // A null column value is returned as "".
        return if (index >= 0) cursor.getString(index) ?: "" else ""
    }

    /**
     * Unlike most flags here, this one defaults to false and means the step is done; its setter
     * stores true after the copy.
     */
    private fun isAllFilesPackageChanges(): Boolean {
        return Engine.getInstance().configurationService.getBoolean("all_files_package_location_5.1.7", false)
    }

    private fun isContactImport(): Boolean {
        // Defaults to true, so the import runs until setContactImport(false) is stored.
        return Engine.getInstance().configurationService.getBoolean("is_to_contact_import_5.1.1", true)
    }

    private fun isFileLocationChanged(): Boolean {
        // Defaults to false, meaning the files have not been moved yet.
        return Engine.getInstance().configurationService.getBoolean("file_location_5.0.0", false)
    }

    private fun isRefreshBackgrounds(): Boolean {
        return Engine.getInstance().configurationService.getBoolean("is_to_cleare_backgrounds_4.7.2.5", true)
    }

    private fun isRefreshNotificationChannels(): Boolean {
        return Engine.getInstance().configurationService.getBoolean("is_to_clear_notification_channels_A5.1.5", true)
    }

    private fun isSendInternalContactsToServer(): Boolean {
        return Engine.getInstance().configurationService.getBoolean("send_internal_contacts_to_server_5.0.7", true)
    }

    private fun isSetContactPermission(): Boolean {
        return Engine.getInstance().configurationService.getBoolean("set_contact_permission_5.0.7", true)
    }

    /**
     * Runs on a new Thread. The flag is set only after every message has been handled, so if the
     * thread stops early the move is tried again on the next start.
     */
    private fun movieFilesIfNeeded() {
        if (!isFileLocationChanged()) {
            Thread {
                ZangiEngine.getInstance().storageService.getFileMessages().forEach { msg ->
                    ZFileManager.moveFile(getOldFilePath(msg), msg.filePath)
                }
                setFileLocationChanged(true)
            }.start()
        }
    }

    /**
     * Called only on Android 8 and later, where notification channels exist. Each listed channel
     * group is passed to checkAllChannelsToDelete, then the stored channel flags are cleared and
     * each is set to false.
     */
    private fun refreshNotificationChannels() {
        if (isRefreshNotificationChannels()) {
            SystemServiceManager.checkAllChannelsToDelete(SystemServiceManager.IN_CALL_NOTIFICATION)
            SystemServiceManager.checkAllChannelsToDelete(SystemServiceManager.IN_CALL_NOTIFICATION_FOR_GROUND)
            SystemServiceManager.checkAllChannelsToDelete(SystemServiceManager.IN_CALL_NOTIFICATION_FOR_GROUND_WHEN_APP_IS_BACKGROUND)
            SystemServiceManager.checkAllChannelsToDelete(SystemServiceManager.SMS_NOTIFICATION)
            SystemServiceManager.checkAllChannelsToDelete(SystemServiceManager.OFFLINE_SMS_NOTIFICATION)
            SystemServiceManager.checkAllChannelsToDelete(SystemServiceManager.GROUP_NOTIFICATION)
            SystemServiceManager.checkAllChannelsToDelete(SystemServiceManager.MISSESD_CALL_NOTIFICATION)

            val prefs = MainApplication.mainContext.getSharedPreferences("NOTIFICATION", Context.MODE_PRIVATE).edit()
            prefs.clear()
            prefs.putBoolean("SMS_NOTIFICATION_CHANEL_IS_EXIST", false)
            prefs.putBoolean("GROUP_SMS_NOTIFICATION_CHANEL_CONTAINER_IS_EXIST", false)
            prefs.putBoolean("OFFLINE_SMS_NOTIFICATION_CHANEL_IS_EXIST", false)
            prefs.putBoolean("CALL_FORGROUND_CHANEL_IS_EXIST", false)
            prefs.putBoolean("IN_CALL_CHANEL_WHEN_APP_IS_BACKGROUND_IS_EXIST", false)
            prefs.putBoolean("MISSED_CALL_CHANEL_IS_EXIST", false)
            prefs.apply()

            SystemServiceManager.notificationManager
            setRefreshNotificationChannels(false)
        }
    }

    /**
     * Any exception stops the cleanup and is logged. The flag is cleared after the try/catch
     * either way, so this step runs only once.
     */
    private fun refreshOldBackgrounds() {
        if (isRefreshBackgrounds()) {
            try {
                val tmpThumbs = File(PathManager.THUMB_BACKGROUNDS_DIR)
                if (tmpThumbs.exists() && tmpThumbs.length() > 0) {
                    tmpThumbs.listFiles().forEach {
                        // substring(0, lastIndex) drops the constant's last character. A constant
                        // that ends in a separator can then equal File.path, which has none, and
                        // the custom thumbs directory is kept.
                        if (it.path != PathManager.CUSTOM_THUMB_DIR.substring(0, PathManager.CUSTOM_THUMB_DIR.lastIndex)) {
                            it.delete()
                        }
                    }
                }
                val tmpFiles = File(PathManager.BACKGROUNDS_DIR)
                if (tmpFiles.exists() && tmpFiles.length() > 0) {
                    tmpFiles.listFiles().forEach {
                        if (it.path != PathManager.THUMB_BACKGROUNDS_DIR.substring(0, PathManager.THUMB_BACKGROUNDS_DIR.lastIndex)) {
                            it.listFiles().forEach {
                                // Deletes names ending in "a" or "A", and names ending in "0" that
                                // are at most 7 characters long. For example "b10" is deleted and
                                // "image10.jpg" is kept.
                                if (it.name.endsWith("a", ignoreCase = true) || (it.name.endsWith("0", ignoreCase = true) && it.name.length <= 7)) {
                                    it.delete()
                                }
                            }
                        }
                    }
                }
                // Points the default background setting at a fixed file name once the old files
                // are gone.
                Engine.getInstance().storageService.setSettings("DEFAULT_BACKGROUND_PATH", "a007.jpg")
            } catch (e: Exception) {
                Log.i("prepareManager", " $e")
            }
            setRefreshBackgrounds(false)
        }
    }

    /**
     * Copies the app folder in external storage into PathManager.ZANGI_DIR on a new Thread. The
     * done flag is set only after copyAllDirectory returns.
     */
    private fun replaceAllFilesPackageIfNeeded() {
        if (!isAllFilesPackageChanges()) {
            object : Thread() {
                override fun run() {
                    ZangiFileUtils.copyAllDirectory(File(Environment.getExternalStorageDirectory().toString() + "/" + Constants.APP_STR), PathManager.ZANGI_DIR)
                    setAllFilesPackageChanges(true)
                }
            }.start()
        }
    }

    private fun sendInternalContactsToServer() {
        // When this step does not apply, the flag is cleared so it is never checked again.
        if (!LoginManager.autoLogin || Constants.IS_CONTACTS_SEND_TO_SERVER) {
            setSendInternalContactsToServer(false)
            return
        }

        if (isSendInternalContactsToServer()) {
            onGlobalThread {
                // Each internal contact is marked unsynced and saved again.
                ZangiEngine.getInstance().storageService.getAllInternalContactsForSendToServer().forEach { contact ->
                    contact.isSynced = false
                    ZangiEngine.getInstance().storageService.addOrUpdateContact(contact)
                }
                setSendInternalContactsToServer(false)
            }
        }
    }

    internal fun setAllFilesPackageChanges(changed: Boolean) {
        Engine.getInstance().configurationService.putBoolean("all_files_package_location_5.1.7", changed, true)
    }

    internal fun setContactImport(`is`: Boolean) {
        Engine.getInstance().configurationService.putBoolean("is_to_contact_import_5.1.1", `is`, true)
    }

    private fun setContactPermissionIfNeeded() {
        // Unlike sendInternalContactsToServer, the flag is kept here, so the check waits for a
        // start with auto-login.
        if (!LoginManager.autoLogin) {
            return
        }

        if (isSetContactPermission()) {
            // The permission result is stored in ContactsManager.lastContactPermission, and the
            // flag is then cleared so this check runs once.
            val isOk = ZangiPermissionUtils.hasPermission(MainApplication.mainContext, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_CONTACTS, true, null)
            ContactsManager.lastContactPermission = isOk
            setSetContactPermission(false)
        }
    }

    internal fun setFileLocationChanged(changed: Boolean) {
        Engine.getInstance().configurationService.putBoolean("file_location_5.0.0", changed, true)
    }

    private fun setRefreshBackgrounds(changed: Boolean) {
        Engine.getInstance().configurationService.putBoolean("is_to_cleare_backgrounds_4.7.2.5", changed, true)
    }

    private fun setRefreshNotificationChannels(changed: Boolean) {
        Engine.getInstance().configurationService.putBoolean("is_to_clear_notification_channels_A5.1.5", changed, true)
    }

    internal fun setSendInternalContactsToServer(`is`: Boolean) {
        Engine.getInstance().configurationService.putBoolean("send_internal_contacts_to_server_5.0.7", `is`, true)
    }

    private fun setSetContactPermission(changed: Boolean) {
        Engine.getInstance().configurationService.putBoolean("set_contact_permission_5.0.7", changed, true)
    }

    /**
     * All rows are read into maps before any deletion, so deleting does not affect what gets
     * rebuilt. For each contact, its contact row, its numbers by contact_id and each number by id
     * are deleted, then createContact rebuilds it. A number shared by two contacts is deleted
     * again with no effect, and on the second rebuild it is found through getContactNumber.
     */
    internal fun updateOldContact() {
        val contacts = getOldContact()
        contacts.forEach { contact ->
            contact.key
            val contactObj = contact.value

            val contactExtId = contactObj["extId"] as Long
            delete(contactExtId)
            try {
                GetDBHelper.getWritableDb(MainApplication.mainContext)?.delete("numbers", "contact_id = ?", arrayOf(contactExtId.toString()))
            } catch (e: Exception) {
                Log.e(TAG, e.message)
            }

            (contactObj["numbers"] as List<HashMap<String, Any?>>).forEach { numberObj ->
                val numberId = numberObj["id"] as Long
                deleteContactNumber(numberId)
            }

            createContact(contactObj)
        }
    }

    /**
     * Steps that start their own thread return right away, so later steps here may run while the
     * moves or copies are still in progress.
     */
    fun prepareApp() {
        refreshOldBackgrounds()
        changeContactImportBollFlag()
        movieFilesIfNeeded()
        replaceAllFilesPackageIfNeeded()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            refreshNotificationChannels()
        }
    }

    /**
     * Separate from prepareApp, so callers can run these two steps at a different time.
     */
    fun prepareAppAfterLoadDb() {
        sendInternalContactsToServer()
        setContactPermissionIfNeeded()
    }
}
