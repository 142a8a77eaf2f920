/*
 * Stores contacts in the SQLite table contacts2 and keeps them in step with the in-memory cache
 * reached through DBLoader. Writes go to the table first and then to the cache, or to ContactList
 * when a deleted contact is sent on, while most reads are answered from DBLoader alone. Rows
 * become Contact objects in get(cursor) and go back through getContentValues, with a contact's
 * numbers kept in one column as a string of ids. Most database calls catch and log exceptions, so
 * callers get partial results, empty lists, null or false instead of a thrown error.
 */
package com.zalrebex.project.core.dataaccess.dao

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.dataaccess.DBLoader
import com.zalrebex.project.core.enums.SearchFilterType
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.contactutils.ContactList

import java.util.TreeSet

private const val TAG = "ContactDao"

internal class ContactDao(val context: Context) : BaseDao<Contact>() {
    /**
     * Maps the cursor's current row, so the cursor must already sit on a row. Columns are found by
     * name. If any read throws, the partly filled Contact is still returned, never null.
     */
    fun get(cursor: Cursor): Contact {
        val temp = Contact()
        try {
            temp.id = cursor.getLong(cursor.getColumnIndex("contact_field_auto_increment_id"))
            temp.firstName = cursor.getString(cursor.getColumnIndex("contact_first_name"))
            temp.lastName = cursor.getString(cursor.getColumnIndex("contact_last_name"))
            temp.modificationDate = cursor.getLong(cursor.getColumnIndex("contact_modify_date"))
            temp.version = cursor.getInt(cursor.getColumnIndex("contact_version"))
            temp.status = cursor.getInt(cursor.getColumnIndex("contact_field_status"))
            // Flags are stored as integers and only the value 1 reads as true.
            temp.isFavorite = cursor.getInt(cursor.getColumnIndex("contact_favorite")) == 1
            temp.isDeletedObject = cursor.getInt(cursor.getColumnIndex("contact_isDeletedObject")) == 1
            temp.isSynced = cursor.getInt(cursor.getColumnIndex("contact_synced")) == 1
            temp.identifire = cursor.getString(cursor.getColumnIndex("contact_identifier"))
            temp.contactId = cursor.getLong(cursor.getColumnIndex("contact_id"))
            temp.isInternal = cursor.getInt(cursor.getColumnIndex("contact_internal")) == 1
            temp.isDownloadedAvatarFromServer = cursor.getInt(cursor.getColumnIndex("contact_downloaded_Avatar_From_Server")) == 1

            // Numbers are decoded only for rows not marked deleted, so a deleted contact comes
            // back without numbers from this method.
            if (!temp.isDeletedObject) {
                val contactNumberIds = cursor.getString(cursor.getColumnIndex("contact_number_ids"))
                temp.setContactNumbers(Contact.convertContactNumberIdsStringToContactNumberArray(contactNumberIds, temp))
            }
        } catch (e: Exception) {
            Log.e(TAG, e.localizedMessage)
        }

        return temp
    }

    override fun insert(contact: Contact?) {}

    private fun getContentValues(item: Contact): ContentValues {
        val values = ContentValues()
        // The row id is written only when it is set and nonzero, so an id of 0 or null leaves it
        // out and lets SQLite assign one on insert.
        if (item.id != null && (item.id == null || item.id!! != 0L)) {
            values.put("contact_field_auto_increment_id", item.id)
        }
        values.put("contact_first_name", item.firstName)
        values.put("contact_last_name", item.lastName)
        values.put("contact_modify_date", item.modificationDate)
        values.put("contact_version", item.version)
        values.put("contact_field_status", item.status)
        values.put("contact_favorite", if (item.isFavorite) 1 else 0)
        values.put("contact_isDeletedObject", if (item.isDeletedObject) 1 else 0)
        values.put("contact_synced", if (item.isSynced) 1 else 0)
        values.put("contact_identifier", item.identifire)
        values.put("contact_id", item.contactId)
        values.put("contact_internal", if (item.isInternal) 1 else 0)
        values.put("contact_downloaded_Avatar_From_Server", if (item.isDownloadedAvatarFromServer) 1 else 0)
        // The numbers are flattened into one id string, which get(cursor) turns back into
        // ContactNumber objects.
        val contactNumbersString = Contact.convertContactNumbersToIdsString(item.contactNumbers)
        values.put("contact_number_ids", contactNumbersString)

        return values
    }

