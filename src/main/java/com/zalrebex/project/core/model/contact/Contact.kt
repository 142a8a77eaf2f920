/*
 * Holds one address-book entry: first and last name, a list of ContactNumber objects, sync flags
 * and an avatar source, built from a database Cursor row or from JSON through Jackson. The Cursor
 * constructor fills the plain fields, then resolves the comma-separated number ids through
 * DBLoader and links each number back to this contact. Several name getters each build a label
 * from the names, falling back in their own way to a number's email, profile name or full number.
 * Only addContactNumberObject and removeContactNumberObject change the private number list, each
 * under a lock on the instance, while the readers iterate it without one. compareTo and equals
 * order and compare contacts by identifire, names and numbers.
 */
package com.zalrebex.project.core.model.contact

import android.content.ContentUris
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.ContactsContract

import com.zalrebex.project.MainApplication
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.dataaccess.DBLoader
import com.zalrebex.project.core.enums.ObjTypesEnum
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ObjectType
import com.zalrebex.project.core.utils.Path.PathType
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.databind.ObjectMapper

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.Serializable
import java.util.ArrayList
import java.util.LinkedList
import java.util.Locale

private const val TAG = "Contact"

class Contact() : Serializable, Comparable<Contact>, ObjectType {
    var id: Long? = null
    /**
     * For external contacts avatarUri parses this as a long address-book id, while for internal
     * ones it names the avatar folder. compareTo treats two contacts with the same value as tied.
     */
    var identifire: String = ""
    /**
     * The getter and setter both turn null into "", so reading never yields null despite the
     * nullable type. The same holds for lastName below.
     */
    var firstName: String? = ""
        get() = field ?: ""
        set(value) {
            field = value ?: ""
        }
    var lastName: String? = ""
        get() = field ?: ""
        set(value) {
            field = value ?: ""
        }
    /**
     * Kept private so callers only get copies through contactNumbers and every change goes through
     * the locked add and remove methods.
     */
    private val contactNumberList = LinkedList<ContactNumber>()
    var status: Int = -1
    var version: Int = 1
    @JsonIgnore
    var modificationDate: Long? = 0L
    var isDummy: Boolean = false
    var isFavorite: Boolean = false
    var isDeletedObject: Boolean = false
    var isSynced: Boolean = false
    var contactId: Long = 0L
    /**
     * Chooses the avatar source: a file for internal contacts, the address book otherwise. Also
     * passed to ContactsManager.getNumberWithPlusIfNeeded in getContactName.
     */
    var isInternal: Boolean = false
    var isDownloadedAvatarFromServer: Boolean = false
    /**
     * compareName returns this when no name or email is found.
     */
    var displayNumber: String? = null
    var isNumberSearch: Boolean = false
    var imageUri: Uri? = null
    @JsonIgnore
    var ppUriSuffix: String? = null
    @JsonIgnore
    var isAddGroup: Boolean = false

    // Lazily computed: upper-cased first letter of the name
    var group: String? = null
        get() {
            // Computed once and then cached, so later name changes do not update it until the
            // field is set back to null. Example: the name "anna" gives "A", and an empty name
            // caches "".
            if (field == null) {
                field = ""
                if (getName().isNotEmpty()) {
                    field = getName().substring(0, 1).uppercase(Locale.getDefault())
                }
            }
            return field
        }


    /**
     * Columns are looked up by name, so the query must select every column used here. Flag columns
     * hold integers, and only 1 counts as true.
     */
    constructor(cursor: Cursor) : this() {
        id = cursor.getLong(cursor.getColumnIndex("contact_field_auto_increment_id"))
        firstName = cursor.getString(cursor.getColumnIndex("contact_first_name"))
        lastName = cursor.getString(cursor.getColumnIndex("contact_last_name"))
        modificationDate = cursor.getLong(cursor.getColumnIndex("contact_modify_date"))
        version = cursor.getInt(cursor.getColumnIndex("contact_version"))
        status = cursor.getInt(cursor.getColumnIndex("contact_field_status"))
        isFavorite = cursor.getInt(cursor.getColumnIndex("contact_favorite")) == 1
        isDeletedObject = cursor.getInt(cursor.getColumnIndex("contact_isDeletedObject")) == 1
        isSynced = cursor.getInt(cursor.getColumnIndex("contact_synced")) == 1
        identifire = cursor.getString(cursor.getColumnIndex("contact_identifier"))
        contactId = cursor.getLong(cursor.getColumnIndex("contact_id"))
        isInternal = cursor.getInt(cursor.getColumnIndex("contact_internal")) == 1
        isDownloadedAvatarFromServer = cursor.getInt(cursor.getColumnIndex("contact_downloaded_Avatar_From_Server")) == 1
        // The helper already adds each found number to this contact, and setContactNumbers adds
        // them again. Each add first removes the equal entry, so every number appears once.
        setContactNumbers(
            convertContactNumberIdsStringToContactNumberArray(
                cursor.getString(
                    cursor.getColumnIndex(
                        "contact_number_ids"
                    )
                ), this
            )
        )
    }

