/*
 * BottomSheet is the chat composer panel of a conversation screen: a FrameLayout that builds,
 * measures, lays out and partly paints its own children. Those children are the message input
 * nested in an audio player view, the plus and send buttons, a painted smile button, reply and
 * edit strips, the smiles/GIF panel, and the voice and search views. Text edits reach
 * messageInputOnTextChanged, which drives typing events and the send/microphone switch. Panel mode
 * lives in chatSmilesView's bottomBar state (SMILE, GIF, SEARCHEMOJI, STICKER), and actions that
 * leave the panel call backToFirstState to restore it. Work outside the view, such as sending,
 * cameras or the keyboard, goes through a weakly held BottomSheetDelegate.
 */
package com.zalrebex.project.bottomPanel

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.CountDownTimer
import android.text.StaticLayout
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.project.core.ZFramework.ZButton
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.ZangiTimer
import com.zalrebex.project.getDp
import com.zalrebex.project.managers.DrawableManager
import com.zalrebex.project.screens.ChatSensor
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ConversationScreen
import com.zalrebex.project.screens.gifs.GifLinearLayout
import com.zalrebex.project.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.project.screens.widget.AudioWaveView.OnProgressListener
import com.zalrebex.project.screens.widget.PasteEditText
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.SimpleTextView
import com.zalrebex.project.voice.managers.VoiceManager
import com.zalrebex.project.voice.ui.ConversationToolbarLeftButton
import com.zalrebex.project.voice.ui.VoiceAudioPlayerView
import com.zalrebex.project.voice.ui.VoiceRecordView
import java.lang.ref.WeakReference
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Layout
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.InputType
import android.view.KeyEvent
import android.view.WindowManager
import android.widget.TextView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.ZFramework.UIControlState
import com.zalrebex.project.core.ZFramework.UIImage
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.emojies.Emoji
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.phone.ScreenVideoCall
import com.zalrebex.project.voice.enums.VoiceManagerState
import android.view.Gravity
import android.view.Surface
import android.view.ViewGroup
import android.view.Window
import android.view.inputmethod.EditorInfo
import java.util.TimerTask
import com.zalrebex.project.Engine
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.NotificationCenter
import android.content.res.Resources
import android.text.Editable
import android.widget.LinearLayout
import com.zalrebex.project.hide
import com.zalrebex.project.isShow
import android.graphics.Canvas
import android.widget.Toast
import com.zalrebex.project.bottomPanel.BottomBar.BottomBarState
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.utils.AlertDialogUtils
import android.os.Bundle
import android.view.MotionEvent
import com.zalrebex.project.core.gifs.CGPoint
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.services.IScreenService
import android.content.Intent
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import com.zalrebex.project.enums.MultySelectType
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.CallingFragmentActivity
import com.zalrebex.project.screens.contacts.MultiSelectListFragment
import com.zalrebex.project.screens.sms.MapLocationPicker
import com.zalrebex.project.screens.sms.gallery.enums.DestinationType
import com.zalrebex.project.adapter.BottomSheetAdapter
import com.zalrebex.project.show
import com.zalrebex.project.interfaces.BottomSheetClickListener
import com.zalrebex.project.screens.contacts.BottomSheetMenu
import com.zalrebex.project.screens.sms.gallery.ZangiGalleryServiceImpl
import java.util.regex.Pattern

/**
 * Besides being a view, BottomSheet answers callbacks from the gallery, the reply strip, the
 * search view, its painted SmileButton, the smiles panel and the paste-aware input. Most of those
 * overrides either forward to delegate or reset the panel with backToFirstState.
 */