    override fun addOrUpdate(item: Contact?) {
        if (item == null) return

        val db = GetDBHelper.getWritableDb(context)
        val values = getContentValues(item)

        // Whether to insert or update is decided from the cached copy found by identifier, not
        // from a table lookup.
        val dbLoader = DBLoader.getContactByIdentifier(item.identifire)
        try {
            // With no cached copy, or one whose id is null or 0, a new row is inserted and its row
            // id from SQLiteDatabase.insert, or -1 on failure, is stored on the item.
            if (dbLoader == null || dbLoader.id == null || (dbLoader.id != null && (dbLoader.id!! == 0L))) {
                item.id = db.insert("contacts2", null, values)
            } else {
                // The cached row id is copied onto the item so the update hits that row.
                item.id = dbLoader.id
                db.update("contacts2", values, "(contact_field_auto_increment_id = ?)", arrayOf(item.id.toString()))
            }
        } catch (e: Exception) {
            Log.e(TAG, e.localizedMessage)
        }

        // The cache is changed even when the database write above threw. Deleted contacts stay
        // cached and go to ContactList.deleteContacts when IS_CONTACTS_SEND_TO_SERVER is set,
        // otherwise they are dropped from the cache.
        if (item.isDeletedObject) {
            if (Constants.IS_CONTACTS_SEND_TO_SERVER) {
                DBLoader.addContact(item)

                var array = ArrayList<Contact>()
                array.add(item)
                ContactList.deleteContacts(array)
            } else {
                DBLoader.removeContact(item)
            }

        } else {
            DBLoader.addContact(item)
        }
        values.clear()
    }

    /**
     * Unlike addOrUpdate, this writes no contact_number_ids, so the stored numbers stay as they
     * are, and it does not touch the DBLoader cache.
     */
    override fun update(item: Contact?, isHardUpdate: Boolean) {
        if (item == null) return
        try {
            var where: String
            var whereArgs: Array<String>? = null
            // rows with an id of 1 or more are matched by row id, the rest by identifier
            if (item.id != null && item.id!! >= 1) {
                where = "(contact_field_auto_increment_id = ${item.id})"
            } else {
                where = "(contact_identifier = ?)"
                // For example, id 7 gives the filter (contact_field_auto_increment_id = 7) with no
                // arguments, while id 0 or null matches on the identifier passed as an argument.
                whereArgs = arrayOf(item.identifire)
            }
            val db = GetDBHelper.getWritableDb(context)
            val values = ContentValues()
            if (item.id != null && item.id!! >= 1) {
                values.put("contact_field_auto_increment_id", item.id)
            }
            values.put("contact_first_name", item.firstName)
            values.put("contact_last_name", item.lastName)
            values.put("contact_modify_date", item.modificationDate)
            values.put("contact_version", item.version)
            values.put("contact_field_status", item.status)
            values.put("contact_favorite", if (item.isFavorite) 1 else 0)
            values.put("contact_isDeletedObject", if (item.isDeletedObject) 1 else 0)
            values.put("contact_synced", if (item.isSynced) 1 else 0)
            values.put("contact_identifier", item.identifire)
            values.put("contact_id", item.contactId)
            values.put("contact_internal", if (item.isInternal) 1 else 0)
            values.put("contact_downloaded_Avatar_From_Server", if (item.isDownloadedAvatarFromServer) 1 else 0)
            db.update("contacts2", values, where, whereArgs)
            values.clear()
        } catch (e: Exception) {
            Log.e(TAG, e.message, e)
        }

    }

    override fun delete(item: Contact?) {
        // Removes the row by identifier first, then the cached copy.
        this.delete(item?.identifire)
        DBLoader.removeContact(item)
    }

    override fun getById(id: Long): Contact? {
        // Reads only from the cache, and the !! throws a NullPointerException when no cached
        // contact has this id.
        return DBLoader.getContactById(id)!!
    }

    fun getAllInternalContactsForSendToServer(): List<Contact> {
        val internals = ArrayList<Contact>()
        val allContacts = getAllContactsList()

        for (contact in allContacts) {
            for (number in contact.contactNumbers) {
                // A contact is added once for each matching number, so a contact with two such
                // numbers appears twice in the result.
                if (number.isZangi == 1 && !number.isIdNumber) {
                    internals.add(contact)
                }
            }
        }

        return internals
    }

    fun getAllContactsList(): List<Contact> {
        val dbContacts = DBLoader.getAllContacts()
        // Falls back to a full table read only when the cache is empty, and rows read that way are
        // not put into the cache.
        if (!dbContacts.isEmpty()) {
            return dbContacts
        } else {
            return getContactsFromDB()
        }
    }

    fun getContactsFromDB(): List<Contact> {
        val contacts = ArrayList<Contact>()

        var cur: Cursor? = null
        var db: SQLiteDatabase? = null
        try {
            db = GetDBHelper.getReadableDb(context)
            val sql = "SELECT * FROM contacts2"
            cur = db?.rawQuery(sql, null)
            // An empty table or a null database gives an empty list. The cursor is closed in
            // finally on every path.
            if (cur != null && cur.moveToFirst()) {
                do {
                    contacts.add(get(cur))
                } while (cur.moveToNext())
            }
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        } finally {
            if (cur != null && !cur.isClosed) {
                cur.close()
            }
        }

        return contacts
    }


    fun getZangiContacts(): List<Contact> {
        return DBLoader.getZangiContacts()
    }

