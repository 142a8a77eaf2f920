/*
 * Wraps a list of number-check result maps, turning each into a CheckNumbersObjectResponse. A null
 * list gives an empty result.
 */
package com.zalrebex.project.core.utils

class CheckNumbersResponse(dict: List<HashMap<String, Any>>?) {
    var numbers: ArrayList<CheckNumbersObjectResponse> = ArrayList()

    init {
        dict?.forEach {
            val response = CheckNumbersObjectResponse(it)
            numbers.add(response)
        }
    }

    /**
     * Returns the first entry whose non-empty number or email equals the given one. Empty fields
     * never match, so an empty search value finds nothing through them.
     */
    fun getItem(fullNumber: String, email: String): CheckNumbersObjectResponse? {
        numbers.forEach {
            if ((it.isFullNumber && it.fullNumber == fullNumber) || (it.isEmail && it.email == email)) {
                return it
            }
        }
        return null
    }
}