    @JsonIgnore
    override fun getType(): ObjTypesEnum {
        return ObjTypesEnum.ZANGI_CONTACT
    }

    /**
     * Appends rather than replaces: existing numbers stay, and each given number takes the place
     * of an equal entry.
     */
    fun setContactNumbers(contactNumbers: List<ContactNumber>?) {
        addContactNumbers(contactNumbers)
    }

    /**
     * Builds a fresh copy on each call, so iterating or changing the result never touches the
     * internal list.
     */
    val contactNumbers: LinkedList<ContactNumber>
        get() = LinkedList<ContactNumber>(contactNumberList)

    val contactDisplayName: String
        get() = makeDisplayName(firstName, lastName)

    /**
     * Returns the head of the list, which is the number added earliest and not re-added since, or
     * null when the list is empty.
     */
    val firstContactNumber: ContactNumber?
        get() {
            for (contactNumber in contactNumberList) {
                return contactNumber
            }
            return null
        }

    /**
     * Delegates to displayNameWithoutNumber, so the result is "" when there is no non-blank name
     * and no email may be shown.
     */
    fun getName(): String {
        return displayNameWithoutNumber
    }

    /** Kotlin callers read getName() as a property. */
    val name: String
        @JvmName("nameValue") get() = getName()

    /**
     * Tries the joined names first. Next it tries a profile display name from the numbers in
     * fullNumber order. Last it takes the first sorted number's email, or its full number passed
     * through ContactsManager.getNumberWithPlusIfNeeded. Example: with no names and profiles,
     * numbers "3749" and "1234" yield the email or number of "1234".
     */
    fun getContactName(): String {
        var name = contactDisplayName
        if (name != "") {
            return name
        }
        if (contactNumberList.size == 0) {
            return name
        }
        // Sorting by fullNumber makes the fallback name independent of insertion order. A number
        // without fullNumber sorts as "".
        val contactNumbers = contactNumberList.sortedBy { it.fullNumber ?: "" }
        // Stops at the first number whose profile gives a non-empty display name. Numbers without
        // a profile leave name unchanged.
        for (number in contactNumbers) {
            if (number.profile != null) {
                name = number.profile!!.displayName
            }
            if (name != "") {
                break
            }
        }
        if (name == "" && contactNumbers.isNotEmpty()) {
            val contactNumber = contactNumbers[0]
            if (contactNumber.email != null && contactNumber.email != "") {
                name = contactNumber.email ?: ""
            } else if (contactNumber.fullNumber != null && contactNumber.fullNumber != "") {
                name = ContactsManager.getNumberWithPlusIfNeeded(contactNumber.fullNumber, isInternal)
            }
        }
        return name
    }

    /**
     * index is not read. Internal contacts decode the file path directly. Others open the
     * address-book photo stream, preferring the high-resolution photo, and close it in finally. A
     * security or IO error is logged and gives null.
     */
    fun getAvatar(index: Int = 0): Bitmap? {
        var bitmap: Bitmap? = null
        val uri = avatarUri
        if (uri != null) {
            if (isInternal) {
                bitmap = BitmapFactory.decodeFile(uri.path)
            } else {
                var input: InputStream? = null
                try {
                    input = ContactsContract.Contacts.openContactPhotoInputStream(MainApplication.mainContext.contentResolver, uri, true)
                    if (input != null) {
                        bitmap = BitmapFactory.decodeStream(input)
                    }
                } catch (e: SecurityException) {
                    Log.e(TAG, e.localizedMessage)
                } catch (e: IOException) {
                    Log.e(TAG, e.localizedMessage)
                } finally {
                    input?.close()
                }
            }
        }
        return bitmap
    }

    /**
     * Joins only non-empty parts with one space. Example: ("Ann", null) gives "Ann", ("", "Lee")
     * gives "Lee", and both together give "Ann Lee".
     */
    fun makeDisplayName(first: String?, last: String?): String {
        val firstName = first ?: ""
        val lastName = last ?: ""
        if (firstName != "" && lastName != "") {
            return "$firstName $lastName"
        } else if (firstName != "" && lastName == "") {
            return firstName
        } else if (firstName == "" && lastName != "") {
            return lastName
        } else {
            return ""
        }
    }

