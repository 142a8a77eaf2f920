package com.zalrebex.project.bottomPanel

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.zalrebex.project.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.project.core.ZFramework.ZButton
import com.zalrebex.project.core.gifs.CGPoint
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.getDp
import com.zalrebex.project.managers.DrawableManager
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.gifs.GifLinearLayout
import com.zalrebex.project.screens.phone.ScreenVideoCall
import com.zalrebex.project.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.project.screens.widget.PasteEditText
import com.zalrebex.project.services.IScreenService
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.SimpleTextView
import com.zalrebex.project.voice.enums.VoiceManagerState
import com.zalrebex.project.voice.managers.VoiceManager
import com.zalrebex.project.voice.ui.ConversationToolbarLeftButton
import com.zalrebex.project.voice.ui.VoiceAudioPlayerView
import java.lang.ref.WeakReference

// This file shows part 7 of 9 of the BottomSheet class. This part handles measuring the child views
// of the bottom panel and the touch, smile, sticker and gallery callbacks.
// Members used here and declared in other parts:
//   fun cancelGifStateFunctionality()
//   fun createInputTextLayout(i: Int): Boolean
//   fun emotionsButtonClick()
//   val audioPlayerViewFrame: CGRect
//   val plusButtonFrame: CGRect
//   fun openKeyboardButtonClick(z: Boolean)
//   fun backToFirstState()
//   fun changeMicrophoneViewVisibilityIfGifState()
//   fun changeSendButtonVisability(visible: Boolean)
//   fun checkNumberIsBlocked(s: String): Boolean
//   val bottomPadding: Int
//   var unsendedText: CharSequence
class BottomSheet(context: Context) : FrameLayout(context), ChatGalleryView.ChatGalleryCallback, ReplyView.ReplyViewDelegate, BottomSearchView.BottomSearchViewDelegate, SmileButtonDelegate, ChatSmilesView.ChatSmilesViewDelegate, PasteEditText.PasteEditTextDelegate {

    private var conversation: Conversation? = null
    private var isOutgoingSMS: Boolean = false
    private var isLandScapeMode: Boolean = false
    private var mKeyBoardHeight = 0
    private var thisHeight = 0
    private var deviceWidth = 0
    var messageInput: PasteEditText? = null
        private set
    private var plusButton: ConversationToolbarLeftButton? = null
    var microphoneView: ZButton? = null
    private var smileButton = SmileButton()
    private var shadowView: View? = null
    private var editMessageContainer: EditView? = null
    private var mReplyView: ReplyView? = null
    private var mReplyMessage: ZangiMessage? = null
    private var centerContainerDrawable: Drawable? = DrawableManager.getBottomSheetCenterContainerDrawable()
    private var cancelGifStateDrawable: Drawable? = null
    private var pauseVoiceFile: BitmapDrawable? = null
    private var playVoiceFile: BitmapDrawable? = null
    private lateinit var inputTextLayout: StaticLayout
    private var whiteBackgroundFrame = Rect()
    private var centerContainerDrawableFrame = Rect()
    private var playVoiceDrawableFrame: Rect = Rect()
    private var audioPlayerView: VoiceAudioPlayerView? = null
    private val clickAreaHelper = getDp(5)
    private val shadowViewHeight = getDp(3)
    private var bottomSheetMinHeight = 0
    private val centerContainerHeight: Int
    private val containerContainerTopBottomPadding: Int
    private var messageInputHeight = 0
    private var messageInputWidth = 0
    private var inputHeigthForOneLine = 0
    private val emotionsButtonPadding: Int
    private val emotionsButtonSize: Int
    private var dialog: Dialog? = null
    private var replyHeight = 0
    private var editContainerHeight = 0
    private var replyTopBottomPadding = 0
    private var replyMinHeight = 0
    private var replyMaxHeight = 0
    private var _bottomSearchView: BottomSearchView? = null

    private var _recordBottomView: RecordBottomView? = null
    private var _audioWaveView: AudioWaveView? = null
    private var _voiceTimeText: SimpleTextView? = null

    /**
     * Held weakly, so the sheet does not keep the delegate alive; calls are skipped once it is
     * collected.
     */
    private var delegate: WeakReference<BottomSheetDelegate>? = null

    private var chatSmilesView: ChatSmilesView? = null

