/*
 * Wraps one row of a contact list. Each property setter or set… method records one of the
 * companion's integer row kinds in mType, which is exposed as itemViewType. It also writes a name
 * string whose fixed prefix and content decide where compareTo places the row when wrappers are
 * sorted. Contact and favorite rows also fill realName with an upper-cased first letter and
 * identifier from the contact. A wrapper can hold child wrappers, which the add, remove and size
 * methods manage. The last type-setting call wins, because each one overwrites both mType and
 * name.
 */
package com.zalrebex.project.core.model.contact

import com.zalrebex.project.core.model.http.SearchWithNickNameRequestUserModel

class ContactWrapper : Comparable<ContactWrapper> {
    /**
     * Child rows, touched only through this class's methods; add does no duplicate check, and
     * remove drops only the first equal entry.
     */
    private val contactWrappers = arrayListOf<ContactWrapper>()
    var contactObj: Contact? = null
        set(contactObj) {
            field = contactObj
            mType = CONTACT_TYPE

            // realName is compareName's first character upper-cased, or a single space when
            // compareName is null or empty; for example, "anna" gives "A".
            this.realName = if (contactObj?.compareName?.length ?: 0 > 0) contactObj?.compareName!!.substring(0, 1).uppercase() else " "
            // The sort key is the prefix, then the upper-cased compareName, then identifire, so
            // two contacts with the same name still get distinct keys when their identifiers
            // differ.
            this.name = "\ufffd\ufffd\ufffd\ufffd" + contactObj?.compareName?.uppercase() + contactObj?.identifire
            // Assigning null, or a contact whose identifire is null, throws here after field,
            // mType and name are already set.
            this.identifier = contactObj?.identifire!!

        }

    var searchWithNickNameRequestUserModel: SearchWithNickNameRequestUserModel? = null
        set(searchWithNickNameRequestNameModel) {
            field = searchWithNickNameRequestNameModel
            // A search-result row gets only a fixed name, so realName and identifier keep whatever
            // an earlier setter left.
            mType = SUB_LIST_SEARCH_RESULT
            this.name = "\ufffd"
        }

    var regProfile: Profile? = null
        set(regProfileObj) {
            field = regProfileObj
            mType = PERSONAL_TYPE
            this.name = "\ufffdD"
        }

    var favoriteObj: Contact? = null
        set(favoriteObj) {
            field = favoriteObj
            mType = FAVOR_TYPE
            this.realName = if (favoriteObj?.compareName?.length ?: 0 > 0) favoriteObj?.compareName!!.substring(0, 1).uppercase() else " "
            // Unlike contactObj, this keeps compareName's original case, so favorites sort
            // case-sensitively among themselves.
            this.name = "\ufffd\ufffd" + this.favoriteObj?.compareName + this.favoriteObj?.identifire
            this.identifier = this.favoriteObj?.identifire!!
        }

    var isInCall: Boolean = false
    var letterContactWrapper: ContactWrapper? = null
    var realName: String = ""
    /**
     * Row kind, one of the companion constants, written by whichever setter ran last.
     */
    internal var mType: Int = 0
    var name: String = ""
    var identifier: String? = null
    var notFinded: String = ""
        set(notFinded) {
            field = notFinded
            mType = NO_FINDED_CONTACT
            this.name = "\ufffd"
        }

    enum class TYPE {
        FAVORITENUMBER,
        ZANGICONTACT
    }

    fun addToContactWrappers(wrapper: ContactWrapper) {
        contactWrappers.add(wrapper)
    }

    fun getContactWrapperSize(): Int {
        return contactWrappers.size
    }

    /**
     * Counts only children holding a contactObj with isZangi set; children built via favoriteObj
     * or a type setter are not counted.
     */
    fun getInternalContactWrappersSize(): Int {
        var count = 0
        for (c in contactWrappers) {
            val item = c.contactObj
            if (item != null && item.isZangi) {
                count++
            }
        }

        return count
    }

    val itemViewType: Int
        get() = mType

    fun removeFromContactWrappers(wrapper: ContactWrapper) {
        contactWrappers.remove(wrapper)
    }

    fun setFavoriteDivider() {
        mType = HEADER_FAVORITE_TYPE
        this.name = "\ufffdE"
    }

    fun setSectionType(letter: String) {
        mType = SECTION_TYPE
        // Section rows share the contact rows' four-character prefix, so a section "B" is a prefix
        // of a contact key like prefix+"BOB…" and sorts just ahead of it.
        this.name = "\ufffd\ufffd\ufffd\ufffd" + letter
        this.realName = letter
    }

    fun setRegProfileDivider() {
        mType = HEADER_PERSONAL_TYPE
        this.name = "\ufffdA"
    }

    fun setSubListCreateAddContactType() {
        mType = SUB_LIST_ADD_CONTACT_TYPE
        this.name = "\ufffdD"
    }

    fun setSubListCreateChannelType() {
        mType = SUB_LIST_CREATE_CHANNEL_TYPE
        this.name = "\ufffdB"
    }

    fun setSubListCreateConferenceType() {
        mType = SUB_LIST_CONFERENCE_TYPE
        this.name = "\ufffd\ufffd\ufffdA"
    }

    fun setSubListCreateDescriptionType() {
        mType = SUB_LIST_DESCRIPTION_TYPE
        this.name = "\ufffdC"
    }

    fun setSubListCreateGroup() {
        mType = SUB_LIST_CREATE_GROUP_TYPE
        this.name = "\ufffdD"
    }

    fun setSubListCreateGroupType() {
        mType = SUB_LIST_CREATE_GROUP
        this.name = "\ufffdE"
    }

    fun setSubListFavorite() {
        mType = SUB_LIST_ADD_FAVORITE_TYPE
        this.name = "\ufffd\ufffd\ufffdA"
    }

    fun setSubListInvite() {
        mType = SUB_LIST_INVITE_TYPE
        this.name = "\ufffdC"
    }

    fun setSubListPersonal() {
        mType = PERSONAL_TYPE
        this.name = "\ufffdB"
    }

    fun setSubListSupport() {
        mType = SUPPORT_TYPE
        this.name = "\ufffdA"
    }

    /**
     * Plain lexicographic String comparison of name, so the prefix characters decide order first;
     * equal names compare as 0.
     */
    override fun compareTo(other: ContactWrapper): Int {
        return this.name.compareTo(other.name)
    }

    companion object {
        const val CONTACT_TYPE = 0
        const val FAVOR_TYPE = 1
        const val SECTION_TYPE = 2
        const val NO_FINDED_CONTACT = 5

        // headers
        const val HEADER_FAVORITE_TYPE = 6
        const val HEADER_PERSONAL_TYPE = 9

        /**
         * PERSONAL_TYPE is shared by both regProfile and setSubListPersonal, so itemViewType alone
         * cannot tell those rows apart.
         */
        const val PERSONAL_TYPE = 10
        const val SUPPORT_TYPE = 18
        const val SUB_LIST_CREATE_GROUP_TYPE = 11


        const val SUB_LIST_ADD_FAVORITE_TYPE = 8
        const val SUB_LIST_INVITE_TYPE = 7

        const val SUB_LIST_CREATE_GROUP = 14
        const val SUB_LIST_CREATE_CHANNEL_TYPE = 12
        const val SUB_LIST_DESCRIPTION_TYPE = 15
        const val SUB_LIST_CONFERENCE_TYPE = 17
        const val SUB_LIST_ADD_CONTACT_TYPE = 16
        const val SUB_LIST_SEARCH_RESULT = 13
    }

}
