/*
 * Decides whether two number-or-email entries match: an email on either side decides alone,
 * otherwise equal full numbers or equal numbers make them equal.
 */
package com.zalrebex.project.core.model.contact

class CompareNumber {

    var fullNumber: String? = null
    var email: String? = null
    var number: String? = null
    var label: String = "mobile"
    var isIdNumber = false;

    override fun equals(other: Any?): Boolean {

        // The cast throws for null or for any argument that is not a CompareNumber.
        val mOther = other as CompareNumber

        // Example: emails "a@x" and null are unequal even when both numbers match.
        if (!email.isNullOrEmpty() || !mOther.email.isNullOrEmpty()) {
            return email == mOther.email
        }
        if (fullNumber != null && fullNumber == mOther.fullNumber) {
            return true
        }
        return if (number == mOther.number) {
            true
        } else false

    }
}
