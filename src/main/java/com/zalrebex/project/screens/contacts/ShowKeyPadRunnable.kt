/*
 * Optionally focuses a view, places the caret at the end of an EditText and asks the input method
 * to show the soft keyboard.
 */
package com.zalrebex.project.screens.contacts

import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

internal class ShowKeyPadRunnable(private val isRequestFocus: Boolean, private val view: View, private val imm: InputMethodManager?) : Runnable {
    override fun run() {
        if (isRequestFocus) view.requestFocus()
        if (view is EditText) {
            val text = view.text
            // Puts the caret after the existing text so that typing appends to it.
            view.setSelection(text.length)
        }
        // Nothing is shown when no InputMethodManager was supplied.
        imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}
