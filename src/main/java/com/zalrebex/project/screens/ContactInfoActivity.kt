/*
 * Shows a ContactInfoFragmentView in a FrameLayout built in code, in portrait orientation.
 * onCreate keeps a weak reference to itself in sInstance, and also in
 * ConversationManager.contactInfoActivity when ConversationManager.activity is set, then places
 * the fragment. Because fragment is lateinit, onBackPressed, onPause and setConversation can be
 * used only after onCreate has run. Whether the fragment holds a conversation decides two things:
 * whether back closes the fragment with its animator and whether the exit animation is replaced.
 */
package com.zalrebex.project.screens

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.zalrebex.project.AbstractZangiActivity
import com.zalrebex.project.R
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.screens.contacts.ContactInfoFragmentView
import com.zalrebex.project.screens.sms.AppModeNotifierActivity
import com.zalrebex.project.utils.ProjectUtils
import java.lang.ref.WeakReference

class ContactInfoActivity : AppModeNotifierActivity() {
    private var frameLayout: FrameLayout? = null
    /**
     * Set from outside this class; when true, onPause swaps the exit animation for empty_anim even
     * without a conversation.
     */
    var withoutAnimator: Boolean = false

    private fun openContactInfoFragment() {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        // Pending transactions are run before the new fragment replaces the old one, so earlier
        // commits are applied first.
        supportFragmentManager.executePendingTransactions()
        this.fragment = ContactInfoFragmentView()
        fragmentTransaction.replace(
            R.id.contact_info_activity_root_layout,
            this.fragment,
            ContactInfoFragmentView::class.java.canonicalName
        )
        fragmentTransaction.commitAllowingStateLoss()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                // Only RESULT_OK results for ADD_TO_CONTACT_REQUEST_CODE are passed on to the
                // fragment; all others stop here.
                AbstractZangiActivity.ADD_TO_CONTACT_REQUEST_CODE -> {
                    this.fragment.onActivityResult(requestCode, resultCode, data)
                }
            }
        }
    }

    override fun onBackPressed() {
        // When a conversation is set, back closes the fragment with its animator and the activity
        // stays open; otherwise the activity finishes.
        if (this.fragment.currentConversation != null) {
            this.fragment.closeFragmentWithAnimator()
        } else {
            super.onBackPressed()
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ProjectUtils.setPortraitOrientationToActivity(this)
        sInstance = WeakReference(this)
        // The opening animation is skipped whenever a conversation is current.
        if (ConversationManager.getCurrentConversation() != null) {
            overridePendingTransition(0, 0)
        }
        this.frameLayout = FrameLayout(this)
        setContentView(frameLayout)
        // The id has to be set before openContactInfoFragment, because the transaction replaces
        // into this id.
        frameLayout?.id = R.id.contact_info_activity_root_layout
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val decorView: View = getWindow().getDecorView()
            decorView.setSystemUiVisibility(1024)
        }
        openContactInfoFragment()
        if (ConversationManager.activity != null) {
            ConversationManager.contactInfoActivity = WeakReference(this)
        }
    }

    override fun onPause() {
        super.onPause()
        if (this.fragment.currentConversation != null || withoutAnimator) {
            // Exit uses empty_anim in place of the default animation in these cases.
            overridePendingTransition(0, R.anim.empty_anim)
        }
    }

    fun setConversation(conversation: Conversation?) {
        this.fragment.currentConversation = conversation
    }

    /**
     * Assigned only in openContactInfoFragment; reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var fragment: ContactInfoFragmentView

    companion object {
        /**
         * Set in every onCreate and never cleared in this class; being weak, it does not keep a
         * finished activity alive.
         */
        var sInstance: WeakReference<ContactInfoActivity>? = null
    }
}
