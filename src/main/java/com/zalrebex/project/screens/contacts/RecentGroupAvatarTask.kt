/*
 * Loads the avatar for a recent group, or otherwise for the model passed in. The result is stored
 * in the fragment's avatarBitmap and isAvatarImage fields, and refreshContactAvatar is then posted
 * to the main looper. Unlike the contact avatar task, it never looks at a single contact. It does
 * nothing while the fragment has no context.
 */
package com.zalrebex.project.screens.contacts

import android.os.Handler
import android.os.Looper
import com.zalrebex.project.core.model.ModelForContactInfoFragment
import com.zalrebex.project.managers.ContactsManagerHelper

internal class RecentGroupAvatarTask(
    private val fragmentView: ContactInfoFragmentView,
    private val contactInfo: ModelForContactInfoFragment?
) : Runnable {
    override fun run() {
        if (fragmentView.context != null) {
            if (fragmentView.zangiRecentGroup != null) {
                val contactAvatar = ContactsManagerHelper.getContactAvatar(
                    fragmentView.zangiRecentGroup,
                    fragmentView.CONTACT_IMAGE_HEIGHT,
                    fragmentView.CONTACT_TILE_AVATAR_SIZE
                )
                fragmentView.avatarBitmap = contactAvatar.first
                // A null second value counts as no image.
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

            // The refresh runs even when neither source exists, so the fragment keeps and redraws
            // its earlier avatar values.
            val handler = Handler(Looper.getMainLooper())
            // The fields are read when the posted block runs, not at posting time.
            handler.post {
                fragmentView.refreshContactAvatar(
                    fragmentView.isAvatarImage,
                    fragmentView.avatarBitmap
                )
            }

        }
    }
}
