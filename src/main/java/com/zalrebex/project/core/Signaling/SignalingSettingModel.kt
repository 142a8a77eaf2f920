/*
 * Gson-mapped settings payload whose nullable string fields bind to the JSON keys named in
 * @SerializedName; @Expose keeps them when Gson serializes only exposed fields.
 */
package com.zalrebex.project.core.Signaling

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class SignalingSettingModel {
    @SerializedName("abc")
    @Expose
    var abc: String? = null

    @SerializedName("premium")
    @Expose
    var premium: String? = null

    @SerializedName("stInvite")
    @Expose
    var stInvite: String? = null

    @SerializedName("stShare")
    @Expose
    var stShare: String? = null

    @SerializedName("reseller")
    @Expose
    var reseller: String? = null
}
