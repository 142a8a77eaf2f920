/*
 * Loads the group's image.png for the given id from the group chat directory and scales it to
 * CONTACT_IMAGE_HEIGHT. The bitmap is stored in a shared ObjectRef, which ProfileBitmapRefresher
 * reads after being posted.
 */
package com.zalrebex.project.screens.sms.groupchat

import android.graphics.Bitmap
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiFileUtils
import java.io.File
import java.io.IOException
import kotlin.jvm.internal.Ref

class ProfileBitmapLoader(
    val view: GroupInfoFragmentView,
    private val data: String,
    val profileBitmap: Ref.ObjectRef<Bitmap?>
) : Runnable {

    override fun run() {
        val path: String = PathManager.GROUP_CHAT_DIR + data + "/image.png"
        val file = File(path)
        if (file.exists()) {
            try {
                profileBitmap.element = ZangiFileUtils.scaleImage(path, view.CONTACT_IMAGE_HEIGHT)
            } catch (e: IOException) {
                Log.e(view.TAG, "setGroupAvatar e = $e")
            }
        }
        // This is posted even when the file is missing or scaling fails, so the refresher may find
        // a null bitmap.
        MainApplication.mainHandler.post(ProfileBitmapRefresher(this))
    }
}