    interface BottomSheetDelegate {
        fun sendButtonClick(files: List<ImageVideoTransferModel>)
        fun sendStickerMessage(name: String?)
        fun saveIncompleteAndDraftText()
        fun sendTextMessage()
        fun openPhotoCamera()
        fun openVideoCamera()
        fun openNativeFiles()
        fun isConversationInSearchMode(): Boolean
        fun didTyping(isTyping: Boolean)
        fun arrowUpClick()
        fun arrowDownClick()
        fun getGifLayout(): GifLinearLayout?
        fun showGifLayout()
        fun removeGifLayout()
        fun showKeyPadFromBottomSheet(view: View)
        fun hideKeyPadFromBottomSheet(view: View)
        fun sendEditedMessage()
        fun seekTo(audioWaveView: AudioWaveView?)
        fun onGifLongPress(giphy: GiphyResult)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        replyHeight= 0
        replyTopBottomPadding = 0
        editContainerHeight = 0
        // This local shadows the field and starts from it each pass, so the field itself never
        // grows; the record and search views below are measured against the field, not this total.
        var bottomSheetMinHeight = this.bottomSheetMinHeight
        centerContainerDrawableFrame.top = containerContainerTopBottomPadding

        shadowView?.measure(widthMeasureSpec, shadowViewHeight)

        // Edit and reply heights stack when both are visible, and each pushes the center container
        // down.
        if (editMessageContainer != null && editMessageContainer?.visibility == View.VISIBLE) {
            replyTopBottomPadding = 6
            editContainerHeight = (if (editMessageContainer?.isEmojy() == true) replyMaxHeight + getDp(6) else replyMinHeight + getDp(6))
            editMessageContainer?.measure(widthMeasureSpec, editContainerHeight)
            centerContainerDrawableFrame.top += editContainerHeight
            bottomSheetMinHeight += editContainerHeight + replyTopBottomPadding
        }

        if (mReplyView != null && mReplyView?.visibility == View.VISIBLE) {
            replyTopBottomPadding = 6
            replyHeight = (if (mReplyView!!.isEmojy()) replyMaxHeight + getDp(6) else replyMinHeight + getDp(6))
            mReplyView?.measure(widthMeasureSpec, replyHeight)
            centerContainerDrawableFrame.top += replyHeight
            bottomSheetMinHeight += replyHeight + replyTopBottomPadding
        }

        // Runs only when the input's visibility matches this view's own visibility, not only when
        // it is VISIBLE.
        if (messageInput != null && messageInput!!.visibility == this.visibility) {
            createInputTextLayout(messageInputWidth)

            if ((messageInput?.lineCount ?: 1) <= 5) {
                if ((messageInput?.lineCount ?: 1) == 1) {
                    // Cached only while the text is one line, so multi-line heights reuse the last
                    // one-line height measured.
                    inputHeigthForOneLine = inputTextLayout.height
                }
                // One line uses the fixed centerContainerHeight. Two to four lines use 16dp plus
                // lines times the one-line height, so with 40 px per line, 3 lines give 16dp +
                // 120. Five or more lines cap at 16dp + 5 lines.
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

            // This replaces the running total rather than adding to it, so the base height and the
            // 6 of padding from the edit or reply branch do not carry over. Example: input 100,
            // reply 50, no edit gives 100 + 16dp + 50.
            bottomSheetMinHeight = messageInputHeight + getDp(16) + replyHeight + editContainerHeight
            centerContainerDrawable?.let { invalidateDrawable(it) }
        }

        // messageInput must be non-null here; the !! throws otherwise.
        centerContainerDrawableFrame.bottom = centerContainerDrawableFrame.top + messageInput!!.measuredHeight

        audioPlayerView?.setFrame(audioPlayerViewFrame)

        microphoneView?.measure()

        // Measured before the wave view because the wave view's width reads this view's
        // measuredWidth.
        if (_voiceTimeText != null && _voiceTimeText?.visibility == View.VISIBLE) {
            _voiceTimeText?.measure(
                MeasureSpec.makeMeasureSpec(_voiceTimeText?.getTextWidthPaint() ?: 0, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getDp(20), MeasureSpec.EXACTLY)
            )
        }

        if (_audioWaveView != null && _audioWaveView?.visibility == View.VISIBLE) {
            playVoiceDrawableFrame.left = centerContainerDrawableFrame.left + emotionsButtonPadding * 2
            playVoiceDrawableFrame.top = centerContainerDrawableFrame.top + getDp(5)
            playVoiceDrawableFrame.right = playVoiceDrawableFrame.left + emotionsButtonSize
            playVoiceDrawableFrame.bottom = centerContainerDrawableFrame.bottom - getDp(5)
            // The width simplifies to centerContainerDrawableFrame.right -
            // playVoiceDrawableFrame.right + 2 * emotionsButtonPadding + voice time width, because
            // messageInputWidth cancels out.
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

        if (chatSmilesView != null && chatSmilesView?.visibility == View.VISIBLE) {
            // The smiles panel adds the keyboard height, plus 96dp more while emoji search is
            // open, and it is measured 52dp shorter than that total.
            bottomSheetMinHeight += mKeyBoardHeight
            if (chatSmilesView?.getBottomBar()?.bottomBarState == BottomBar.BottomBarState.SEARCHEMOJI) {
                bottomSheetMinHeight += getDp(96)
            }

            chatSmilesView?.measure(widthMeasureSpec, bottomSheetMinHeight - getDp(52))
        }

        plusButton?.setFrame(plusButtonFrame)

        whiteBackgroundFrame.right = deviceWidth
        // Reads thisHeight before it is updated below, so the white background uses the previous
        // pass's height.
        whiteBackgroundFrame.bottom = thisHeight

        thisHeight = bottomSheetMinHeight

        this.setMeasuredDimension(widthMeasureSpec, bottomSheetMinHeight)
    }

    override fun onSmileButtonClick(tag: SmileTag) {
        // Ignored while the voice manager is busy, unless the chat fragment is visible during a
        // video call.
        if (VoiceManager.getState() != VoiceManagerState.none && !ScreenVideoCall.chatFragmentIsVisible) {
            return
        }

        // Any tag first leaves emoji search and returns the bottom bar to the plain smile state.
        if (chatSmilesView?.getBottomBar()?.bottomBarState == BottomBar.BottomBarState.SEARCHEMOJI) {
            chatSmilesView?.getBottomBar()?.bottomBarState = BottomBar.BottomBarState.SMILE
            chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.SMILE)
            chatSmilesView?.getBottomBar()?.invalidate()
        }

        when (tag) {
            SmileTag.SMILE -> {
                emotionsButtonClick()
            }
            SmileTag.KEYBOARD -> {
                plusButton?.setHidden(false)
                openKeyboardButtonClick(false)
                messageInput?.isFocusableInTouchMode = true

                if (isLandScapeMode) {
                    chatSmilesView?.setViewsBottomPadding(bottomPadding)
                }
            }
            SmileTag.CLEAR -> {
                // Clearing the draft also hides the send button and the voice view.
                unsendedText = ""
                changeSendButtonVisability(false)
                changeMicrophoneViewVisibilityIfGifState()
                VoiceManager.getVoiceView().setHidden(true)
            }
            else -> {}
        }
    }

