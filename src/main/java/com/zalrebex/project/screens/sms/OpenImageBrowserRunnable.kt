/*
 * Runnable that builds an image browser for one message id and its chat, and stores it on the
 * conversation view. It then opens that browser with ImageAnimation in the drawer_layout
 * container, using the activity's fragment manager.
 */
package com.zalrebex.project.screens.sms

import android.view.View
import androidx.fragment.app.FragmentActivity
import com.zalrebex.project.R
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.mediabrowser.ImageAnimation
import com.zalrebex.project.mediabrowser.ImageBrowser

class OpenImageBrowserRunnable(
    private val activity: FragmentActivity,
    private val conversationView: ConversationView,
    private val view: View,
    private val currentMsgId: String,
    private val message: ZangiMessage
) : Runnable {

    override fun run() {
        conversationView.imageBrowser = ImageBrowser.getImageBrowser(
            conversationView,
            currentMsgId,
            message.chat
        )
        // The browser is read back from the field just set, so the !! throws if getImageBrowser
        // returned null.
        ImageAnimation.openImageBrowser(
            conversationView.imageBrowser!!,
            activity.supportFragmentManager,
            R.id.drawer_layout
        )
    }
}
