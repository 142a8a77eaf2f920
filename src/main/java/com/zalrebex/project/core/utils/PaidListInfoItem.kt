/*
 * Gson maps the JSON keys of the same names onto these nullable fields; a key that is absent
 * leaves its field null.
 */
package com.zalrebex.project.core.utils

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** One paid call of the call history. */
class PaidListInfoItem {
    @Expose
    @SerializedName("countryName")
    var countryName: String? = null
    @Expose
    @SerializedName("operator")
    var operator: String? = null
    @Expose
    @SerializedName("callee")
    var callee: String? = null
    @Expose
    @SerializedName("amount")
    var amount: String? = null
    @Expose
    @SerializedName("duration")
    var duration: String? = null
    /**
     * Read as a JSON number, while amount and duration stay text.
     */
    @Expose
    @SerializedName("eventDate")
    var eventDate: Long? = null
}
