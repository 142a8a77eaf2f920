/*
 * Loads the avatar for the contact info screen and hands it to the main thread for display. It
 * takes the first usable source in order: the fragment's contact when its identifier is not empty,
 * then its recent group, then the model passed in. The bitmap and image flag are stored in the
 * fragment's avatarBitmap and isAvatarImage fields. A call to refreshContactAvatar is then posted
 * to the main looper. Nothing at all happens while the fragment has no context.
 */
package com.zalrebex.project.screens.contacts

import android.os.Handler
import android.os.Looper
import com.zalrebex.project.core.model.ModelForContactInfoFragment
import com.zalrebex.project.managers.ContactsManagerHelper

internal class ContactAvatarTask(
    private val fragmentView: ContactInfoFragmentView,
    private val contactInfo: ModelForContactInfoFragment?
) : Runnable {
    override fun run() {
        if (fragmentView.context != null) {
            // A contact whose identifier is an empty string is skipped here, so the group or model
            // branch handles it.
            if (fragmentView.zangiContact != null && fragmentView.zangiContact?.identifire != ""
            ) {
                val contactAvatar = ContactsManagerHelper.getContactAvatar(
                    fragmentView.zangiContact,
                    fragmentView.CONTACT_IMAGE_HEIGHT,
                    fragmentView.CONTACT_TILE_AVATAR_SIZE
                )
                fragmentView.avatarBitmap = contactAvatar.first
                // A null second value counts as no image.
                fragmentView.isAvatarImage = contactAvatar.second ?: false
            } else if (fragmentView.zangiRecentGroup != null) {
                val contactAvatar = ContactsManagerHelper.getContactAvatar(
                    fragmentView.zangiRecentGroup,
                    fragmentView.CONTACT_IMAGE_HEIGHT,
                    fragmentView.CONTACT_TILE_AVATAR_SIZE
                )
                fragmentView.avatarBitmap = contactAvatar.first
                fragmentView.isAvatarImage = contactAvatar.second ?: false
            } else if (contactInfo != null) {
                val contactAvatar = ContactsManagerHelper.getContactAvatar(
                    contactInfo,
                    fragmentView.CONTACT_IMAGE_HEIGHT,
                    fragmentView.CONTACT_TILE_AVATAR_SIZE
                )
                fragmentView.avatarBitmap = contactAvatar.first
                fragmentView.isAvatarImage = contactAvatar.second ?: false
            }

            // The refresh is posted even when no branch matched, so the fragment then shows
            // whatever bitmap and flag it already held.
            val handler = Handler(Looper.getMainLooper())
            // The lambda reads both fields when it runs on the main thread, not when it is posted,
            // so a later write in between is what gets shown.
            handler.post {
                fragmentView.refreshContactAvatar(
                    fragmentView.isAvatarImage,
                    fragmentView.avatarBitmap
                )
            }
        }
    }
}
