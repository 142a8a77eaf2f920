/*
 * Serializable holder of nullable contact or recent-entry fields, with two queries over its
 * numbers list.
 */
package com.zalrebex.project.core.model

import com.zalrebex.project.core.model.contact.ContactNumber

import java.io.Serializable

class ModelForContactInfoFragment(): Serializable {
    var contactName: String? = null
    var number: String? = null
    var isInternal: Boolean? = null
    var name: String? = null
    var displayNumber: String? = null
    var ppUriSuffix: String? = null
    var email: String? = null
    var fullName: String? = null
    var numbers: List<ContactNumber>? = null
    var forWichScreen: FORWICHSCREEN? = null
    var isRecent: Boolean? = null
    var date: Long? = null
    var id: Long? = null
    var displayName: String? = null
    var conversationFieldId: Long? = null
    var identifier: String = ""

    /**
     * Returns true at the first non-favorite number; false when numbers is null, empty, or
     * entirely favorite.
     */
    fun isAnyNotFavoriteNumber(): Boolean {
        numbers?.forEach {
            if (!it.isFavorite) {
                return true
            }
        }
        return false
    }

    fun onlyInternalNumbersList(): MutableList<ContactNumber>? {
        // Returns null when there are no numbers, but an empty list when numbers exist and none
        // has isZangi equal to 1.
        if (numbers.isNullOrEmpty()) {
            return null
        }
        return numbers?.filter {
            it.isZangi == 1
        }?.toMutableList()
    }
}
