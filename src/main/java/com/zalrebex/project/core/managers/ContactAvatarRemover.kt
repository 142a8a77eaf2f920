/*
 * Deletes a contact's image.png from the avatar bucket, then sends a follow-up FileDeleteRequest
 * for each entry the server returns in the response body.
 */
package com.zalrebex.project.core.managers

import com.zalrebex.project.core.FileWorker.FileDeleteRequest

internal class ContactAvatarRemover {

    internal fun removeContactAvatarFromServer(identifire: String, completition: (Boolean) -> Unit) {
        val imagePath = "$identifire/image.png"
        val paths = ArrayList<String>()
        paths.add(imagePath)
        val request = FileDeleteRequest(paths, "voltacontactavatar")
        // The completion receives false for a non-SUCCESS status or a response
        // that is not a map.
        request.sendRequestAsync { resp, _, _ ->
            val response = resp as? HashMap<*, *>
            if (response != null) {
                val statusString = response["status"] as String
                if (statusString == "SUCCESS") {
                    val value = response["body"] as? ArrayList<String>
                    if (value != null && value.size > 0) {
                        // With several body entries, completion is invoked once per follow-up
                        // request, so the caller's callback can fire more than once; with an empty
                        // or missing list it fires once, immediately.
                        for (v in value) {
                            val request = FileDeleteRequest(v)
                            // The follow-up's result is ignored, and true is reported whatever its
                            // outcome.
                            request.sendRequestAsync { _, _, _ ->
                                completition.invoke(true)

                            }
                        }
                    } else {
                        completition.invoke(true)
                    }
                } else {
                    completition.invoke(false)
                }
            } else {
                completition.invoke(false)
            }
        }
    }

}
