package com.zalrebex.project.bottomPanel

import android.app.Dialog
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView

import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.call.CallHelper
import com.zalrebex.project.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.project.core.ZFramework.ZButton
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.ZangiTimer
import com.zalrebex.project.managers.DrawableManager
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.gifs.GifLinearLayout
import com.zalrebex.project.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.project.screens.widget.PasteEditText
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.voice.enums.VoiceManagerState
import com.zalrebex.project.voice.managers.VoiceManager
import com.zalrebex.project.voice.ui.ConversationToolbarLeftButton
import com.zalrebex.project.voice.ui.VoiceAudioPlayerView
import com.zalrebex.project.voice.ui.VoiceRecordView

import java.lang.ref.WeakReference

/**
 * Conversation input bar. It swaps between text, GIF, search, recording and smiles states and
 * forwards user actions to a BottomSheetDelegate.
 */
class BottomSheet : FrameLayout, ChatGalleryView.ChatGalleryCallback, PasteEditText.PasteEditTextDelegate, ChatSmilesView.ChatSmilesViewDelegate, BottomSearchView.BottomSearchViewDelegate, ReplyView.ReplyViewDelegate, SmileButtonDelegate {

    private var conversation: Conversation? = null
    private var messageInput: PasteEditText? = null
    var isOutgoingSMS: Boolean = false
        set
    var smileButton: SmileButton = SmileButton()

    private var isRtl = false
    private var isLeftHanded = false
    private var microphoneView: ZButton? = null
    private var centerContainerDrawable: Drawable? = DrawableManager.bottomSheetCenterContainerDrawable
    private var centerContainerDrawableFrame = Rect()
    private val emotionsButtonPadding: Int
    private var deviceWidth: Int = 0
    /**
     * Held weakly so the sheet does not keep its delegate alive. Once the delegate is collected,
     * delegate calls are silently dropped.
     */
    private var delegate: WeakReference<BottomSheetDelegate>? = null
    private var messageInputHint: String? = null
    private var messageInputHintForGif: String? = null
    private var messageInputWidth: Int = 0
    private var inputWidth: Int = 0
    private var centerContainerLeft: Int = 0
    private var centerContainerRight: Int = 0
    private val containerContainerTopBottomPadding: Int
    private var fantasticAndSendPadding: Int = 0
    private var isGifLayoutEdited: Boolean = false
    private var inputWidthRtlGif: Int = 0
    private var keyboardIsOpen: Boolean = false
    private var plusButton: ConversationToolbarLeftButton? = null

    private var chatGalleryView: ChatGalleryView? = null

    private var chatSmilesView: ChatSmilesView? = null

    private var _bottomSearchView: BottomSearchView? = null

    private var mFantasticGroup: VoiceRecordView? = null

    private var newDeviceWidth: Int = 0

    private var draftText: String = ""

    private var _audioWaveView: AudioWaveView? = null
    var audioPlayerView: VoiceAudioPlayerView? = null

    private val TYPING_SEND_TIME: Long
    private var lastTyping: Long = 0
    private var typingChecker: ZangiTimer? = null

    private var _recordBottomView: RecordBottomView? = null
    private var cancelGifStateDrawable: Drawable? = null

    private var isReplyViewShow = false
    private var mReplyView: ReplyView? = null
    private var mReplyMessage: ZangiMessage? = null
    private var dialog: Dialog? = null

    override fun cursorIsMoved() {
        if (!canTagGroup()) {
            return
        }
        // Controllers are looked up per conversation. If none is registered for this conversation,
        // the cursor move is ignored.
        val viewController = GroupMemberTagChooseViewController.map[conversation]
        if (viewController != null) {
            viewController.cursorIsMoved()
        }
    }

    private fun setItemsParams() {
        NotificationCenter.postNotificationName(NotificationCenter.NotificationType.STICKER_ITEM_PARAMS_CHANGED, null)
    }

    override fun arrowDownClick() {
        delegate?.get()?.arrowDownClick()
    }

    override fun arrowUpClick() {
        delegate?.get()?.arrowUpClick()
    }

    override fun backFromSearch() {
        // Leaving search is ignored while a voice message is being recorded.
        if (VoiceManager.isRecording()) return
        backToFirstState()
    }