    fun searchContactsWithNumbers(searchText: String?, status: Int): List<Contact> {
        // The search text is not matched against anything here. Any non-empty text, or any status
        // other than 1, returns all cached contacts, and null or empty text with status 1 returns
        // only Zangi contacts.
        return if (!(searchText == null || searchText.equals(""))) {
            DBLoader.getAllContacts()
        } else if (status == 1) {
            DBLoader.getZangiContacts()
        } else {
            DBLoader.getAllContacts()
        }
    }

    fun getNonZangiContacts(): List<Contact> {
        return DBLoader.getNonZangiContacts()
    }

    fun updateFavorite(contact: Contact?, isFavorite: Int) {
        if (contact == null) return

        val db = GetDBHelper.getWritableDb(context)
        val values = ContentValues()
        values.put("contact_favorite", isFavorite)
        // Only the favorite column of the table row is changed, and the cached Contact keeps its
        // old isFavorite value.
        db.update("contacts2", values, "(contact_identifier = ?)", arrayOf("" + contact.identifire))
        values.clear()
    }

    fun getFavoriteContacts(filterType: SearchFilterType): TreeSet<Contact> {
        val allContacts = DBLoader.getAllContacts()
        // As a TreeSet, the result's order and duplicate removal follow Contact's comparison. The
        // ZANGI filter keeps favorites with isZangi set, and any other filter keeps all favorites.
        val contacts = TreeSet<Contact>()

        for (contact in allContacts) {
            if (contact.isFavorite) {
                if (filterType == SearchFilterType.ZANGI) {
                    if (contact.isZangi) {
                        contacts.add(contact)
                    }
                } else {
                    contacts.add(contact)
                }
            }
        }

        return contacts
    }

    fun getSyncContacts(): List<Contact> {
        val allContacts = DBLoader.getAllContacts()
        val unsyncedContacts = ArrayList<Contact>()

        for (contact in allContacts) {
            // Collects the contacts whose isSynced is false.
            if (!contact.isSynced) {
                unsyncedContacts.add(contact)
            }
        }

        return unsyncedContacts
    }

    fun getContactFromDb(contactIdentifier: String?): Contact? {
        if (contactIdentifier == null) return null
        var cur: Cursor? = null
        var temp: Contact? = null
        try {
            val db = GetDBHelper.getReadableDb(context)
            val selectQuery = "SELECT * FROM contacts2 WHERE contact_identifier = ?"
            cur = db?.rawQuery(selectQuery, arrayOf(contactIdentifier))

            if (cur != null && cur.moveToFirst()) {
                do {
                    // If several rows share the identifier, the last one read wins. On an error,
                    // whatever was mapped so far is returned.
                    temp = get(cur)
                } while (cur.moveToNext())
            }

            return temp

        } catch (e: Exception) {
            Log.e(TAG, e.message)
            return temp
        } finally {
            if (cur != null && !cur.isClosed) {
                cur.close()
            }
        }
    }

    fun getContactsCount(): Int {
        // Counts cached contacts, while hasContacts counts table rows, so the two can disagree
        // while the cache is empty.
        val list = DBLoader.getAllContacts()
        return list.size
    }

    fun hasContacts(): Boolean {
        var cur: Cursor? = null
        try {
            val db = GetDBHelper.getReadableDb(context)
            val sql = "SELECT count(*) from contacts2"
            cur = db?.rawQuery(sql, null)
            if (cur != null && cur.moveToFirst()) {
                if (cur.getInt(0) > 0) {
                    return true
                }
            }
            return false
        } catch (e: Exception) {
            Log.e(TAG, e.message)
            return false
        } finally {
            if (cur != null && !cur.isClosed) {
                cur.close()
            }
        }
    }

    fun deleteAll() {
        val db = GetDBHelper.getWritableDb(context)
        // Clears the table, then both caches through clearContactsCache.
        db?.delete("contacts2", null, null)
        clearContactsCache()
    }

    fun clearContactsCache() {
        DBLoader.deleteAll()
        ContactList.clearAll()
    }

    fun setNotSyncedContacsOfContactNumber(number: ContactNumber?) {
        val contactsSize = number?.contacts?.size ?: 0
        // Skipped when the number has no contacts, or when it matches the user's own number or
        // email. Otherwise every contact sharing the number is marked unsynced and saved through
        // the storage service.
        if (contactsSize != 0 && number!!.fullNumber != AppUserManager.userNumber && number?.email != AppUserManager.userEmail) {
            for (contact in number.contacts) {
                contact.isSynced = false
                ZangiEngine.getInstance().storageService.addOrUpdateContact(contact)
            }
        }
    }

    fun delete(contactIdentifier: String?) {
        if (contactIdentifier == null) return
        try {
            val db = GetDBHelper.getWritableDb(context)
            val where = "contact_identifier = ?"
            // Deletes only the table row; the DBLoader cache is left as it is.
            db?.delete("contacts2", where, arrayOf(contactIdentifier))
        } catch (e: Exception) {
            Log.e(TAG, e.message)
        }
    }
}
