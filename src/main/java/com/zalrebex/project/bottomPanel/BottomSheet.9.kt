package com.zalrebex.project.bottomPanel

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import com.zalrebex.project.R
import com.zalrebex.project.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.ZangiTimer
import com.zalrebex.project.adapter.BottomSheetAdapter
import com.zalrebex.project.hide
import com.zalrebex.project.show
import com.zalrebex.project.interfaces.BottomSheetClickListener
import com.zalrebex.project.managers.DrawableManager
import com.zalrebex.project.screens.CallingFragmentActivity
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.contacts.BottomSheetMenu
import com.zalrebex.project.screens.gifs.GifLinearLayout
import com.zalrebex.project.screens.sms.gallery.ZangiGalleryServiceImpl
import com.zalrebex.project.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.project.screens.widget.PasteEditText
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.voice.managers.VoiceManager
import java.lang.ref.WeakReference
import java.util.regex.Pattern

@SuppressLint("ViewConstructor")
class BottomSheet(context: Context) : FrameLayout(context), ChatGalleryView.ChatGalleryCallback, ReplyView.ReplyViewDelegate, BottomSearchView.BottomSearchViewDelegate, SmileButtonDelegate, ChatSmilesView.ChatSmilesViewDelegate, PasteEditText.PasteEditTextDelegate {

    private var conversation: Conversation? = null

    private var chatGalleryView: ChatGalleryView? = null
    private var chatSmilesView: ChatSmilesView? = null


    var smileButton = SmileButton()
        private set
    private var isTouchEmoji = false
    /**
     * The delegate is held weakly, so every call goes through get() and is silently skipped once
     * it has been collected.
     */
    private var delegate: WeakReference<BottomSheetDelegate>? = null
    private var draftText: String? = null
    private var mReplyMessage: ZangiMessage? = null
    private var typingChecker: ZangiTimer? = null
    private var centerContainerDrawable: Drawable? = DrawableManager.bottomSheetCenterContainerDrawable

    private var _bottomSearchView: BottomSearchView? = null
    private var _recordBottomView: RecordBottomView? = null
    private var _audioWaveView: AudioWaveView? = null

    private var isSendTyping = false
    private var dialog: Dialog? = null
    private var isDraftTextEmpty = false
    private var isVoiceEnable = false

    interface BottomSheetDelegate {
        fun sendButtonClick(list: List<ImageVideoTransferModel>)
        fun sendStickerMessage(stickerUuid: String)
        fun hideKeyPadFromBottomSheet(mode: View)
        fun showKeyPadFromBottomSheet(mode: View)
        fun seekTo(audioPlayer: AudioWaveView)
        fun sendTextMessage()
        fun sendEditedMessage()
        fun arrowDownClick()
        fun arrowUpClick()
        fun openPhotoCamera()
        fun openVideoCamera()
        fun openNativeFiles()
        fun removeGifLayout()
        fun showGifLayout()
        fun getGifLayout(): GifLinearLayout?
        fun onGifLongPress(giphyResult: GiphyResult)
        fun saveIncompleteAndDraftText()
        fun didTyping(isShow: Boolean)
        fun isConversationInSearchMode(): Boolean
    }

    fun setSendTyping(isSendTyping: Boolean) {
        this.isSendTyping = isSendTyping
    }

    /**
     * Whitespace-only text such as "  \n" clears the input instead of being shown. Empty text over
     * an already empty input returns early, so the input is not touched at all. Any other text is
     * set and the cursor moved to its end.
     */
    fun setText(text: CharSequence) {
        val regexStr2 = "\\s"
        val pattern2 = Pattern.compile(regexStr2)
        if (text != "" && TextUtils.isEmpty(pattern2.matcher(text).replaceAll("")) == true) {
            messageInput?.setText(null)
            return
        }
        if (text == "" && messageInput?.text.toString() == "") {
            return
        } else {
            messageInput?.setText(text)
            messageInput?.setSelection(messageInput?.text?.length ?: 0)
        }
    }

    private var keyboardIsOpen = false

    var messageInput: PasteEditText? = null
    fun setTouchEmoji(isTouchEmoji: Boolean) {
        this.isTouchEmoji = isTouchEmoji
    }

    /**
     * Clears the typing flag before the input changes. Text with only whitespace leaves the input
     * empty. Unlike setText, the cursor is not moved.
     */
    fun setUnsendedText(text: CharSequence) {
        isSendTyping = false
        val pattern = Pattern.compile("\\s")
        if (TextUtils.isEmpty(pattern.matcher(text).replaceAll(""))) {
            messageInput?.setText(null)
        } else {
            messageInput?.setText(text)
        }
    }

    fun setVoiceEnable(isVoiceEnable: Boolean) {
        this.isVoiceEnable = isVoiceEnable
    }

    fun set_recordBottomView(view: RecordBottomView?) {
        this._recordBottomView = view
    }

    fun updateGalleryItem() {
        // Gallery items are cleared only when no gallery view exists yet.
        if (chatGalleryView == null) {
            ZangiGalleryServiceImpl.getInstance().clearItems()
        }
    }

    fun set_bottomSearchView(view: BottomSearchView?) {
        this._bottomSearchView = view
    }

    fun set_audioWaveView(waveView: AudioWaveView?) {
        _audioWaveView = waveView
    }

    fun setTypingChecker(typingChecker: ZangiTimer?) {
        this.typingChecker = typingChecker
    }

