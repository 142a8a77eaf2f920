/*
 * Wraps the fragment's video call start as a no-argument function value.
 */
package com.zalrebex.project.screens.contacts

internal class CreateVideoCallAction(private val fragment: ContactInfoFragmentView) : () -> Unit {
    override fun invoke() {
        fragment.createVideoCall()
    }
}
