/*
 * Mutable state for one contact number or email row in an add-contact list.
 */
package com.zalrebex.project.core.utils

class AddContactNumbersItem(var number: String, var email: String, var type: String, var isInternalNumber: Boolean) {
    var isCheckedInternalNumber: Boolean = false
    var isLoading: Boolean = false
    var label: String = "home"
}