    private var isGifLayoutEdited = false
    fun showBottomSearchView() {
        // Switching to search resizes the window for the keyboard and removes the GIF layout. It
        // also hides the text input, send button, smiles panel and voice view, and clears the
        // smile tag.
        ConversationManager.activity?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        delegate?.get()?.removeGifLayout()
        isGifLayoutEdited = false
        messageInput?.visibility = View.GONE
        changeSendButtonVisability(false)
        smileButton.setTag(SmileTag.NONE)
        centerContainerDrawable = null
        _recordBottomView?.alpha = 1f
        show(bottomSearchView)
        chatSmilesView?.let { hide(it) }
        VoiceManager.voiceView.isHidden = true
    }

    fun showMenuBottomView() {
        backToFirstState()
        messageInput?.requestFocus()
    }

    fun startVoiceJob() {
        messageInput?.enableInput(false)
        messageInput?.isCursorVisible = false
    }

    override fun stateClick() {
        when (chatSmilesView?.bottomBar?.bottomBarState) {
            BottomBar.BottomBarState.SMILE -> {
                chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.SMILE)
                // The draft is restored only into an empty input, so text typed since is never
                // overwritten. This path throws if messageInput is null.
                if (messageInput?.text.isNullOrEmpty()) {
                    // Restore the saved draft, rendering emojis when it contains any
                    val builder = SpannableStringBuilder()
                    if (SmileGetterItem.parseEmojisResult(draftText, builder, resources)) {
                        ProjectUtils.highlightText(messageInput, builder, null, TextView.BufferType.SPANNABLE)
                    } else {
                        messageInput!!.setText(draftText)
                        isDraftTextEmpty = true
                    }
                }
                changeMessageInputUi(false)
            }
            BottomBar.BottomBarState.GIF -> {
                // In a group, the member tag picker for this conversation is closed before the GIF
                // panel takes over the bar.
                if (conversation?.isGroup == true) {
                    val controller = GroupMemberTagChooseViewController.map[conversation]
                    controller?.closeGroupMemberPicker()
                }
                chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.GIF)
                // The input is copied into draftText only when the last draft restore took the
                // plain-text path, which set isDraftTextEmpty. After this the input is cleared and
                // the flag reset, so the next SMILE or STICKER switch restores the saved text.
                if (messageInput?.text != null && isDraftTextEmpty) {
                    draftText = messageInput?.text.toString()
                }
                messageInput?.setText(null)
                isDraftTextEmpty = false
                changeMessageInputUi(true)
            }
            BottomBar.BottomBarState.SEARCHEMOJI -> {
                // Marks the keyboard as open, takes focus off the input, then asks for a new
                // layout for the emoji search bar.
                keyboardIsOpen = true
                changeMessageInputUi(false)
                messageInput?.clearFocus()
                chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.SEARCHEMOJI)
                requestLayout()
            }
            BottomBar.BottomBarState.STICKER -> {
                if (messageInput?.text.isNullOrEmpty()) {
                    // Restore the saved draft, rendering emojis when it contains any
                    val builder = SpannableStringBuilder()
                    if (SmileGetterItem.parseEmojisResult(draftText, builder, resources)) {
                        ProjectUtils.highlightText(messageInput, builder, null, TextView.BufferType.SPANNABLE)
                    } else {
                        messageInput!!.setText(draftText)
                        isDraftTextEmpty = true
                    }
                }
                changeMessageInputUi(false)
                chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.STICKER)
            }
            else -> {
            }
        }
    }

    fun stopVoiceJob() {
        messageInput?.enableInput(true)
        messageInput?.isEnabled = true
        messageInput?.isFocusable = true
        messageInput?.isCursorVisible = true
        // Setting the same text again refreshes the input after the voice job. The selection is
        // moved only for non-empty text, so an empty input keeps its cursor at 0.
        messageInput?.setText(messageInput?.text?.toString())
        if (messageInput?.text?.toString()?.isEmpty() == false)
            messageInput?.setSelection(messageInput?.text?.toString()?.length ?: 0)
    }

    override fun takePhotoVideoFunctionality() {
        // The reply target is handed to ConversationManager before the camera menu opens.
        ConversationManager.mReplyMessage = mReplyMessage
        val bottomSheet = BottomSheetMenu()
        bottomSheet.setHasTitle(false)
        val items: ArrayList<BottomSheetAdapter.BottomSheetAdapterItem> = ArrayList()
        items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_photo, R.string.take_photo_title))
        items.add(BottomSheetAdapter.BottomSheetAdapterItem(R.drawable.ic_action_video, R.string.take_video_title))
        val adapter = BottomSheetAdapter(ConversationManager.activity?.get(), items)
        bottomSheet.setAdapter(adapter)
        bottomSheet.setOnItemClickListener(object : BottomSheetClickListener {
            override fun onClick(position: Int) {
                when (position) {
                    0 -> {
                        // While chatScreenButtonsState is true, a photo or video tap does nothing
                        // and the menu stays open. Any position other than 0 or 1 only closes the
                        // menu.
                        if (!CallingFragmentActivity.chatScreenButtonsState) {
                            delegate?.get()?.openPhotoCamera()
                            bottomSheet.dismiss()
                            backToFirstState()
                        }
                    }
                    1 -> {
                        if (!CallingFragmentActivity.chatScreenButtonsState) {
                            delegate?.get()?.openVideoCamera()
                            bottomSheet.dismiss()
                            backToFirstState()
                        }
                    }
                    else -> {
                        bottomSheet.dismiss()
                        backToFirstState()
                    }
                }
            }
        })
        // Any previous dialog is dismissed first. The menu is shown only while the activity is
        // still referenced and not finishing.
        dialog?.dismiss()
        if (ConversationManager.activity?.get() != null && !ConversationManager.activity?.get()!!.isFinishing) {
            bottomSheet.show(ConversationManager.activity?.get()?.supportFragmentManager, "asd")
        }
    }
}
