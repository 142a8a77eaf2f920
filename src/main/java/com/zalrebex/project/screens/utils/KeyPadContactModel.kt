/*
 * Pairs an optional contact with a description string.
 */
package com.zalrebex.project.screens.utils

import com.zalrebex.project.core.model.contact.Contact

class KeyPadContactModel (var zangiContact: Contact?, var description: String)
