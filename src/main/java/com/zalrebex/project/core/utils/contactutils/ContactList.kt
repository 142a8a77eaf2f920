package com.zalrebex.project.core.utils.contactutils

import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.dataaccess.dao.ContactDao
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactWrapper
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.NotificationCenter
import java.util.Locale

/**
 * The in-memory list of the user's contacts (kept in step by the DAOs), looked up by number or
 * e-mail and turned into the sorted rows of the contact screens. Access holds contactListLock.
 */
object ContactList {
    val contactListLock = Any()
    private val contacts = LinkedHashMap<String, Contact>()

    val size: Int
        get() = synchronized(contactListLock) { contacts.size }

    fun addOrUpdateContact(contact: Contact?) {
        if (contact == null) return
        synchronized(contactListLock) { contacts[contact.identifire] = contact }
    }

    fun deleteContacts(list: List<Contact?>?) {
        synchronized(contactListLock) { list?.forEach { if (it != null) contacts.remove(it.identifire) } }
    }

    fun clearAll() {
        synchronized(contactListLock) { contacts.clear() }
    }

    private fun all(): List<Contact> = synchronized(contactListLock) { ArrayList(contacts.values) }

    /** The contact with a number equal to the number, else one with the e-mail. */
    fun getContactByFullNumberOrEmail(number: String?, email: String?): Contact? {
        val list = all()
        if (!number.isNullOrEmpty()) {
            list.firstOrNull { c -> c.contactNumbers.any { it.fullNumber == number || it.number == number || it.e164Number == number } }?.let { return it }
        }
        if (!email.isNullOrEmpty()) {
            list.firstOrNull { c -> c.contactNumbers.any { it.email == email } }?.let { return it }
        }
        return null
    }

    /**
     * Contacts whose name or a number contains the query (case-insensitive), at least minLength
     * characters long; onlyWithNumbers leaves out contacts without numbers.
     */
    fun searchContactsWithNumbers(query: String?, minLength: Int, onlyWithNumbers: Boolean): List<Contact> {
        val q = query?.trim()?.lowercase(Locale.getDefault()) ?: return emptyList()
        if (q.length < minLength) return emptyList()
        return all().filter { c ->
            (!onlyWithNumbers || c.contactNumbers.isNotEmpty()) &&
                    (c.getName().lowercase(Locale.getDefault()).contains(q) ||
                            c.contactNumbers.any { it.fullNumber?.contains(q) == true || it.email?.lowercase(Locale.getDefault())?.contains(q) == true })
        }
    }

    fun updateFavorite(contact: Contact?, isFavorite: Boolean) {
        if (contact == null) return
        contact.isFavorite = isFavorite
        ContactDao(MainApplication.mainContext).updateFavorite(contact, if (isFavorite) 1 else 0)
    }

    /** The given contacts become the favourites; every other contact stops being one. The contacts tab rebuilds on ADD_FAVORITE. */
    fun updateFavorities(favorites: List<Contact>) {
        val ids = favorites.map { it.identifire }.toSet()
        for (contact in all()) {
            if (contact.isFavorite != contact.identifire in ids) updateFavorite(contact, contact.identifire in ids)
        }
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.ADD_FAVORITE, null)
    }

    /** withFavorites (the contacts tab's lists) adds the favourites with their header, the "Add to favourites" row and the invite row. */
    private fun wrappers(contacts: List<Contact>, withFavorites: Boolean): ArrayList<ContactWrapper> {
        val result = ArrayList<ContactWrapper>()
        val favorites = if (withFavorites) contacts.filter { it.isFavorite } else emptyList()
        if (favorites.isNotEmpty()) {
            result.add(ContactWrapper().apply { setFavoriteDivider() })
            favorites.forEach { result.add(ContactWrapper().apply { favoriteObj = it }) }
        }
        if (withFavorites) result.add(ContactWrapper().apply { setSubListFavorite() })
        if (withFavorites && Constants.HAS_INVITE_FRIENDS) result.add(ContactWrapper().apply { setSubListInvite() })
        val letters = HashSet<String>()
        for (contact in contacts) {
            val wrapper = ContactWrapper().apply { contactObj = contact }
            if (letters.add(wrapper.realName)) result.add(ContactWrapper().apply { setSectionType(wrapper.realName) })
            result.add(wrapper)
        }
        result.sort()
        return result
    }

    fun getAllContactWrappers(): ArrayList<ContactWrapper> = wrappers(all(), true)

    fun getInternalContactWrappers(): ArrayList<ContactWrapper> = wrappers(all().filter { it.isZangi }, true)

    fun getInternalContactWrappersForConversation(): ArrayList<ContactWrapper> = wrappers(all().filter { it.isZangi }, false)

    fun getContactWrappersForConversationWithButtons(): ArrayList<ContactWrapper> {
        val result = wrappers(all(), false)
        result.addAll(0, listOf(ContactWrapper().apply { setSubListCreateGroupType() }, // the rows that the adapter draws and opens
            ContactWrapper().apply { setSubListCreateConferenceType() })) // no channel row: the first commit's channel path makes none
        return result
    }
}
