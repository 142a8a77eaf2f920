package com.zalrebex.project.bottomPanel

import android.app.Dialog
import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.Layout
import android.text.StaticLayout
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.project.core.ZFramework.ZButton
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.ZangiTimer
import com.zalrebex.project.hide
import com.zalrebex.project.isShow
import com.zalrebex.project.managers.DrawableManager
import com.zalrebex.project.screens.ChatSensor
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.gifs.GifLinearLayout
import com.zalrebex.project.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.project.screens.widget.PasteEditText
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.SimpleTextView
import com.zalrebex.project.voice.enums.VoiceManagerState
import com.zalrebex.project.voice.managers.VoiceManager
import com.zalrebex.project.voice.ui.ConversationToolbarLeftButton
import com.zalrebex.project.voice.ui.VoiceRecordView
import java.lang.ref.WeakReference

class BottomSheet : FrameLayout, ChatGalleryView.ChatGalleryCallback, ReplyView.ReplyViewDelegate,
    BottomSearchView.BottomSearchViewDelegate, SmileButtonDelegate, ChatSmilesView.ChatSmilesViewDelegate,
    PasteEditText.PasteEditTextDelegate {

    var frame: CGRect? = null
        private set

    var delegate: WeakReference<BottomSheetDelegate>? = null
        private set
    var conversationScreen: ConversationScreen? = null
        private set
    var conversation: Conversation? = null
        private set
    var messageInput: PasteEditText? = null
        private set
    var plusButton: ConversationToolbarLeftButton? = null
        private set
    var sendButton: ImageView? = null
        private set
    var chatSmilesView: ChatSmilesView? = null
        private set
    private var _gifsLinearLayout: GifLinearLayout? = null //gif
    var mReplyMessage: ZangiMessage? = null
        private set
    var mReplyView: ReplyView? = null
        private set
    var _bottomSearchView: BottomSearchView? = null
        private set
    var _recordBottomView: RecordBottomView? = null
        private set
    var replyMaxHeight: Int = 0
        private set
    var replyMinHeight: Int = 0
        private set
    var replyHeight: Int = 0
        private set
    var replyTopBottomPadding: Int = 0
        private set
    private var mSmileLength: Int = 0
    private var messageInputHint: String? = null
    private var deletedEmojiCount: Int = 0
    var lastText: String? = null
        private set

    private var isLeftHanded: Boolean = false
    private var smileButton = SmileButton()
    var microphoneView: ZButton? = null
        private set //microphone
    private var centerContainerDrawable: Drawable? = DrawableManager.bottomSheetCenterContainerDrawable

    var dialog: Dialog? = null
        private set

    private var deviceWidth: Int = 0
    var lastTyping: Long = 0
        private set
    var isTouchEmoji: Boolean = false
        private set
    var isSendTyping: Boolean = false
        private set
    /**
     * 3 * 1000 ms, i.e. 3 seconds.
     */
    val TYPING_SEND_TIME: Long = 3 * 1000
    /**
     * 2 * 1000 ms, i.e. 2 seconds.
     */
    val TYPING_PROGRESS_WAITING: Long = (2 * 1000).toLong()
    var typingChecker: ZangiTimer? = null
        private set
    private var fireAfterChange: Boolean = true
    var mFantasticGroup: VoiceRecordView? = null
        private set
    private var _voiceTimeText: SimpleTextView? = null
    var _audioWaveView: AudioWaveView? = null
        private set
    var recordState: ChatSensor.RECORD_STATE? = null
        private set
    var playVoiceFile: BitmapDrawable? = null
        private set
    var pauseVoiceFile: BitmapDrawable? = null
        private set
    private var deleteVoiceFile: BitmapDrawable? = null
    var mKeyBoardHeight: Int = 0
        private set
    var draftText: String? = null
        private set
    var editMessageContainer: EditView? = null
        private set
    private var _editedMessage: ZangiMessage? = null
    var editContainerHeight: Int = 0
        private set
    var isOutgoingSMS: Boolean = false
        private set
    var isReplyViewShow: Boolean = false
        private set
    var isGifLayoutEdited: Boolean = false
        private set
    var isVoiceEnable: Boolean = false
        private set
    private var messageEditTextMinHeight: Int = 0
    var bottomBarHeight: Int = 0
        private set
    var keyboardIsOpen: Boolean = false
        private set

    private var isLandScapeMode: Boolean = false
    private lateinit var inputTextLayout: StaticLayout

    /**
     * Each visible reply or edit bar adds replyMinHeight (45dp), so both visible give 90dp. The
     * GIF layout adds 100dp only in landscape, with the GIF tab active and the keyboard closed.
     */
    override val bottomPadding: Int
        get() {
            var result = 0

            if (mReplyView != null && mReplyView!!.visibility == View.VISIBLE) {
                result += replyMinHeight
            }

            if (editMessageContainer != null && editMessageContainer!!.visibility == View.VISIBLE) {
                result += replyMinHeight
            }

            if (_gifsLinearLayout != null && _gifsLinearLayout!!.visibility == View.VISIBLE) {
                if (chatSmilesView?.bottomBar?.bottomBarState === BottomBar.BottomBarState.GIF && !keyboardIsOpen) {
                    if (isLandScapeMode) {
                        result += ProjectUtils.dpToPx(100)
                    }
                }
            }

            return result
        }

    override val currentWidth: Int
        get() = deviceWidth

    override val screenWidth: Int
        get() = deviceWidth

    val editedMessage: ZangiMessage?
        get() = _editedMessage

    /**
     * Fetched once from the delegate, which must still be alive. Every read also makes the layout
     * visible.
     */
    val gifsLinearLayout: GifLinearLayout
        get() {
            if (_gifsLinearLayout == null) {
                _gifsLinearLayout = delegate!!.get()!!.gifLayout
            }
            if (_gifsLinearLayout != null) {
                _gifsLinearLayout!!.visibility = LinearLayout.VISIBLE
            }
            return _gifsLinearLayout!!
        }

    /**
     * Created and added to this view on first read only. Later reads reuse it.
     */
    val bottomSearchView: BottomSearchView
        get() {
            if (_bottomSearchView == null) {
                _bottomSearchView = BottomSearchView(context)
                _bottomSearchView!!.setDelegate(WeakReference(this))
                addView(_bottomSearchView)
            }
            return _bottomSearchView!!
        }

    /**
     * Takes isLeftHanded as it is at first read, so it must be set before this runs.
     */
    val recordBottomView: RecordBottomView
        get() {
            if (_recordBottomView == null) {
                _recordBottomView = RecordBottomView(context, isLeftHanded)
                addView(_recordBottomView)
            }
            return _recordBottomView!!
        }

    val isEditMode: Boolean
        get() = editMessageContainer != null && editMessageContainer!!.isShow

    val isVoiceViewVisible: Boolean
        get() = _audioWaveView?.visibility == View.VISIBLE ||
                _recordBottomView?.visibility == View.VISIBLE ||
                _voiceTimeText?.visibility == View.VISIBLE

    interface BottomSheetDelegate {

        val gifLayout: GifLinearLayout

        fun removeGifLayout()

        fun showGifLayout()

        fun arrowUpClick()

        fun arrowDownClick()

        fun sendButtonClick(list: List<ImageVideoTransferModel>?)

        fun sendTextMessage()

        fun sendEditedMessage()

        fun sendStickerMessage(pack: String?)

        fun openPhotoCamera()

        fun openVideoCamera()

        fun openNativeFiles()

        fun showKeyPadFromBottomSheet(text: View?)

        fun hideKeyPadFromBottomSheet(text: View?)

        fun didTyping(start: Boolean)

        fun seekTo(value: AudioWaveView?)

        fun onGifLongPress(gifResult: GiphyResult?)

        fun isConversationInSearchMode(): Boolean

        fun saveIncompleteAndDraftText()
    }

    fun hideBottomSearchView() {
        if (_bottomSearchView != null) {
            _bottomSearchView!!.visibility = View.GONE
        }
        // The voice view is shown again whenever search closes, even if search was never created.
        VoiceManager.voiceView.isHidden = false
    }

    fun hideKeyboardAndChatSmileView() {
        delegate?.get()?.hideKeyPadFromBottomSheet(messageInput)
        chatSmilesView?.hide()
    }

    /**
     * Leaving GIF mode switches the bar back to smiles and clears the input text. After that the
     * send button shows only if text remains.
     */
    fun hideVoicePlayView() {
        _recordBottomView?.visibility = View.GONE
        _audioWaveView?.visibility = View.GONE
        _voiceTimeText?.visibility = View.GONE
        playVoiceFile = null
        deleteVoiceFile = null
        pauseVoiceFile = null
        if (chatSmilesView?.bottomBar?.bottomBarState === BottomBar.BottomBarState.GIF) {
            chatSmilesView?.bottomBar?.bottomBarState = BottomBar.BottomBarState.SMILE
            delegate?.get()?.removeGifLayout()
            isGifLayoutEdited = false
            messageInput?.setText(null)
            messageInput?.hint = messageInputHint
        }
        chatSmilesView?.visibility = View.GONE
        messageInput?.visibility = View.VISIBLE
        // SMS conversations keep their send button, so the voice and send controls are toggled
        // only for the others.
        if (!isOutgoingSMS) {
            if (messageInput?.text.isNullOrEmpty()) {
                changeMicrophoneViewVisibilityIfGifState()
                VoiceManager.voiceView.isHidden = false
                changeSendButtonVisability(false)
            } else {
                changeMicrophoneViewVisibilityIfGifState()
                VoiceManager.voiceView.isHidden = true
                changeSendButtonVisability(true)
            }
        }
        messageInput?.isEnabled = true
        smileButton.tag = SmileTag.SMILE
        centerContainerDrawable = DrawableManager.bottomSheetCenterContainerDrawable
        ConversationManager.hasVoiceDraft = false
    }

    /**
     * A reply and an edit exclude each other, so the edited message is cleared first. Any older
     * reply view is removed before the new one is added.
     */
    fun initReplyView(context: Context, message: ZangiMessage, _charSequence: CharSequence) {
        mReplyMessage = message
        setEditedMessage(null)
        if (mReplyView?.parent != null) {
            removeView(mReplyView)
            mReplyView = null
        }
        mReplyView = ReplyView(context, message.messageType.value, message.imageUrl)
        mReplyView!!.setDelegate(this)
        mReplyView!!.configureView(message, _charSequence)
        // Item params are set before addView, so the new reply view is laid out with them.
        setItemsParams()
        addView(mReplyView)
        // Keep the keyboard closed while a voice message is being played
        if (VoiceManager.state != VoiceManagerState.player) {
            delegate?.get()?.showKeyPadFromBottomSheet(messageInput)
        }
    }

    /**
     * The timer is cancelled, purged and dropped, so the next check builds a fresh one.
     */
    fun invalidateTypingChecker() {
        if (typingChecker != null) {
            typingChecker?.cancel()
            typingChecker?.purge()
            typingChecker = null
        }
    }

    /**
     * fireAfterChange is false only while this method edits the text itself. The delete below
     * fires its own change events.
     */
    fun messageInputAfterTextChanged(editable: Editable?) {
        if (mSmileLength != 0 && !TextUtils.isEmpty(editable)) {
            fireAfterChange = false
            // Cursor minus the smile length plus one, since one char of the smile is already gone.
            // With the cursor at 10 and a 3-char smile, smileStart is 8 and chars 8 to 10 are
            // removed.
            val smileStart = messageInput!!.selectionStart - (mSmileLength - 1)
            val selectionStart = messageInput!!.selectionStart
            // Remove the rest of a multi-char smile when one of its chars was deleted
            if (smileStart >= 0) {
                // Runs only when exactly one char was replaced and the emoji backspace key did not
                // cause it. That key clears the whole smile itself.
                if (!ZangiEngine.getInstance().isEmojiBackPressed && deletedEmojiCount == 1) {
                    messageInput?.text?.delete(smileStart, selectionStart)
                }
            }
            // The backspace flag is reset after every smile check, so it applies to one edit only.
            ZangiEngine.getInstance().isEmojiBackPressed = false
            fireAfterChange = true
        }
    }

    /**
     * count - after > 0 means the edit removes chars. Only then is the smile ending at the cursor
     * measured. With the cursor at the end the whole text is scanned, otherwise only the text
     * before it.
     */
    fun messageInputBeforeTextChanged(sequence: CharSequence?, count: Int, after: Int) {
        mSmileLength = 0
        if (count - after > 0) {
            val selectionStart = messageInput!!.selectionStart
            mSmileLength = if (selectionStart == sequence!!.length) {
                SmileGetterItem.getLastSmileLength(sequence.toString())
            } else {
                SmileGetterItem.getLastSmileLength(sequence.subSequence(0, selectionStart).toString())
            }
        }
        // Kept for the after-change step, which trims a smile only when this is 1.
        deletedEmojiCount = count
    }

    /**
     * Measures one empty line with the input's paint at the given width. The result also replaces
     * inputTextLayout.
     */
    fun getMessageInputSingleLineHeight(width: Int): Int? {
        inputTextLayout = StaticLayout(
            "",
            0,
            0,
            messageInput?.paint,
            width,
            Layout.Alignment.ALIGN_NORMAL,
            1.0f,
            0.0f,
            false
        )
        return inputTextLayout.height
    }

    val fantasticGroup: VoiceRecordView?
        get() {
            if (mFantasticGroup == null) {
                createFantasticGroup()
            }
            return mFantasticGroup
        }

    val voiceTimeText: SimpleTextView
        get() {
            if (_voiceTimeText == null) {
                createVoiceTimeText()
            }
            return _voiceTimeText!!
        }

    /**
     * Needs frame to be set. The reply view takes precedence over the edit bar, and only one of
     * their heights is added.
     */
    val voiceVieYPosition: Float
        get() {
            var y = frame!!.minY
            if (mReplyView != null && mReplyView!!.visibility == View.VISIBLE) {
                // Before the reply view is measured, the padding is used instead.
                y += (mReplyView?.measuredHeight ?: replyTopBottomPadding).toFloat()
            } else if (editMessageContainer != null && editMessageContainer!!.visibility == View.VISIBLE) {
                y += (if (editMessageContainer!!.measuredHeight == 0) {
                    0
                } else {
                    editMessageContainer!!.measuredHeight
                }).toFloat()
            }
            return y
        }

    /**
     * Checked in order: reply, edit, then smiles. Only the first visible one is subtracted.
     */
    val voiceViewHeight: Int
        get() {
            return if (mReplyView != null && mReplyView!!.visibility == View.VISIBLE) {
                // With a reply shown, the reply height and its padding both come off the total.
                measuredHeight - replyHeight - replyTopBottomPadding
            } else if (editMessageContainer != null && editMessageContainer!!.visibility == View.VISIBLE) {
                measuredHeight - editContainerHeight
            } else if (chatSmilesView != null && chatSmilesView!!.visibility == View.VISIBLE) {
                measuredHeight - (if (chatSmilesView!!.measuredHeight == 0) 0 else chatSmilesView!!.measuredHeight)
            } else {
                measuredHeight
            }
        }

    /**
     * Needs messageInput to exist. A null text gives an empty sequence.
     */
    val unsendedText: CharSequence
        get() = messageInput!!.text ?: ""

    val text: CharSequence
        get() = messageInput!!.text ?: ""

    /**
     * messageInput must be created before its hint is set. isLeftHanded is read here before any
     * record view can be built.
     */
    private constructor(context: Context) : super(context) {
        deviceWidth = Resources.getSystem().displayMetrics.widthPixels
        createMessageInput(context)
        messageInputHint = ZangiEngine.getInstance().transliteration.getTranslatedString(TRKeys.TYPE_MESSAGE_)

        messageInput!!.hint = messageInputHint

        chatSmilesView = ChatSmilesView(getContext())
        chatSmilesView!!.setDelegate(WeakReference(this))
        chatSmilesView!!.visibility = View.GONE
        addView(chatSmilesView)
        isLeftHanded = SettingsController.instance.isSettingsLeftHandedSideValue
        createVoiceTimeText()
    }

    /**
     * The fragment is cast to the delegate. A null fragment gives a reference to null, and the
     * delegate calls on it are skipped.
     */
    constructor(context: Context, fragment: ConversationScreen?) : this(context) {
        this.conversationScreen = fragment
        delegate = WeakReference(fragment as BottomSheetDelegate?)
    }

    /**
     * Heights are set before any padding or reply size is read.
     */
    constructor(context: Context, fragment: ConversationScreen?, conversation: Conversation) : this(context, fragment) {
        this.conversation = conversation
        isOutgoingSMS = conversation.isSMSConversation()

        initItemHeights()

        // SMS conversations always show the send button. Otherwise it shows only when a draft text
        // exists.
        if (isOutgoingSMS) {
            changeSendButtonVisability(true)
        } else {
            val string = conversation.conversationDraft
            if (string == null || string.isEmpty()) {
                // With an empty draft, the button is hidden only when no voice file is loaded.
                if (playVoiceFile == null) {
                    changeSendButtonVisability(false)
                }
            } else {
                changeSendButtonVisability(true)
            }
        }
    }

    private fun initItemHeights() {
        messageEditTextMinHeight = ProjectUtils.dpToPx(45.toFloat())
        bottomBarHeight = ProjectUtils.dpToPx(55.toFloat())
        replyHeight = ProjectUtils.dpToPx(40.toFloat())
        replyMaxHeight = ProjectUtils.dpToPx(60.toFloat())
        // Reply and edit bars take the same minimum height as the input.
        replyMinHeight = messageEditTextMinHeight
    }

    fun sendGifEvent() {

    }
}
