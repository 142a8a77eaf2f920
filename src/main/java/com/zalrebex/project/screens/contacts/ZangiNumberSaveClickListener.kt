/*
 * Handles the number dialog's save click. It closes the dialog and builds an internal ID-number
 * model from the dialog's text. It then mirrors that number into the fragment's entry field and
 * asks the fragment to save it, with ZangiNumberSaveResultCallback receiving the outcome.
 */
package com.zalrebex.project.screens.contacts

import android.app.Dialog
import android.view.View
import com.zalrebex.project.getTextWithoutDividerIfNeeded
import com.zalrebex.project.screens.ui.ZangiNumberDialogUI
import com.zalrebex.project.setTextWithDividerIfNeeded
import kotlin.jvm.internal.Ref

internal class ZangiNumberSaveClickListener(val fragment: ContactInfoFragmentView, val dialog: Ref.ObjectRef<Dialog?>, val zangiNumberDialogUI: Ref.ObjectRef<ZangiNumberDialogUI?>, val dialogCallBack: () -> Unit) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.element!!.dismiss()
        val infoNumberModel  = InfoNumberModel()
        // Both fullNumber and number get the same text with dividers stripped. The dialog UI
        // reference must be set before the click, or this throws.
        infoNumberModel.fullNumber = zangiNumberDialogUI.element!!.fillOutEditText.getTextWithoutDividerIfNeeded().toString()
        infoNumberModel.number = zangiNumberDialogUI.element!!.fillOutEditText.getTextWithoutDividerIfNeeded().toString()
        infoNumberModel.isInternal = true
        infoNumberModel.isIdNumber = true
        // The entry field shows the number with dividers before the save result arrives.
        fragment.enterIdNumberView?.numberEditText?.setTextWithDividerIfNeeded(infoNumberModel.number)
        fragment.onIdNumberSaveClick(infoNumberModel, ZangiNumberSaveResultCallback(this))
    }
}
