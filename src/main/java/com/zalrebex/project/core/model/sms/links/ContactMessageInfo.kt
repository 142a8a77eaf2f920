/*
 * Holds one contact entry of a message as nullable fields, filled empty, directly or from a
 * string-keyed map, and is Serializable.
 */
package com.zalrebex.project.core.model.sms.links

import java.io.Serializable

class ContactMessageInfo: Serializable {

    var fullNumber: String? = null
    var number: String? = null
    var email: String? = null
    var type: String? = null
    var zangi: Boolean? = null

    constructor()

    constructor(fullNumber: String, number: String, email: String, type: String, zangi: Boolean) {
        this.fullNumber = fullNumber
        this.number = number
        this.email = email
        this.type = type
        this.zangi = zangi
    }

    /**
     * A missing key gives null for that field, while a present value of another type makes the
     * cast throw ClassCastException and aborts construction.
     */
    constructor(map: Map<String, Any?>) {
        this.fullNumber = map["fullNumber"] as String?
        this.number = map["number"] as String?
        this.email = map["email"] as String?
        this.type = map["type"] as String?
        this.zangi = map["zangi"] as Boolean?
    }

    companion object {
        /**
         * Builds one instance per map in input order through the map constructor; an empty list
         * gives an empty mutable list.
         */
        fun getContactInfosFromMaps(arr: List<Map<String, Any?>>): MutableList<ContactMessageInfo> {
            val array = mutableListOf<ContactMessageInfo>()
            for (map in arr) {
                array.add(ContactMessageInfo(map))
            }
            return array
        }
    }
}
