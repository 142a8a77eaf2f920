/*
 * Gson-mapped payment record with nullable fields named by their JSON keys. @Expose matters when
 * Gson is set to exclude fields without it.
 */
package com.zalrebex.project.core.utils

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class CreditListInoItem {
    @Expose
    @SerializedName("currency")
    var currency: String? = null
    @Expose
    @SerializedName("method")
    var method: String? = null
    @Expose
    @SerializedName("paymentDate")
    var paymentDate: Long? = null
    @Expose
    @SerializedName("amount")
    var amount: String? = null
}