    override fun onSmileItemClick(smiley: SpannableStringBuilder) {
        if (VoiceManager.isRecording()) {
            return
        }

        // A local copy lets the posted runnable use the same non-null instance even if the field
        // changes later.
        val messageInput = this.messageInput

        ProjectUtils.highlightText(messageInput, smiley, null)

        // Posted so the touch handling runs after the inserted smiley has been applied.
        messageInput?.post(object : Runnable {
            override fun run() {
                messageInput.onEditTextTouch()
            }
        })
    }

    override fun onStickerClick(name: String) {
        if (VoiceManager.isRecording()) {
            return
        }

        // The reply target is handed to ConversationManager before sending so the sticker can
        // carry it.
        ConversationManager.mReplyMessage = mReplyMessage
        // conversation must be set here, or the !! throws. The sticker is sent only when the check
        // returns true.
        if (checkNumberIsBlocked(conversation!!.e164number)) {
            delegate?.get()?.sendStickerMessage(name)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        var point = CGPoint(x = event?.x ?: 0f, y = event?.y ?: 0f)

        // The voice view gets the first chance at every touch.
        if (VoiceManager.checkViewTouch(point) != null) return true

        if (cancelGifStateDrawable != null && event != null && event.action == MotionEvent.ACTION_DOWN) {
            if (cancelGifStateDrawable != null) {
                // The hit area is the plus button frame grown by clickAreaHelper on each side,
                // recomputed on every ACTION_DOWN.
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

        // Outgoing SMS has no smile button, so its touches are not offered to it.
        if (!isOutgoingSMS) {
            if (smileButton.onTouchEvent(event)) {
                return true
            }
        }

        // The touch point is shifted by 5dp before the test, which offsets the play area's hit
        // box.
        if (pauseVoiceFile != null && event != null && event.action == MotionEvent.ACTION_DOWN && playVoiceDrawableFrame.contains(event.x.toInt() + getDp(5), event.y.toInt() + getDp(5))) {
            BaseScreen.getRecordService().pauseMedia()
            // Dropping the pause drawable and creating the play drawable switches the icon back to
            // play on the next draw.
            pauseVoiceFile = null
            playVoiceFile = BitmapDrawable(resources, DrawableManager.getPlayVoiceFileDrawable())
            invalidate()
            return true
        }

        return super.onTouchEvent(event)
    }

    override fun openEditGalleryActivity(bundle: Bundle) {
        // The reply target moves to ConversationManager and is cleared here so the edited media is
        // sent as the reply only once.
        ConversationManager.mReplyMessage = mReplyMessage
        mReplyMessage = null
        val screenService: IScreenService = BaseScreen.getScreenService()
        screenService.openZangiImageGalleryActivityForResult(ConversationManager.activity?.get(), null, Constants.IMAGE_EDIT_RESULT_CODE, bundle)
        // The dialog is dismissed and the sheet reset after the gallery is launched.
        dialog?.dismiss()
        backToFirstState()
    }
}
