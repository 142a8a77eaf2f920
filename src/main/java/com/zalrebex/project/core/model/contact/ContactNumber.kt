/*
 * Models one phone number or email address linked to device contacts, loaded from a database
 * cursor or a Parcel and written back to a Parcel. Values are normalised as they are stored:
 * fullNumber loses its plus signs, email is lowercased, and an empty displayed number is derived
 * from fullNumber when read. Linked contacts live in a private list guarded by the object's
 * monitor; readers get a copy, and persistence turns them into a comma-separated identifier string
 * that is resolved again through the engine's storage service. Matching in equals and compareTo
 * goes by fullNumber, number and email, while hashCode uses only id.
 */
package com.zalrebex.project.core.model.contact

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.UserLastActivity.LastActivity
import com.zalrebex.project.core.enums.ObjTypesEnum
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.utils.ObjectType
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.fasterxml.jackson.annotation.JsonIgnore
import java.io.Serializable
import java.util.LinkedList
import java.util.Locale

open class ContactNumber : Parcelable, Serializable, Comparable<ContactNumber>, ObjectType {
    /**
     * First linked contact, taken from a copy of the list, or null when none are linked.
     */
    @get:JsonIgnore
    val firstContact: Contact?
        get() {
            val iter = contacts.iterator()
            return if (iter.hasNext()) {
                iter.next()
            } else null
        }

    /**
     * Excluded from JSON and, being transient, from Java serialization.
     */
    @JsonIgnore
    @Transient
    var onlineStatus: String? = null

    @JsonIgnore
    @Transient
    var userLastActivity: LastActivity? = null
    var profile: Profile? = null

    /**
     * Identifies the entry by email when one is set, otherwise by fullNumber.
     */
    val key: String?
        @JsonIgnore
        get() = if (email != null && email != "") email else this.fullNumber

    val e164Number: String?
        @JsonIgnore
        get() = fullNumber

    val isHaveEmail: Boolean
        @JsonIgnore
        get() = !TextUtils.isEmpty(email)

    /**
     * When the stored value is null or empty, or isZangi is 1, and fullNumber is non-empty, the
     * result is built from fullNumber by ContactsManager instead. A lone "+" is cleared in the
     * field and returned as "". Example: number "" with fullNumber "15551234" returns
     * ContactsManager's form of "15551234".
     */
    var number: String? = ""
        get() {
            if ((field == "" || field == null || isZangi == 1) && fullNumber != "") {
                if (fullNumber != null) {
                    return ContactsManager.getNumberWithPlusIfNeeded(fullNumber!!, isZangi == 1)
                }
            }
            if (field == "+") {
                field = ""
            }
            return field
        }


    /**
     * Removes every "+" but only when the value starts with one: "+1+2" becomes "12", while "1+2"
     * is kept as is.
     */
    var fullNumber: String? = ""
        set(value) {
            field = if (value != null && value.startsWith("+")) {
                value.replace("+", "")
            } else {
                value
            }
        }

    /**
     * Stored lowercased using the default locale; null stays null.
     */
    var email: String? = null
        set(value) {
            field = value?.lowercase(Locale.getDefault())
        }

    var label: String? = "mobile"
    var engineVersion: String = ""

    /**
     * Built from id alone: id 5 gives 205 and a null id gives 199; ids outside Int range are
     * truncated by toInt.
     */
    override fun hashCode(): Int {
        return 200 + if (id == null) -1 else id!!.toInt()
    }

    /**
     * Matches by substring containment, checked in the order fullNumber, number, email, skipping
     * any field that is empty on either side. Example: this fullNumber "5551234" equals an entry
     * with "15551234", but not the reverse.
     */
    override fun equals(other: Any?): Boolean {
        if (other is ContactNumber) {
            if (!TextUtils.isEmpty(other.fullNumber) && !TextUtils.isEmpty(fullNumber))
                if (other.fullNumber!!.contains(fullNumber!!))
                    return true
            if (!TextUtils.isEmpty(other.number) && !TextUtils.isEmpty(number))
                if (other.number!!.contains(number!!))
                    return true
            if (!TextUtils.isEmpty(other.email) && !TextUtils.isEmpty(email))
                if (other.email!!.contains(email!!))
                    return true
            return false
        } else {
            return false
        }
    }

