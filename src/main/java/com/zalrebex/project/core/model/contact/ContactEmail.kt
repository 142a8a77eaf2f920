/*
 * Data record of an email with its label and flag; data-class equality compares all three.
 */
package com.zalrebex.project.core.model.contact

data class ContactEmail(var email: String? = null, var label: String, var isZangi: Boolean)
