/*
 * Keeps the "numbers" SQLite table and the DBLoader lookup in step for phone numbers and emails.
 * Lookups go through DBLoader.getContactNumber, and the create methods only add a row when that
 * lookup finds nothing. addOrUpdateContactNumber decides between update and insert, then refreshes
 * DBLoader and every linked contact. Phone text is stored in two forms: e164number and fullNumber
 * without a leading "+", and display_number with one. The direct queries read rows back into
 * ContactNumber objects, and the delete paths remove a row only once it has no contacts and no
 * conversations left.
 */
package com.zalrebex.project.core.dataaccess.dao

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteStatement

import com.zalrebex.project.MainApplication
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.Categories.getLocalizedDescription
import com.zalrebex.project.core.dataaccess.DBLoader
import com.zalrebex.project.core.enums.SearchFilterType
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.utils.ContactNumberError
import com.zalrebex.project.core.utils.ContactNumberInternalStatus
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.contactutils.ContactList

private const val TAG = "ContactNumberDao"

object ContactNumberDao {

    /**
     * Projection for every query here; reads use these names as column keys.
     */
    private val numberColumns = arrayOf(
        "number_field_id",
        "display_number",
        "display_email",
        "e164number",
        "label",
        "is_zangi",
        "is_favorite",
        "is_syncProfile",
        "table_number_id_number",
        "table_number_engine_version",
        "contact_ids"
    )

