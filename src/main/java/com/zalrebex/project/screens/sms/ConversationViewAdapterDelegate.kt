/*
 * Connects the conversation list adapter to ConversationView by turning each adapter callback into
 * calls on the view, its bottom sheet, its conversation screen or the shared record service. Most
 * methods only forward. The ones with logic manage input and playback: editMessage drops any
 * pending reply before entering edit mode, openImageBrowser ignores repeated taps and waits for
 * the keypad to close, and scrollToReplyedMessageById starts a background thread when the target
 * is not among the loaded items. State is shared through fields of ConversationView and the static
 * ConversationManager.mReplyMessage.
 */
package com.zalrebex.project.screens.sms

import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.TextView
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.bottomPanel.GroupMemberTagModel
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.core.model.sms.ZangiMessage
import kotlin.jvm.internal.Ref
import com.zalrebex.project.mediabrowser.ApplicationGalleryBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.YoutubePlayerFragment
import com.zalrebex.project.services.impl.MediaRecordAndPlay

class ConversationViewAdapterDelegate(private val conversationView: ConversationView) : ConversationAdapter.ConversationAdapterDelegate {
    override fun onItemClick(v: View) {
        hideOpened()
    }

    override fun editMessage(message: ZangiMessage) {
        // Editing and replying are kept apart: the pending reply is cleared on both the bottom
        // sheet and the shared ConversationManager before the message is loaded for editing.
        if (conversationView.bottomSheet?.mReplyMessage != null) {
            conversationView.bottomSheet?.mReplyMessage = null
        }

        if (ConversationManager.mReplyMessage != null) {
            ConversationManager.mReplyMessage = null
        }

        conversationView.bottomSheet?.setEditedMessage(message)
        hideOpened()
        conversationView.bottomSheet?.messageInput?.requestFocus()
        // Puts the caret after the last character; null text gives position 0.
        conversationView.bottomSheet?.messageInput?.setSelection(conversationView.bottomSheet?.messageInput?.text?.length ?: 0)
        // A null conversation counts as not a group.
        val isGroup = conversationView.conversation != null && conversationView.conversation!!.isGroup;
        // The last argument encodes the chat kind: 1 for a group, 0 otherwise.
        conversationView.presenter?.sendTyping(conversationView.bottomSheet?.isEditMode == true, conversationView.conversation?.conversationJid,if (isGroup) 1 else 0)
    }

    override fun updateOrAddZangiMessageInfo(message: ZangiMessage) {
        // Only updates while the view is attached (isAdded).
        if (conversationView.isAdded) {
            conversationView.updateOrAddMessageInfo(message)

        }
    }

    override fun hideOpened() {
        // Acts only while audio is playing, returning the bottom sheet to its first state;
        // otherwise it does nothing.
        if (BaseScreen.getRecordService().mediaPlayState == MediaRecordAndPlay.MediaState.IN_PLAY) {
            conversationView.bottomSheet?.backToFirstState()
        }

    }

    override fun onAvatarClick(message: ZangiMessage) {
        conversationView.openInfoOfNumber(message)
    }

    override fun openImageBrowser(v: View, message: ZangiMessage, currentMsgId: String) {
        conversationView.hideKeyPad(conversationView.bottomSheet?.messageInput)
        conversationView.bottomSheet?.messageInput?.clearFocus()

        // On API levels above JELLY_BEAN_MR2 the tap is debounced and the browser opens through a
        // posted runnable; older levels start the ApplicationGalleryBrowser activity directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            val time = System.currentTimeMillis()
            // Taps within 1000 ms of the last accepted tap are ignored: with the last tap at 5000
            // and a new one at 5800, the 800 ms gap returns early without updating the time or
            // stopping playback.
            if (time - conversationView.imageBrowserClickTime < 1000) {
                return
            }
            conversationView.imageBrowserClickTime = time
            val activity = conversationView.getActivity()
            if (activity != null) {
                var delay = 0L
                // The 100 ms delay gives the keypad time to close before the browser opens.
                if (conversationView.keypadIsOpen) {
                    conversationView.hideKeyPad(v)
                    delay = 100L
                }
                v.postDelayed(OpenImageBrowserRunnable(activity,conversationView, v, currentMsgId,message), delay)
            }
        } else {
            val jid = message.chat
            val id = message.msgId
            val intent = Intent(conversationView.getActivity(), ApplicationGalleryBrowser::class.java)
            intent.putExtra("message_jid", jid)
            intent.putExtra("message_id", id)
            intent.putExtra("reverse_order", false)
            // Request code 500 tags the result of this gallery activity.
            conversationView.startActivityForResult(intent, 500)
        }