    fun addContactNumbers(contactNumbers: List<ContactNumber>?) {
        if (contactNumbers == null) {
            return
        }
        for (contactNumber in contactNumbers) {
            addContactNumberObject(contactNumber)
        }
    }

    /**
     * Removing first keeps the list free of equal duplicates: an equal entry already there is
     * dropped, and the new object goes to the end. A null input is ignored.
     */
    fun addContactNumberObject(contactNumberObject: ContactNumber?) {
        if (contactNumberObject == null) {
            return
        }
        removeContactNumberObject(contactNumberObject)

        synchronized (this) {
            contactNumberList.add(contactNumberObject)
        }
    }

    fun removeContactNumbers(contactNumbers: List<ContactNumber>?) {
        if (contactNumbers == null) {
            return
        }
        for (contactNumber in contactNumbers) {
            removeContactNumberObject(contactNumber)
        }
    }

    /**
     * LinkedList.remove drops only the first element that equals the given one, so a number not in
     * the list leaves it unchanged.
     */
    fun removeContactNumberObject(contactNumberObject: ContactNumber?) {
        if (contactNumberObject == null) {
            return
        }
        synchronized (this) {
            contactNumberList.remove(contactNumberObject)
        }
    }

    /**
     * Strips spaces and hyphens from the input, then matches it against each stored number
     * stripped the same way, or against a stored E.164 number stripped of spaces. Example: "12
     * 34-5" matches a stored "1234-5". A null input or an empty list gives false.
     */
    @JsonIgnore
    fun isNumberExist(number: String?): Boolean {
        if (number == null) {
            return false
        }
        if (contactNumberList.size == 0) {
            return false
        }
        var numb: String = number
        for (contactNumber in contactNumberList) {
            var storedNumber = ""
            // Placeholder that never matches a cleaned-up number
            var storedE164Number = "e164NumberStr"
            numb = numb.replace(" ".toRegex(), "")
            numb = numb.replace("-".toRegex(), "")
            if (contactNumber.number != null) {
                storedNumber = contactNumber.number!!.replace(" ".toRegex(), "")
            }

            if (contactNumber.e164Number != null) {
                storedE164Number = contactNumber.e164Number!!.replace(" ".toRegex(), "")
            }
            if (numb == storedNumber.replace("-".toRegex(), "") || numb == storedE164Number) {
                return true
            }
        }
        return false
    }

    /**
     * Keeps, in list order, the numbers whose isZangi flag equals 1.
     */
    @get:JsonIgnore
    val onlyZangiNumbersList: List<ContactNumber>
        get() {
            val contactNumbers = ArrayList<ContactNumber>(contactNumberList.size)
            for (contactNumber in contactNumberList) {
                if (contactNumber.isZangi == 1) {
                    contactNumbers.add(contactNumber)
                }
            }
            return contactNumbers
        }

    @get:JsonIgnore
    val idNumbers: List<ContactNumber>
        get() {
            val contactNumbers = arrayListOf<ContactNumber>()
            for (contactNumber in contactNumberList) {
                if (contactNumber.isIdNumber) {
                    contactNumbers.add(contactNumber)
                }
            }
            return contactNumbers
        }


    /**
     * Unlike makeDisplayName, a set first name is always joined with lastName, so "Ann" with an
     * empty last name gives "Ann ". With no names it uses the head number's email, else "+"
     * followed by its fullNumber.
     */
    @get:JsonIgnore
    val displayName: String
        get() {
            var displayName = when {
                firstName != null && firstName != "" -> "$firstName $lastName"
                else -> lastName
            }
            if (displayName == null || displayName == "") {
                if (contactNumberList.size > 0) {
                    val contactNumber = contactNumberList[0]
                    if (contactNumber.email != null) {
                        displayName = contactNumber.email
                    } else if (contactNumber.fullNumber != null) {
                        displayName = "+" + contactNumber.fullNumber
                    }
                }
            }
            if (displayName == null) {
                displayName = getName()
            }
            return displayName ?: ""
        }

