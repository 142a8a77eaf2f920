/*
 * Runnable that moves input focus to the given PasteEditText when it runs.
 */
package com.zalrebex.project.bottomPanel

import com.zalrebex.project.screens.widget.PasteEditText

internal class BottomSheetSmileItemFocusRunnable(private val editText: PasteEditText) : Runnable {

    override fun run() {
        editText.requestFocus()
    }
}
