package com.zalrebex.project.screens.sms

import android.content.Intent
import android.os.AsyncTask
import android.widget.FrameLayout
import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.adapter.AledtDialogAdapter
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.adapter.FilterableContactsAdapter
import com.zalrebex.project.bottomPanel.BottomBar
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.core.UserLastActivity.LastActivityModel
import com.zalrebex.project.core.endtoend.enums.CryptType
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.services.impl.IConversationPresenter
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.interfaces.ChatStateListener
import com.zalrebex.project.interfaces.MessageClickHandler
import com.zalrebex.project.items.conversationAdapterItems.ConversationItemView
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.mediabrowser.AnimatorView
import com.zalrebex.project.mediabrowser.ImageBrowser
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.ConversationTitleView
import com.zalrebex.project.screens.ExtendedBar
import com.zalrebex.project.screens.IConversationView
import com.zalrebex.project.screens.contacts.ScreenTabContacts
import com.zalrebex.project.screens.gifs.GifPreviewFragment
import com.zalrebex.project.screens.widget.ToolbarSearchView
import com.zalrebex.project.services.impl.MediaRecordAndPlay
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.voice.delegates.VoiceManagerDelegate
import java.lang.ref.WeakReference

class ConversationView : BaseScreen(), ConversationTitleView.ConversationToolBarDelegate, IConversationView, ConversationScreen.ConversationScreenDelegate,
    ToolbarSearchView.ToolbarSearchViewDelegate, MessageClickHandler, VoiceRecordFragment.VoiceRecordListener, ChatStateListener, ExtendedBar.ExtendedBarDelegate,
    GifPreviewFragment.GifPreviewFragmentDelegate, ScreenTabContacts.ScreenTabContactsDelegate, FilterableContactsAdapter.FilterableContactsAdapterDelegate, ImageBrowser.BrowserCloseListener, BottomSheet.BottomSheetDelegate, LastActivityModel,
    ZKeyboardHeightObserver, VoiceManagerDelegate {

    private var isViewAppeard: Boolean = false
    private var conversation: Conversation? = null
    private var conversationScreen: ConversationScreen? = null
    private var bottomSheet: BottomSheet? = null

    internal var conversationAdapter: ConversationAdapter? = null

    internal var presenter: IConversationPresenter? = null

    /**
     * Callers must have a non-null conversation set, because the edit packet below dereferences it
     * with !!.
     */
    private fun sendEditedMessage(oldMessage: ZangiMessage, convText: String?) {
        var existMessage = oldMessage
        var text = convText?.trim()


        // The input panel is cleared and leaves edit mode before the comparison, so an unchanged
        // edit still closes the editor.
        bottomSheet?.setText("")
        bottomSheet?.changeSendButtonVisability(false)
        bottomSheet?.setEditedMessage(null)

        // The text is trimmed before comparing, so an edit that only adds surrounding spaces
        // counts as unchanged and nothing is stored or sent.
        if (text == existMessage.msg) {
            conversationAdapter?.finishEdit()
            return
        } else {
            existMessage.msg = text ?: ""
            existMessage.setEdited(true)

            var existZangiMessageInfo = existMessage.zangiMessageInfo

            // The width fields are set to -1 and the smile and link flags reset, because the text
            // they were computed from has changed.
            existZangiMessageInfo?.let { zangiMessageInfo ->
                zangiMessageInfo.setWidth(-1.0f)
                zangiMessageInfo.setlWidth(-1.0f)
                zangiMessageInfo.setHasSmile(-1)
                zangiMessageInfo.setHasLink(0)
            }
            BaseScreen.getStorageService().updateMessageInfo(existZangiMessageInfo)

            // Link preview data belongs to the old text, so it is dropped here and in the stored
            // link record below.
            existMessage.imageUrl = null
            existMessage.setExtra("")
            existMessage.setTitle("")
            existMessage.setDescription("")
            existMessage.cannonicalUrl = null


            conversationAdapter?.conversationAdapterHelper?.mSmileysMap?.remove(existMessage.msgId)

            BaseScreen.getStorageService().deleteMessageLink(existMessage.msgId)


            conversationAdapter?.updateItem(existMessage)

            BaseScreen.getStorageService().updateMessage(existMessage)

            // Edit packet that refers to the original message through rel
            val newMessage = ZangiMessage()
            newMessage.to = conversation!!.conversationJid
            newMessage.chat = conversation!!.conversationJid
            newMessage.from = username
            newMessage.isIncoming = false
            newMessage.setGroup(conversation!!.isGroup)

            newMessage.msg = text ?: ""
            newMessage.messageType = MessageType.edit
            newMessage.msgInfo = ""
            // rel carries the edited message's msgId, which ties this packet to the message it
            // changes.
            newMessage.rel = existMessage.msgId
            newMessage.msgId = "msgId" + System.currentTimeMillis()
            // The packet reuses the original message's time, not the current time.
            newMessage.time = existMessage.time
            newMessage.convId = existMessage.convId
            // A personal conversation is one whose jid equals the own username; such edits are
            // stored but never sent as a packet.
            newMessage.setPersonal(conversation!!.conversationJid == username)
            newMessage.imageUrl = null

            recalculateWidthMessage(existMessage)

            getMessagingService().storeOutgoingMessage(newMessage, CryptType.NEED_TO_ENCRYPT)

            if (!newMessage.isPersonal) {
                getMessagingService().sendMessagePacket(newMessage, newMessage.to)
            }

            conversationAdapter?.finishEdit()

            val lastMessage = BaseScreen.getStorageService().getLastMessage(conversation!!.conversationJid)

            // The conversation preview and the CONVERSATION_CHANGED notification are refreshed
            // only when the edited message is the conversation's last message.
            if (lastMessage != null && lastMessage.id == existMessage.id) {
                Engine.getInstance().storageService.setConversationLastMessage(conversation, existMessage, null)
                updateConversationWithMessage(existMessage, existMessage.chat)
                val intent = Intent()
                intent.putExtra("com.voltamovement.org.voltasecurecommunications.c_jid", conversation!!.conversationJid)
                NotificationCenter.postNotificationName(NotificationCenter.NotificationType.CONVERSATION_CHANGED, intent)
            }
        }
    }

    fun getCurrentThumbView(messageId: Long, animateId: Long): AnimatorView? {
        val layoutManager = conversationScreen?.recyclerView?.layoutManager
        if (layoutManager != null) {
            // findViewByPosition returns null for positions that are not laid out, so an
            // off-screen message yields null from this method.
            val listMessageItemView = layoutManager.findViewByPosition(conversationAdapter?.getPositionById(messageId) ?: 0)
            if (listMessageItemView is ConversationItemView) {
                if (listMessageItemView.imageVideoItem != null) {
                    return listMessageItemView.imageVideoItem!!.getCurrentAnimationView(animateId)
                }
            }
        }
        return null
    }

    private fun contactItemClickFunctional(number: String?, email: String?) {
        val objContact = ContactsManager.getContactByNumber(number)
        // A known contact contributes all of its numbers; otherwise the raw number is used as the
        // only entry, even when it is null.
        val numbers = ArrayList<String?>()
        if (objContact != null) {
            val contactNumberList = objContact.contactNumbers
            for (contactNumber in contactNumberList) {
                // Throws if any stored contact number is null.
                numbers.add(contactNumber.number!!)
            }
        } else {
            numbers.add(number)
        }
        if (numbers.isEmpty()) return

        if (numbers.size == 1) {
            val isPassed = updateConversationWithNumber(numbers.get(0), email, objContact)
            if (isPassed) {
                hideContactList()
            } else {
                showCustomToast(activity, R.string.invalid_number)
            }
        } else {
            val adapter = AledtDialogAdapter(activity, objContact, if (conversation?.isNew == true) AledtDialogAdapter.LOAD_TYPE.ALL else AledtDialogAdapter.LOAD_TYPE.ZANGI_CONTACTS)
            val builder = AlertDialogUtils.getAlertDialog(activity)
            builder.setTitle(R.string.choose_number)
            // In the chooser, a number that fails is ignored without a toast, while success also
            // requests the online status.
            builder.setAdapter(adapter) { _, which ->
                val isPassed = updateConversationWithNumber(numbers.get(which), email, objContact)
                if (isPassed) {
                    hideContactList()
                    requestOnlineStatus()
                }
            }
            val alertDialog = builder.create()
            alertDialog.setCanceledOnTouchOutside(true)
            alertDialog.show()
            alertDialog.window!!.setLayout(AlertDialogUtils.getAlertSize(), FrameLayout.LayoutParams.WRAP_CONTENT)
            AlertDialogUtils.setCurrentDialog(alertDialog)
        }
    }

    private fun saveIncompleteAndDraftText(conversation: Conversation?, s: CharSequence?, changeUi: Boolean) {
        // Nothing is saved before the view has appeared, or for the two fixed jids listed here.
        if (!isViewAppeard || conversation?.conversationJid == "12345678905" || conversation?.conversationJid == "+12345678905") {
            return
        }
        // While the bottom bar shows GIFs, only calls with changeUi set to true save the draft.
        if (bottomSheet?.chatSmilesView?.bottomBar?.bottomBarState === BottomBar.BottomBarState.GIF && changeUi == false) {
            return
        }
        // The reply and edit ids go onto this view's conversation, while the draft itself is saved
        // for the conversation passed in.
        this.conversation?.replyMessageId = bottomSheet?.mReplyMessage?.id
        this.conversation?.editMessageId = bottomSheet?.editedMessage?.id
        DraftTextManager.saveIncompleteAndDraftText(s, conversation, presenter)
        updateConversationWithMessage(null, conversation?.conversationJid)

    }

    interface blockNumberCallback {
        fun callback(isBlock: Boolean)
    }

    enum class MenuIds {
        CALL_MENU_ID, ADD_CONTACT_MENU_ID, SEARCH_MENU_ID, SHARED_MEDIA_MENU_ID, ARROW_UP_MENU_ID, ARROW_DOWN_MENU_ID, VIDEO_CALL_MENU_ID
    }

    /**
     * The numeric values do not follow declaration order, so use value and not ordinal.
     */
    enum class ConversationViewExtendBarTags(val value: Int) {
        COPY_BUTTON(1), FORWARD_BUTTON(3), INFO_BUTTON(2), DELETE_BUTTON(4), REPLY_BUTTON(5);
    }

    enum class Action {
        OPEN_KEYBOARD, OPEN_EMOTIONS, CLOSE
    }

    override fun stopButtonClick() { }

    /**
     * A weak reference lets the view be collected while this task is still pending.
     */
    private class RecalculateMessageWidthTask(ref: ConversationView) : AsyncTask<ZangiMessage?, Void, ZangiMessage?>() {
        private val conversationViewReference: WeakReference<ConversationView?>

        init {
            this.conversationViewReference = WeakReference(ref)
        }

        override fun doInBackground(vararg params: ZangiMessage?): ZangiMessage? {
            val message = params[0]
            val conversationView = conversationViewReference.get()
            // The width cache entry is removed and the message info rewritten only while the view
            // is still attached; otherwise the task returns null.
            if (conversationView != null && conversationView.isAdded && message != null) {
                conversationView.conversationAdapter?.dynamicWidthMap?.remove(message.msgId)
                conversationView.updateOrAddMessageInfo(message)
                return message
            }
            return null
        }

        /**
         * Runs on the main thread. If this message is the voice clip now playing, playback is
         * stopped before the item is redrawn.
         */
        override fun onPostExecute(message: ZangiMessage?) {
            val service = BaseScreen.getRecordService()
            if (service.currentVoiceId == message?.msgId) {
                if (BaseScreen.getRecordService().mediaPlayState == MediaRecordAndPlay.MediaState.IN_PLAY) {
                    BaseScreen.getRecordService().stopMedia()
                }
            }
            conversationViewReference.get()?.conversationAdapter?.updateItem(message)
        }
    }

    fun changesendImageVoiceItemBAckgroundAndImage(valueImage: Boolean, valueBackground: Boolean) { }

    private fun hideKeyBoardInConversationViewClick() { }

    override fun notZangiUser(message: ZangiMessage?) { }

    override fun setSwipingEnabled(swip: Boolean) { }

    companion object
}