class BottomSheet : FrameLayout, ChatGalleryView.ChatGalleryCallback, ReplyView.ReplyViewDelegate,
    BottomSearchView.BottomSearchViewDelegate, SmileButtonDelegate, ChatSmilesView.ChatSmilesViewDelegate, PasteEditText.PasteEditTextDelegate {
    /**
     * Real screen size from ProjectUtils.getRealSize, read by the keyboard-height check and by the
     * gallery dialog width. It is assigned only in the five-argument constructor and in
     * getScreenAndViewDiffHeight, so code reading it must run after one of them.
     */
    private lateinit var sizes:IntArray

    private var isLeftHanded: Boolean = false

    private var isRtl: Boolean = false

    var isOutgoingSMS: Boolean = false

    private var _editedMessage: ZangiMessage? = null

    var conversation: Conversation? = null

    var typingChecker: ZangiTimer? = null

    var lastTyping: Long = 0

    var conversationScreen: ConversationScreen? = null

    var dialog: Dialog? = null

    private var messageInputTextInVoiceMode: String? = null

    var recordState: ChatSensor.RECORD_STATE? = ChatSensor.RECORD_STATE.NONE

    /**
     * Text set aside while GIF search takes over the input. stateClick and backToFirstState write
     * it back into an empty input, and every permitted tap on the send/microphone button clears
     * it.
     */
    var draftText: String

    private var deviceWidth: Int = 0

    private var newDeviceWidth: Int = 0

    private var newDeviceHeight: Int = 0

    var replyHeight: Int = 0

    var replyTopBottomPadding: Int = 0

    private var centerContainerRight: Int = 0

    private var messageInputHeight: Int = 0

    private var isLandScapeMode: Boolean = false

    private var actionBarHeight: Int = 0

    /**
     * Resting sheet height in pixels. onMeasure copies it into a local and grows the copy, so this
     * field stays the baseline: recordBottomView and bottomSearchView are measured to it, and
     * soft-input decisions compare thisHeight against it.
     */
    private var bottomSheetMinHeight: Int = context.resources.getDimensionPixelOffset(R.dimen.bottom_sheet_minimum_height)

    private var inputWidth: Int = 0

    private var messageInputWidth: Int = 0

    private var inputWidthRtlGif: Int = 0

    private var scaleAnimation: ObjectAnimator? = null

    var keyboardIsOpen: Boolean = false

    /**
     * Height given to the smiles panel below the input; the five-argument constructor replaces a
     * zero or implausible value with 280dp.
     */
    var mKeyBoardHeight: Int = 0

    /**
     * Height from the last onMeasure. Comparing it with bottomSheetMinHeight tells whether the
     * smiles panel has opened the sheet, which decides between pan and resize soft-input mode.
     */
    private var thisHeight: Int = 0

    private var currentPosition: Int = 0

    var isReplyViewShow: Boolean = false

    var editContainerHeight: Int = 0

    var editMessageContainer: EditView? = null

    var _bottomSearchView: BottomSearchView? = null

    var messageInput: PasteEditText? = null

    var microphoneView: ZButton? = null

    var sendButton: ImageView? = null

    var _recordBottomView: RecordBottomView? = null

    var mFantasticGroup: VoiceRecordView? = null

    var plusButton: ConversationToolbarLeftButton? = null

    private var shadowView: View? = null

    var chatSmilesView: ChatSmilesView? = null

    /**
     * Painted rather than added as a child: onLayout gives it smileyButtonRect, onDraw paints it
     * and onTouchEvent routes touches to it. Its tag (SMILE, KEYBOARD, CLEAR, NONE) chooses what
     * onSmileButtonClick does.
     */
    internal var smileButton: SmileButton = SmileButton()

    var chatGalleryView: ChatGalleryView? = null

    /**
     * Set to null while recording or searching, and restored by backToFirstState and
     * hideVoicePlayView.
     */
    private var centerContainerDrawable: Drawable? = DrawableManager.bottomSheetCenterContainerDrawable

    private val whiteBackground: Drawable? = ContextCompat.getDrawable(context, R.drawable.bottom_sheet_background)

    /**
     * Bounds of the rounded input area, from which most other frames derive: the audio player
     * view, the smile button, the vertical positions of the mic and plus buttons, the voice wave
     * and the panel offsets. onMeasure rewrites top and bottom on every pass. Left and right
     * change with handedness, RTL, GIF state and device width.
     */
    private var centerContainerDrawableFrame: Rect = Rect()

    /**
     * Only right and bottom are ever written (in onMeasure); left and top stay 0, so the painted
     * background starts at the view's origin.
     */
    private var whiteBackgroundFrame: Rect = Rect()

    var audioPlayerView: VoiceAudioPlayerView? = null

    /**
     * Play, pause and delete bitmaps are painted by onDraw while non-null. hideVoicePlayView nulls
     * all three, and a tap on pause swaps the pause bitmap for the play one.
     */
    var playVoiceFile: BitmapDrawable? = null

    var pauseVoiceFile: BitmapDrawable? = null

    private var deleteVoiceFile: BitmapDrawable? = null

    /**
     * Icon slot at the left of the center container, set in onMeasure while the wave is visible;
     * onTouchEvent hit-tests pause taps against it.
     */
    private var playVoiceDrawableFrame: Rect = Rect()

    private var _voiceTimeText: SimpleTextView? = null

    var _audioWaveView: AudioWaveView? = null

    /**
     * Extra margin around the plus button that widens the cancel-GIF touch target in onTouchEvent.
     */
    private val clickAreaHelper = getDp(5)

    var mReplyView: ReplyView? = null

    var mReplyMessage: ZangiMessage? = null

    var isTouchEmoji: Boolean = false

    /**
     * Count of characters removed by the last edit, recorded by messageInputBeforeTextChanged; the
     * smile cleanup in messageInputAfterTextChanged runs only when it is 1.
     */
    private var deletedEmojiCount: Int = 0

    /**
     * Length of the smile ending at the caret before a deletion, or 0 when nothing was removed;
     * read by messageInputAfterTextChanged.
     */
    private var mSmileLength: Int = 0

    // Constants and Size
    private val centerContainerHeight = getDp(36)

    private val shadowViewHeight = getDp(3)

    private val containerContainerTopBottomPadding = getDp(8)

    private val menuContainerDrawableTopBottomPadding = getDp(6)

    private val menuContainerDrawableLeftRightPadding = getDp(14)

    /**
     * Pixel gap used both as the smile button's inset and as a term in the input and voice-wave
     * width sums.
     */
    private val emotionsButtonPadding = ProjectUtils.dpToPx(5)

    private val messageInputPadding = context?.resources?.getDimension(R.dimen.bottom_sheet_message_input_padding)?.toInt() ?: 0

    private val MSG_ID = "withoutMsgId"

    /**
     * Height of one input text line. It is -1 until the five-argument constructor measures an
     * empty layout, and onMeasure refreshes it while the input holds one line. Multi-line input
     * heights are built as multiples of it.
     */
    private var inputHeigthForOneLine = -1

    private var centerContainerLeft = context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_left_margin)

    private var fantasticGroupAndSendButtonSize = getDp(26)

    /**
     * Gap kept at the freed side of the center container in GIF state, where the microphone slot
     * is hidden.
     */
    private var fantasticAndSendPadding = getDp(11)

    private val emotionsButtonSize = ProjectUtils.dpToPx(24)

    internal var messageInputHintForGif = context?.resources?.getString(R.string.conversation_hint_text_for_gifs)

    private var messageInputHint = context?.resources?.getString(R.string.conversation_hint_text)

    /**
     * Guards draftText capture. Entering GIF state copies the input into draftText only while this
     * is true, then clears the flag; restoring a plain-text draft in SMILE or STICKER state sets
     * it again.
     */
    private var isDraftTextEmpty = true

    var frame = CGRect()

    /**
     * One-shot switch. setUnsendedText clears it so the text change it causes sends no typing
     * event, and the next createTypingChecker call sets it back.
     */
    var isSendTyping = true

    /**
     * A typing-timer expiry within this many milliseconds of the last typing event resends the
     * event.
     */
    val TYPING_SEND_TIME = 4000L

    /**
     * Delay before the typing timer calls didTextChangePause; it is 200 ms longer than
     * TYPING_SEND_TIME.
     */
    val TYPING_PROGRESS_WAITING = 4200L

    /**
     * Held false by messageInputAfterTextChanged while it deletes the remains of a smile, and true
     * otherwise.
     */
    internal var fireAfterChange = true

    /**
     * Search query handed to the GIF layout by openGifLayout.
     */
    internal var messageInputTextForGifs = ""

    /**
     * Strip height used by onMeasure and getBottomPadding. initItemHeights overrides both this and
     * replyMaxHeight; replyMaxHeight is used for strips whose isEmojy is set.
     */
    var replyMinHeight = context.resources?.getDimension(R.dimen.reply_view_height)?.toInt() ?: 0

    var replyMaxHeight = context.resources?.getDimension(R.dimen.reply_view_height_for_smile)?.toInt() ?: 0

    // GIF
    var isGifLayoutEdited = false

    internal var _gifsLinearLayout: GifLinearLayout? = null

    var cancelGifStateDrawable: Drawable? = null

    /**
     * Set when the user dismisses the GIF layout with the cancel icon. While the keyboard is open
     * it stops openGifLayout from reopening the layout; a tap on the input outside GIF state
     * clears it.
     */
    var isGifLayoutCancled = false

    /**
     * Scratch layout reused by createInputTextLayout and getMessageInputSingleLineHeight;
     * onMeasure reads its width and height.
     */
    private lateinit var inputTextLayout: StaticLayout

    var isVoiceEnable = true

    internal var mTimer: CountDownTimer? = null

    /**
     * Font metrics of the input paint, captured right after createMessageInput in the
     * five-argument constructor. They are passed to Emoji.replaceEmoji so inserted emoji match the
     * text size.
     */
    internal lateinit var messageInputFontMetrics: Paint.FontMetricsInt

    /**
     * Text written back into the input's tag and the edit strip when edit mode closes.
     */
    var lastText: String

    /**
     * Contract for the host screen. The host receives sends, keyboard requests, GIF layout
     * management, search arrows, seeks and typing flags. BottomSheet holds it only through a weak
     * reference.
     */
    interface BottomSheetDelegate {

        fun isConversationInSearchMode(): Boolean

        fun hideKeyPadFromBottomSheet(_chatSmilesView: View?)

        fun showKeyPadFromBottomSheet(_chatSmilesView: View?)

        fun openVideoCamera()

        fun openNativeFiles()

        fun openPhotoCamera()

        fun sendButtonClick(selectItemsList: MutableList<ImageVideoTransferModel>)

        fun sendStickerMessage(sticker: String)

        fun sendTextMessage()

        fun sendEditedMessage()

        fun removeGifLayout()

        /**
         * Supplies the GIF layout read lazily by gifsLinearLayout; that getter force-unwraps the
         * result.
         */
        fun getGifLayout(): GifLinearLayout?

        fun showGifLayout()

        fun arrowUpClick()

        fun arrowDownClick()

        fun seekTo(mAudioWaveView: AudioWaveView)

        fun onGifLongPress(result: GiphyResult?)

        /**
         * Called with true by sendTyping when the SHOW_TYPING setting is on.
         */
        fun didTyping(data: Boolean)

        fun saveIncompleteAndDraftText()
    }

    /**
     * Weak, so the sheet does not keep the screen alive. Call sites go through get() with safe
     * calls or a null check, so they are skipped once the host is gone; the exception is
     * gifsLinearLayout, which unwraps it.
     */
    var delegate: WeakReference<BottomSheetDelegate>? = null

    /**
     * Text stored by the paste-aware input before onPaste runs; onPaste parses it for emoji and
     * writes it into the input.
     */
    internal var pastedText: String? = null

    /**
     * Frame of the audio player view that wraps the input. It takes the center container's origin,
     * the container width plus 1dp and messageInputHeight as height, then passes the result
     * through OrientationManager.getOrientedFrameLeftHand against the sheet frame.
     */
    private val audioPlayerViewFrame: CGRect
        get() {
            val frame = CGRect()
            frame.size.width = centerContainerDrawableFrame.width().toFloat() + 1.getDp()
            frame.size.height = messageInputHeight.toFloat()
            frame.origin.x = centerContainerDrawableFrame.left.toFloat()
            frame.origin.y = centerContainerDrawableFrame.top.toFloat()
            return OrientationManager.getOrientedFrameLeftHand(frame, this.frame)
        }

    /**
     * Input rectangle sized by the input's last measure. Its position comes from
     * getOrientedFrameLeftHand relative to the audio player frame, or relative to an empty CGRect
     * when there is no player.
     */
    private val messageInputRect: Rect
        get() {
            val rect = CGRect()
            rect.size.width = messageInput?.measuredWidth?.toFloat() ?: 0f
            rect.size.height = messageInput?.measuredHeight?.toFloat() ?: 0f
            val audioPlayer = audioPlayerView?.frame ?: CGRect()
            return OrientationManager.getOrientedFrameLeftHand(
                rect,
                audioPlayer
            ).toRect()
        }

    /**
     * 38dp square placed 3dp from the right edge and hung from the center container's bottom. At 1
     * px per dp, with a container bottom of 300 and emotionsButtonPadding of 5: y = 300 − 5 − 38 +
     * 6 = 263.
     */
    private val microphoneViewFrame: CGRect
        get() {
            val microphoneViewFrame = CGRect()
            microphoneViewFrame.size.width = 38f.getDp()
            microphoneViewFrame.size.height = 38f.getDp()
            microphoneViewFrame.origin.x = width - microphoneViewFrame.size.width - 3f.getDp()
            microphoneViewFrame.origin.y = (centerContainerDrawableFrame.bottom.toFloat() - emotionsButtonPadding.toFloat() - microphoneViewFrame.height) + 6.getDp()
            return OrientationManager.getOrientedFrameLeftHand(microphoneViewFrame, frame)
        }

    /**
     * Same shape as the microphone frame, but at x = 3dp and 2dp higher (offset +4dp instead of
     * +6dp).
     */
    private val plusButtonFrame: CGRect
        get() {
            val plusButtonFrame = CGRect()
            plusButtonFrame.size.width = 38f.getDp()
            plusButtonFrame.size.height = 38f.getDp()
            plusButtonFrame.origin.x = 3f.getDp()
            plusButtonFrame.origin.y = (centerContainerDrawableFrame.bottom.toFloat() - emotionsButtonPadding.toFloat() - plusButtonFrame.height) + 4.getDp()

            return OrientationManager.getOrientedFrameLeftHand(plusButtonFrame, frame)
        }

    /**
     * 24dp square flush with the center container's right edge, raised emotionsButtonPadding above
     * its bottom.
     */
    private val smileyButtonRect: Rect
        get() {
            val frame = CGRect()
            frame.origin.x = (centerContainerDrawableFrame.right - emotionsButtonSize).toFloat()
            frame.origin.y =
                (centerContainerDrawableFrame.bottom - emotionsButtonPadding - emotionsButtonSize).toFloat()
            frame.size.width = emotionsButtonSize.toFloat()
            frame.size.height = emotionsButtonSize.toFloat()
            val orientedRect = OrientationManager.getOrientedFrameLeftHand(frame, this.frame)
            return orientedRect.toRect()
        }

    private val voiceRecordFrame: CGRect
        get() {
            val rect = CGRect()
            rect.size.width = width.toFloat()
            rect.size.height = height.toFloat()
            return rect
        }

    private var messageEditTextMinHeight: Int = 0

    /**
     * Set to 55dp by initItemHeights, which is called from the three-argument constructor; it can
     * only be written inside the class.
     */
    var bottomBarHeight: Int = 0
        private set

    /**
     * Extra bottom padding for the smiles panel views. A visible reply strip adds replyMinHeight
     * and a visible edit strip adds another. A visible GIF layout adds 100dp in landscape GIF
     * state with the keyboard closed. Example: a visible reply strip in landscape GIF state with
     * the keyboard closed gives replyMinHeight + 100dp.
     */
    override fun getBottomPadding(): Int {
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

    /**
     * Both width answers return deviceWidth, which changeConfiguration updates when the usable
     * width changes.
     */
    override fun getCurrentWidth(): Int = deviceWidth

    override fun getScreenWidth(): Int = deviceWidth

    val editedMessage: ZangiMessage?
        get() = _editedMessage

    /**
     * Fetches the layout from the delegate on first use and makes it visible on every read, so
     * merely reading this property shows the layout. It throws if the delegate is missing or
     * returns no layout.
     */
    val gifsLinearLayout: GifLinearLayout
        get() {
            if (_gifsLinearLayout == null) {
                _gifsLinearLayout = delegate!!.get()!!.getGifLayout()
            }
            if (_gifsLinearLayout != null) {
                _gifsLinearLayout!!.visibility = LinearLayout.VISIBLE
            }
            return _gifsLinearLayout!!
        }

    /**
     * Created, wired to this sheet and added as a child on first access; later hiding only changes
     * its visibility.
     */
    val bottomSearchView: BottomSearchView
        get() {
            if (_bottomSearchView == null) {
                _bottomSearchView = BottomSearchView(context)
                _bottomSearchView!!.delegate = WeakReference(this)
                addView(_bottomSearchView)
            }
            return _bottomSearchView!!
        }

    /**
     * Created with the current handedness and added as a child on first access only.
     */
    val recordBottomView: RecordBottomView
        get() {
            if (_recordBottomView == null) {
                _recordBottomView = RecordBottomView(context, isLeftHanded)
                addView(_recordBottomView)
            }
            return _recordBottomView!!
        }

    /**
     * True while the edit strip exists and is shown; closeEditMode nulls the strip, which ends
     * edit mode.
     */
    val isEditMode: Boolean
        get() = editMessageContainer != null && editMessageContainer!!.isShow()

    val isVoiceViewVisible: Boolean
        get() = _audioWaveView?.visibility == View.VISIBLE ||
                _recordBottomView?.visibility == View.VISIBLE ||
                _voiceTimeText?.visibility == View.VISIBLE

    /**
     * Takes the voice record view from VoiceManager on first access.
     */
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
     * Top of the voice UI in parent coordinates. It starts at the sheet top and moves down by a
     * visible reply strip's measured height, or else by a visible edit strip's measured height.
     */
    val voiceVieYPosition: Float
        get() {
            var y = frame!!.minY
            if (mReplyView != null && mReplyView!!.visibility == View.VISIBLE) {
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
     * Sheet height left for the voice UI. Reply strip (height plus padding), edit strip and smiles
     * panel are checked in that order, and only the first visible one is subtracted.
     */
    val voiceViewHeight: Int
        get() {
            return if (mReplyView != null && mReplyView!!.visibility == View.VISIBLE) {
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
     * Both getters force-unwrap messageInput, so they are valid only after createMessageInput has
     * run.
     */
    val unsendedText: CharSequence
        get() = messageInput!!.text ?: ""

    val text: CharSequence
        get() = messageInput!!.text ?: ""

    /**
     * Base for the two chained public constructors. It sets the non-null text fields, creates the
     * input and a hidden smiles panel in SMILE state, reads handedness and adds the voice time
     * text. It sets neither sizes nor container frames; the five-argument constructor is a
     * separate path that builds those itself.
     */
    private constructor(context: Context) : super(context) {
        draftText = ""
        lastText = ""
        deviceWidth = Resources.getSystem().displayMetrics.widthPixels
        createMessageInput()
        messageInputHint = context.getString(R.string.conversation_hint_text)

        messageInput!!.hint = messageInputHint

        chatSmilesView = ChatSmilesView(getContext(), mKeyBoardHeight, deviceWidth, BottomBarState.SMILE, this)
        chatSmilesView!!.delegate = this
        chatSmilesView!!.visibility = View.GONE
        addView(chatSmilesView)
        isLeftHanded = OrientationManager.isLeftHande()
        createVoiceTimeText()
    }

    /**
     * Stores the host screen as conversationScreen and as delegate; the cast throws if the screen
     * does not implement BottomSheetDelegate.
     */
    constructor(context: Context, fragment: ConversationScreen?) : this(context) {
        this.conversationScreen = fragment
        delegate = WeakReference(fragment as BottomSheetDelegate?)
    }

    /**
     * Binds a conversation and picks the first button face. Outgoing SMS, or a conversation with
     * incomplete text, gets the send face. An empty draft with no pending voice file gets the
     * microphone.
     */
    constructor(context: Context, fragment: ConversationScreen?, conversation: Conversation) : this(context, fragment) {
        this.conversation = conversation
        isOutgoingSMS = conversation.isOutgoingSMS

        initItemHeights()
        createSendButton()

        if (isOutgoingSMS) {
            changeSendButtonVisability(true)
        } else {
            val string = conversation.incompleteText
            if (string == null || string.isEmpty()) {
                if (playVoiceFile == null) {
                    changeSendButtonVisability(false)
                }
            } else {
                changeSendButtonVisability(true)
            }
        }
    }

    /**
     * Full setup used when handedness, SMS mode and keyboard height are known. It computes sizes,
     * margins, the center container frame and the input width, then creates the shadow, plus
     * button, player with input and send button, and starts the timer. setWillNotDraw(false) is
     * needed because the sheet paints its background and icons in onDraw.
     */
    constructor(_context: Context, isLeftHanded: Boolean, isOutgoingSMS: Boolean, keyBoardHeight: Int, conversation: Conversation?) : super(_context) {
        draftText = ""
        this.setWillNotDraw(false)
        this.sizes = ProjectUtils.getRealSize(context)
        this.isLeftHanded = isLeftHanded
        this.isRtl=OrientationManager.isRtl()
        this.isOutgoingSMS=isOutgoingSMS

        mKeyBoardHeight = keyBoardHeight

        // A keyboard height of zero, of at least two thirds of the longer screen side, or of at
        // most three times bottomSheetMinHeight falls back to 280dp. Example with sizes 1080×2340
        // and bottomSheetMinHeight 150 px: 900 px is kept, while 1600 px or 400 px become 280dp.
        if (keyBoardHeight != 0) {
            if (keyBoardHeight >= Math.max(sizes[0], sizes[1]) / 1.5 || keyBoardHeight <= this.bottomSheetMinHeight * 3) {
                mKeyBoardHeight = getDp(280)
            }
        } else {
            mKeyBoardHeight = getDp(280)
        }

        this.conversation=conversation

        smileButton.delegate = WeakReference(this)
        smileButton.tag = SmileTag.SMILE

        val activity = ConversationManager.activity?.get()
        activity?.let {
            it.getWindowManager()?.getDefaultDisplay()?.getRotation()
        }

        deviceWidth = sizes[0]

        // Must run before the frame math below, because it sets centerContainerRight and the
        // landscape flag.
        getScreenAndViewDiffHeight()
        val tv = TypedValue()
        if (context.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
        }

        // Right-handed LTR places the container from centerContainerLeft to deviceWidth minus
        // centerContainerRight; left-handed or RTL swaps the two margins. Example at width 1080
        // with centerContainerLeft 40 and centerContainerRight 20: LTR spans 40–1060, the mirrored
        // layout spans 20–1040.
        if (!this.isLeftHanded && !isRtl) {
            centerContainerDrawableFrame.left = centerContainerLeft
            centerContainerDrawableFrame.top = containerContainerTopBottomPadding
            centerContainerDrawableFrame.right = deviceWidth - this.centerContainerRight
        } else {
            centerContainerDrawableFrame.top = containerContainerTopBottomPadding
            centerContainerDrawableFrame.left = this.centerContainerRight
            centerContainerDrawableFrame.right = deviceWidth - this.centerContainerLeft
        }
        // The deviceWidth terms cancel, leaving inputWidth = right − 35dp − emotionsButtonPadding
        // − left − R.dimen.padding: the container width minus room for the smile button. Example
        // with left 40, right 1060, 35dp = 105, emotionsButtonPadding 15 and R.dimen.padding 24:
        // the result is 876.
        inputWidth = deviceWidth - this.emotionsButtonPadding - this.centerContainerDrawableFrame.left - (this.context?.resources?.getDimension(R.dimen.padding)?.toInt() ?: 0) - (deviceWidth - (centerContainerDrawableFrame.right - ProjectUtils.dpToPx(35)))
        messageInputWidth=inputWidth

        this.createShadowView()
        this.createPlusButton()
        plusButton?.isHidden = isOutgoingSMS
        this.createAudioPlayerView()
        this.createMessageInput()
        // Height of an empty single line at the input width, which seeds inputHeigthForOneLine
        // before the first measure.
        inputHeigthForOneLine=getMessageInputSingleLineHeight(messageInputWidth)?.toInt()?:-1
        this.createSendButton()
        this.createTimer()
        // Needs the input created a few calls above; lastText is assigned here because Kotlin
        // requires this non-null field to be set in the constructor.
        messageInputFontMetrics = messageInput!!.getPaint().getFontMetricsInt()
        lastText = ""
    }

    /**
     * Member tagging applies only in group chats, outside search mode and outside GIF state;
     * cursorIsMoved checks this before forwarding.
     */
    internal fun canTagGroup():Boolean{
        return conversation?.isGroup() == true &&
                delegate?.get()?.isConversationInSearchMode() == false &&
                this.chatSmilesView?.bottomBar?.bottomBarState != BottomBar.BottomBarState.GIF
    }

    /**
     * Leaves GIF mode from the cancel icon. It asks the host to drop the GIF layout, hides it,
     * clears the query text and restores normal input UI and SMILE state. It then shows the plus
     * button again and lets backToFirstState do the rest of the reset.
     */
    private fun cancelGifStateFunctionality() {
        this.isGifLayoutCancled = true
        if (delegate != null && delegate!!.get() != null) {
            delegate!!.get()!!.removeGifLayout()
        }
        this.isGifLayoutEdited = false
        _gifsLinearLayout?.setVisibility(View.GONE)
        setItemsParams()
        cancelGifStateDrawable = null
        messageInput?.setText("")
        changeMessageInputUi(false)
        this.chatSmilesView?.bottomBar?.bottomBarState = BottomBar.BottomBarState.SMILE
        plusButton?.isHidden = false
        backToFirstState()
        invalidate()
    }

    private fun changeSendButtonImage(){
        if(isRtl){
            microphoneView?.setRotation(180f)
        }
    }

    /**
     * The player view becomes the parent of messageInput (createMessageInput adds the input to
     * it), which is why its frame follows the center container.
     */
    private fun createAudioPlayerView() {
        audioPlayerView = VoiceAudioPlayerView(context)
        this.audioPlayerView?.isHidden = false
        this.audioPlayerView!!.setPadding(ProjectUtils.dpToPx(1), ProjectUtils.dpToPx(1), ProjectUtils.dpToPx(1), ProjectUtils.dpToPx(1))
        this.addView(audioPlayerView)
    }

    /**
     * Created on first demand by getAudioWaveView, and flags voice recording as enabled in
     * ConversationManager. Releasing a drag on the wave asks the host to seek to the new position.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun createAudioWaveView() {
        ConversationManager.voiceRecordingEnabled = true
        _audioWaveView = AudioWaveView(context)
        _audioWaveView?.id = R.id.visualizer_audio_wave_view
        _audioWaveView?.backgroundColor = ContextCompat.getColor(context, (R.color.conversation_edit_text_input_background_color))
        _audioWaveView?.chunkHeight = getDp(20)
        _audioWaveView?.chunkWidth = getDp(2)
        _audioWaveView?.minWaveheight = getDp(2f).toFloat()
        _audioWaveView?.chunkSpacing = getDp(1)
        _audioWaveView?.setOnProgressListener(object : OnProgressListener {
            override fun onStartTracking(progress: Float) {
            }

            override fun onStopTracking(progress: Float) {
                delegate?.get()?.seekTo(_audioWaveView!!)
            }

            override fun onProgressChanged(progress: Float, fromUser: Boolean) {}
        })
        this.addView(_audioWaveView)
    }

    private fun createFantasticGroup() {
        this.mFantasticGroup = VoiceManager.getVoiceView()
    }

    // Lays out the current input text with the given width.
    private fun createInputTextLayout(width: Int): Boolean {
        val editable = messageInput?.text
        val length = messageInput?.text?.length ?: 1
        val paint: TextPaint? = messageInput?.paint
        inputTextLayout = StaticLayout(editable, 0, length, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false)
        return true
    }

    /**
     * A click opens the attachment menu only when VoiceManager is idle or the video-call chat is
     * visible; in any other voice state it does nothing. The lottie named voice_trash is loaded up
     * front.
     */
    private fun createPlusButton() {
        plusButton = ConversationToolbarLeftButton(context)
        plusButton?.frame = plusButtonFrame

        this.plusButton?.addLotie("voice_trash")

        plusButton?.setImage(UIImage(com.zalrebex.project.R.drawable.ic_plus_action), UIControlState.normal)
        plusButton?.addTarget {
            if (VoiceManager.state === VoiceManagerState.none || ScreenVideoCall.chatFragmentIsVisible) {
                openMenuClickFunctionality()
            }
        }
        addView(plusButton)
    }

    /**
     * Creates the send/microphone button once; later calls return early. The icon starts as the
     * microphone for chats and as send for outgoing SMS. In RTL the left-pointing drawable is
     * used, set as a foreground from API 23 on.
     */
    private fun createSendButton() {
        if (microphoneView != null) {
            return
        }
        microphoneView = ZButton(context)
        microphoneView!!.id = com.zalrebex.project.R.id.send_button
        if (isOutgoingSMS.not()) {
            microphoneView!!.setImage(com.zalrebex.project.R.drawable.keyboard_mic)
        } else {
            if (isRtl) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    microphoneView!!.foreground = ContextCompat.getDrawable(context, com.zalrebex.project.R.drawable.ic_send_left)
                } else {
                    microphoneView!!.setImage(com.zalrebex.project.R.drawable.ic_send_left)
                }
            } else {
                microphoneView!!.setImage(com.zalrebex.project.R.drawable.ic_send_blue)
            }
        }

        // checkNumberIsBlocked returns true when the number may be used, and draftText is dropped
        // on every permitted click. Whitespace-only text is only cleared. Otherwise a chat flips
        // back to the microphone before sending, and in edit mode with a message the edited
        // version is sent instead of a new one.
        microphoneView!!.addTarget {
            if (checkNumberIsBlocked(conversation!!.e164number)) {
                draftText = ""
                var temp = messageInput?.text.toString()
                temp = temp.replace("\\s".toRegex(), "")
                if (TextUtils.isEmpty(temp)) {
                    setText("")
                } else {
                    if (!isOutgoingSMS) {
                        changeSendButtonVisability(false)
                        changeMicrophoneViewVisibilityIfGifState()
                        VoiceManager.getVoiceView().isHidden = false
                    }
                    if (isEditMode) {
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
        _voiceTimeText?.textColor = ContextCompat.getColor(context, com.zalrebex.project.R.color.color_black)
        _voiceTimeText?.textSize = 15
        _voiceTimeText?.text = "22:22"
        _voiceTimeText?.align = Layout.Alignment.ALIGN_CENTER
        addView(_voiceTimeText)
    }

    /**
     * Builds the text field and nests it in audioPlayerView. Focus is requested through a posted
     * runnable, so it runs after the current main-thread message. The five-line maximum matches
     * the cap onMeasure applies to the input height.
     */
    private fun createMessageInput() {
        messageInput = PasteEditText(context)
        messageInput?.delegate = WeakReference(this)
        messageInput!!.setPadding(ProjectUtils.dpToPx(1), ProjectUtils.dpToPx(1), ProjectUtils.dpToPx(1), ProjectUtils.dpToPx(1))
        messageInput!!.id = com.zalrebex.project.R.id.message_input
        messageInput!!.setBackgroundColor(Color.TRANSPARENT)
        messageInput!!.isCursorVisible = true
        MainApplication.mainHandler.post { messageInput!!.requestFocus() }
        messageInput!!.hint = messageInputHint
        messageInput!!.imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION or EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_SEND
        messageInput!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        messageInput!!.maxLines = 5
        messageInput!!.ellipsize = TextUtils.TruncateAt.END
        messageInput!!.setTextColor(ContextCompat.getColor(context, com.zalrebex.project.R.color.app_gray_1))
        messageInput!!.setHintTextColor(ContextCompat.getColor(context, com.zalrebex.project.R.color.message_input_hint_color))
        messageInput!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)

        // On paste, text with recognized smiles is highlighted as spans; other text goes through
        // Emoji.replaceEmoji at 25dp. The caret then moves to the end, and any failure there is
        // only logged.
        messageInput!!.editTextPasteListenerHelper(object : PasteEditText.OnCutCopyPasteListener {
            override fun onPaste() {
                val spannableStringBuilder = SpannableStringBuilder()
                if (SmileGetterItem.parseEmojisResult(pastedText, spannableStringBuilder, resources)) {
                    ProjectUtils.highlightText(messageInput, spannableStringBuilder, null, TextView.BufferType.SPANNABLE)
                } else {
                    messageInput!!.setText(Emoji.replaceEmoji(pastedText, messageInputFontMetrics, ProjectUtils.dpToPx(25), false))
                }
                try {
                    val text = messageInput!!.text
                    val spannable = text ?: ""
                    messageInput!!.setSelection(spannable.length)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun saveIncompleteAndDraftText() {
                delegate?.get()?.saveIncompleteAndDraftText()
            }

            // Releasing Back while the keyboard was open resets the sheet; keyboardIsOpen is
            // cleared either way.
            override fun onKeyPreIme(keyCode: Int, event: KeyEvent?) {
                if (keyCode == KeyEvent.KEYCODE_BACK && event?.action == KeyEvent.ACTION_UP) {
                    if (keyboardIsOpen) {
                        backToFirstState()
                    }
                    keyboardIsOpen = false
                }
            }
        }
        )


        // A tap in GIF state reopens the GIF layout unless it is both open and edited; in emoji
        // search it returns to SMILE. Pan mode is chosen when the smiles panel is open on a sheet
        // taller than its minimum, and resize mode otherwise.
        messageInput!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF) {
                    if (!keyboardIsOpen || !isGifLayoutEdited) {
                        openGifLayout()
                    }
                } else if (chatSmilesView?.bottomBar?.bottomBarState === BottomBar.BottomBarState.SEARCHEMOJI) {
                    chatSmilesView?.bottomBar?.bottomBarState = BottomBar.BottomBarState.SMILE
                    isGifLayoutCancled = false
                } else {
                    isGifLayoutCancled = false
                }
                smileButton.tag = SmileTag.SMILE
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

        messageInput!!.addTextChangedListener(BottomSheetMessageInputWatcher(this))
        audioPlayerView?.addView(messageInput)
    }

    // Sends a typing notification when the typing setting allows it.
    private fun createTypingChecker() {
        // Consumes the one-shot skip set by setUnsendedText: a programmatic fill sends nothing,
        // and the flag is restored for the next edit.
        if (!isSendTyping) {
            isSendTyping = true
            return
        }

        // Milliseconds since the last typing event, measured on the monotonic clock.
        val `when` = SystemClock.elapsedRealtime() - lastTyping

        // No timer means no event is pending, so one is sent at once when allowed. With a timer
        // running, an edit within 2000 ms only refreshes lastTyping, and a later edit resends.
        // Example: an edit 2500 ms after the last event skips the middle test and sends through
        // the final branch.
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
        // Posting to the main looper runs BottomSheetTimerRunnable on the UI thread after the current
        // message, whichever thread calls this.
        Handler(Looper.getMainLooper()).post(BottomSheetTimerRunnable(this))
    }

    /**
     * Switches from the keyboard to the smiles panel, and refuses for blocked numbers. It leaves
     * GIF input UI, flips the smile button to KEYBOARD, hides the keyboard and sets pan mode so
     * the panel takes its place. A missing panel is created in SMILE state, because the elvis
     * falls back when the view is null.
     */
    private fun emotionsButtonClick() {
        val number = conversation!!.e164number
        val permission = checkNumberIsBlocked(number)
        if (!permission) {
            return
        }
        val smilesView = chatSmilesView
        val bottomBarState = smilesView?.bottomBar?.bottomBarState
        if (bottomBarState == BottomBar.BottomBarState.GIF) {
            changeMessageInputUi(true)
        }
        keyboardIsOpen = false
        smileButton.tag = SmileTag.KEYBOARD
        invalidate()
        delegate?.get()?.hideKeyPadFromBottomSheet(messageInput)
        ConversationManager.activity?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        if (chatSmilesView == null) {
            val secondBottomBarState = chatSmilesView?.bottomBar?.bottomBarState ?: BottomBar.BottomBarState.SMILE
            chatSmilesView = ChatSmilesView(context, mKeyBoardHeight, deviceWidth, secondBottomBarState, this)
            addView(chatSmilesView)
        }
        chatSmilesView?.setVisibility(VISIBLE)
        requestLayout()
    }

    /**
     * Landscape (rotation 90 or 270) takes the longer real side as width and the landscape right
     * margin; portrait takes the shorter side and the normal margin. newDeviceHeight is sizes[1]
     * either way. changeConfiguration then compares newDeviceWidth with deviceWidth.
     */
    private fun getScreenAndViewDiffHeight() {
        sizes = ProjectUtils.getRealSize(context)
        val rotation = ConversationManager.activity?.get()?.windowManager?.defaultDisplay?.rotation
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            isLandScapeMode = true
            newDeviceWidth = sizes[0].coerceAtLeast(sizes[1])
            newDeviceHeight = sizes[1]
            centerContainerRight = context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin_land_scape_isrtl)
        } else {
            isLandScapeMode = false
            newDeviceWidth = sizes[0].coerceAtMost(sizes[1])
            newDeviceHeight = sizes[1]
            centerContainerRight = context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin)
        }
    }

    /**
     * Creates and adds the edit strip on first use, shows it with the message text and wires its
     * cancel button to leave edit mode. A voice record waiting in the player is discarded through
     * VoiceManager.trachVoiceRecord.
     */
    private fun initEditView(context: Context, message: String?) {
        if (editMessageContainer == null) {
            editMessageContainer = EditView(context)
            setItemsParams()
            addView(editMessageContainer)
        }
        editMessageContainer?.visibility = VISIBLE
        editMessageContainer?.editText = message
        editMessageContainer?.editCancel?.setOnClickListener {
            setEditedMessage(null)
        }
        if (VoiceManager.state == VoiceManagerState.player) {
            VoiceManager.trachVoiceRecord()
        }
    }

    /**
     * Handles the save and close actions of the edit strip.
     */
    private val editMessageDelegate: EditMessageDelegate = object : EditMessageDelegate {

        // Returns when there is no number or it is blocked. Otherwise the old message is removed
        // from the conversation's send list, messagingService edits it with the trimmed input, and
        // _editedMessage is cleared.
        override fun saveEditedMessage() {
            val messageRecepientNumber = conversation?.e164number
            if (messageRecepientNumber == null || !checkNumberIsBlocked(messageRecepientNumber)) {
                return
            }
            if (_editedMessage != null) {
                conversation!!.deleteSendMessage(_editedMessage!!)
                Engine.getInstance().messagingService.editMessage(_editedMessage!!, messageInput!!.text.toString().trim { it <= ' ' })
            }
            _editedMessage = null
        }

        // Removes the strip without a layout request and zeroes its height. It refreshes the
        // address bar through the screen's bottom sheet, which force-unwraps conversationScreen.
        override fun closeEditMode() {
            this@BottomSheet.removeViewInLayout(editMessageContainer)
            editContainerHeight = 0
            editMessageContainer = null

            ConversationManager.updateAddressBar(conversationScreen!!.bottomSheet!!)
            setItemsParams()
            _editedMessage = null
            this@BottomSheet.messageInput?.setTag(lastText)
            this@BottomSheet.editMessageContainer?.editText = lastText
        }
    }

    /**
     * VISIBLE shows the send face and hides the voice view. Any other value brings back the
     * microphone (which GIF state keeps hidden) and shows the voice view.
     */
    private fun onVisibilityChange(visibility: Int) {
        val isShown = visibility == View.VISIBLE
        scaleAnimation?.cancel()
        if (isShown) {
            changeSendButtonVisability(true)
            VoiceManager.getVoiceView().isHidden = true
            return
        }
        if (!isShown) {
            changeSendButtonVisability(false)
        }
        changeMicrophoneViewVisibilityIfGifState()
        VoiceManager.getVoiceView().isHidden = false
    }

    /**
     * Opposite of emotionsButtonClick: the smile button goes back to SMILE, GIF input UI is kept
     * only when asked, and the host is asked for the keyboard.
     */
    private fun openKeyboardButtonClick(keepInputUi: Boolean) {
        if (!keepInputUi) {
            val bottomBarState = chatSmilesView?.bottomBar?.bottomBarState
            if (bottomBarState == BottomBar.BottomBarState.GIF) {
                changeMessageInputUi(false)
            }
        }
        smileButton.tag = SmileTag.SMILE
        invalidate()
        requestLayout()
        // Keep the layout panned while the smiles panel is open, otherwise let the keyboard resize it
        if (chatSmilesView?.visibility == View.VISIBLE && thisHeight > bottomSheetMinHeight) {
            ConversationManager.activity?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        } else {
            ConversationManager.activity?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        delegate?.get()?.showKeyPadFromBottomSheet(messageInput)
        keyboardIsOpen = true
    }

    /**
     * Opens the attachment gallery dialog, refusing for blocked numbers. The dialog and its 250dp
     * ChatGalleryView are built once and reused. The window is as wide as the shorter screen side,
     * sits at the bottom and dims content behind it at 0.4. Selections are cleared before each
     * show.
     */
    private fun openMenuClickFunctionality() {
        val number = conversation!!.e164number
        val permission = checkNumberIsBlocked(number)
        if (!permission) {
            return
        }
        dialog?.let { dialog ->
            dialog.dismiss()
        }
        if (dialog == null) {
            if (ConversationManager.activity != null && chatGalleryView == null) {
                chatGalleryView = ChatGalleryView(context, 250.getDp())
                chatGalleryView?.setChatGalleryListener(this)
            }
            dialog = Dialog(context, R.style.AppBottomSheetDialogTheme)
            // Using the shorter real side keeps the dialog width the same in both orientations.
            val min = sizes[0].coerceAtMost(sizes[1])
            dialog?.setContentView(chatGalleryView!!, ViewGroup.LayoutParams(min, 250.getDp()))
            val window: Window = dialog?.getWindow()!!
            val layoutParams = window.attributes
            layoutParams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_DIM_BEHIND
            layoutParams.gravity = Gravity.BOTTOM
            layoutParams.dimAmount = 0.4f
            window.attributes = layoutParams
        } else if (!dialog?.isShowing()!!) {
            chatGalleryView?.clearSelectedItems(true)
        }
        chatGalleryView?.isAnimation = false
        chatGalleryView?.clearSelectedItems(true)
        dialog?.show()
        messageInput?.requestFocus()
    }

    /**
     * Redoes the width-dependent geometry after deviceWidth changes: container right edge,
     * inputWidth (the same sum as in the constructor), handed margins and the plus frame. It then
     * reapplies GIF or normal input UI from the keyboard and bar state.
     */
    private fun reCreateView() {
        centerContainerDrawableFrame.right = deviceWidth - centerContainerRight
        inputWidth =
            (deviceWidth - emotionsButtonPadding - (centerContainerDrawableFrame.left + (context?.resources?.getDimension(
                R.dimen.padding
            )?.toInt() ?: 0)) - (deviceWidth - (centerContainerDrawableFrame.right - ProjectUtils.dpToPx(
                35
            ))))
        messageInputWidth = inputWidth
        if (isLeftHanded || isRtl) {
            centerContainerDrawableFrame.top = containerContainerTopBottomPadding
            centerContainerDrawableFrame.right = deviceWidth - centerContainerLeft
        } else {
            centerContainerDrawableFrame.left = centerContainerLeft
            centerContainerDrawableFrame.top = containerContainerTopBottomPadding
        }
        plusButton?.setFrame(plusButtonFrame)
        if (keyboardIsOpen && isGifLayoutEdited) {
            changeMessageInputUi(true)
        } else if (keyboardIsOpen) {
            changeMessageInputUi(false)
        } else {
            val bottomBar = chatSmilesView?.bottomBar
            val bottomBarState = bottomBar?.bottomBarState
            if (bottomBarState == BottomBar.BottomBarState.GIF) {
                changeMessageInputUi(true)
            } else {
                changeMessageInputUi(false)
            }
        }
    }

    /**
     * Starts a fresh typing timer, fires didTyping(true) when allowed and stamps lastTyping; in
     * GIF state nothing is sent. Example: typing starts at t=0 and goes on until 1000 ms. The
     * timer fires at 4200, 3200 ms after the last stamp, which is under TYPING_SEND_TIME, so
     * didTextChangePause sends again.
     */
    private fun sendTyping(){
        val bottomBar = chatSmilesView?.bottomBar
        val bottomBarState = bottomBar?.bottomBarState
        if (bottomBarState == BottomBar.BottomBarState.GIF){
            return
        }
        invalidateTypingChecker()
        typingChecker = ZangiTimer("Typing Checker timer")
        val tTask: TimerTask = object : TimerTask() {
            override fun run() {
                // The timer runs on its own thread, so work is posted to the main thread before
                // typingChecker and the input are touched.
                MainApplication.mainHandler.post {
                    invalidateTypingChecker()
                    didTextChangePause()
                }
            }
        }
        typingChecker?.schedule(tTask, TYPING_PROGRESS_WAITING)
        if (BaseScreen.getStorageService().getBooleanSetting("SHOW_TYPING", true)) {
            delegate?.get()?.didTyping(true)
        }
        lastTyping = SystemClock.elapsedRealtime()
    }

    /**
     * Forwards cursor moves to the group member tag picker kept per conversation, but only when
     * tagging applies.
     */
    override fun cursorIsMoved() {
        if (!canTagGroup()) {
            return
        }
        val viewController = conversation?.let { GroupMemberTagChooseViewController.map[it] }
        if (viewController != null) {
            viewController.cursorIsMoved()
        }
    }

    /**
     * Posts STICKER_ITEM_PARAMS_CHANGED after the reply, edit or GIF strips change.
     */
    private fun setItemsParams() {
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.STICKER_ITEM_PARAMS_CHANGED, null)
    }

    override fun arrowDownClick() {
        delegate?.get()?.arrowDownClick()
    }

    override fun arrowUpClick() {
        delegate?.get()?.arrowUpClick()
    }

    /**
     * Ignored while recording, so the voice UI is not torn down.
     */
    override fun backFromSearch() {
        if (VoiceManager.isRecording()) return
        backToFirstState()
    }

    /**
     * Resets the sheet to plain text input. It sets resize mode and SMILE state, removes the GIF
     * layout, restores the draft into an empty input and rebuilds emoji spans. It then restores
     * the container frame, hides the dialog and side views, and picks send or microphone from the
     * text. The throw makes a missing input fail before the text is set.
     */
    fun backToFirstState() {
        ConversationManager.activity?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        chatSmilesView?.bottomBar?.bottomBarState = BottomBar.BottomBarState.SMILE
        chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.SMILE)

            delegate?.get()?.removeGifLayout()
            isGifLayoutEdited = false

            val stringBuilder = SpannableStringBuilder()

            // An empty input takes back the draft saved when GIF search began.
            if (null == unsendedText || unsendedText?.length == 0) {
                if (draftText.length > 0) {
                    setUnsendedText(draftText)
                }
            }

            var result: Boolean = false

            // The current text is parsed again so smile codes show as spans.
            result = SmileGetterItem.parseEmojisResult(unsendedText.toString(), stringBuilder, this.resources)

            if (result) {
                ProjectUtils.highlightText(messageInput, stringBuilder, null, TextView.BufferType.SPANNABLE)
            } else {
                if (messageInput == null) {
                    throw NullPointerException()
                }
                messageInput?.setText(unsendedText)
            }
            messageInput?.hint = messageInputHint
            messageInput?.isCursorVisible = true
            if (isLeftHanded || isRtl) {
                centerContainerDrawableFrame.left = centerContainerRight
                centerContainerDrawableFrame.right = deviceWidth - centerContainerLeft
            } else {
                centerContainerDrawableFrame.top = containerContainerTopBottomPadding

                centerContainerDrawableFrame.right = deviceWidth - centerContainerRight
            }

            dialog?.dismiss()

            _bottomSearchView?.visibility = View.GONE
            _recordBottomView?.visibility = View.GONE
            chatSmilesView?.visibility = View.GONE
            messageInput?.visibility = View.VISIBLE

            if (!isOutgoingSMS) {
                if (messageInput?.text.isNullOrEmpty()) {
                    VoiceManager.getVoiceView().isHidden = false
                    changeSendButtonVisability(false)
                    changeMicrophoneViewVisibilityIfGifState()
                } else {
                    changeSendButtonVisability(true)
                    VoiceManager.getVoiceView().isHidden = true
                }
            }

            if (messageInput != null) {
                messageInput!!.isEnabled = true
            }
            smileButton.tag = SmileTag.SMILE

            centerContainerDrawable = DrawableManager.bottomSheetCenterContainerDrawable
            if (plusButton != null) {
                plusButton!!.isHidden = false
            }

            cancelGifStateDrawable = null
    }

    /**
     * Called on configuration changes; geometry is rebuilt only when the usable width changed.
     * Example: rotating a 1080×2340 screen from portrait to landscape gives 2340, which triggers
     * reCreateView and the panel's recreateView.
     */
    fun changeConfiguration() {
        getScreenAndViewDiffHeight()
        if (newDeviceWidth != deviceWidth) {
            deviceWidth = newDeviceWidth
            reCreateView()
            if (chatSmilesView != null) {
                chatSmilesView?.recreateView(deviceWidth)
            }
        }
    }

    /**
     * Switches the input between GIF search and normal typing. GIF state clears the text, swaps
     * the hint and widens the container into the microphone slot: the left edge in RTL or
     * left-handed mode, the right edge otherwise. It also hides send, mic and voice views. Normal
     * state resets the bar, margins and hint and picks send or mic from the text. Recording or
     * wave playback then forces the smile button to NONE.
     */
    fun changeMessageInputUi(isGifState: Boolean) {
        messageInputWidth = inputWidth
            if (isGifState) {
                messageInput?.text = null
                messageInput?.hint = messageInputHintForGif
                if (isRtl || isLeftHanded) {
                    centerContainerDrawableFrame.left = fantasticAndSendPadding
                    var left = centerContainerDrawableFrame.left
                    // Computed once from the GIF-state left edge and cached.
                    if (inputWidthRtlGif == 0) {
                        inputWidthRtlGif =
                            (deviceWidth - emotionsButtonPadding) - (left + (context?.resources?.getDimension(R.dimen.padding)?.toInt() ?: 0)) - (deviceWidth - (centerContainerDrawableFrame.right - ProjectUtils.dpToPx(35)))
                    }
                    messageInputWidth = inputWidthRtlGif
                } else {
                    centerContainerDrawableFrame.right = deviceWidth - fantasticAndSendPadding
                }
                changeMicrophoneViewVisibilityIfGifState()
                VoiceManager.getVoiceView().isHidden = true
                changeSendButtonVisability(false)

            } else {
                if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF) {
                    chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.SMILE)
                    chatSmilesView?.bottomBar?.bottomBarState = BottomBar.BottomBarState.SMILE
                }
                microphoneView?.visibility = View.VISIBLE
                if (isLeftHanded || isRtl) {
                    centerContainerDrawableFrame.left = centerContainerRight
                    centerContainerDrawableFrame.right = deviceWidth - centerContainerLeft
                } else {
                    centerContainerDrawableFrame.top = containerContainerTopBottomPadding
                    centerContainerDrawableFrame.right = deviceWidth - centerContainerRight
                }
                delegate?.get()?.removeGifLayout()
                isGifLayoutEdited = false
                // The hint stays empty while the record strip covers the input.
                messageInput?.hint = if (_recordBottomView != null && _recordBottomView!!.visibility == View.VISIBLE) "" else messageInputHint
                cancelGifStateDrawable = null
                // With the keyboard open the button offers smiles; otherwise it stays SMILE if
                // already so and shows KEYBOARD in any other case.
                if (keyboardIsOpen) {
                    smileButton.tag = SmileTag.SMILE
                } else {
                    if (smileButton.tag != SmileTag.SMILE) {
                        smileButton.tag = SmileTag.KEYBOARD
                    }
                }
                if (!isOutgoingSMS) {
                    if (!TextUtils.isEmpty(messageInput?.text)) {
                        changeSendButtonVisability(true)
                        VoiceManager.getVoiceView().isHidden = true
                    } else {
                        changeSendButtonVisability(false)
                        VoiceManager.getVoiceView().isHidden = false
                    }
                }

            }
        if (_recordBottomView != null && _recordBottomView!!.visibility == View.VISIBLE) {
            smileButton.tag = SmileTag.NONE
            centerContainerDrawable = null
        } else if (_audioWaveView != null && _audioWaveView!!.visibility == View.VISIBLE) {
            smileButton.tag = SmileTag.NONE
        }
    }

    /**
     * The microphone slot is hidden only in GIF state.
     */
    fun changeMicrophoneViewVisibilityIfGifState() {
        if (chatSmilesView?.bottomBar?.bottomBarState != BottomBar.BottomBarState.GIF) {
            microphoneView?.visibility = View.VISIBLE
        } else {
            microphoneView?.visibility = View.GONE
        }
    }

    /**
     * Chooses the send or microphone face. Outgoing SMS keeps its send icon and only disables
     * voice touch when VoiceManager is idle. For chats, true shows the blue send icon, flipped in
     * RTL, and disables voice touch. False shows the microphone, transparent during an active AV
     * session or GSM call, and re-enables voice touch when VoiceManager is idle.
     */
    fun changeSendButtonVisability(visibility: Boolean) {
            if (isOutgoingSMS) {
                if (VoiceManager.state == VoiceManagerState.none) {
                    VoiceManager.disableTouch()
                }
            } else {
                if (visibility) {
                    if (isRtl) {
                        microphoneView?.rotation = 180.0f
                    }
                    microphoneView!!.setImage(R.drawable.ic_send_blue)
                    if (VoiceManager.state == VoiceManagerState.none) {
                        VoiceManager.disableTouch()
                    }
                } else {
                    microphoneView?.rotation = 0f
                    var isColr: Boolean = false
                    if (!AVSession.hasActiveSession()) {
                        if (!ZangiEngine.getInstance().zangiMediaRoutingService.isInGSMCall()) {
                            microphoneView!!.setImage(R.drawable.keyboard_mic)
                            isColr = true
                        }
                    }
                    if (!isColr) {
                        microphoneView!!.setImage(R.drawable.keyboard_mic_transparent)
                    }

                    if (VoiceManager.state == VoiceManagerState.none) {
                        VoiceManager.enableTouch()
                    }
                }
            }
    }

    /**
     * Returns true when the number may be messaged. Null or one-character numbers pass. A number
     * found by the block service shows the blocked-contact alert and returns false.
     */
    fun checkNumberIsBlocked(number: String?): Boolean {
            if (number == null || number.length <= 1) return true
            val zangiBlockNumber = Engine.getInstance().zangiBlockContactService.getZangiBlockNumber(number)
            if (zangiBlockNumber != null) {
                CallHelper.blockedContactCallOrSendMessageAlert(ConversationManager.activity?.get(), number, null)
                return false
            }
        return true
    }

    /**
     * Only for chats, and only while no voice view has been taken yet: shows the microphone face
     * and fetches the voice view.
     */
    fun configureFantasticGroup() {
        if (!isOutgoingSMS) {
            if (mFantasticGroup == null) {
                changeSendButtonVisability(false)
                createFantasticGroup()
            }
        }
    }

    /**
     * Round-trips the input text through setUnsendedText, which clears whitespace-only text and
     * skips the next typing event.
     */
    fun correctMessageInput() {
            setUnsendedText(messageInput?.getText() ?: "")
            messageInput?.hint = messageInputHint
            messageInput?.isCursorVisible = true
    }

    /**
     * Teardown: stops playback if the player is active, drops the reply, smiles and gallery views
     * and removes all children.
     */
    fun deleteAll() {
        if (VoiceManager.state == VoiceManagerState.player && audioPlayerView != null) {
            audioPlayerView?.stopPlayer()
        }
        mReplyView = null
        chatSmilesView = null
        chatGalleryView = null
        removeAllViews()
    }

    /**
     * Sends a DEL key-down to the input, so deletion takes the same path as the keyboard's delete
     * key.
     */
    override fun deleteClick() {
        messageInput?.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
    }

    /**
     * Does nothing unless isReplyViewShow is true; removeReplyView is the variant that also clears
     * ConversationManager.mReplyMessage.
     */
    fun deleteReplyView() {
        if (!isReplyViewShow) return
        if (mReplyMessage != null) mReplyMessage = null
        if (mReplyView?.parent != null) removeView(mReplyView)
        mReplyView = null
        isReplyViewShow = false
        setItemsParams()
    }

    /**
     * Runs when the typing timer fires. Typing is resent only when the last stamp is under 4000 ms
     * old, the setting is on, no timer runs and text remains. Otherwise nothing is sent until the
     * next edit.
     */
    fun didTextChangePause() {
        // send typing message event
        invalidateTypingChecker()
        if ((SystemClock.elapsedRealtime() - lastTyping) < TYPING_SEND_TIME) {
            val isEnabled = BaseScreen.getStorageService().getBooleanSetting("SHOW_TYPING", true)
            if (isEnabled && typingChecker == null && !TextUtils.isEmpty(messageInput!!.text)) {
                sendTyping()
            }
        }

    }

    fun getAudioWaveView(): AudioWaveView {
        if (_audioWaveView == null) {
            createAudioWaveView()
        }
        return _audioWaveView!!
    }

    /**
     * Hides the search view and lets the voice view show again; the input itself is restored
     * elsewhere, for example by backToFirstState.
     */
    fun hideBottomSearchView() {
        if (_bottomSearchView != null) {
            _bottomSearchView!!.visibility = View.GONE
        }
        VoiceManager.getVoiceView().isHidden = false
    }

    /**
     * Hides the keyboard through the host and hides the smiles panel.
     */
    fun hideKeyboardAndChatSmileView() {
        delegate?.get()?.hideKeyPadFromBottomSheet(messageInput)
        chatSmilesView?.hide()
    }

    /**
     * Leaves voice playback. It hides the record strip, wave and time and drops the play, pause
     * and delete icons. It exits GIF state if needed, then restores the input, send or mic, smile
     * button and container drawable, and clears ConversationManager.hasVoiceDraft.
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
        if (!isOutgoingSMS) {
            if (messageInput?.text.isNullOrEmpty()) {
                changeMicrophoneViewVisibilityIfGifState()
                VoiceManager.getVoiceView().isHidden = false
                changeSendButtonVisability(false)
            } else {
                changeMicrophoneViewVisibilityIfGifState()
                VoiceManager.getVoiceView().isHidden = true
                changeSendButtonVisability(true)
            }
        }
        messageInput?.isEnabled = true
        smileButton.tag = SmileTag.SMILE
        centerContainerDrawable = DrawableManager.bottomSheetCenterContainerDrawable
        ConversationManager.hasVoiceDraft = false
    }

    /**
     * Shows a reply strip for message. Edit mode is cleared first, since reply and edit are kept
     * exclusive: setEditedMessage in turn removes the reply strip. An attached old strip is
     * removed before the new one is added.
     */
    fun initReplyView(context: Context, message: ZangiMessage, _charSequence: CharSequence) {
        mReplyMessage = message
        setEditedMessage(null)
        if (mReplyView?.parent != null) {
            removeView(mReplyView)
            mReplyView = null
        }
        mReplyView = ReplyView(context, message.messageType.value, message.imageUrl)
        mReplyView!!.delegate = this
        mReplyView!!.configureView(message, _charSequence)
        setItemsParams()
        addView(mReplyView)
        // Keep the keyboard closed while a voice message is being played
        if (VoiceManager.state != VoiceManagerState.player) {
            delegate?.get()?.showKeyPadFromBottomSheet(messageInput)
        }
    }

    /**
     * Cancels, purges and nulls the timer; the null is what lets the next edit or
     * didTextChangePause start a new one.
     */
    fun invalidateTypingChecker() {
        if (typingChecker != null) {
            typingChecker?.cancel()
            typingChecker?.purge()
            typingChecker = null
        }
    }

    /**
     * Second half of smile deletion, using mSmileLength and deletedEmojiCount from
     * messageInputBeforeTextChanged: the characters from smileStart up to the caret are cut.
     * Example: deleting the last char of a 3-char smile leaves the caret at 5, so smileStart = 5 −
     * 2 = 3 and chars 3–4 are removed.
     */
    fun messageInputAfterTextChanged(editable: Editable?) {
        if (mSmileLength != 0 && !TextUtils.isEmpty(editable)) {
            fireAfterChange = false
            val smileStart = messageInput!!.selectionStart - (mSmileLength - 1)
            val selectionStart = messageInput!!.selectionStart
            // Remove the rest of a multi-char smile when one of its chars was deleted
            if (smileStart >= 0) {
                if (!ZangiEngine.getInstance().isEmojiBackPressed && deletedEmojiCount == 1) {
                    messageInput?.text?.delete(smileStart, selectionStart)
                }
            }
            ZangiEngine.getInstance().isEmojiBackPressed = false
            fireAfterChange = true
        }
    }

    /**
     * First half of smile deletion. When characters are removed (count > after), mSmileLength gets
     * the length of the smile ending at the caret. It is read from the whole text when the caret
     * is at the end, and from the text before the caret otherwise.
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
        deletedEmojiCount = count
    }

    /**
     * Lays out an empty string at width and returns its height, that is one line in the input
     * paint; inputTextLayout is overwritten as a side effect.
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

    /**
     * Fixed pixel sizes for the three-argument constructor path; replyMinHeight is set to the 45dp
     * input minimum.
     */
    private fun initItemHeights() {
        messageEditTextMinHeight = ProjectUtils.dpToPx(45)
        bottomBarHeight = ProjectUtils.dpToPx(55)
        replyHeight = ProjectUtils.dpToPx(40)
        replyMaxHeight = ProjectUtils.dpToPx(60)
        replyMinHeight = messageEditTextMinHeight
    }

    /** The player of the recorded voice message, once it is created. */
    fun voiceMessagePlayer(): VoiceAudioPlayerView? = audioPlayerView

    fun sendGifEvent() {

    }

    /**
     * Asks for confirmation before clearing recent emoji, and does nothing during recording. The
     * dialog is sized to AlertDialogUtils.getAlertSize and registered as the current dialog.
     */
    override fun onClearEmojiRecent() {
        if (VoiceManager.isRecording()) {
            return
        }
        val builder = AlertDialogUtils.getAlertDialog(context)
        builder.setMessage(context?.getString(R.string.clear_all_recent_emoji))
        builder.setPositiveButton(context?.getString(R.string.clear)?.uppercase()) { dialogInterface, i ->
            chatSmilesView?.emojiView?.clearRecentEmoji()
        }

        builder.setNegativeButton(context?.getString(R.string.cancel)?.uppercase()) { dialogInterface, i -> dialogInterface.dismiss() }
        val dialog = builder.create()
        dialog.show()
        dialog.window!!.setLayout(AlertDialogUtils.getAlertSize(), LayoutParams.WRAP_CONTENT)
        AlertDialogUtils.setCurrentDialog(dialog)
    }

    override fun onDeleteSmileClick() {
        if (VoiceManager.isRecording()) {
            return
        }
        messageInput?.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
    }

    /**
     * Main text-change handler. Text over 15000 characters is cut to its first 15000 with a toast,
     * and handling stops there. Otherwise non-empty text feeds the typing logic. For chats the
     * send/mic choice follows: hidden in GIF state with the cancel icon, requested for non-empty
     * text outside GIF, and requested in edit mode.
     */
    fun messageInputOnTextChanged(charSequence: CharSequence?) {
        if (charSequence.toString().isNullOrEmpty()) {
            messageInput!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        } else {
            messageInput!!.textSize = 18f
        }

        val mentionizeString = charSequence
        if (mentionizeString.toString().length > 15000) {
            try {
                val _mentionizeString = mentionizeString.toString().substring(0, 15000)
                setText(_mentionizeString)
                messageInput?.setSelection(mentionizeString.toString().length)
            } catch (e: Exception) {

            }

            Toast.makeText(context, context?.resources?.getString(R.string.character_limit), Toast.LENGTH_SHORT).show()
            return
        }

        if (TextUtils.isEmpty(messageInput!!.text) != true) createTypingChecker()

        if (isOutgoingSMS != true) {
            val state = chatSmilesView?.bottomBar?.bottomBarState

            if (state == BottomBarState.GIF && cancelGifStateDrawable != null) {
                sendAndVoiceButtonsVisibility(false)
                changeMicrophoneViewVisibilityIfGifState()
                VoiceManager.getVoiceView().isHidden = true
            } else if (!isEditMode) {

                if (!TextUtils.isEmpty(charSequence)) {
                    val bottomBarState = chatSmilesView?.bottomBar?.bottomBarState
                    if (bottomBarState != BottomBarState.GIF) {
                        sendAndVoiceButtonsVisibility(true)
                    } else {
                        sendAndVoiceButtonsVisibility(false)
                    }
                } else {
                    sendAndVoiceButtonsVisibility(false)
                }
            } else {
                sendAndVoiceButtonsVisibility(true)
            }
        }
        invalidate()

    }

    /**
     * Paint order is background, cancel-GIF icon, voice delete/play/pause icons, and last the
     * smile button (chats only). The cancel icon sits 3dp from the left, centred vertically in the
     * part of the sheet above the smiles panel.
     */
    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) {
            return
        }
        whiteBackground?.bounds = whiteBackgroundFrame
        whiteBackground?.draw(canvas)

        if (cancelGifStateDrawable != null) {
            val model = chatSmilesView
            val x = getDp(3)
            val y = (height - (model?.measuredHeight ?: 0)) / 2 - cancelGifStateDrawable!!.intrinsicHeight / 2

            cancelGifStateDrawable?.let {
                it.setBounds(x, y, x + it.intrinsicWidth, y + it.intrinsicHeight)
                it.draw(canvas)
            }

        }

        // The delete icon reuses the plus button's frame as its bounds.
        if (deleteVoiceFile != null) {
            deleteVoiceFile!!.bounds = plusButton!!.frame.toRect()
            deleteVoiceFile!!.draw(canvas)
        }
        if (playVoiceFile != null) {
            playVoiceFile!!.bounds = playVoiceDrawableFrame
            playVoiceFile!!.draw(canvas)
        }
        if (pauseVoiceFile != null) {
            pauseVoiceFile!!.bounds = playVoiceDrawableFrame
            pauseVoiceFile!!.draw(canvas)
        }

        if (isOutgoingSMS != true) {
            smileButton.onDraw(canvas)
        }
    }

    /**
     * Inserts the emoji image span at the caret (position 0 when there is no selection) and sets
     * the text again so spans render. The caret is then placed after the insertion, and failures
     * are only logged.
     */
    override fun onEmojiSelected(symbol: String) {
        if (VoiceManager.isRecording()) {
            return
        }
        var start = messageInput?.selectionEnd ?: 0
        if (start < 0) {
            start = 0
        }

        try {
            isTouchEmoji = true

            val newEmoji = Emoji.replaceEmoji(symbol, messageInputFontMetrics, ProjectUtils.dpToPx(25), false)
            messageInput?.let {
                it.text?.insert(start, newEmoji)
                it.setText(it.text)
            }
            messageInput?.setSelection(start + newEmoji!!.length, start + newEmoji.length)
        } catch (e: Exception) {
            Log.i("bottomSheet", e.message)
        }
    }

    override fun onGifLongPress(result: GiphyResult?) {
        delegate?.get()?.onGifLongPress(result)
    }

    /**
     * Positions children from frames computed in onMeasure. Edit and reply strips end 3dp above
     * the center container top, and record and search views start below any reply. Voice time is
     * right-aligned in the container, the wave runs from the play icon toward the time, and the
     * smiles panel sits below the container with mKeyBoardHeight (100dp more in emoji search).
     * Soft-input mode is chosen again on every layout.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // frame mirrors this view's bounds in parent coordinates; the oriented frames of the
        // children are computed against it.
        frame.size.width = (right - left).toFloat()
        frame.size.height = (bottom - top).toFloat()
        frame.origin.x = left.toFloat()
        frame.origin.y = top.toFloat()

        //SHADOW VIEW
        shadowView?.layout(0, -shadowViewHeight, right - left, 0)

        if (editMessageContainer?.visibility == VISIBLE) {
            editMessageContainer!!.layout(left, centerContainerDrawableFrame.top - editContainerHeight - replyTopBottomPadding, right, centerContainerDrawableFrame.top - getDp(3))
        }

        if (mReplyView?.visibility == VISIBLE) {
            mReplyView?.layout(left, centerContainerDrawableFrame.top - replyHeight - replyTopBottomPadding, right, centerContainerDrawableFrame.top - getDp(3))
        }

        audioPlayerView?.frame = audioPlayerViewFrame

        //MESSAGE INPUT
        val messageInputRect = messageInputRect
        messageInput?.layout(messageInputRect.left, messageInputRect.top, messageInputRect.right, messageInputRect.bottom)


        if (_recordBottomView?.visibility == VISIBLE) {
            _recordBottomView?.layout(left, replyHeight + replyTopBottomPadding, right, replyHeight + bottomSheetMinHeight + replyTopBottomPadding)
        }


        if (_bottomSearchView?.visibility == VISIBLE) {
            _bottomSearchView?.layout(left, replyHeight + replyTopBottomPadding, right, replyHeight + bottomSheetMinHeight + replyTopBottomPadding)
        }

        if (_voiceTimeText?.visibility == VISIBLE) {
            // Centred vertically in the 36dp container: y = top + (36dp − text height) / 2.
            val y = centerContainerDrawableFrame.top + (centerContainerHeight - (_voiceTimeText?.measuredHeight ?: 0)) / 2
            _voiceTimeText?.let {
                val x = centerContainerDrawableFrame.right - emotionsButtonPadding * 2 - it.measuredWidth
                val x1 = centerContainerDrawableFrame.right - emotionsButtonPadding * 2
                it.layout(x, y, x1, y + it.measuredHeight)
            }
        }
        if (_audioWaveView?.visibility == VISIBLE) {
            val x = playVoiceDrawableFrame.right + emotionsButtonPadding
            val y = centerContainerDrawableFrame.top + getDp(5)
            val x1 = centerContainerDrawableFrame.right - emotionsButtonPadding * 3 - (_voiceTimeText?.measuredWidth ?: 0)
            val y1 = centerContainerDrawableFrame.bottom - getDp(5)
            _audioWaveView?.layout(x, y, x1, y1)
        }

        if (chatSmilesView?.visibility == VISIBLE) {
            val state = chatSmilesView?.bottomBar?.bottomBarState
            if (state != BottomBarState.SEARCHEMOJI) {
                chatSmilesView?.layout(left, centerContainerDrawableFrame.bottom + containerContainerTopBottomPadding, right, centerContainerDrawableFrame.bottom + containerContainerTopBottomPadding + mKeyBoardHeight)
            } else {
                chatSmilesView?.layout(left, centerContainerDrawableFrame.bottom + containerContainerTopBottomPadding, right, centerContainerDrawableFrame.bottom + containerContainerTopBottomPadding + mKeyBoardHeight + getDp(100))
            }
        }

        val smileyButtonRect = smileyButtonRect
        smileButton.layout(smileyButtonRect)
        plusButton?.frame = plusButtonFrame
        microphoneView?.frame = microphoneViewFrame


        if (chatSmilesView?.visibility == VISIBLE && thisHeight > bottomSheetMinHeight) {
            ConversationManager.activity?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        } else {
            ConversationManager.activity?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }


    }

    /**
     * Computes the sheet height from scratch on each pass. Reply and edit heights are reset, and
     * any visible edit or reply strip pushes the container down, using the taller size when
     * isEmojy is set. The input height depends on its line count. The local total becomes input +
     * 16dp + reply + edit, plus the keyboard height (and 96dp in emoji search) when the smiles
     * panel shows; thisHeight keeps the result.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        replyHeight= 0
        replyTopBottomPadding = 0
        editContainerHeight = 0
        var bottomSheetMinHeight = this.bottomSheetMinHeight
        centerContainerDrawableFrame.top = containerContainerTopBottomPadding

        shadowView?.measure(widthMeasureSpec, shadowViewHeight)

        if (editMessageContainer != null && editMessageContainer?.visibility == View.VISIBLE) {
            replyTopBottomPadding = 6
            editContainerHeight = (if (editMessageContainer?.isEmojy == true) replyMaxHeight + getDp(6) else replyMinHeight + getDp(6))
            editMessageContainer?.measure(widthMeasureSpec, editContainerHeight)
            centerContainerDrawableFrame.top += editContainerHeight
            bottomSheetMinHeight += editContainerHeight + replyTopBottomPadding
        }

        if (mReplyView != null && mReplyView?.visibility == View.VISIBLE) {
            replyTopBottomPadding = 6
            replyHeight = (if (mReplyView!!.isEmojy) replyMaxHeight + getDp(6) else replyMinHeight + getDp(6))
            mReplyView?.measure(widthMeasureSpec, replyHeight)
            centerContainerDrawableFrame.top += replyHeight
            bottomSheetMinHeight += replyHeight + replyTopBottomPadding
        }

        if (messageInput != null && messageInput!!.visibility == this.visibility) {
            createInputTextLayout(messageInputWidth)

            // One line uses the 36dp container height, two to four lines use 16dp plus lines ×
            // single-line height, and more than five are capped at five. Example at 3 px per dp
            // with a 60 px line: 3 lines give 48 + 180 = 228 px, 7 lines give 48 + 300 = 348 px.
            if ((messageInput?.lineCount ?: 1) <= 5) {
                if ((messageInput?.lineCount ?: 1) == 1) {
                    inputHeigthForOneLine = inputTextLayout.height
                }
                messageInputHeight = (
                    if ((messageInput?.lineCount ?: 1) == 1) centerContainerHeight
                    else getDp(16) + (
                        if ((messageInput?.lineCount ?: 0) < 5) (messageInput?.lineCount ?: 0) * inputHeigthForOneLine
                        else inputHeigthForOneLine * 5
                        )
                    )
            } else {
                messageInputHeight = getDp(16) + 5 * inputHeigthForOneLine
            }

            messageInput?.measure(
                MeasureSpec.makeMeasureSpec(inputTextLayout.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(messageInputHeight, MeasureSpec.EXACTLY)
            )

            // Replaces the running total. The padding terms added above are dropped, while the
            // reply and edit heights are added back.
            bottomSheetMinHeight = messageInputHeight + getDp(16) + replyHeight + editContainerHeight
            centerContainerDrawable?.let { invalidateDrawable(it) }
        }

        // The container bottom follows the measured input height; this force-unwraps messageInput.
        centerContainerDrawableFrame.bottom = centerContainerDrawableFrame.top + messageInput!!.measuredHeight

        audioPlayerView?.setFrame(audioPlayerViewFrame)

        microphoneView?.measure()

        if (_voiceTimeText != null && _voiceTimeText?.visibility == View.VISIBLE) {
            _voiceTimeText?.measure(
                MeasureSpec.makeMeasureSpec(_voiceTimeText?.textWidthPaint ?: 0, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getDp(20), MeasureSpec.EXACTLY)
            )
        }

        // The play icon is inset twice emotionsButtonPadding from the container's left and 5dp
        // vertically. In the wave width the messageInputWidth terms cancel, leaving container
        // right − 2 × padding − time width − play icon right. Example: right 1060, padding 15,
        // time width 90 and icon right 109 give 831.
        if (_audioWaveView != null && _audioWaveView?.visibility == View.VISIBLE) {
            playVoiceDrawableFrame.left = centerContainerDrawableFrame.left + emotionsButtonPadding * 2
            playVoiceDrawableFrame.top = centerContainerDrawableFrame.top + getDp(5)
            playVoiceDrawableFrame.right = playVoiceDrawableFrame.left + emotionsButtonSize
            playVoiceDrawableFrame.bottom = centerContainerDrawableFrame.bottom - getDp(5)
            _audioWaveView?.measure(
                MeasureSpec.makeMeasureSpec(messageInputWidth - playVoiceDrawableFrame.right - (messageInputWidth - centerContainerDrawableFrame.right - emotionsButtonPadding * 2 - (_voiceTimeText?.measuredWidth ?: 0)), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getDp(20), MeasureSpec.EXACTLY)
            )
        }

        if (_recordBottomView != null && _recordBottomView?.visibility == View.VISIBLE) {
            _recordBottomView?.measure(MeasureSpec.makeMeasureSpec(deviceWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(this.bottomSheetMinHeight, MeasureSpec.EXACTLY))
        }

        if (_bottomSearchView != null && _bottomSearchView?.visibility == View.VISIBLE) {
            _bottomSearchView?.measure(MeasureSpec.makeMeasureSpec(deviceWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(this.bottomSheetMinHeight, MeasureSpec.EXACTLY))
        }

        // The panel adds the keyboard height below the input, and the panel itself is measured
        // 52dp shorter than the whole sheet.
        if (chatSmilesView != null && chatSmilesView?.visibility == View.VISIBLE) {
            bottomSheetMinHeight += mKeyBoardHeight
            if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.SEARCHEMOJI) {
                bottomSheetMinHeight += getDp(96)
            }

            chatSmilesView?.measure(widthMeasureSpec, bottomSheetMinHeight - getDp(52))
        }

        plusButton?.setFrame(plusButtonFrame)

        whiteBackgroundFrame.right = deviceWidth
        whiteBackgroundFrame.bottom = thisHeight

        thisHeight = bottomSheetMinHeight

        this.setMeasuredDimension(widthMeasureSpec, bottomSheetMinHeight)
    }

    /**
     * Does nothing while voice is busy, unless the video-call chat is visible, and leaves emoji
     * search first. SMILE opens the smiles panel, KEYBOARD opens the keyboard and refreshes panel
     * padding in landscape, and CLEAR empties the input and hides the voice view.
     */
    override fun onSmileButtonClick(tag: SmileTag) {
        if (VoiceManager.state != VoiceManagerState.none && !ScreenVideoCall.chatFragmentIsVisible) {
            return
        }

        if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.SEARCHEMOJI) {
            chatSmilesView?.bottomBar?.bottomBarState = BottomBar.BottomBarState.SMILE
            chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.SMILE)
            chatSmilesView?.bottomBar?.invalidate()
        }

        when (tag) {
            SmileTag.SMILE -> {
                emotionsButtonClick()
            }
            SmileTag.KEYBOARD -> {
                plusButton?.isHidden = false
                openKeyboardButtonClick(false)
                messageInput?.isFocusableInTouchMode = true

                if (isLandScapeMode) {
                    chatSmilesView?.setViewsBottomPadding(getBottomPadding())
                }
            }
            SmileTag.CLEAR -> {
                setUnsendedText("")
                changeSendButtonVisability(false)
                changeMicrophoneViewVisibilityIfGifState()
                VoiceManager.getVoiceView().isHidden = true
            }
            else -> {}
        }
    }

    /**
     * Inserts the smiley through highlightText, then posts cursorIsMoved so it runs after the text
     * and caret update, letting the group tag picker see the new position.
     */
    override fun onSmileItemClick(smiley: SpannableStringBuilder?) {
        if (VoiceManager.isRecording()) {
            return
        }

        val messageInput = this.messageInput

        ProjectUtils.highlightText(messageInput, smiley, null, TextView.BufferType.SPANNABLE)

        messageInput?.post(object : Runnable {
            override fun run() {
                messageInput.delegate?.get()?.cursorIsMoved()
            }
        })
    }

    /**
     * Hands the reply target to ConversationManager before sending, so the sticker can be sent as
     * a reply.
     */
    override fun onStickerClick(name: String) {
        if (VoiceManager.isRecording()) {
            return
        }

        ConversationManager.mReplyMessage = mReplyMessage
        if (checkNumberIsBlocked(conversation!!.e164number)) {
            delegate?.get()?.sendStickerMessage(name)
        }
    }

    /**
     * Touch routing goes in order. A touch on VoiceManager's view wins first. A down on the
     * cancel-GIF target (plus button frame grown 5dp each way) leaves GIF mode. Next comes the
     * painted smile button. A down on the pause icon pauses playback and swaps in the play icon,
     * with the hit point shifted 5dp right and down.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        var point = CGPoint(x = event?.x ?: 0f, y = event?.y ?: 0f)

        if (VoiceManager.checkViewTouch(point) != null) return true

        if (cancelGifStateDrawable != null && event != null && event.action == MotionEvent.ACTION_DOWN) {
            if (cancelGifStateDrawable != null) {
                cancelGifStateDrawable?.setBounds(
                    plusButton!!.frame.left - clickAreaHelper,
                    plusButton!!.frame.top - clickAreaHelper,
                    plusButton!!.frame.right + clickAreaHelper,
                    plusButton!!.frame.bottom + clickAreaHelper
                )
            }

            if (cancelGifStateDrawable!!.bounds.contains(event.x.toInt(), event.y.toInt())) {
                cancelGifStateFunctionality()
                return true
            }
        }

        if (!isOutgoingSMS) {
            if (smileButton.onTouchEvent(event)) {
                return true
            }
        }

        if (pauseVoiceFile != null && event != null && event.action == MotionEvent.ACTION_DOWN && playVoiceDrawableFrame.contains(event.x.toInt() + getDp(5), event.y.toInt() + getDp(5))) {
            BaseScreen.getRecordService().pauseMedia()
            pauseVoiceFile = null
            playVoiceFile = BitmapDrawable(resources, DrawableManager.playVoiceFileDrawable)
            invalidate()
            return true
        }

        return super.onTouchEvent(event)
    }

    /**
     * Attachment actions that leave the screen follow one pattern. They move mReplyMessage into
     * ConversationManager so the next send can reply, clear it here, dismiss the gallery dialog
     * and reset with backToFirstState.
     */
    override fun openEditGalleryActivity(bundle: Bundle) {
        ConversationManager.mReplyMessage = mReplyMessage
        mReplyMessage = null
        val screenService: IScreenService = BaseScreen.getScreenService()
        screenService.openZangiImageGalleryActivityForResult(ConversationManager.activity?.get(), null, Constants.IMAGE_EDIT_RESULT_CODE, bundle)
        dialog?.dismiss()
        backToFirstState()
    }

    override fun openFileGalleryActivity(bundle: Bundle?) {
        val conversationManager = ConversationManager
        conversationManager.mReplyMessage = mReplyMessage
        mReplyMessage = null
        BaseScreen.getScreenService().openZangiFileGalleryActivity(conversationManager.activity?.get(), DestinationType.SELECT_IMAGE_AND_VIDEO, bundle)
        dialog?.dismiss()
        backToFirstState()
    }

    /**
     * Acts only in GIF state, and not after a cancel while the keyboard is open. It shows the
     * host's GIF layout with the saved query, puts the cancel icon in the plus slot and switches
     * the input to GIF UI. Every gifsLinearLayout read also forces the layout visible.
     */
    fun openGifLayout() {
        if (chatSmilesView?.bottomBar?.bottomBarState == BottomBar.BottomBarState.GIF) {
            if (keyboardIsOpen && isGifLayoutCancled) {
                return
            }
            gifsLinearLayout.tag = 1
            delegate?.get()?.showGifLayout()
            isGifLayoutEdited = true
            setItemsParams()
            gifsLinearLayout.visibility = View.VISIBLE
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
        if (VoiceManager.isRecording()) {
            return
        }
        delegate?.get()?.showKeyPadFromBottomSheet(smileButton)
    }

    /**
     * Reads the LOCATION_PROVIDERS_ALLOWED list. If the list lacks gps, a dialog offers the
     * location settings. Otherwise, including a null list, the map picker opens for a result. The
     * reply hand-off and reset run in both cases.
     */
    override fun openLocationActivity() {
        val error_title = context.getString(R.string.GPS_text)
        var locationMode: String? = null

        locationMode = Settings.Secure.getString(ConversationManager.activity?.get()?.contentResolver,
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED)

        if (locationMode != null && !locationMode.contains("gps")) {
            val dlgAlert: AlertDialog.Builder = AlertDialogUtils.getAlertDialog(ConversationManager.activity?.get())
            dlgAlert.setTitle(R.string.GPS_title)

            dlgAlert.setMessage(error_title)

            dlgAlert.setPositiveButton(context.getString(R.string.turn_on).uppercase()) { _, _ ->
                val intent = Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ConversationManager.activity?.get()!!.startActivity(intent)
            }
            dlgAlert.setNegativeButton(context.getString(R.string.cancel).uppercase(), null)

            val alertDialog: AlertDialog = dlgAlert.create()
            alertDialog.show()
            alertDialog.window?.setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT)
            AlertDialogUtils.setCurrentDialog(alertDialog)

        } else {
            val intent = Intent(ConversationManager.activity?.get(), MapLocationPicker::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP)
            ConversationManager.activity?.get()?.startActivityForResult(intent, Constants.MAP_RESULT_CODE)
        }

        ConversationManager.mReplyMessage = mReplyMessage
        mReplyMessage = null
        dialog?.dismiss()
        backToFirstState()
    }

    override fun openNativeFiles() {
        delegate?.get()?.openNativeFiles()
        dialog?.dismiss()
        backToFirstState()
    }

    /**
     * During a video call with its chat visible, the contact picker starts as a separate activity
     * and the screen service is told about it; otherwise it is shown as a fragment.
     */
    override fun openSendContactActivity() {
        if (CallingFragmentActivity.getInstance() != null && ScreenVideoCall.fromVideo && ScreenVideoCall.chatFragmentIsVisible) {
            val localContext = context
            if (localContext != null) {
                ConversationManager.mReplyMessage = mReplyMessage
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
            ConversationManager.mReplyMessage = mReplyMessage
            mReplyMessage = null
            val intent = Intent()
            intent.putExtra(Constants.LOAD_ONLY_NOT_ZANGI_CONTACTS, MultySelectType.CONVERSTAION_CONTACTS)
            BaseScreen.getScreenService().showFragment(MultiSelectListFragment::class.java, intent, null, false)
            dialog?.dismiss()
            backToFirstState()
        }
    }

    /**
     * A null message leaves edit mode, clearing the input tag and hiding the strip. A message
     * enters edit mode: any reply strip is removed, the edit strip is shown and the text is
     * loaded, as spans plus a trailing space when it has smiles. The message's msg is
     * force-unwrapped.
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
            if (res) {
                ProjectUtils.highlightText(messageInput, spannableTxt, null, TextView.BufferType.SPANNABLE)
                messageInput?.append(" ")
            } else {
                setText(_editedMessage!!.msg!!)
            }
        }
        setItemsParams()
    }

    /**
     * Acts only for text with a non-whitespace character. It stores msg in msgId and the recipient
     * in chat of a new ZangiMessage.
     */
    fun editingMessage(recepientNumber: String, msg: String) {
        if (!msg.matches(Regex("\\s*"))) {
            _editedMessage = ZangiMessage()
            _editedMessage!!.msgId = msg
            _editedMessage!!.chat = recepientNumber
        }
    }

    /**
     * Clears the reply both here and in ConversationManager and removes an attached strip; unlike
     * deleteReplyView it neither checks nor resets isReplyViewShow.
     */
    fun removeReplyView() {
        if (mReplyMessage != null) {
            mReplyMessage = null
        }
        if (ConversationManager.mReplyMessage != null) {
            ConversationManager.mReplyMessage = null
        }
        if (mReplyView != null && mReplyView!!.parent != null) {
            removeView(mReplyView)
            mReplyView = null
        }
        setItemsParams()
    }

    /**
     * Restores a 56dp reply strip with a fixed id for an existing message, using the message text
     * as its preview.
     */
    fun addReplyViewFromWebService(message: ZangiMessage?) {
        if (message != null) {
            mReplyView = ReplyView(context, message.messageType.value, message.imageUrl)
            mReplyView!!.id = R.id.bottom_sheet_reply_view
            mReplyView!!.delegate = this
            val replyViewLayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, ProjectUtils.dpToPx(56))

            mReplyView!!.layoutParams = replyViewLayoutParams

            addView(mReplyView)
            mReplyView!!.configureView(message, message.msg ?: "")
            setItemsParams()
        }
    }

    /**
     * Also zeroes the reply id stored on the conversation.
     */
    override fun replyCancelButtonClick() {
        removeReplyView()
        if (conversation?.replyMessageId != 0L) {
            conversation?.replyMessageId = 0
        }
    }

    /**
     * The send face shows only when text exists, a host is attached and the host is not in search
     * mode; every other case shows the microphone.
     */
    fun sendAndVoiceButtonsVisibility(isTextExist: Boolean) {
        val delegate = this.delegate?.get()
        val isConvasrionInSearchMode = delegate != null && delegate.isConversationInSearchMode()
        onVisibilityChange(if (isTextExist && delegate != null && !isConvasrionInSearchMode) View.VISIBLE else View.GONE)
    }

    /**
     * Sends the GIF to the current conversation with the pending reply, then clears the reply.
     */
    override fun sendGif(gifInfo: GiphyResult?) {
        if (checkNumberIsBlocked(conversation!!.e164number)) {
            Engine.getInstance().messagingService.sendGif(gifInfo, ConversationManager.getCurrentConversation()?.conversationJid, ConversationManager.getCurrentConversation()?.isGroup, false, mReplyMessage)
            mReplyMessage = null
        }
    }

    /**
     * Sending runs on the main executor, while the sheet reset and dialog dismissal happen right
     * away on the caller rather than after the send.
     */
    override fun sendSelectedFiles() {
        if (chatGalleryView?.getSelectedItems() == null) {
            return
        }
        if (checkNumberIsBlocked(conversation!!.e164number)) {
            MainApplication.getMainExecutor().submit {
                delegate?.get()?.sendButtonClick(chatGalleryView?.getSelectedItems()!!)
                chatGalleryView?.clearSelectedItems(false)
            }
            backToFirstState()
            dialog?.dismiss()
        }
    }

    /**
     * Non-empty text made only of whitespace clears the input. An empty string into an empty input
     * is skipped, so no text-change event fires. Anything else is set with the caret at the end;
     * for example, text of spaces and newlines clears, while "hi " is kept as given.
     */
    fun setText(text: CharSequence) {
        val regexStr = "\\s"
        val pattern = Pattern.compile(regexStr)
        if (text != "" && TextUtils.isEmpty(pattern.matcher(text).replaceAll("")) == true) {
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

    /**
     * Sets text without producing a typing event; whitespace-only text clears the input.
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

    /**
     * Clears the gallery service's items when no gallery view exists.
     */
    fun updateGalleryItem() {
        if (chatGalleryView == null) {
            ZangiGalleryServiceImpl.getInstance().clearItems()
        }
    }

    /**
     * Replaces the input with the search view. It removes the GIF layout, hides the input and send
     * face, clears the smile button and container drawable, and hides the smiles panel and voice
     * view.
     */
    fun showBottomSearchView() {
        ConversationManager.activity?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        delegate?.get()?.removeGifLayout()
        isGifLayoutEdited = false
        messageInput?.visibility = View.GONE
        changeSendButtonVisability(false)
        smileButton.tag = SmileTag.NONE
        centerContainerDrawable = null
        _recordBottomView?.alpha = 1f
        bottomSearchView.show()
        chatSmilesView?.let { it.hide() }
        VoiceManager.getVoiceView().isHidden = true
    }

    fun showMenuBottomView() {
        backToFirstState()
        messageInput?.requestFocus()
    }

    /**
     * Locks the input while voice work runs; stopVoiceJob reverses it.
     */
    fun startVoiceJob() {
        messageInput?.enableInput(false)
        messageInput?.isCursorVisible = false
    }

    /**
     * Reacts to a bottom bar tab change. SMILE and STICKER restore draftText into an empty input
     * and leave GIF UI. GIF closes the group tag picker, saves the input as draft when
     * isDraftTextEmpty allows, clears it and enters GIF UI. SEARCHEMOJI marks the keyboard open,
     * drops focus and requests a layout so onMeasure adds the search height.
     */
    override fun stateClick() {
        when (chatSmilesView?.bottomBar?.bottomBarState) {
            BottomBar.BottomBarState.SMILE -> {
                chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.SMILE)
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
                if (conversation?.isGroup == true) {
                    val controller = conversation?.let { GroupMemberTagChooseViewController.map[it] }
                    controller?.closeGroupMemberPicker()
                }
                chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.GIF)
                if (messageInput?.text != null && isDraftTextEmpty) {
                    draftText = messageInput?.text.toString()
                }
                messageInput?.setText(null)
                isDraftTextEmpty = false
                changeMessageInputUi(true)
            }
            BottomBar.BottomBarState.SEARCHEMOJI -> {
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

    /**
     * Re-enables the input and sets its own text again as a plain string, which drops spans, then
     * moves the caret to the end.
     */
    fun stopVoiceJob() {
        messageInput?.enableInput(true)
        messageInput?.isEnabled = true
        messageInput?.isFocusable = true
        messageInput?.isCursorVisible = true
        messageInput?.setText(messageInput?.text?.toString())
        if (messageInput?.text?.toString()?.isEmpty() == false)
            messageInput?.setSelection(messageInput?.text?.toString()?.length ?: 0)
    }

    /**
     * Shows a photo/video chooser: index 0 opens the photo camera and 1 the video camera, each
     * refused while CallingFragmentActivity.chatScreenButtonsState is set. The chooser is shown
     * only when the activity exists and is not finishing.
     */
    override fun takePhotoVideoFunctionality() {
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
        dialog?.dismiss()
        if (ConversationManager.activity?.get() != null && !ConversationManager.activity?.get()!!.isFinishing) {
            bottomSheet.show(ConversationManager.activity?.get()!!.supportFragmentManager, "asd")
        }
    }
}