    /**
     * A name counts only if it holds something besides spaces, but it is returned as stored.
     * Emails are used only when Constants.IS_DISPLAY_EMAIL_TURN_ON is set, and the first non-blank
     * one wins. Numbers are never used, so the result can be "".
     */
    @get:JsonIgnore
    val displayNameWithoutNumber: String
        get() {
            val first = firstName
            val last = lastName
            if (first != null && first.replace(" ".toRegex(), "")
                    .isNotEmpty() && last != null && last.replace(" ".toRegex(), "").isNotEmpty()
            ) {
                return "$first $last"
            } else if (first != null && first.replace(" ".toRegex(), "").isNotEmpty()) {
                return first
            } else if (last != null && last.replace(" ".toRegex(), "").isNotEmpty()) {
                return last
            } else {
                for (contactNumber in contactNumberList) {
                    val currentContactEmail = contactNumber.email
                    if (currentContactEmail != null && currentContactEmail.replace(" ".toRegex(), "").isNotEmpty() && Constants.IS_DISPLAY_EMAIL_TURN_ON) {
                        return currentContactEmail
                    }
                }
                return ""
            }
        }

    /**
     * Unlike displayNameWithoutNumber, names are tested without stripping spaces, and the email
     * fallback ignores the display flag. A found email returns at once, skipping displayNumber.
     * With neither a name nor an email, the result is displayNumber, or "" when it is null.
     */
    @get:JsonIgnore
    val compareName: String
        get() {
            var cName: String? = null
            val first = firstName
            val last = lastName
            cName = when {
                first != null && first.isNotEmpty() && last != null && last.isNotEmpty() -> "$first $last"
                first != null && first.isNotEmpty() -> first
                last != null && last.isNotEmpty() -> last
                else -> {
                    for (contactNumber in contactNumberList) {
                        val currentContactEmail = contactNumber.email
                        if (currentContactEmail != null && currentContactEmail.replace(" ".toRegex(), "")
                                .isNotEmpty()
                        ) {
                            return currentContactEmail
                        }
                    }
                    ""
                }
            }

            if (cName == null) {
                cName = ""
            }
            if (cName.isEmpty()) {
                cName = displayNumber
            }
            return cName ?: ""
        }

    /**
     * Checks whether a number's fullNumber contains the username stored in the configuration
     * service. If a null value raises an exception, the catch retries with the first number's
     * number field, and a second failure leaves false.
     */
    @JsonIgnore
    fun isMe(): Boolean {
        var isMe = false
        val username = ZangiEngine.getInstance().configurationService.getString("IDENTITY_USERNAME.com.beint.zangi.core.c.b", null)
        try {
            if (contactNumberList.size == 1) {
                isMe = contactNumberList[0].fullNumber!!.contains(username)
            } else if (contactNumberList.size > 1) {
                val size = contactNumberList.size
                for (i in 0 until size) {
                    if (contactNumberList[i].fullNumber != null) {
                        if (contactNumberList[i].fullNumber!!.contains(username)) {
                            return true
                        }
                    }
                }
            }
        } catch (e: Exception) {
            try {
                isMe = contactNumberList[0].number!!.contains(username)
            } catch (ignored: Exception) {
            }
        }
        return isMe
    }

    /**
     * Creates a new ObjectMapper on each call, and members marked JsonIgnore are left out. An
     * IOException is logged and gives null.
     */
    fun serialize(): String? {
        var json: String? = null
        val mapper = ObjectMapper()
        try {
            json = mapper.writeValueAsString(this)
        } catch (e: IOException) {
            Log.e(TAG, e.message, e)
        }
        return json
    }

    /**
     * Returns a new Contact and leaves this one unchanged. An IOException while parsing is logged
     * and gives null.
     */
    fun deserialize(json: String?): Contact? {
        val mapper = ObjectMapper()
        try {
            return mapper.readValue(json, Contact::class.java) as Contact
        } catch (e: IOException) {
            Log.e(TAG, e.message, e)
            return null
        }
    }


    /**
     * True as soon as one number is not a favorite. An empty list gives false.
     */
    @get:JsonIgnore
    val isAnyNotFavoriteNumber: Boolean
        get() {
            for (contactNumber in contactNumberList) {
                if (!contactNumber.isFavorite) {
                    return true
                }
            }
            return false
        }


    /**
     * Compares names, modification date, status, version and the number lists, ignoring id,
     * identifire and the flags. LinkedList equality depends on order, so the same numbers added in
     * a different order make the contacts unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Contact) return false
        if (firstName == "Alex" && other.firstName == "Alex") {
            Log.i("", "")
        }
        if (firstName != other.firstName) return false
        if (lastName != other.lastName) return false
        if (modificationDate != other.modificationDate) return false
        if (getName() != other.getName()) return false
        if (contactNumberList != other.contactNumberList) return false
        if (status != other.status) return false
        if (version != other.version) return false
        return true
    }

    /**
     * Folds the same fields as equals with the factor 31, so equal contacts hash alike. Changing
     * any of these fields while the contact sits in a hash-based set changes its hash.
     */
    override fun hashCode(): Int {
        var result = 0
        result = 31 * result + getName().hashCode()
        result = 31 * result + (firstName?.hashCode() ?: 0)
        result = 31 * result + (lastName?.hashCode() ?: 0)
        result = 31 * result + status.hashCode()
        result = 31 * result + version.hashCode()
        result = 31 * result + (modificationDate?.hashCode() ?: 0)
        result = 31 * result + contactNumberList.hashCode()
        return result
    }