    var conversations: HashSet<Conversation> = hashSetOf()
    /**
     * Backing list of linked contacts; every access goes through synchronized(this).
     */
    private var contactList = LinkedList<Contact>()

    /**
     * Reading returns a fresh copy, so callers can iterate without holding the lock; assigning
     * keeps the given list itself as the new backing list.
     */
    var contacts: LinkedList<Contact>
        get() = synchronized(this) { LinkedList(contactList) }
        set(value) = synchronized(this) {
            contactList = value
        }

    var id: Long? = null
    var isZangi: Int = 0
    var isFavorite: Boolean = false
    var isSyncProfile: Boolean = false
    var isIdNumber: Boolean = false

    @JsonIgnore
    fun addConversation(conversation: Conversation) {
        conversations.add(conversation)
    }

    @JsonIgnore
    override fun getType(): ObjTypesEnum {
        return ObjTypesEnum.ZANGI_NUMBER
    }

    @JsonIgnore
    fun clearContacts() {
        synchronized(this) {
            contactList.clear()
        }
    }

    @JsonIgnore
    fun removeContact(con: Contact) {
        synchronized(this) {
            // Removes only the first contact with the same identifire; the break right after
            // remove stops the iteration, which could otherwise throw
            // ConcurrentModificationException on the modified list.
            for (contact in contactList) {
                if (contact.identifire == con.identifire) {
                    contactList.remove(contact)
                    break
                }
            }
        }
    }

    /**
     * Adds the contact unless one with the same identifire is already linked; null is ignored.
     */
    fun addContactObject(contact: Contact?) {
        if (contact == null) {
            return
        }
        synchronized(this) {
            var add = true
            for (con in contactList) {
                if (con.identifire == contact.identifire) {
                    add = false
                    break
                }
            }
            if (add) {
                contactList.add(contact)
            }
        }
    }

    /**
     * Works like removeContact but accepts null and ignores it.
     */
    fun removeContactObject(contact: Contact?) {
        if (contact == null) {
            return
        }
        synchronized(this) {
            for (con in contactList) {
                if (con.identifire == contact.identifire) {
                    contactList.remove(con)
                    break
                }
            }
        }
    }

    constructor()

    /**
     * Returns 0 at the first field that is non-empty and equal on both sides (fullNumber, then
     * number, then email) and 1 otherwise, so it never returns a negative value.
     */
    override fun compareTo(other: ContactNumber): Int {


        if (!TextUtils.isEmpty(other.fullNumber) && !TextUtils.isEmpty(fullNumber))
            if (other.fullNumber == fullNumber)
                return 0

        if (!TextUtils.isEmpty(other.number) && !TextUtils.isEmpty(number))
            if (other.number == number)
                return 0

        return if (!TextUtils.isEmpty(other.email) && !TextUtils.isEmpty(email))
            if (other.email == email) 0 else 1
        else
            1
    }

    constructor(parcel: Parcel) {
        readFromParcel(parcel)
    }