    fun backToFirstState() {
        ConversationManager.activity?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        chatSmilesView?.bottomBar?.setBottomBarState(BottomBar.BottomBarState.SMILE)
        chatSmilesView?.updateViewsVisibility(BottomBar.BottomBarState.SMILE)

            delegate?.get()?.removeGifLayout()
            isGifLayoutEdited = false

            val stringBuilder = SpannableStringBuilder()

            // With no unsent text, the saved draft is restored instead. An empty draft leaves
            // unsendedText as it was.
            if (null == unsendedText || unsendedText?.length == 0) {
                if (draftText.length > 0) {
                    unsendedText = draftText
                }
            }

            var result: Boolean = false

            // If emojis are parsed, the spannable result is shown highlighted. Otherwise the raw
            // text is set.
            result = SmileGetterItem.parseEmojisResult(unsendedText.toString(), stringBuilder, this.resources)

            if (result) {
                ProjectUtils.highlightText(messageInput, stringBuilder, null, TextView.BufferType.SPANNABLE)
            } else {
                // A missing input field fails here with NullPointerException instead of being
                // skipped.
                if (messageInput == null) {
                    throw NullPointerException()
                }
                messageInput?.setText(unsendedText)
            }
            messageInput?.hint = messageInputHint
            messageInput?.isCursorVisible = true
            // Mirrored layouts swap the container edges. For example, deviceWidth 1080,
            // centerContainerLeft 100 and centerContainerRight 200 give left 200 and right 980.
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

            // In SMS mode the send and voice buttons are left untouched. Otherwise empty text
            // shows the voice button and any text shows send.
            if (!isOutgoingSMS) {
                if (messageInput?.text.isNullOrEmpty()) {
                    VoiceManager.voiceView.setHidden(false)
                    changeSendButtonVisability(false)
                    changeMicrophoneViewVisibilityIfGifState()
                } else {
                    changeSendButtonVisability(true)
                    VoiceManager.voiceView.setHidden(true)
                }
            }

            if (messageInput != null) {
                messageInput!!.isEnabled = true
            }
            smileButton.setTag(SmileTag.SMILE)

            centerContainerDrawable = DrawableManager.bottomSheetCenterContainerDrawable
            if (plusButton != null) {
                plusButton!!.setHidden(false)
            }

            cancelGifStateDrawable = null
    }

    fun changeConfiguration() {
        getScreenAndViewDiffHeight()
        // Views are rebuilt only when the width differs from the stored one. An unchanged width
        // keeps the current views.
        if (newDeviceWidth != deviceWidth) {
            deviceWidth = newDeviceWidth
            reCreateView()
            if (chatSmilesView != null) {
                chatSmilesView?.recreateView(deviceWidth)
            }
        }
    }

    fun changeMessageInputUi(isGifState: Boolean) {
        messageInputWidth = inputWidth
            if (isGifState) {
                // Entering GIF state discards any typed text.
                messageInput?.text = null
                messageInput?.hint = messageInputHintForGif
                if (isRtl || isLeftHanded) {
                    centerContainerDrawableFrame.left = fantasticAndSendPadding
                    var left = centerContainerDrawableFrame.left
                    // Computed once and reused while non-zero. For example, deviceWidth 1080,
                    // emotionsButtonPadding 120, left 100, padding 16, frame right 900 and 35dp =
                    // 105px give 960 - 116 - 285 = 559.
                    if (inputWidthRtlGif == 0) {
                        inputWidthRtlGif =
                            (deviceWidth - emotionsButtonPadding) - (left + (context?.resources?.getDimension(R.dimen.padding)?.toInt() ?: 0)) - (deviceWidth - (centerContainerDrawableFrame.right - ProjectUtils.dpToPx(35)))
                    }
                    messageInputWidth = inputWidthRtlGif
                } else {
                    centerContainerDrawableFrame.right = deviceWidth - fantasticAndSendPadding
                }
                changeMicrophoneViewVisibilityIfGifState()
                VoiceManager.voiceView.setHidden(true)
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
                // The hint stays blank while the record view is shown.
                messageInput?.hint = if (_recordBottomView != null && _recordBottomView!!.visibility == View.VISIBLE) "" else messageInputHint
                cancelGifStateDrawable = null
                // With the keyboard open the button offers SMILE. With it closed, any tag other
                // than SMILE becomes KEYBOARD.
                if (keyboardIsOpen) {
                    smileButton.setTag(SmileTag.SMILE)
                } else {
                    if (smileButton.getTag() != SmileTag.SMILE) {
                        smileButton.setTag(SmileTag.KEYBOARD)
                    }
                }
                if (!isOutgoingSMS) {
                    if (!TextUtils.isEmpty(messageInput?.text)) {
                        changeSendButtonVisability(true)
                        VoiceManager.voiceView.setHidden(true)
                    } else {
                        changeSendButtonVisability(false)
                        VoiceManager.voiceView.setHidden(false)
                    }
                }

            }
        // Applied after either branch: a visible record view wins over the state set above and
        // also drops the container drawable. A visible wave view only clears the tag.
        if (_recordBottomView != null && _recordBottomView!!.visibility == View.VISIBLE) {
            smileButton.setTag(SmileTag.NONE)
            centerContainerDrawable = null
        } else if (_audioWaveView != null && _audioWaveView!!.visibility == View.VISIBLE) {
            smileButton.setTag(SmileTag.NONE)
        }
    }

