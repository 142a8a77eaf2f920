/*
 * Passes the getImage bitmap to refreshContactAvatar; the flag is always true here, since only
 * that case posts this runnable.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.graphics.Bitmap

class RefreshAvatarFromImageRunnable(
    private val parent: FetchAvatarRunnable,
    private val found: Boolean,
    private val bitmap: Bitmap?
) : Runnable {

    override fun run() {
        parent.fragment.refreshContactAvatar(found, bitmap)
    }
}