    /**
     * Inserts one row with a prepared statement and copies the new rowid into contactNumber.id.
     * The SQL lists eight placeholders but only seven are bound, so number_field_id is left
     * unbound and is inserted as NULL. Any exception is logged and swallowed, and the statement is
     * closed in every case.
     */
    private fun commit(contactNumber: ContactNumber) {
        var stmt: SQLiteStatement? = null
        try {
            val db = GetDBHelper.getWritableDb(MainApplication.mainContext)
            val sql = "INSERT INTO numbers (display_number,display_email,e164number,label,is_zangi,is_favorite," +
                    "table_number_id_number,number_field_id) VALUES (?,?,?,?,?,?,?,?)"
            stmt = db.compileStatement(sql)

            if (db.isOpen) {
                db.beginTransaction()
                stmt.clearBindings()

                val number = contactNumber.number
                if (number == null) stmt.bindNull(1) else stmt.bindString(1, number)
                val email = contactNumber.email
                if (email == null) stmt.bindNull(2) else stmt.bindString(2, email)
                val e164Number = contactNumber.e164Number
                if (e164Number == null) stmt.bindNull(3) else stmt.bindString(3, e164Number)
                val label = contactNumber.label
                if (label == null) stmt.bindNull(4) else stmt.bindString(4, label)
                // isZangi is the Int status value, widened to Long here.
                stmt.bindLong(5, contactNumber.isZangi.toLong())
                stmt.bindLong(6, if (contactNumber.isFavorite) 1L else 0L)
                stmt.bindLong(7, if (contactNumber.isIdNumber) 1L else 0L)
                contactNumber.id = stmt.executeInsert()

                db.setTransactionSuccessful()
                db.endTransaction()
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        } finally {
            stmt?.close()
        }
    }

    /**
     * Normalizes the phone, fills defaults and persists through addOrUpdateContactNumber. Example:
     * "+15551234" gives fullNumber "15551234" and number "+15551234"; a null phone leaves both
     * null.
     */
    private fun createContactNumber(phone: String?, email: String?, status: ContactNumberInternalStatus): ContactNumber {
        val contactNumber = ContactNumber()
        val fullPhone = removePlusFromFullNumberIfNeeded(phone)
        contactNumber.fullNumber = fullPhone
        contactNumber.isZangi = status.value
        contactNumber.isFavorite = false
        contactNumber.label = "mobile"
        contactNumber.number = fullPhone?.let { "+$it" }
        contactNumber.email = email
        addOrUpdateContactNumber(contactNumber)
        return contactNumber
    }

    /**
     * Synchronized on the object, so two threads asking for the same unknown phone or email cannot
     * both pass the lookup and both create a new entry through this method.
     */
    @Synchronized
    fun createContactNumberIfNeeded(phone: String?, email: String? = null): ContactNumber {
        var contactNumber = getContactNumber(phone, email)
        return if (contactNumber != null) {
            contactNumber
        } else {
            // When an email is given and the phone text contains "gid", the phone is dropped and
            // the entry is keyed by the email alone.
            contactNumber = createContactNumber(
                if (!email.isNullOrEmpty() && phone != null && phone.contains("gid")) null else phone,
                email,
                ContactNumberInternalStatus.notInternalNumber
            )
            contactNumber
        }
    }

    /**
     * Returns null when no readable database is available; callers must close the cursor.
     */
    private fun getContactNumberRequest(predicate: String): Cursor? {
        val db = GetDBHelper.getReadableDb(MainApplication.mainContext)
        return db?.query("numbers", numberColumns, predicate, null, null, null, null)
    }

    /**
     * Maps every stored field except number_field_id, which addOrUpdateContactNumber adds only for
     * updates. Boolean flags are passed as booleans, and the contacts list is saved as one string
     * built by convertContactsToExtIdsString.
     */
    private fun getContentValues(contactNumber: ContactNumber): ContentValues {
        val values = ContentValues()
        values.put("display_number", contactNumber.number)
        values.put("display_email", contactNumber.email)
        values.put("e164number", contactNumber.e164Number)
        values.put("label", contactNumber.label)
        values.put("contact_ids", ContactNumber.convertContactsToExtIdsString(contactNumber.contacts))
        values.put("is_zangi", contactNumber.isZangi)
        values.put("is_favorite", contactNumber.isFavorite)
        values.put("is_syncProfile", contactNumber.isSyncProfile)
        values.put("table_number_id_number", contactNumber.isIdNumber)
        values.put("table_number_engine_version", contactNumber.engineVersion)
        return values
    }

    private fun getPredicateForGetContactNumber(phone: String?, email: String?): String {
        val emailEmpty = email.isNullOrEmpty()
        val phoneEmpty = phone.isNullOrEmpty()
        if (emailEmpty && phoneEmpty) throw ContactNumberError.invalidEmailOrNumber

        val emailPredicate = if (email != null) "(display_email = ${DatabaseUtils.sqlEscapeString(email)})" else ""
        val phonePredicate = if (phone != null) "(e164number = ${DatabaseUtils.sqlEscapeString(phone)})" else ""

        return if (emailEmpty) {
            phonePredicate
        } else if (phoneEmpty) {
            emailPredicate
        } else {
            "$emailPredicate OR $phonePredicate"
        }
    }

    /**
     * Returns early on null input or when both fullNumber and email are empty. An id found by the
     * DBLoader lookup selects an UPDATE of that row; otherwise a new row is inserted. Database
     * errors are logged, and the cache and contacts are still refreshed afterwards.
     */
    fun addOrUpdateContactNumber(contactNumber: ContactNumber?) {
        if (contactNumber == null) return
        if (contactNumber.fullNumber.isNullOrEmpty() && contactNumber.email.isNullOrEmpty()) return

        val db = GetDBHelper.getWritableDb(MainApplication.mainContext)
        val value = getContentValues(contactNumber)
        val existingNumber = DBLoader.getContactNumber(contactNumber.fullNumber, contactNumber.email)

        try {
            if (existingNumber?.id != null) {
                contactNumber.id = existingNumber.id
                value.put("number_field_id", contactNumber.id)
                db.update("numbers", value, "(number_field_id = ?)", arrayOf("${contactNumber.id}"))
            } else {
                // SQLiteDatabase.insert returns -1 on failure, and that value ends up in id.
                contactNumber.id = db.insert("numbers", null, value)
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }

        // Runs after the write so the object carries its row id when cached; each contact is then
        // saved again so its side of the link is kept.
        DBLoader.addContactNumber(contactNumber)
        for (contact in contactNumber.contacts) {
            ContactList.addOrUpdateContact(contact)
        }
    }

    fun getContactNumber(phone: String?, email: String? = null): ContactNumber? {
        return DBLoader.getContactNumber(phone, email)
    }

    /**
     * Reads only the database, never DBLoader. If several rows share the id, the last one read is
     * returned. Read errors are logged and yield null.
     */
    fun getContactNumberById(numberId: Long): ContactNumber? {
        var contactNumber: ContactNumber? = null

        try {
            val whereClause = "(number_field_id = $numberId)"
            var cursor: Cursor? = null

            try {
                cursor = getContactNumberRequest(whereClause)
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        contactNumber = ContactNumber(cursor)
                    } while (cursor.moveToNext())
                }
            } catch (e: Exception) {
                Log.e(TAG, e.getLocalizedDescription())
            } finally {
                cursor?.takeIf { !it.isClosed }?.close()
            }
        } catch (e: ContactNumberError) {
            Log.e(TAG, e.localizedDescription)
        }

        return contactNumber
    }