    constructor(cursor: Cursor) {
        // Reads one row by column name; fullNumber and engineVersion fall back to "" when null,
        // and the contact_ids string is resolved into Contact objects through storage.
        id = cursor.getLong(cursor.getColumnIndex("number_field_id"))
        number = cursor.getString(cursor.getColumnIndex("display_number"))
        email = cursor.getString(cursor.getColumnIndex("display_email"))
        fullNumber = cursor.getString(cursor.getColumnIndex("e164number")) ?: ""
        label = cursor.getString(cursor.getColumnIndex("label"))
        contacts = convertExtIdsStringToContactArray(cursor.getString(cursor.getColumnIndex("contact_ids")))
        isZangi = cursor.getInt(cursor.getColumnIndex("is_zangi"))
        isFavorite = cursor.getInt(cursor.getColumnIndex("is_favorite")) == 1
        isSyncProfile = cursor.getInt(cursor.getColumnIndex("is_syncProfile")) == 1
        engineVersion = cursor.getString(cursor.getColumnIndex("table_number_engine_version")) ?: ""
        isIdNumber = cursor.getInt(cursor.getColumnIndex("table_number_id_number")) == 1
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The presence flag comes first so that a null id can round-trip; readFromParcel must read
        // the fields in exactly this order.
        dest.writeInt(if (id != null) 1 else 0)
        if (id != null) {
            dest.writeLong(id!!)
        }
        // Goes through the number getter, so a value derived from fullNumber is written and later
        // read back as the stored number.
        dest.writeString(number)
        dest.writeString(fullNumber)
        dest.writeString(email)
        dest.writeString(label)
        dest.writeBoolean(isFavorite)
        dest.writeInt(isZangi)
        dest.writeBoolean(isSyncProfile)
        // Contacts travel as their comma-joined identifiers, not as objects.
        val contactsAsString = convertContactsToExtIdsString(this.contactList)
        dest.writeString(contactsAsString)
        dest.writeString(this.engineVersion)
    }

    private fun readFromParcel(dest: Parcel) {
        // Missing strings come back as defaults: "" for number, fullNumber and engineVersion, and
        // "mobile" for label.
        id = if (dest.readInt() != 0) dest.readLong() else null
        number = dest.readString() ?: ""
        fullNumber = dest.readString() ?: ""
        email = dest.readString()
        label = dest.readString() ?: "mobile"
        isFavorite = dest.readBoolean()
        isZangi = dest.readInt()
        isSyncProfile = dest.readBoolean()
        val contactsAsString = dest.readString()
        // Contacts that are not found in storage are dropped here.
        contacts = convertExtIdsStringToContactArray(contactsAsString)
        engineVersion = dest.readString() ?: ""
    }

    companion object {

        /**
         * Joins identifiers with commas and no trailing separator: contacts "a" and "b" give
         * "a,b", and an empty list gives "".
         */
        fun convertContactsToExtIdsString(contacts: List<Contact>): String {
            var result = ""
            for (contact in contacts) {
                if (result == "") {
                    result = contact.identifire
                } else {
                    result += "," + contact.identifire
                }
            }
            return result
        }

        /**
         * Null input yields an empty list; each identifier is looked up in the engine's storage
         * service, and identifiers without a stored contact are skipped.
         */
        fun convertExtIdsStringToContactArray(contactsAsString: String?): LinkedList<Contact> {
            val contacts = LinkedList<Contact>()
            if (contactsAsString != null) {
                val values = contactsAsString.split(",")
                for (contact in values) {
                    val contactObject = ZangiEngine.getInstance().storageService.getContactByIdentifire(contact)
                    if (contactObject != null) {
                        contacts.add(contactObject)
                    }
                }
            }
            return contacts
        }

        @JsonIgnore
        fun getNumberName(num: String, email: String?): String? {
            val c = ContactList.getContactByFullNumberOrEmail(num, email)
            var name: String? = null
            if (c != null) {
                name = c.firstName
                if (name == null || name == "") {
                    name = c.lastName
                } else {
                    name += " " + c.lastName
                }
            }
            if (name == null || name == "") {
                val profile = ZangiEngine.getInstance().zangiProfileService.getUserProfile(num)
                if (profile != null) {
                    name = profile.displayName
                }
            }
            // Example: num "15551234" with no email, no contact and no profile gives "+15551234".
            if (name == null || name == "") {
                name = if (email == null || email == ""){
                    "+$num"
                } else{
                    email
                }
            }
            return name
        }
    }
}
