package com.zalrebex.project.bottomPanel

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.provider.Settings
import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.project.core.ZFramework.ZButton
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.enums.MultySelectType
import com.zalrebex.project.managers.DrawableManager
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.CallingFragmentActivity
import com.zalrebex.project.screens.ChatSensor
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.contacts.MultiSelectListFragment
import com.zalrebex.project.screens.gifs.GifLinearLayout
import com.zalrebex.project.screens.phone.ScreenVideoCall
import com.zalrebex.project.screens.sms.MapLocationPicker
import com.zalrebex.project.screens.sms.gallery.enums.DestinationType
import com.zalrebex.project.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.project.screens.widget.PasteEditText
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.voice.managers.VoiceManager
import com.zalrebex.project.voice.ui.ConversationToolbarLeftButton
import com.zalrebex.project.voice.ui.VoiceAudioPlayerView
import com.zalrebex.project.voice.ui.VoiceRecordView

import java.lang.ref.WeakReference

/**
 * Input bar at the bottom of a conversation. It routes gallery, reply, search, smile and paste
 * callbacks, and reaches the screen through a weakly held delegate.
 */
@SuppressLint("ViewConstructor")
class BottomSheet(context: Context) : FrameLayout(context), ChatGalleryView.ChatGalleryCallback, ReplyView.ReplyViewDelegate, BottomSearchView.BottomSearchViewDelegate, SmileButtonDelegate, ChatSmilesView.ChatSmilesViewDelegate, PasteEditText.PasteEditTextDelegate {
    interface BottomSheetDelegate {
        fun removeGifLayout()
        fun openNativeFiles()
        fun openVideoCamera()
        fun openPhotoCamera()
        fun sendButtonClick(selectedFiles: List<ImageVideoTransferModel>)
        fun seekTo(progress: AudioWaveView)
        fun getGifLayout(): GifLinearLayout?
        fun sendStickerMessage(sticker: String)
        fun didTyping(isTyping: Boolean)
        fun arrowDownClick()
        fun arrowUpClick()
        fun sendTextMessage()
        fun sendEditedMessage()
        fun showGifLayout()
        fun showKeyPadFromBottomSheet(smileButton: View?)
        fun hideKeyPadFromBottomSheet(smileButton: View)
        fun saveIncompleteAndDraftText()
        fun onGifLongPress(result: GiphyResult)
        fun isConversationInSearchMode(): Boolean
    }

    var messageInput: PasteEditText? = null

    var plusButton: ConversationToolbarLeftButton? = null
    var microphoneView: ZButton? = null
    var sendButton: ImageView? = null
    var lastTyping: Long = 0
    var conversation: Conversation? = null
    var conversationScreen: ConversationScreen? = null

    var recordState: ChatSensor.RECORD_STATE = ChatSensor.RECORD_STATE.STOP
    var chatGalleryView: ChatGalleryView? = null
        private set
    var chatSmilesView: ChatSmilesView? = null

    /**
     * Held weakly so the sheet does not keep its delegate alive. Every call goes through get(), so
     * calls are silently dropped once the delegate is collected.
     */
    var delegate: WeakReference<BottomSheetDelegate>? = null
    var editMessageContainer: EditView? = null
    var editContainerHeight = 0
    var lastText: String = ""
    var draftText: String = ""
    var dialog: Dialog? = null
    lateinit var frame: CGRect

    var playVoiceFile: BitmapDrawable? = null
    var pauseVoiceFile: BitmapDrawable? = null
    var audioPlayerView: VoiceAudioPlayerView? = null
    var isOutgoingSMS: Boolean = false
    var mFantasticGroup: VoiceRecordView? = null

    var keyboardIsOpen: Boolean = false
    private var _editedMessage: ZangiMessage? = null
    var mKeyBoardHeight = 0
        set(value) {
            field = value
            requestLayout()
        }

    var isGifLayoutCancled = false
        private set
    var isGifLayoutEdited = false
    var cancelGifStateDrawable: Drawable? = null
        private set
    @JvmField
    var messageInputTextForGifs: String? = null

