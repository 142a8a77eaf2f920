package com.zalrebex.project.interfaces

import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.contact.ContactNumber

/** A message was tapped: the actions (string resources) to offer for it. */
interface MessageClickHandler {
    fun onMessageClick(actionMenuList: List<Int>?, dataObject: Any?, contact: Contact?, zn: ContactNumber?)
}
