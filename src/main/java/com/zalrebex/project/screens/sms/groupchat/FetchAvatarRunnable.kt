/*
 * Fetches the avatar for fieldUid and posts the result through MainApplication.mainHandler to
 * refreshContactAvatar. The getImage result is used when its flag is true; when the flag is false,
 * getAvatar is consulted instead. A null getImage result is only logged.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.graphics.Bitmap
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.utils.Log

class FetchAvatarRunnable(
    val fragment: GroupInfoFragmentView,
    private val fieldUid: String
) : Runnable {

    override fun run() {
        val avatar = fragment.getImage(fieldUid)
        if (avatar != null) {
            val isImage: Boolean = avatar.first
            val bitmap: Bitmap? = avatar.second

            if (!isImage) {
                // A null result from getAvatar ends the run without posting anything.
                val ava: Pair<Boolean, Bitmap?> = fragment.getAvatar(fieldUid) ?: return
                val isFind: Boolean = ava.first
                val bitmapFromFile: Bitmap? = ava.second
                MainApplication.mainHandler.post(RefreshAvatarFromAvatarRunnable(this, isFind, bitmapFromFile))
            } else {
                MainApplication.mainHandler.post(RefreshAvatarFromImageRunnable(this, isImage, bitmap))
            }
        } else {
            Log.d(fragment.TAG, "onResume, avatar is null")
        }
    }
}