    fun changeMicrophoneViewVisibilityIfGifState() {
        if (chatSmilesView?.bottomBar?.getBottomBarState() != BottomBar.BottomBarState.GIF) {
            microphoneView?.visibility = View.VISIBLE
        } else {
            microphoneView?.visibility = View.GONE
        }
    }

    /**
     * In SMS mode the argument is ignored and voice touch is only disabled.
     */
    fun changeSendButtonVisability(visibility: Boolean) {
            if (isOutgoingSMS) {
                if (VoiceManager.state == VoiceManagerState.none) {
                    // Touch is switched only while VoiceManager is idle, so a recording or
                    // playback in progress is not affected.
                    VoiceManager.disableTouch()
                }
            } else {
                if (visibility) {
                    if (isRtl) {
                        // Mirrors the send icon for right-to-left layouts. The other branch resets
                        // rotation to 0.
                        microphoneView?.rotation = 180.0f
                    }
                    // Throws if the microphone view has not been created.
                    microphoneView!!.setImage(R.drawable.ic_send_blue)
                    if (VoiceManager.state == VoiceManagerState.none) {
                        VoiceManager.disableTouch()
                    }
                } else {
                    microphoneView?.rotation = 0f
                    var isColr: Boolean = false
                    // The opaque mic icon is used only with no active AV session and no GSM call.
                    // Otherwise the transparent icon is shown.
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
     * Returns false only when the number is in the block list, after showing the blocked-contact
     * alert. Null or one-character numbers return true without a lookup.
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

    fun configureFantasticGroup() {
        // Created at most once, and never for outgoing SMS.
        if (!isOutgoingSMS) {
            if (mFantasticGroup == null) {
                changeSendButtonVisability(false)
                createFantasticGroup()
            }
        }
    }

    fun correctMessageInput() {
            // Saves the current text so backToFirstState can restore it later.
            unsendedText = messageInput?.getText() ?: ""
            messageInput?.hint = messageInputHint
            messageInput?.isCursorVisible = true
    }

    fun deleteAll() {
        // The player is stopped before the views are dropped, but only while VoiceManager is in
        // player state.
        if (VoiceManager.state == VoiceManagerState.player && audioPlayerView != null) {
            audioPlayerView?.stopPlayer()
        }
        mReplyView = null
        chatSmilesView = null
        chatGalleryView = null
        removeAllViews()
    }

    override fun deleteClick() {
        // Sends a DEL key-down, so deletion acts like backspace at the cursor or selection.
        messageInput?.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
    }

    fun deleteReplyView() {
        // Does nothing unless a reply view is shown.
        if (!isReplyViewShow) return
        if (mReplyMessage != null) mReplyMessage = null
        if (mReplyView?.parent != null) removeView(mReplyView)
        mReplyView = null
        isReplyViewShow = false
        // Posts STICKER_ITEM_PARAMS_CHANGED after the reply view is removed.
        setItemsParams()
    }

    fun didTextChangePause() {
        // send typing message event
        invalidateTypingChecker()
        // A typing event is sent only when the last keystroke was within TYPING_SEND_TIME,
        // SHOW_TYPING is on (default true), no checker is pending and the input is not empty.
        if ((SystemClock.elapsedRealtime() - lastTyping) < TYPING_SEND_TIME) {
            val isEnabled = BaseScreen.storageService.getBooleanSetting("SHOW_TYPING", true)
            if (isEnabled && typingChecker == null && !TextUtils.isEmpty(messageInput!!.text)) {
                sendTyping()
            }
        }

    }

    interface BottomSheetDelegate {
        fun didTyping(typing: Boolean)
        fun sendTextMessage()
        fun sendEditedMessage()
        fun arrowUpClick()
        fun arrowDownClick()
        fun showKeyPadFromBottomSheet(messageInput: View)
        fun hideKeyPadFromBottomSheet(messageInput : View)
        fun saveIncompleteAndDraftText()
        fun openPhotoCamera()
        fun openVideoCamera()
        fun sendButtonClick(selectedList: List<ImageVideoTransferModel>)
        fun sendStickerMessage(smileCode: String)
        fun seekTo(waveView: AudioWaveView)
        fun removeGifLayout()
        fun showGifLayout()
        fun onGifLongPress(model: GiphyResult)
        val gifLayout: GifLinearLayout?
        fun isConversationInSearchMode(): Boolean
        fun openNativeFiles()
    }


    

    /**
     * Created on first access. The !! relies on createAudioWaveView assigning _audioWaveView.
     */
    fun getAudioWaveView(): AudioWaveView {
        if (_audioWaveView == null) {
            createAudioWaveView()
        }
        return _audioWaveView!!
    }
}
