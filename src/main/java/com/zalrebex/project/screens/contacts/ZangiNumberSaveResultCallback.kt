/*
 * Receives the save outcome. It always swaps the progress indicator back to the save label. Only
 * on success does it hide the entry view, clear the dialog field and run the dialog callback.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.hide
import com.zalrebex.project.setTextWithDividerIfNeeded
import com.zalrebex.project.show

internal class ZangiNumberSaveResultCallback(private val parent: ZangiNumberSaveClickListener) : (Boolean) -> Unit {
    override fun invoke(results: Boolean) {
        parent.fragment.enterIdNumberView?.saveProgress?.hide()
        parent.fragment.enterIdNumberView?.saveTextView?.show()
        if (results) {
            parent.fragment.hideEnterInternalNumberView()
            // Clears the field so the dialog does not keep the saved number.
            parent.zangiNumberDialogUI.element!!.fillOutEditText.setTextWithDividerIfNeeded("")
            parent.dialogCallBack()
        }
    }
}
