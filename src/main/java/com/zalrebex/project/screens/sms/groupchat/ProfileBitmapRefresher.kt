/*
 * Shows the loader's bitmap as the contact avatar, and skips the update when the bitmap is null.
 */
package com.zalrebex.project.screens.sms.groupchat

class ProfileBitmapRefresher(
    private val parent: ProfileBitmapLoader
) : Runnable {

    override fun run() {
        parent.profileBitmap.element?.let {
            parent.view.refreshContactAvatar(true, it)
        }
    }
}
