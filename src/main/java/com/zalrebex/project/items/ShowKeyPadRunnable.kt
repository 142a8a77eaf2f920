/*
 * Focuses the view if asked, moves an EditText's cursor to the end, then requests the soft
 * keyboard with SHOW_IMPLICIT; InfoNumberItem runs it 100 ms late.
 */
package com.zalrebex.project.items

import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

internal class ShowKeyPadRunnable internal constructor(private val isRequestFocus: Boolean, private val view: View, private val imm: InputMethodManager) : Runnable {

    override fun run() {
        if (isRequestFocus) {
            view.requestFocus()
        }
        if (view is EditText) {
            view.setSelection(view.text.length)
        }

        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}