    /**
     * The leading "+" is stripped first because e164number holds numbers without it. Invalid input
     * (both empty) is logged and returns an empty list; otherwise every matching row is returned.
     */
    fun getContactNumbers(phone: String?, email: String? = null): List<ContactNumber> {
        val fullPhone = removePlusFromFullNumberIfNeeded(phone)
        val contacts = ArrayList<ContactNumber>()

        try {
            val predicate = getPredicateForGetContactNumber(fullPhone, email)
            var cursor: Cursor? = null
            try {
                cursor = getContactNumberRequest(predicate)
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        val contactNumber = ContactNumber(cursor)
                        contacts.add(contactNumber)
                    } while (cursor.moveToNext())
                }
            } catch (e: Exception) {
                Log.e(TAG, e.getLocalizedDescription())
            } finally {
                cursor?.takeIf { !it.isClosed }?.close()
            }
        } catch (e: ContactNumberError) {
            Log.e(TAG, e.localizedDescription)
        }

        return contacts
    }

    fun getContactNumbers(contact: Contact, showOnlyZangi: Boolean): List<ContactNumber> {
        var cursor: Cursor? = null
        val contactNumbers = ArrayList<ContactNumber>()

        try {
            val db = GetDBHelper.getReadableDb(MainApplication.mainContext)
            // contact_ids holds comma-joined identifiers, so the identifier is matched between
            // the commas of the list wrapped in commas.
            val where = "(',' || contact_ids || ',' like ?)"
            if (db != null) {
                cursor = db.query("numbers", numberColumns, where, arrayOf("%,${contact.identifire},%"), null, null, null)
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        val number = ContactNumber(cursor)
                        // With the filter on, only rows whose status equals internalNumber are
                        // kept; unknown and not-internal rows are dropped.
                        if (!showOnlyZangi || number.isZangi == ContactNumberInternalStatus.internalNumber.value) contactNumbers.add(number)
                    } while (cursor.moveToNext())
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        } finally {
            cursor?.takeIf { !it.isClosed }?.close()
        }

        return contactNumbers
    }

    /**
     * Reads every row field by field instead of through ContactNumber(cursor). contact_ids is
     * turned back into a list with convertExtIdsStringToContactArray, and a null engine version
     * becomes "".
     */
    fun getAllContactNumbers(): List<ContactNumber> {
        val contactNumbers = ArrayList<ContactNumber>()
        var cursor: Cursor? = null
        try {
            val db = GetDBHelper.getReadableDb(MainApplication.mainContext)
            if (db != null) {
                cursor = db.query("numbers", numberColumns, null, null, null, null, null)
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        val contactNumber = ContactNumber()
                        contactNumber.id = cursor.getLong(cursor.getColumnIndex("number_field_id"))
                        contactNumber.number = cursor.getString(cursor.getColumnIndex("display_number"))
                        contactNumber.email = cursor.getString(cursor.getColumnIndex("display_email"))
                        // e164number fills fullNumber, matching the plus-free form that
                        // createContactNumber stores.
                        contactNumber.fullNumber = cursor.getString(cursor.getColumnIndex("e164number"))
                        contactNumber.label = cursor.getString(cursor.getColumnIndex("label"))
                        val contactIds = cursor.getString(cursor.getColumnIndex("contact_ids"))
                        contactNumber.contacts = ContactNumber.convertExtIdsStringToContactArray(contactIds)
                        contactNumber.isZangi = cursor.getInt(cursor.getColumnIndex("is_zangi"))
                        contactNumber.isFavorite = cursor.getInt(cursor.getColumnIndex("is_favorite")) == 1
                        contactNumber.isSyncProfile = cursor.getInt(cursor.getColumnIndex("is_syncProfile")) == 1
                        contactNumber.isIdNumber = cursor.getInt(cursor.getColumnIndex("table_number_id_number")) == 1
                        val engineVersion = cursor.getString(cursor.getColumnIndex("table_number_engine_version"))
                        contactNumber.engineVersion = engineVersion ?: ""
                        contactNumbers.add(contactNumber)
                    } while (cursor.moveToNext())
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        } finally {
            if (cursor != null && !cursor.isClosed) cursor.close()
        }
        return contactNumbers
    }

    /**
     * Same row mapping as getAllContactNumbers. ZANGI keeps is_zangi = 1, NON_ZANGI keeps is_zangi
     * = 0, and null or any other filter returns every row.
     */
    fun getNumbers(type: SearchFilterType?): List<ContactNumber> {
        val contactNumbers = ArrayList<ContactNumber>()
        var cursor: Cursor? = null
        try {
            val db = GetDBHelper.getReadableDb(MainApplication.mainContext)
            if (db != null) {
                val where = when (type) {
                    SearchFilterType.ZANGI -> "(is_zangi = 1)"
                    SearchFilterType.NON_ZANGI -> "(is_zangi = 0)"
                    else -> null
                }
                cursor = db.query("numbers", numberColumns, where, null, null, null, null)
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        val contactNumber = ContactNumber()
                        contactNumber.id = cursor.getLong(cursor.getColumnIndex("number_field_id"))
                        contactNumber.number = cursor.getString(cursor.getColumnIndex("display_number"))
                        contactNumber.email = cursor.getString(cursor.getColumnIndex("display_email"))
                        contactNumber.fullNumber = cursor.getString(cursor.getColumnIndex("e164number"))
                        contactNumber.label = cursor.getString(cursor.getColumnIndex("label"))
                        val contactIds = cursor.getString(cursor.getColumnIndex("contact_ids"))
                        contactNumber.contacts = ContactNumber.convertExtIdsStringToContactArray(contactIds)
                        contactNumber.isZangi = cursor.getInt(cursor.getColumnIndex("is_zangi"))
                        contactNumber.isFavorite = cursor.getInt(cursor.getColumnIndex("is_favorite")) == 1
                        contactNumber.isSyncProfile = cursor.getInt(cursor.getColumnIndex("is_syncProfile")) == 1
                        contactNumber.isIdNumber = cursor.getInt(cursor.getColumnIndex("table_number_id_number")) == 1
                        val engineVersion = cursor.getString(cursor.getColumnIndex("table_number_engine_version"))
                        contactNumber.engineVersion = engineVersion ?: ""
                        contactNumbers.add(contactNumber)
                    } while (cursor.moveToNext())
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        } finally {
            if (cursor != null && !cursor.isClosed) cursor.close()
        }
        return contactNumbers
    }

    /**
     * Sets the flag on the DBLoader entry, if one exists, and on every row matching the email or
     * the phone. Rows written by createContactNumber keep "+" in display_number and drop it in
     * e164number, so the phone matches in either form.
     */
    fun updateNumberSync(phone: String?, email: String?) {
        val contactNumber = DBLoader.getContactNumber(phone, email)
        contactNumber?.isSyncProfile = true

        val db = GetDBHelper.getWritableDb(MainApplication.mainContext)
        if (db != null) {
            val values = ContentValues()
            values.put("is_syncProfile", 1)
            val whereClause = "(display_email = ? OR display_number = ? OR e164number = ?)"
            val whereArgs = arrayOf(email, phone, phone)
            db.update("numbers", values, whereClause, whereArgs)
        }
    }

    /**
     * The query only checks that the table has at least one row before every row's is_syncProfile
     * is cleared to 0. Exceptions are swallowed with no log.
     */
    fun updateAllNumbersSyncProfile() {
        val db = GetDBHelper.getWritableDb(MainApplication.mainContext)
        if (db != null) {
            var cursor: Cursor? = null
            try {
                cursor = db.query("numbers", null, null, null, null, null, null)
                if (cursor != null && cursor.moveToFirst()) {
                    val values = ContentValues()
                    values.put("is_syncProfile", 0)
                    db.update("numbers", values, null, null)
                }
            } catch (ignored: Exception) {
            } finally {
                if (cursor != null) cursor.close()
            }
        }
    }

    /**
     * A null engine is written to the row as NULL but kept as "" on the DBLoader entry. The email
     * clause is added only when the email is non-empty, so an empty email never matches rows whose
     * display_email is empty.
     */
    fun updateContactNumberEngineVersion(engine: String?, phone: String, email: String?) {
        val contactNumber = DBLoader.getContactNumber(phone, email)
        contactNumber?.engineVersion = engine ?: ""

        val db = GetDBHelper.getWritableDb(MainApplication.mainContext)
        if (db != null) {
            val values = ContentValues()
            values.put("table_number_engine_version", engine)

            var whereClause = "(display_number = ? OR e164number = ?)"
            var whereArgs = arrayOf(phone, phone)
            if (email != null && email.isNotEmpty()) {
                whereClause = "(display_email = ? OR display_number = ? OR e164number = ?)"
                whereArgs = arrayOf(email, phone, phone)
            }
            db.update("numbers", values, whereClause, whereArgs)
        }
    }

    /**
     * Not synchronized, unlike createContactNumberIfNeeded. A new row is written with the
     * notInternalNumber status; the unknownNumber status is set only on the returned object
     * afterwards. An existing entry is returned unchanged.
     */
    fun createUnknownNumberIfNeeded(fullNumberText: String?, email: String? = null): ContactNumber {
        val contactNumber = getContactNumber(fullNumberText, email)
        return if (contactNumber != null) {
            contactNumber
        } else {
            val number = createContactNumber(fullNumberText, email, ContactNumberInternalStatus.notInternalNumber)
            number.isZangi = ContactNumberInternalStatus.unknownNumber.value
            number
        }
    }

    /**
     * Passing no contact skips the unlink step, so the entry is removed only if it already has no
     * contacts and no conversations.
     */
    fun deleteContactNumberIfNeeded(fullNumberText: String?, email: String?) {
        val contactNumber = getContactNumber(fullNumberText, email)
        if (contactNumber != null) {
            deleteContactNumberIfNeeded(contactNumber, null)
        }
    }

    /**
     * Finds or creates the entry, then marks it internalNumber in memory. The status reaches the
     * database only when one of the branches below saves the entry.
     */
    fun createInternalNumberIfNeeded(fullNumberText: String?, email: String? = null): ContactNumber {
        val contactNumber = createContactNumberIfNeeded(fullNumberText, email)
        contactNumber.isZangi = ContactNumberInternalStatus.internalNumber.value

        // Fills in an email that the found entry lacks, then saves it.
        if (!email.isNullOrEmpty() && contactNumber.email == null) {
            contactNumber.email = email
            addOrUpdateContactNumber(contactNumber)
        }
        // The phone text is stored as given here, without the "+" removal that createContactNumber
        // applies.
        if (!email.isNullOrEmpty() && contactNumber.fullNumber.isNullOrEmpty() && fullNumberText != null) {
            contactNumber.fullNumber = fullNumberText
            addOrUpdateContactNumber(contactNumber)
        }
        return contactNumber
    }

    /**
     * Unlinks both sides first and saves them only while the contact is not deleted. The number is
     * then deleted if nothing references it, or saved otherwise.
     */
    fun deleteContactNumberIfNeeded(contactNumber: ContactNumber, contact: Contact?) {
        if (contact != null) {
            contact.removeContactNumberObject(contactNumber)
            contactNumber.removeContactObject(contact)
            if (!contact.isDeletedObject) {
                ZangiEngine.getInstance().storageService.addOrUpdateContact(contact)
                ZangiEngine.getInstance().storageService.addOrUpdateContactNumber(contactNumber)
            }
        }

        if (contactNumber.contacts.size == 0 && contactNumber.conversations.size == 0) {
            deleteContactNumberIfNeeded(contactNumber)
        } else {
            ZangiEngine.getInstance().storageService.addOrUpdateContactNumber(contactNumber)
        }
    }

    /**
     * Deletes the row by id only when the entry has no conversations and no contacts. The DBLoader
     * entry is left as it is.
     */
    fun deleteContactNumberIfNeeded(contactNumber: ContactNumber) {
        if (contactNumber.conversations.size > 0) return
        if (contactNumber.contacts.size > 0) return

        val db = GetDBHelper.getWritableDb(MainApplication.mainContext)
        db.delete("numbers", "number_field_id = ${contactNumber.id}", null)
    }

    /**
     * Each string is passed as a phone with no email, so an empty string makes the predicate
     * builder throw ContactNumberError.
     */
    fun createContactNumbers(numbers: ArrayList<String>): List<ContactNumber> {
        val contactNumber = ArrayList<ContactNumber>()
        for (number in numbers) {
            contactNumber.add(createContactNumberIfNeeded(number, null))
        }
        return contactNumber
    }

    /**
     * Routes by status: internal and not-internal have their own paths, and every other status
     * falls to the unknown-number path.
     */
    fun createContactNumberIfNeeded(fullNumberText: String?, email: String?, internalStatus: ContactNumberInternalStatus): ContactNumber {
        return when (internalStatus) {
            ContactNumberInternalStatus.internalNumber -> createInternalNumberIfNeeded(fullNumberText, email)
            ContactNumberInternalStatus.notInternalNumber -> createContactNumberIfNeeded(fullNumberText, email)
            else -> createUnknownNumberIfNeeded(fullNumberText, email)
        }
    }

    /**
     * Every "+" is removed, not just the first, once the text starts with one: "+1+2" becomes
     * "12", while "1+2" stays unchanged.
     */
    private fun removePlusFromFullNumberIfNeeded(fullNumber: String?): String? {
        return if (fullNumber != null && fullNumber.startsWith("+")) {
            fullNumber.replace("+", "")
        } else fullNumber
    }
}
