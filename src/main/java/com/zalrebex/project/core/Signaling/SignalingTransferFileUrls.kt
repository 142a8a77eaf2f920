package com.zalrebex.project.core.Signaling

import java.io.Serializable

/**
 * The signed transfer paths answering a paths request; id is the request's id.
 */
class SignalingTransferFileUrls : SignalingBase(), Serializable {
    var id: String? = null
    var urls: ArrayList<String>? = null
}
