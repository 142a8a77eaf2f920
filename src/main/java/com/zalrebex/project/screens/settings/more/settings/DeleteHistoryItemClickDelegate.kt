/*
 * Handles a pick from a list dialog on the account screen by comparing the chosen text with the
 * uppercased delete-history and keep-history strings. Delete wipes user data through ProjectUtils,
 * hangs up calls from its callback and removes this user's crypt keys. Keep calls the screen's
 * signOutClickHandler instead. The current dialog is dismissed in every case.
 */
package com.zalrebex.project.screens.settings.more.settings

import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.interfaces.DeleteAccountCallBack
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.AlertObject
import com.zalrebex.project.utils.ProjectUtils

class DeleteHistoryItemClickDelegate(private val account: ScreenMyAccount) : AlertObject.DialogListItemClickDelegate {

    override fun dialogItemClick(_itemStr: String) {

        // Matching needs the dialog to show items uppercased. Text in any other casing matches
        // neither branch and only closes the dialog.
        if (account.getString(R.string.delete_history).uppercase() == _itemStr) {
            // Delete history button is here!!!
            if (!Constants.IS_CONTACTS_SEND_TO_SERVER) {
                Engine.getInstance().configurationService.putInt("currentTabId",2, true)
            }

            ProjectUtils.deleteUserData(account.activity,false, object : DeleteAccountCallBack {
                override fun onDeleteAccount() {
                    account.hangUpCallWhenSignOut()
                }
            })
            // This runs as soon as deleteUserData returns, not from onDeleteAccount.
            ZangiEngine.getInstance().cryptManager.deleteMyKeys()
        } else if (account.getString(R.string.keep_history).uppercase() == _itemStr) {
            if (!Constants.IS_CONTACTS_SEND_TO_SERVER) {
                Engine.getInstance().configurationService.putInt("currentTabId",2, true)
            }
            account.signOutClickHandler(account.activity)
        }
        AlertDialogUtils.dismissCurrentDialog()
    }

    override fun choosedSelections(_strList: MutableList<String>) {
    }
}
