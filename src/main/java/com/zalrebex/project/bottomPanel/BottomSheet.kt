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

class BottomSheet : FrameLayout, ChatGalleryView.ChatGalleryCallback, ReplyView.ReplyViewDelegate,
    BottomSearchView.BottomSearchViewDelegate, SmileButtonDelegate, ChatSmilesView.ChatSmilesViewDelegate, PasteEditText.PasteEditTextDelegate {

    private lateinit var sizes:IntArray
    private var isLeftHanded: Boolean = false
    private var isRtl: Boolean = false
    private var isOutgoingSMS: Boolean = false
    private var _editedMessage: ZangiMessage? = null
    private var conversation: Conversation? = null

    private var typingChecker: ZangiTimer? = null
    private var lastTyping: Long = 0
    private var conversationScreen: ConversationScreen? = null

    private var dialog: Dialog? = null

    private var messageInputTextInVoiceMode: String? = null
    private var recordState: ChatSensor.RECORD_STATE? = ChatSensor.RECORD_STATE.NONE
    private var draftText: String
    private var deviceWidth: Int = 0
    private var newDeviceWidth: Int = 0
    private var newDeviceHeight: Int = 0
    private var replyHeight: Int = 0
    private var replyTopBottomPadding: Int = 0
    private var centerContainerRight: Int = 0
    private var messageInputHeight: Int = 0
    private var isLandScapeMode: Boolean = false
    private var actionBarHeight: Int = 0
    /**
     * Used as the lower bound when validating the keyboard height: three times this value.
     */
    private var bottomSheetMinHeight: Int = context.resources.getDimensionPixelOffset(R.dimen.bottom_sheet_minimum_height)
    private var inputWidth: Int = 0
    private var messageInputWidth: Int = 0
    private var inputWidthRtlGif: Int = 0
    private var scaleAnimation: ObjectAnimator? = null
    private var keyboardIsOpen: Boolean = false
    private var mKeyBoardHeight: Int = 0
    private var thisHeight: Int = 0
    private var currentPosition: Int = 0
    private var isReplyViewShow: Boolean = false
    private var editContainerHeight: Int = 0
    private var editMessageContainer: EditView? = null
    private var _bottomSearchView: BottomSearchView? = null

    private var messageInput: PasteEditText? = null
    private var microphoneView: ZButton? = null
    private var sendButton: ImageView? = null
    private var _recordBottomView: RecordBottomView? = null
    private var mFantasticGroup: VoiceRecordView? = null
    private var plusButton: ConversationToolbarLeftButton? = null
    private var shadowView: View? = null
    private var chatSmilesView: ChatSmilesView? = null
    internal var smileButton: SmileButton = SmileButton()
    private var chatGalleryView: ChatGalleryView? = null
    private var centerContainerDrawable: Drawable? = DrawableManager.getBottomSheetCenterContainerDrawable()
    private val whiteBackground: Drawable? = ContextCompat.getDrawable(context, R.drawable.bottom_sheet_background)
    private var centerContainerDrawableFrame: Rect = Rect()
    private var whiteBackgroundFrame: Rect = Rect()
    private var audioPlayerView: VoiceAudioPlayerView? = null
    private var playVoiceFile: BitmapDrawable? = null
    private var pauseVoiceFile: BitmapDrawable? = null
    private var deleteVoiceFile: BitmapDrawable? = null
    private var playVoiceDrawableFrame: Rect = Rect()
    private var _voiceTimeText: SimpleTextView? = null

    var _audioWaveView: AudioWaveView? = null
    /**
     * An extra 5dp margin around touch targets.
     */
    private val clickAreaHelper = getDp(5)

    private var mReplyView: ReplyView? = null
    private var mReplyMessage: ZangiMessage? = null

    private var isTouchEmoji: Boolean = false
    private var deletedEmojiCount: Int = 0
    private var mSmileLength: Int = 0

    // Constants and Size
    private val centerContainerHeight = getDp(36)
    private val shadowViewHeight = getDp(3)
    private val containerContainerTopBottomPadding = getDp(8)
    private val menuContainerDrawableTopBottomPadding = getDp(6)
    private val menuContainerDrawableLeftRightPadding = getDp(14)
    private val emotionsButtonPadding = ProjectUtils.dpToPx(5)
    private val messageInputPadding = context?.resources?.getDimension(R.dimen.bottom_sheet_message_input_padding)?.toInt() ?: 0
    private val MSG_ID = "withoutMsgId"
    /**
     * Holds -1 until the one-line input height is measured in the constructor.
     */
    private var inputHeigthForOneLine = -1
    private var centerContainerLeft = context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_left_margin)
    private var fantasticGroupAndSendButtonSize = getDp(26)
    private var fantasticAndSendPadding = getDp(11)
    private val emotionsButtonSize = ProjectUtils.dpToPx(24)
    internal var messageInputHintForGif = context?.resources?.getString(R.string.conversation_hint_text_for_gifs)
    private var messageInputHint = context?.resources?.getString(R.string.conversation_hint_text)
    private var isDraftTextEmpty = true
    private var frame = CGRect()
    private var isSendTyping = true
    private val TYPING_SEND_TIME = 4000L
    /**
     * This is 200 ms longer than TYPING_SEND_TIME.
     */
    private val TYPING_PROGRESS_WAITING = 4200L
    internal var fireAfterChange = true
    internal var messageInputTextForGifs = ""
    private var replyMinHeight = context.resources?.getDimension(R.dimen.reply_view_height)?.toInt() ?: 0
    private var replyMaxHeight = context.resources?.getDimension(R.dimen.reply_view_height_for_smile)?.toInt() ?: 0

    // GIF
    private var isGifLayoutEdited = false
    internal var _gifsLinearLayout: GifLinearLayout? = null
    private var cancelGifStateDrawable: Drawable? = null
    private var isGifLayoutCancled = false
    private var inputTextLayout: StaticLayout? = null

    private var isVoiceEnable = true

    internal var mTimer: CountDownTimer? = null

    internal lateinit var messageInputFontMetrics: Paint.FontMetricsInt
    private var lastText: String

    interface BottomSheetDelegate {

        fun isConversationInSearchMode(): Boolean

        fun hideKeyPadFromBottomSheet(_chatSmilesView: View?)

        fun showKeyPadFromBottomSheet(_chatSmilesView: View?)

        fun openVideoCamera()

        fun openNativeFiles()

        fun openPhotoCamera()

        fun sendButtonClick(selectItemsList: List<ImageVideoTransferModel>)

        fun sendStickerMessage(sticker: String)

        fun sendTextMessage()

        fun sendEditedMessage()

        fun removeGifLayout()

        fun getGifLayout(): GifLinearLayout?

        fun showGifLayout()

        fun arrowUpClick()

        fun arrowDownClick()

        fun seekTo(mAudioWaveView: AudioWaveView)

        fun onGifLongPress(result: GiphyResult)

        fun didTyping(data: Boolean)

        fun saveIncompleteAndDraftText()
    }

    var delegate: WeakReference<BottomSheetDelegate>? = null

    internal var pastedText: String? = null

    constructor(_context: Context, isLeftHanded: Boolean, isOutgoingSMS: Boolean, keyBoardHeight: Int, conversation: Conversation?) : super(_context) {
        // draftText has no initializer, so the constructor must assign it before anything reads
        // it. The same applies to lastText at the end.
        draftText = ""
        // A FrameLayout skips onDraw by default, and this view paints its own drawables.
        this.setWillNotDraw(false)
        this.sizes = ProjectUtils.getRealSize(context)
        this.isLeftHanded = isLeftHanded
        this.isRtl=OrientationManager.isRtl()
        this.isOutgoingSMS=isOutgoingSMS

        // The value passed in is stored first. The checks below may overwrite it, and a zero
        // height always falls back to 280dp.
        setMKeyBoardHeight(keyBoardHeight)

        if (keyBoardHeight != 0) {
            // A stored keyboard height is kept only if it lies strictly between three bottom-sheet
            // minimum heights and two thirds of the longer screen side; otherwise 280dp is used.
            // For example, on a 1080x2340 screen a height of 1560 or more is replaced.
            if (keyBoardHeight >= Math.max(sizes[0], sizes[1]) / 1.5 || keyBoardHeight <= this.bottomSheetMinHeight * 3) {
                setMKeyBoardHeight(getDp(280))
            }
        } else {
            setMKeyBoardHeight(getDp(280))
        }

        this.conversation=conversation

        // Held weakly so the smile button does not keep this view alive. delegate is also weak, so
        // every use goes through get() and tolerates null.
        smileButton.setDelegate(WeakReference(this))
        smileButton.setTag(SmileTag.SMILE)

        val activity = ConversationManager.getActivity()?.get()
        activity?.let {
            it.getWindowManager()?.getDefaultDisplay()?.getRotation()
        }

        deviceWidth = sizes[0]

        getScreenAndViewDiffHeight()
        val tv = TypedValue()
        // If the theme does not define actionBarSize, resolveAttribute returns false and
        // actionBarHeight stays 0.
        if (context.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
        }

        // Only the right-handed LTR layout puts the left margin on the left. Left-handed and RTL
        // layouts mirror the frame, so the two margins swap sides.
        if (!this.isLeftHanded && !isRtl) {
            centerContainerDrawableFrame.left = centerContainerLeft
            centerContainerDrawableFrame.top = containerContainerTopBottomPadding
            centerContainerDrawableFrame.right = deviceWidth - this.centerContainerRight
        } else {
            centerContainerDrawableFrame.top = containerContainerTopBottomPadding
            centerContainerDrawableFrame.left = this.centerContainerRight
            centerContainerDrawableFrame.right = deviceWidth - this.centerContainerLeft
        }
        // This reduces to the center frame width minus 35dp, the emotions button padding and the
        // padding dimension. For example, with left 40, right 1080, 35dp = 105, padding 15 and 24,
        // it gives 1080 - 105 - 40 - 15 - 24 = 896.
        inputWidth = deviceWidth - this.emotionsButtonPadding - this.centerContainerDrawableFrame.left - (this.context?.resources?.getDimension(R.dimen.padding)?.toInt() ?: 0) - (deviceWidth - (centerContainerDrawableFrame.right - ProjectUtils.dpToPx(35)))
        messageInputWidth=inputWidth

        this.createShadowView()
        this.createPlusButton()
        // The plus button is hidden for outgoing SMS conversations. Cancelling GIF state later
        // always shows it again.
        plusButton?.setHidden(isOutgoingSMS)
        this.createAudioPlayerView()
        this.createMessageInput()
        // This has to run after createMessageInput so the measurement uses the real input. It
        // stays -1 when no height can be computed.
        inputHeigthForOneLine=getMessageInputSingleLineHeight(messageInputWidth)?.toInt()?:-1
        this.createSendButton()
        this.createTimer()
        // The font metrics are read from messageInput, so this must follow createMessageInput, or
        // the non-null assertion throws.
        messageInputFontMetrics = messageInput!!.getPaint().getFontMetricsInt()
        lastText = ""
    }

    /**
     * The delegate and search check compares with false, so a missing delegate gives false. A
     * missing chatSmilesView does not block tagging, because null is never equal to GIF.
     */
    internal fun canTagGroup():Boolean{
        return conversation?.isGroup() == true &&
                delegate?.get()?.isConversationInSearchMode() == false &&
                this.chatSmilesView?.getBottomBar()?.bottomBarState != BottomBar.BottomBarState.GIF
    }

    /**
     * Returns the sheet from GIF search to plain text input. It removes the GIF layout through the
     * delegate, empties the input, switches the bottom bar back to SMILE, shows the plus button
     * again and redraws.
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
        this.chatSmilesView?.getBottomBar()?.setBottomBarState(BottomBar.BottomBarState.SMILE)
        plusButton?.setHidden(false)
        backToFirstState()
        invalidate()
    }

    /**
     * Only RTL rotates the microphone 180 degrees. In LTR this method does nothing.
     */
    private fun changeSendButtonImage(){
        if(isRtl){
            microphoneView?.setRotation(180f)
        }
    }

    private fun createAudioPlayerView() {
        audioPlayerView = VoiceAudioPlayerView(context)
        this.audioPlayerView?.setHidden(false)
        this.audioPlayerView!!.setPadding(ProjectUtils.dpToPx(1), ProjectUtils.dpToPx(1), ProjectUtils.dpToPx(1), ProjectUtils.dpToPx(1))
        this.addView(audioPlayerView)
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun createAudioWaveView() {
        // Voice recording is switched on in ConversationManager before the wave view exists.
        ConversationManager.setVoiceRecordingEnabled(true)
        _audioWaveView = AudioWaveView(context)
        _audioWaveView?.setId(R.id.visualizer_audio_wave_view)
        _audioWaveView?.setBackgroundColor(ContextCompat.getColor(context, (R.color.conversation_edit_text_input_background_color)))
        _audioWaveView?.setChunkHeight(getDp(20))
        _audioWaveView?.setChunkWidth(getDp(2))
        _audioWaveView?.setMinWaveheight(getDp(2f).toFloat())
        _audioWaveView?.setChunkSpacing(getDp(1))
        _audioWaveView?.setOnProgressListener(object : OnProgressListener {
            override fun onStartTracking(progress: Float) {
            }

            // Seeking happens only when the user releases the wave. Progress changes while
            // dragging are ignored.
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

}
