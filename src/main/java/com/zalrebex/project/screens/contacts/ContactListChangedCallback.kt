/*
 * Tells the view its contact list changed, passing zangiContact's identifire, or null.
 */
package com.zalrebex.project.screens.contacts

class ContactListChangedCallback constructor (private val handler : ZangiNumbersResponseHandler) : () -> Unit {
    override fun invoke() {
        handler.view.contactListChanged(handler.view.zangiContact?.identifire)
    }
}
