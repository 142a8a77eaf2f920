/*
 * Mutable data class for one contact: names, phone numbers both as strings and as ContactNumber
 * objects, emails, and a photo bitmap. Every field has a default, so it can be built with no
 * arguments. identifier defaults to an empty string rather than null. equals and hashCode cover
 * all nine fields, including the bitmap.
 */
package com.zalrebex.project.items

import android.graphics.Bitmap

import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.utils.AddContactNumbersItem

data class ContactInfoItem(
                           var firstName:String? = null,
                           var lastName:String? = null,
                           var numbers:List<String?>? = null,
                           var identifier:String = "",
                           var id :Long? = null,
                           var zNumbers:List<ContactNumber>? = null,
                           var emails: ArrayList<AddContactNumbersItem>? = null,
                           var bitmap: Bitmap? = null,
                           var isEdit:Boolean? = false)
