package com.zalrebex.project.bottomPanel

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.project.core.ZFramework.UIControlState
import com.zalrebex.project.core.ZFramework.UIImage
import com.zalrebex.project.core.ZFramework.ZButton
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.core.utils.ZangiTimer
import com.zalrebex.project.emojies.Emoji
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.gifs.GifLinearLayout
import com.zalrebex.project.screens.phone.ScreenVideoCall
import com.zalrebex.project.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.project.screens.widget.PasteEditText
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.SimpleTextView
import com.zalrebex.project.voice.enums.VoiceManagerState
import com.zalrebex.project.voice.managers.VoiceManager
import com.zalrebex.project.voice.ui.ConversationToolbarLeftButton
import com.zalrebex.project.voice.ui.VoiceAudioPlayerView

import java.lang.ref.WeakReference

/**
 * Chat input bar holding the plus button, message input, send/mic button, voice time text and top
 * shadow. It reports user actions through the weak delegate.
 */
class BottomSheet(context: Context) :
    FrameLayout(context),
    ChatGalleryView.ChatGalleryCallback, ReplyView.ReplyViewDelegate,
    BottomSearchView.BottomSearchViewDelegate, SmileButtonDelegate,
    ChatSmilesView.ChatSmilesViewDelegate, PasteEditText.PasteEditTextDelegate {
    private var _voiceTimeText: SimpleTextView? = null
    private var audioPlayerView: VoiceAudioPlayerView? = null
    var chatSmilesView: ChatSmilesView? = null
        private set
    /**
     * Held weakly so the sheet does not keep its host alive.
     */
    var delegate: WeakReference<BottomSheetDelegate>? = null
    private var inputTextLayout: StaticLayout? = null
    private var isGifLayoutCancled = false
    var isGifLayoutEdited = false
        private set
    private var lastTyping: Long = 0
    var messageInput: PasteEditText? = null
        private set
    private var microphoneView: ZButton? = null
    internal var pastedText: String? = null
    private var plusButton: ConversationToolbarLeftButton? = null
    private var shadowView: View? = null
    private var thisHeight = 0
    private var typingChecker: ZangiTimer? = null
    internal var smileButton = SmileButton()
    private var bottomSheetMinHeight = 0
    private var messageInputHint: String? = null
    private var isSendTyping = false
    /**
     * 3000 ms.
     */
    private val TYPING_SEND_TIME: Long = 1000 * 3 //3sec
    private var isRtl = false
    var isOutgoingSMS = false
        private set
    var conversation: Conversation? = null
        private set

    interface BottomSheetDelegate {
        fun arrowDownClick()

        fun arrowUpClick()

        fun didTyping(isTyping: Boolean)

        fun getGifLayout(): GifLinearLayout?

        fun hideKeyPadFromBottomSheet(view: View?)

        fun isConversationInSearchMode(): Boolean

        fun onGifLongPress(result: GiphyResult?)

        fun openNativeFiles()

        fun openPhotoCamera()

        fun openVideoCamera()

        fun removeGifLayout()

        fun saveIncompleteAndDraftText()

        fun seekTo(waveView: AudioWaveView?)

        fun sendButtonClick(models: List<ImageVideoTransferModel>?)

        fun sendEditedMessage()

        fun sendStickerMessage(sticker: String?)

        fun sendTextMessage()

        fun showGifLayout()

        fun showKeyPadFromBottomSheet(view: View?)
    }

    // Lays out the current input text with the given width.
    private fun createInputTextLayout(width: Int): Boolean {
        val editable = messageInput?.text
        val length = messageInput?.text?.length ?: 1
        val paint: TextPaint? = messageInput?.paint
        // Lays out the range 0..length with spacing multiplier 1, no extra spacing and no font
        // padding.
        inputTextLayout = StaticLayout(editable, 0, length, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        // Always returns true.
        return true
    }

    private fun createPlusButton() {
        plusButton = ConversationToolbarLeftButton(context)
        plusButton?.frame = plusButtonFrame

        this.plusButton?.addLotie("voice_trash")

        plusButton?.setImage(UIImage(com.zalrebex.project.R.drawable.ic_plus_action), UIControlState.normal)
        plusButton?.addTarget {
            // The menu opens only with no voice recording active, or while the video-call chat is
            // visible.
            if (VoiceManager.getState() === VoiceManagerState.none || ScreenVideoCall.chatFragmentIsVisible) {
                openMenuClickFunctionality()
            }
        }
        addView(plusButton)
    }

    private fun createSendButton() {
        // Repeated calls keep the existing button instead of adding a second one.
        if (microphoneView != null) {
            return
        }
        microphoneView = ZButton(context)
        microphoneView!!.id = com.zalrebex.project.R.id.send_button
        // Non-SMS chats show the mic. Outgoing SMS shows a send arrow, pointing left for RTL.
        if (isOutgoingSMS.not()) {
            microphoneView!!.setImage(com.zalrebex.project.R.drawable.keyboard_mic)
        } else {
            if (isRtl) {
                // View.foreground exists only from API 23; older versions use setImage.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    microphoneView!!.foreground = ContextCompat.getDrawable(context, com.zalrebex.project.R.drawable.ic_send_left)
                } else {
                    microphoneView!!.setImage(com.zalrebex.project.R.drawable.ic_send_left)
                }
            } else {
                microphoneView!!.setImage(com.zalrebex.project.R.drawable.ic_send_blue)
            }
        }

        microphoneView!!.addTarget {
            // The send path runs only when checkNumberIsBlocked returns true. conversation!!
            // throws if no conversation is set.
            if (checkNumberIsBlocked(conversation!!.e164number)) {
                setDraftText("")
                var temp = messageInput?.text.toString()
                // Whitespace is removed only in this copy, for the emptiness test. Input of only
                // spaces or newlines is cleared instead of sent.
                temp = temp.replace("\\s".toRegex(), "")
                if (TextUtils.isEmpty(temp)) {
                    text = ""
                } else {
                    // For non-SMS chats the mic and voice view are restored before the message is
                    // handed to the delegate.
                    if (!isOutgoingSMS) {
                        changeSendButtonVisability(false)
                        changeMicrophoneViewVisibilityIfGifState()
                        VoiceManager.getVoiceView().setHidden(false)
                    }
                    // In edit mode nothing is sent while editedMessage is null.
                    if (isEditMode()) {
                        editedMessage?.let {
                            delegate?.get()?.sendEditedMessage()
                        }
                    } else {
                        delegate?.get()?.sendTextMessage()
                    }
                }
            }
        }

        addView(microphoneView)
    }


    private fun createShadowView() {
        shadowView = View(context)
        shadowView?.background = ContextCompat.getDrawable(context, com.zalrebex.project.R.drawable.top_shadow_gradient)
        addView(shadowView)
    }

    private fun createVoiceTimeText() {
        _voiceTimeText = SimpleTextView(context)
        _voiceTimeText?.id = com.zalrebex.project.R.id.visualizer_audio_time
        _voiceTimeText?.setTextColor(ContextCompat.getColor(context, com.zalrebex.project.R.color.color_black))
        _voiceTimeText?.textSize = 15
        _voiceTimeText?.text = "22:22"
        _voiceTimeText?.setAlign(Layout.Alignment.ALIGN_CENTER)
        addView(_voiceTimeText)
    }

    private fun createMessageInput() {
        messageInput = PasteEditText(context)
        messageInput?.setDelegate(WeakReference(this))
        messageInput!!.setPadding(ProjectUtils.dpToPx(1), ProjectUtils.dpToPx(1), ProjectUtils.dpToPx(1), ProjectUtils.dpToPx(1))
        messageInput!!.id = com.zalrebex.project.R.id.message_input
        messageInput!!.setBackgroundColor(Color.TRANSPARENT)
        messageInput!!.isCursorVisible = true
        // Focus is requested in a posted runnable, so it runs after the current main-thread work.
        MainApplication.mainHandler.post { messageInput!!.requestFocus() }
        messageInput!!.hint = messageInputHint
        messageInput!!.imeOptions = 1342177284
        messageInput!!.inputType = 147457
        messageInput!!.maxLines = 5
        messageInput!!.ellipsize = TextUtils.TruncateAt.END
        messageInput!!.setTextColor(ContextCompat.getColor(context, com.zalrebex.project.R.color.app_gray_1))
        messageInput!!.setHintTextColor(ContextCompat.getColor(context, com.zalrebex.project.R.color.message_input_hint_color))
        messageInput!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)

        messageInput!!.editTextPasteListenerHelper(object : PasteEditText.OnCutCopyPasteListener {
            override fun onPaste() {
                val spannableStringBuilder = SpannableStringBuilder()
                // Pasted text that parses as emoji codes is highlighted. Anything else is set with
                // emoji images sized at 25dp.
                if (SmileGetterItem.parseEmojisResult(pastedText, spannableStringBuilder, resources)) {
                    ProjectUtils.highlightText(messageInput, spannableStringBuilder, null, TextView.BufferType.SPANNABLE)
                } else {
                    messageInput!!.setText(Emoji.replaceEmoji(pastedText, messageInputFontMetrics, ProjectUtils.dpToPx(25), false))
                }
                try {
                    val text = messageInput!!.text
                    // A null text counts as empty, so the cursor goes to 0. Any selection failure
                    // is only logged.
                    val spannable = text ?: ""
                    messageInput!!.setSelection(spannable.length)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun saveIncompleteAndDraftText() {
                delegate?.get()?.saveIncompleteAndDraftText()
            }

            override fun onKeyPreIme(keyCode: Int, event: KeyEvent?) {
                // Back is handled on key release. Panels collapse only if the keyboard was open,
                // and the flag is cleared either way.
                if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_UP) {
                    if (keyboardIsOpen) {
                        backToFirstState()
                    }
                    keyboardIsOpen = false
                }
            }
        }
        )


        messageInput!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF) {
                    // In GIF state the GIF layout reopens unless the keyboard is already open and
                    // the GIF layout has been edited.
                    if (!keyboardIsOpen || !isGifLayoutEdited) {
                        openGifLayout()
                    }
                } else if (chatSmilesView?.bottomBar?.bottomBarState === BottomBar.BottomBarState.SEARCHEMOJI) {
                    chatSmilesView?.bottomBar?.bottomBarState = BottomBar.BottomBarState.SMILE
                    isGifLayoutCancled = false
                } else {
                    isGifLayoutCancled = false
                }
                smileButton.setTag(SmileTag.SMILE)
                // While the smiles panel is open and the sheet is above its minimum height, the
                // window pans so the keyboard overlays it. Otherwise the window resizes.
                if (chatSmilesView != null && chatSmilesView?.visibility == VISIBLE && thisHeight > bottomSheetMinHeight) {
                    ConversationManager.activity?.get()?.window?.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                    )
                } else {
                    ConversationManager.activity?.get()?.window?.setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    )
                }
                keyboardIsOpen = true
                messageInput?.isFocusableInTouchMode = true
            }
        })

        messageInput!!.addTextChangedListener(MessageInputTextWatcher(this))
        // The input is hosted inside audioPlayerView, so that view must exist before this runs.
        audioPlayerView?.addView(messageInput)
    }

    // Sends a typing notification when the typing setting allows it.
    private fun createTypingChecker() {
        // The first call only arms isSendTyping and sends nothing; later calls go through the
        // timing checks.
        if (!isSendTyping) {
            isSendTyping = true
            return
        }

        // Milliseconds since lastTyping; lastTyping is refreshed only by the under-2000 ms branch
        // below.
        val `when` = SystemClock.elapsedRealtime() - lastTyping

        if (typingChecker == null) {
            if (BaseScreen.getStorageService().getBooleanSetting("SHOW_TYPING", true)) {
                sendTyping()
            }
        } else if (`when` < 2000) {
            lastTyping = SystemClock.elapsedRealtime()
        } else if (3 > `when` || `when` >= TYPING_SEND_TIME) {
            if (BaseScreen.getStorageService().getBooleanSetting("SHOW_TYPING", true)) {
                sendTyping()
            }
        } else if (BaseScreen.getStorageService().getBooleanSetting("SHOW_TYPING", true)) {
            sendTyping()
        }
    }

    private fun createTimer() {
        // Posting to the main looper runs CreateTimerTask on the UI thread after the current
        // message, whichever thread calls this.
        Handler(Looper.getMainLooper()).post(CreateTimerTask(this))
    }
}
