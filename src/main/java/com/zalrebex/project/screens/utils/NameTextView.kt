/*
 * Shows a display name for a phone number or email. It takes the first non-empty source in this
 * order: the "you" string when the number is the current user's, the matching contact's name, a
 * profile display name, then the email or the number with a leading plus. While attached, the view
 * listens for contact-list and profile change notifications and recomputes the name on each one.
 * Callers set number and email and then call invalidateName themselves, because the setters do not
 * refresh the text.
 */
package com.zalrebex.project.screens.utils

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.widget.TextView

import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.NotificationCenter.NotificationType
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.utils.ProjectUtils

class NameTextView(context: Context?) : TextView(context) {
    private var identifier: String? = null
    var email: String? = null
    var number: String? = null
    var profile: String? = null

    @SuppressLint("ResourceType")
    fun invalidateName() {
        // Clearing the text first lets the later empty-text checks tell whether an earlier source
        // has already filled it in.
        text = ""
        if (number == null) {
            text = ""
            // With no number, the email must be non-empty and email display must be on; otherwise
            // the view stays blank.
            if (TextUtils.isEmpty(email) || !Constants.IS_DISPLAY_EMAIL_TURN_ON) {
                return
            }
        }
        val admin = number == AppUserManager.userNumber
        if (admin) {
            setText(R.string.you)
            return
        }
        var contact = ContactList.getContactByFullNumberOrEmail(number, email)
        if (contact != null) {
            text = contact.name
            identifier = contact.identifire
        }

        if (text == null || text == "") {
            // The number is turned into its plus form and looked up in the profile map first, then
            // through getUserProfile when the map has no entry.
            val model = ZangiEngine.getInstance().zangiProfileService.getProfileFromMap(ProjectUtils.getPlusNumberFromJid(number))
                ?: ZangiEngine.getInstance().zangiProfileService.getUserProfile(ProjectUtils.getPlusNumberFromJid(number))
            if (model != null && !TextUtils.isEmpty(model.displayName)) {
                text = model.displayName
            }
        }

        if (text == null || text == "") {
            if (!TextUtils.isEmpty(email) && Constants.IS_DISPLAY_EMAIL_TURN_ON) {
                text = email
            } else {
                // Reached when neither a contact nor a profile gave a name; for example, number
                // 37411 with no email shows "+37411".
                text = "+$number"
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The observer is added on attach and removed on detach, so it exists only while the view
        // is in a window.
        NotificationCenter.addObserver(this, {
            invalidateName()
        }, NotificationType.CONTACT_LIST_CHANGED, NotificationType.PROFILE_CHANGED)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NotificationCenter.removeObserver(this)
    }
}
