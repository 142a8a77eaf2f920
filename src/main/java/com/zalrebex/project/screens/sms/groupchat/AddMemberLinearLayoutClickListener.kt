/*
 * Responds to a click by requesting contact permission and passing a callback that starts the
 * fragment's add-member flow.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.view.View
import com.zalrebex.project.core.services.impl.ContactsManager

class AddMemberLinearLayoutClickListener(
    val fragment: GroupInfoFragmentView
) : View.OnClickListener {

    override fun onClick(clickedView: View) {
        ContactsManager.askContactPermissionIfNeeded(true, AddMemberLinearLayoutPermissionCallback(this))
    }
}
