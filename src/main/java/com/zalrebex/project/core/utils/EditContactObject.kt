/*
 * Mutable state for one contact-editor row, defaulting to the ECO_NUMBER type with number, email
 * and label unset.
 */
package com.zalrebex.project.core.utils

class EditContactObject {
    var type: EditContactType = EditContactType.ECO_NUMBER
    var number: String? = null
    var email: String? = null
    var label: String? = null
    var isCheckedInternalNumber: Boolean = false
    var isLoading: Boolean = false
    var isIdNumber: Boolean = false
}
