/*
 * Three internal-number states, each carrying an integer code from 0 to 2.
 */
package com.zalrebex.project.core.utils

enum class ContactNumberInternalStatus(val value: Int) {
    notInternalNumber(0),
    internalNumber(1),
    unknownNumber(2)
}