    @get:JsonIgnore
    val isZangi: Boolean
        get() {
            for (contactNumber in contactNumberList) {
                if (contactNumber.isZangi == 1) {
                    return true
                }
            }
            return false
        }

    /**
     * Internal contacts map to image.png under identifire in the contactAvatar path from
     * PathManager. Others map to the address-book contact URI, with identifire parsed as a long. A
     * non-numeric identifire throws there, and the error is logged and gives null.
     */
    val avatarUri: Uri?
        get() {
            var uri: Uri? = null
            try {
                if (isInternal) {
                    val imagePath: String = identifire + "/image.png"
                    val avatarPath: String = PathManager.getMessagePath(imagePath, PathType.contactAvatar)
                    uri = Uri.fromFile(File(avatarPath))
                } else {
                    uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, identifire.toLong())
                }
            } catch (e: Exception) {
                Log.e(TAG, e.localizedMessage)
            }
            return uri
        }

    /**
     * Equal identifire always ties. Otherwise a case-insensitive compareName decides, unless
     * either name is empty. After that, any shared number makes them equal, and anything else
     * is ordered by identifire.
     */
    override fun compareTo(other: Contact): Int {
        if (identifire == other.identifire) return 0

        // The true argument ignores case, so "ann" and "Ann" go on to the number checks. An empty
        // name on either side skips this step entirely.
        val compare: Int = if (compareName != "" && other.compareName != "") {
            compareName.compareTo(other.compareName, true)
        } else 0
        if (compare != 0) {
            return compare
        }

        // When other has no numbers, two contacts without numbers tie. Otherwise identifire
        // decides.
        if (other.contactNumberList.isEmpty()) {
            return if (contactNumberList.isEmpty() && other.contactNumberList.isEmpty()) {
                0
            } else {
                identifire.compareTo(other.identifire)
            }
        }
        // A single shared number, matched in either E.164 or plain form, makes the two contacts
        // tie.
        for (contactNumber in other.contactNumberList) {
            if (isNumberExist(contactNumber.e164Number) || isNumberExist(contactNumber.number)) {
                return 0
            }
        }
        return identifire.compareTo(other.identifire)
    }

    companion object {

        /**
         * Splits on commas and skips empty pieces, so "5,,7," loads ids 5 and 7. A non-numeric
         * piece throws NumberFormatException. Ids that DBLoader cannot find are left out. Found
         * numbers are linked to the contact, returned, and also added to the contact directly.
         */
        fun convertContactNumberIdsStringToContactNumberArray(
            contactNumberIdsStr: String?,
            contact: Contact?
        ): List<ContactNumber> {
            val contactNumbersArr: MutableList<ContactNumber> = ArrayList()
            if (contactNumberIdsStr != null) {
                val contactNumberIdArr = contactNumberIdsStr.split(",").toTypedArray()
                for (contactNumberIdStr in contactNumberIdArr) {
                    if (contactNumberIdStr == "") {
                        continue
                    }
                    val contactNumberId = contactNumberIdStr.toLong()
                    val contactNumber = DBLoader.getContactNumberById(contactNumberId)
                    if (contactNumber != null) {
                        contactNumber.addContactObject(contact)
                        contactNumbersArr.add(contactNumber)
                    }
                    // A null number returns at once inside addContactNumberObject, so ids that
                    // were not found are ignored here.
                    contact?.addContactNumberObject(contactNumber)
                }
            }
            return contactNumbersArr
        }

        /**
         * Joins valid ids with commas, logging and skipping any number whose id is null or -1.
         * Example: ids 3, -1 and 8 give "3,8", and an empty list gives "".
         */
        fun convertContactNumbersToIdsString(contactNumberIdsArr: List<ContactNumber>): String {
            var contactNumberIdsStr: String = ""
            for (contactNumber in contactNumberIdsArr) {
                if (contactNumber.id == null || contactNumber.id == -1L) {
                    Log.e(TAG, "found not legal contactNumber " + contactNumber.fullNumber)
                    continue
                }
                if (contactNumberIdsStr == "") {
                    contactNumberIdsStr = contactNumber.id.toString()
                    continue
                }
                contactNumberIdsStr += "," + contactNumber.id
            }
            return contactNumberIdsStr
        }

    }
}
