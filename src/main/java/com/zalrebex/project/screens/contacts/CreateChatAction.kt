/*
 * Wraps the fragment's chat creation as a no-argument function value.
 */
package com.zalrebex.project.screens.contacts

internal class CreateChatAction (private val fragment: ContactInfoFragmentView) : () -> Unit {
    override fun invoke() {
        fragment.createChat()
    }
}
