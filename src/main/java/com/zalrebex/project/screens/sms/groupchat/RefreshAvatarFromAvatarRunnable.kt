/*
 * Passes getAvatar's found flag and its bitmap, which may be null, to refreshContactAvatar.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.graphics.Bitmap

class RefreshAvatarFromAvatarRunnable(
    private val parent: FetchAvatarRunnable,
    private val found: Boolean,
    private val bitmap: Bitmap?
) : Runnable {

    override fun run() {
        parent.fragment.refreshContactAvatar(found, bitmap)
    }
}
