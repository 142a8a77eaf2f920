/*
 * A save-result callback that moves to the main thread and passes the result to
 * ContactListChangedAction.
 */
package com.zalrebex.project.screens.contacts

import com.zalrebex.project.core.utils.mainThread

internal class IdNumberSaveListener(val fragment: ContactInfoFragmentView, val completion: (Boolean) -> Unit) : (Boolean) -> Unit {
    override fun invoke(results: Boolean) {
        mainThread(ContactListChangedAction(this, results))
    }
}