    var mReplyView: ReplyView? = null
    var mReplyMessage: ZangiMessage? = null
    var isReplyViewShow = false
    var replyHeight = 0
    var replyTopBottomPadding = 0
    var replyMinHeight = 0
    var replyMaxHeight = 0

    /**
     * The reply is handed to ConversationManager before the local copy is cleared, so the gallery
     * screen can still attach it to what is sent.
     */
    override fun openFileGalleryActivity(bundle: Bundle) {
        val conversationManager = ConversationManager
        conversationManager.setMReplyMessage(mReplyMessage)
        mReplyMessage = null
        BaseScreen.getScreenService().openZangiFileGalleryActivity(conversationManager.activity?.get(), DestinationType.SELECT_IMAGE_AND_VIDEO, bundle)
        dialog?.dismiss()
        backToFirstState()
    }

    fun openGifLayout() {
        if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF) {
            // While the keyboard is open and the GIF layout was cancelled, the GIF layout is not
            // reopened.
            if (keyboardIsOpen && isGifLayoutCancled) {
                return
            }
            gifsLinearLayout.tag = 1
            delegate?.get()?.showGifLayout()
            isGifLayoutEdited = true
            setItemsParams()
            gifsLinearLayout.visibility = View.VISIBLE
            // Seeded before update() so the GIF search starts from the text already typed.
            gifsLinearLayout.searchedText = messageInputTextForGifs
            gifsLinearLayout.update()
            cancelGifStateDrawable = DrawableManager.cancelSelectedDrawable
            plusButton?.isHidden = true
            changeMessageInputUi(true)
            invalidate()
            messageInput?.isFocusableInTouchMode = true
        }
    }

    override fun openKeyPad(smileButton: View?) {
        // The keypad is not opened while a voice message is recording.
        if (VoiceManager.isRecording()) {
            return
        }
        delegate?.get()?.showKeyPadFromBottomSheet(smileButton)
    }

    override fun openLocationActivity() {
        val error_title = context.getString(R.string.GPS_text)
        var locationMode: String? = null

        // This setting is a comma-separated list of enabled providers. A null result skips the GPS
        // dialog and opens the picker directly.
        locationMode = Settings.Secure.getString(ConversationManager.activity?.get()?.contentResolver,
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED)

        if (locationMode != null && !locationMode.contains("gps")) {
            val dlgAlert: AlertDialog.Builder = AlertDialogUtils.getAlertDialog(ConversationManager.activity?.get())
            dlgAlert.setTitle(R.string.GPS_title)

            dlgAlert.setMessage(error_title)

            dlgAlert.setPositiveButton(context.getString(R.string.turn_on).toUpperCase()) { _, _ ->
                val intent = Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ConversationManager.activity?.get()!!.startActivity(intent)
            }
            dlgAlert.setNegativeButton(context.getString(R.string.cancel).toUpperCase(), null)

            val alertDialog: AlertDialog = dlgAlert.create()
            alertDialog.show()
            alertDialog.window?.setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT)
            AlertDialogUtils.setCurrentDialog(alertDialog)

        } else {
            val intent = Intent(ConversationManager.activity?.get(), MapLocationPicker::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP)
            ConversationManager.activity?.get()?.startActivityForResult(intent, Constants.MAP_RESULT_CODE)
        }

        // Runs in both branches. The reply is handed off and the sheet is reset even when only the
        // GPS dialog was shown.
        ConversationManager.setMReplyMessage(mReplyMessage)
        mReplyMessage = null
        dialog?.dismiss()
        backToFirstState()
    }


    override fun openNativeFiles() {
        delegate?.get()?.openNativeFiles()
        dialog?.dismiss()
        backToFirstState()
    }

    override fun openSendContactActivity() {
        // When the chat is shown inside a video call, the contact list opens as its own activity
        // instead of a fragment. The screen service is then told the current screen so it stays in
        // sync. If the context is null, nothing happens and the reply is kept.
        if (CallingFragmentActivity.getInstance() != null && ScreenVideoCall.fromVideo && ScreenVideoCall.chatFragmentIsVisible) {
            val localContext = context
            if (localContext != null) {
                ConversationManager.setMReplyMessage(mReplyMessage)
                mReplyMessage = null
                val openContactListIntent = Intent(localContext, BaseFragmentActivity::class.java)
                openContactListIntent.putExtra(Constants.LOAD_ONLY_NOT_ZANGI_CONTACTS, MultySelectType.CONVERSTAION_CONTACTS).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                openContactListIntent.putExtra("com.voltamovement.org.voltasecurecommunications.FragmentName", MultiSelectListFragment::class.java)
                localContext.startActivity(openContactListIntent)
                Engine.getInstance().screenService.setCurrentScreen(MultiSelectListFragment::class.java.name)
                dialog?.dismiss()
                backToFirstState()
            }
        } else {
            ConversationManager.setMReplyMessage(mReplyMessage)
            mReplyMessage = null
            val intent = Intent()
            intent.putExtra(Constants.LOAD_ONLY_NOT_ZANGI_CONTACTS, MultySelectType.CONVERSTAION_CONTACTS)
            BaseScreen.getScreenService().showFragment(MultiSelectListFragment::class.java, intent, null, false)
            dialog?.dismiss()
            backToFirstState()
        }
    }

    /**
     * The edit bar is created once, 40dp tall, and reused afterwards. editContainerHeight mirrors
     * its height for layout.
     */
    private fun initEditView(context: Context, text: String) {
        if (editMessageContainer == null) {
            editMessageContainer = EditView(context)
            editMessageContainer!!.setDelegate(editMessageDelegate)
            val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(40f))
            editMessageContainer!!.layoutParams = layoutParams
            editContainerHeight = ViewUtils.dpToPx(40f)
            this@BottomSheet.addView(editMessageContainer)
        }
        // The input's tag holds the text of the message being edited.
        this.messageInput?.setTag(text)
        this.editMessageContainer?.editMessageText = text
        editMessageContainer!!.visibility = View.VISIBLE
    }

    private val editMessageDelegate: EditMessageDelegate = object : EditMessageDelegate {

        override fun saveEditedMessage() {
            val messageRecepientNumber = conversationScreen!!.recepientNumber
            // Proceeds only when checkNumberIsBlocked returns true, the same condition sendGif and
            // sendSelectedFiles use to send.
            if (messageRecepientNumber == null || !checkNumberIsBlocked(messageRecepientNumber)) {
                return
            }
            if (_editedMessage != null) {
                conversation!!.deleteSendMessage(_editedMessage!!)
                // Trimming drops leading and trailing characters up to and including space, so
                // control characters go as well as spaces.
                Engine.getInstance().messagingService.editMessage(_editedMessage!!, conversation!!.conversationJid, messageInput!!.text.toString().trim { it <= ' ' }, false, true, conversation!!.isGroup)
            }
            // Cleared even when nothing was sent, so a later save does nothing until a new message
            // is set.
            _editedMessage = null
        }

        override fun closeEditMode() {
            // Does not request layout by itself. setItemsParams below recomputes positions.
            this@BottomSheet.removeViewInLayout(editMessageContainer)
            editContainerHeight = 0
            editMessageContainer = null

            ConversationManager.updateAddressBar(conversationScreen!!.bottomSheet!!)
            setItemsParams()
            _editedMessage = null
            this@BottomSheet.messageInput?.setTag(lastText)
            this@BottomSheet.editMessageContainer?.editMessageText = lastText
        }
    }

    /**
     * Null leaves edit mode and clears the input tag. A message enters edit mode and removes any
     * reply view, so reply and edit are not shown together.
     */
    fun setEditedMessage(message: ZangiMessage?) {
        _editedMessage = message
        if (_editedMessage == null) {
            this.messageInput!!.tag = ""
            if (editMessageContainer != null) {
                editMessageContainer!!.visibility = View.GONE
            }
        } else {
            if (mReplyView != null && mReplyView!!.parent != null) {
                mReplyView!!.visibility = View.GONE
                removeView(mReplyView)
                mReplyView = null
            }
            initEditView(context, _editedMessage!!.msg!!)
            val spannableTxt = SpannableStringBuilder()
            val res = SmileGetterItem.parseEmojisResult(_editedMessage!!.msg!!, spannableTxt, this.context!!.resources)
            // With emojis the text goes in as spans plus a trailing space; otherwise it is set as
            // plain text.
            if (res) {
                ProjectUtils.highlightText(messageInput, spannableTxt, null, TextView.BufferType.SPANNABLE)
                messageInput?.append(" ")
            } else {
                setText(_editedMessage!!.msg!!)
            }
        }
        setItemsParams()
    }

    fun editingMessage(recepientNumber: String, msg: String) {
        // An empty or whitespace-only msg leaves _editedMessage unchanged, because the pattern
        // must match the whole string.
        if (!msg.matches(Regex("\\s*"))) {
            _editedMessage = ZangiMessage()
            _editedMessage!!.msgId = msg
            _editedMessage!!.groupChatId = recepientNumber
        }
    }

    /**
     * Each step checks first, so this can be called with no reply shown. Layout is recomputed in
     * every case.
     */
    fun removeReplyView() {
        if (mReplyMessage != null) {
            mReplyMessage = null
        }
        if (ConversationManager.getMReplyMessage() != null) {
            ConversationManager.setMReplyMessage(null)
        }
        if (mReplyView != null && mReplyView!!.parent != null) {
            removeView(mReplyView)
            mReplyView = null
        }
        setItemsParams()
    }

    /**
     * A null message does nothing. Each call creates a new 56dp view with the same fixed id.
     */
    fun addReplyViewFromWebService(message: ZangiMessage?) {
        if (message != null) {
            mReplyView = ReplyView(context)
            mReplyView!!.id = R.id.bottom_sheet_reply_view
            mReplyView!!.setDelegate(this)
            val replyViewLayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(56f))

            mReplyView!!.layoutParams = replyViewLayoutParams

            addView(mReplyView)
            mReplyView!!.updateReplyMessage(message, false)
            setItemsParams()
        }
    }

    override fun replyCancelButtonClick() {
        removeReplyView()
        // Resets the stored reply id so the conversation no longer refers to a reply. With no
        // conversation, the safe calls do nothing.
        if (conversation?.replyMessageId != 0L) {
            conversation?.replyMessageId = 0
        }
    }

    fun sendAndVoiceButtonsVisibility(isTextExist: Boolean) {
        // The delegate is read once so both checks see the same object. The send button shows only
        // with text, a live delegate and no search mode.
        val delegate = this.delegate?.get()
        val isConvasrionInSearchMode = delegate != null && delegate.isConversationInSearchMode()
        onVisibilityChange(if (isTextExist && delegate != null && !isConvasrionInSearchMode) View.VISIBLE else View.GONE)
    }


    override fun sendGif(gifInfo: GiphyResult?) {
        if (checkNumberIsBlocked(conversation!!.e164number)) {
            // The reply is attached to this GIF and then cleared, so the next message is not sent
            // as a reply.
            Engine.getInstance().messagingService.sendGif(gifInfo, ConversationManager.getCurrentConversation()?.conversationJid, ConversationManager.getCurrentConversation()?.isGroup, false, mReplyMessage)
            mReplyMessage = null
        }
    }

    override fun sendSelectedFiles() {
        if (chatGalleryView?.selectedItems == null) {
            return
        }
        if (checkNumberIsBlocked(conversation!!.e164number)) {
            // Sending runs on the background executor, and the selection is read and cleared
            // inside the task. The reset and dismiss below run at once, without waiting for the
            // task.
            MainApplication.getMainExecutor().submit {
                delegate?.get()?.sendButtonClick(chatGalleryView?.selectedItems!!)
                chatGalleryView?.clearSelectedItems(false)
            }
            backToFirstState()
            dialog?.dismiss()
        }
    }
}
