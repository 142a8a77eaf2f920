/*
 * An exception whose equality and hash depend only on its message. Errors with the same text
 * compare equal.
 */
package com.zalrebex.project.core.utils

class ContactNumberError(var msg: String): Exception(msg) {

    override fun equals(other: Any?): Boolean {
        return other is ContactNumberError && other.localizedDescription == localizedDescription
    }

    override fun hashCode(): Int = localizedDescription.hashCode()

    val localizedDescription: String
        get() = msg

    /**
     * Each getter builds a new instance on every access. Equality by message still makes repeated
     * reads compare equal.
     */
    companion object {
        val invalidEmail get() = ContactNumberError("email is not correct")
        val invalidNumber get() = ContactNumberError("number is not correct")
        val invalidEmailOrNumber get() = ContactNumberError("number or email is not correct")
    }
}
