/*
 * Resolves the contact avatar in a Runnable, then posts RefreshContactAvatarRunnable to the main
 * looper. The two share results through the view's avatarBitmap, isAvatarImage and contactNameText
 * fields.
 */
package com.zalrebex.project.screens.contacts

import android.os.Handler
import android.os.Looper
import com.zalrebex.project.managers.ContactsManagerHelper

class ConfigureAvatarAsyncTask constructor (val view: ContactInfoFragmentView) : Runnable {

    override fun run() {
        if (view.context == null) {
            return
        }
        // Only the first non-null source is used, tried in the order zangiContact,
        // zangiRecentGroup, contactInfo.
        val avatar =
            if (view.zangiContact != null) {
                ContactsManagerHelper.getContactAvatar(view.zangiContact, view.CONTACT_IMAGE_HEIGHT, view.CONTACT_TILE_AVATAR_SIZE)
            } else if (view.zangiRecentGroup != null) {
                ContactsManagerHelper.getContactAvatar(view.zangiRecentGroup, view.CONTACT_IMAGE_HEIGHT, view.CONTACT_TILE_AVATAR_SIZE)
            } else if (view.contactInfo != null) {
                ContactsManagerHelper.getContactAvatar(view.contactInfo, view.CONTACT_IMAGE_HEIGHT, view.CONTACT_TILE_AVATAR_SIZE)
            } else {
                null
            }
        // A null result leaves the earlier fields unchanged; a null second or third falls back to
        // false or an empty name.
        if (avatar != null) {
            view.avatarBitmap = avatar.first
            view.isAvatarImage = avatar.second ?: false
            view.contactNameText = avatar.third ?: ""
        }
        if (view.activity != null) {
            Handler(Looper.getMainLooper()).post(RefreshContactAvatarRunnable(this))
        }
    }
}
