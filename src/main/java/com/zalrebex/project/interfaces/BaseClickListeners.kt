package com.zalrebex.project.interfaces

import android.view.View
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.items.ILoadingView

/** Taps on the rows of a list, and the invite button of a contact row. */
interface BaseClickListeners {
    fun OnClickListener(view: View, position: Int)
    fun OnLongClickListener(view: View, position: Int)
    fun inviteOnClick(contact: Contact, item: ILoadingView)
}