        // Playback stops on both branches, and also when there is no activity, but not after a
        // debounced early return.
        if (BaseScreen.getRecordService().mediaPlayState == MediaRecordAndPlay.MediaState.IN_PLAY) {
            BaseScreen.getRecordService().stopMedia()
        }
    }

    override fun onReplyMenuButtonClick(isReply: Boolean, message: ZangiMessage) {
        conversationView.onManuReplyButtonClick(isReply, message)
    }

    override fun scrollToReplyedMessageById(id: Long) {
        val list = conversationView.conversationAdapter?.items
        // A null list, or a list without the id, takes the thread path, which receives the list
        // (possibly null) in a reference holder.
        if (list?.firstOrNull { it.id == id } == null) {
            Thread(ScrollToReplyedMessageRunnable(conversationView, Ref.ObjectRef<List<ZangiMessage>?>().apply { element = list }, id)).start()
        } else {
            // The target id is stored before scrolling.
            conversationView.mScrollMsgID = id
            conversationView.scrollByMsgId(id)
        }
    }

    override fun showNotStoredInfo(isSecret: Boolean) {
        conversationView.showNotStoredInfo(isSecret)
    }

    override fun hideNotStoredInfo() {
        conversationView.hideNotStoredInfo()
    }

    override fun getInfoNewMessage(): TextView? {
        return conversationView.conversationScreen?.mInfoNewMessage
    }

    override fun removeUnreadInfoMessage() {
        conversationView.conversationScreen?.infoNewMessage?.visibility = View.GONE
    }

    override fun setupInfoNewMessage(infoClickListener: View.OnClickListener) {
        conversationView.conversationScreen?.infoNewMessage?.setOnClickListener(infoClickListener)
        conversationView.conversationScreen?.infoNewMessage?.visibility = View.VISIBLE
    }

    override fun hideConversatonScrollButton() {
        conversationView.conversationScreen?.scrollButton?.visibility = View.GONE
    }

    override fun showTransparentLayerOnBackground(show: Boolean?) {
        conversationView.conversationScreen?.showTransparentLayerOnBackground(show!!)
    }

    override fun isValidConversation(): Boolean {
        // Without a group or a member list the conversation counts as valid; otherwise validity is
        // whether actualMembers contains a ChatMember built from the current username with the
        // OWNER role, so the result depends on how ChatMember compares.
        if (conversationView.conversation != null
                && conversationView.conversation?.zangiGroup != null
                && conversationView.conversation?.zangiGroup?.actualMembers != null) {
            val username = conversationView.username
            val param = ChatMember(username, MemberRole.OWNER)
            return conversationView.conversation?.zangiGroup!!.actualMembers.contains(param)
        }
        return true
    }

    override fun stopAudioMessage() {
        if (BaseScreen.getRecordService().mediaPlayState == MediaRecordAndPlay.MediaState.IN_PLAY) {
            BaseScreen.getRecordService().stopMedia()
        }
    }

    override fun canHandleClickListeners(): Boolean {
        return ConversationManager.voiceRecordingEnabled
    }

    override fun onGroupMemberTagClick(tag: GroupMemberTagModel?) {
        conversationView.openInfoOfTag(tag)
    }

    override fun isLoading(): Boolean {
        return conversationView.mIsLoading
    }

    override fun isKeyboardOrSmilesViewsOpen(): Boolean {
        // True when the keyboard flag is set or the smiles view is visible; a null bottom sheet
        // gives false.
        return conversationView.bottomSheet?.keyboardIsOpen ?: false || conversationView.bottomSheet?.chatSmilesView?.visibility == View.VISIBLE
    }

    override fun hideKeyboard() {
        // The flag is cleared first, then the keypad is hidden and the bottom sheet reset.
        conversationView.bottomSheet?.keyboardIsOpen = false
        conversationView.hideKeyPad(conversationView.bottomSheet?.messageInput)
        conversationView.bottomSheet?.backToFirstState()
    }

    override fun playYoutubeVideo(message: ZangiMessage?) {
        // Null or empty message text opens nothing.
        if (message == null || message.msg.isNullOrEmpty()) {
            return
        }

        val id = conversationView.getYoutubeVideoID(message.msg!!)
        val fragment = YoutubePlayerFragment.newInstance(ConversationYoutubeDismissListener(conversationView), id)
        // Playing mode is set before the fragment is added.
        conversationView.youtubeVideoPlayingMode = true
        val fManager = conversationView.fragmentManager
        if (fManager != null) {
            // The fragment is added without a container view, under the tag
            // "YoutubePlayerFragment".
            fManager.beginTransaction()?.add(fragment, "YoutubePlayerFragment")?.commit()
        }
    }
}
