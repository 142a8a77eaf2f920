/*
 * Hosts a single conversation screen in a bare frame and decides where Back leads. onCreate
 * chooses what ConversationManager opens into that frame: a pending transferConversation first,
 * then a chat found by the jid from the launch extras or a MsgNotification, and otherwise a call
 * with no conversation. onBackPressed pops fragments while more than one back-stack entry exists.
 * Once only the conversation remains, it starts HomeActivity or MainActivity and finishes.
 * sInstance weakly tracks the most recently created instance.
 */
package com.zalrebex.project.screens

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.widget.FrameLayout

import com.zalrebex.project.Engine
import com.zalrebex.project.MainActivity
import com.zalrebex.project.R
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MsgNotification
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.screens.sms.AppModeNotifierActivity
import com.zalrebex.project.screens.sms.ConversationView

import java.lang.ref.WeakReference

class EmptyActivity : AppModeNotifierActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Theme and transition are applied before super.onCreate so the window is created with
        // them.
        setTheme(R.style.EmptyActivityTheme)
        overridePendingTransition(R.anim.to_top_short, R.anim.to_out_short)
        super.onCreate(savedInstanceState)

        // A weak reference lets this static holder point at the activity without keeping it alive
        // after it is destroyed.
        sInstance = WeakReference(this)

        val frame = FrameLayout(this)
        setContentView(frame)
        val id = R.id.drawer_layout
        // The frame takes the drawer_layout id so the same id, passed to ConversationManager
        // below, names the container the conversation fragment goes into.
        frame.id = id

        val conversationManager = ConversationManager
        val transferConversation: Conversation? = conversationManager.transferConversation

        if (transferConversation != null) {
            conversationManager.openConversation(transferConversation, this, id)
            // Cleared after use so a later launch does not reopen the same transferred
            // conversation.
            conversationManager.transferConversation = null
        } else {
            val intent = intent
            val extras = intent.extras
            var jid: String? = null
            val parcelable: Parcelable? = extras?.getParcelable(Constants.NOTIFY_UNREAD_MSG)
            val n: MsgNotification? = parcelable as? MsgNotification
            if (extras != null) {
                jid = extras.getString("com.voltamovement.org.voltasecurecommunications.c_jid", null)
            }
            // When both sources are present, the notification's jid wins over the extra.
            if (n != null) {
                jid = n.jid
            }
            if (jid != null) {
                if (n != null) {
                    // With a notification, its email, group flag, number and name are forwarded.
                    // With only the extra, those are null and the group flag is false.
                    conversationManager.openConversationWithJid(jid, n.displayEmail, this, n.isGroup, n.displayNumber, n.displayName, id)
                } else {
                    conversationManager.openConversationWithJid(jid, null, this, false, null, null, id)
                }
            } else {
                // No jid from any source still opens the conversation screen, passing null as the
                // conversation.
                conversationManager.openConversation(null, this, id)
            }
        }

    }

    // When only a conversation screen is left, go back to the home screen instead of just closing
    override fun onBackPressed() {
        // More than one back-stack entry means an inner screen is showing, so normal back
        // navigation applies.
        val manager = supportFragmentManager
        if (manager.backStackEntryCount > 1) {
            super.onBackPressed()
        } else {
            var intent: Intent? = null
            if (supportFragmentManager.fragments.size == 1) {
                if (supportFragmentManager.fragments.get(0) is ConversationView) {
                    // With a main activity registered in Engine, any existing HomeActivity is
                    // finished and a fresh one started. Otherwise the app is re-entered through
                    // MainActivity.
                    if (Engine.getInstance().mainActivity != null) {
                        HomeActivity.getInstance()?.finish()
                        intent = Intent(this, HomeActivity::class.java)
                        startActivity(intent)
                    } else {
                        intent = Intent(this, MainActivity::class.java)
                        startActivity(intent)
                    }
                }
            } else if (supportFragmentManager.fragments.size == 2) {
                // A fragment tagged "ImageCache" placed before a ConversationView is treated the
                // same as a lone conversation.
                if (supportFragmentManager.fragments.get(0).tag == "ImageCache" && supportFragmentManager.fragments.get(1) is ConversationView) {
                    if (Engine.getInstance().mainActivity != null) {
                        HomeActivity.getInstance()?.finish()
                        intent = Intent(this, HomeActivity::class.java)
                        startActivity(intent)
                    } else {
                        intent = Intent(this, MainActivity::class.java)
                        startActivity(intent)
                    }
                } else if (supportFragmentManager.fragments.get(0) is ConversationView ||
                    supportFragmentManager.fragments.get(1) is ConversationView) {

                    if (Engine.getInstance().mainActivity != null) {
                        HomeActivity.getInstance()?.finish()
                        intent = Intent(this, HomeActivity::class.java)
                        startActivity(intent)
                    } else {
                        intent = Intent(this, MainActivity::class.java)
                        startActivity(intent)
                    }
                }
            }
            // Any other fragment combination still falls back to HomeActivity. A failed start is
            // only printed, so finish below still runs.
            if (intent == null) {
                try {
                    startActivity(Intent(this, HomeActivity::class.java))
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            finish()
        }
    }

    companion object {
        var sInstance: WeakReference<EmptyActivity>? = null
    }
}
