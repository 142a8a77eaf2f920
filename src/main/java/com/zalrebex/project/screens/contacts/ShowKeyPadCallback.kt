/*
 * Asks the view to show the keypad for enterIdNumberView's numberEditText, which may be null.
 */
package com.zalrebex.project.screens.contacts

class ShowKeyPadCallback constructor (private val handler: ZangiNumbersResponseHandler) : () -> Unit {
    override fun invoke() {
        handler.view.showKeyPad(handler.view.enterIdNumberView?.numberEditText, true)
    }
}
