package com.zalrebex.project.bottomPanel

import android.animation.ObjectAnimator
import android.app.Dialog
import android.content.Context
import android.graphics.Rect
import android.os.SystemClock
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import com.zalrebex.project.R
import com.zalrebex.project.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.utils.ZangiTimer
import com.zalrebex.project.getDp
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
import java.lang.ref.WeakReference
import java.util.TimerTask

class BottomSheet : FrameLayout, ChatGalleryView.ChatGalleryCallback, ReplyView.ReplyViewDelegate, BottomSearchView.BottomSearchViewDelegate, SmileButtonDelegate, ChatSmilesView.ChatSmilesViewDelegate, PasteEditText.PasteEditTextDelegate {
    private val containerContainerTopBottomPadding: Int
    private val emotionsButtonPadding: Int
    private val emotionsButtonSize: Int
    private val TYPING_PROGRESS_WAITING: Long

    private var centerContainerDrawableFrame = Rect()
    private var bottomSheetMinHeight = 0
    private var centerContainerLeft = 0
    private var centerContainerRight = 0
    private var keyboardIsOpen = false
    private var isGifLayoutEdited = false
    private var frame: CGRect
    private lateinit var sizes: IntArray

    private var messageInput: PasteEditText? = null
    private var audioPlayerView: VoiceAudioPlayerView? = null
    private var plusButton: ConversationToolbarLeftButton? = null
    private var chatGalleryView: ChatGalleryView? = null
    private var chatSmilesView: ChatSmilesView? = null
    private var editMessageContainer: EditView? = null
    private var delegate: WeakReference<BottomSheetDelegate>? = null
    private var dialog: Dialog? = null
    internal var smileButton = SmileButton()
    private var messageInputHeight = 0
    private var messageInputWidth: Int = 0
    private var inputWidth: Int = 0
    private var thisHeight = 0
    private var deviceWidth: Int = 0
    private var isLeftHanded = false
    private var isRtl = false
    private var scaleAnimation: ObjectAnimator? = null
    private var conversation: Conversation? = null
    private var lastTyping: Long = 0



    private var newDeviceWidth = 0
    private var newDeviceHeight = 0
    private var isLandScapeMode = false
    private var mKeyBoardHeight = 0

    /**
     * A null conversation throws. When checkNumberIsBlocked returns false, nothing changes.
     */
    private fun emotionsButtonClick() {
        val number = conversation!!.e164number
        val permission = checkNumberIsBlocked(number)
        if (!permission) {
            return
        }
        val smilesView = chatSmilesView
        val bottomBarState = smilesView?.getBottomBar()?.bottomBarState
        if (bottomBarState == BottomBar.BottomBarState.GIF) {
            changeMessageInputUi(true)
        }
        keyboardIsOpen = false
        smileButton.setTag(SmileTag.KEYBOARD)
        invalidate()
        delegate?.get()?.hideKeyPadFromBottomSheet(messageInput)
        ConversationManager.getActivity()?.get()?.getWindow()?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        if (chatSmilesView == null) {
            // chatSmilesView is null inside this branch, so the new panel always starts in SMILE
            // state.
            val secondBottomBarState = chatSmilesView?.getBottomBar()?.bottomBarState ?: BottomBar.BottomBarState.SMILE
            // Created only once. Later keyboard height or width changes are not passed to this
            // instance.
            chatSmilesView = ChatSmilesView(context, mKeyBoardHeight, deviceWidth, secondBottomBarState, this)
            addView(chatSmilesView)
        }
        chatSmilesView?.setVisibility(VISIBLE)
        requestLayout()
    }

    private val audioPlayerViewFrame: CGRect
        get() {
            val frame = CGRect()
            // The extra 1dp widens the player past the center container's right edge.
            frame.size.width = centerContainerDrawableFrame.width().toFloat() + 1.getDp()
            frame.size.height = messageInputHeight.toFloat()
            frame.origin.x = centerContainerDrawableFrame.left.toFloat()
            frame.origin.y = centerContainerDrawableFrame.top.toFloat()
            return OrientationManager.getOrientedFrameLeftHand(frame, this.frame)
        }

    /**
     * Measured size is zero before the first measure pass or when messageInput is null.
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

    private val microphoneViewFrame: CGRect
        get() {
            val microphoneViewFrame = CGRect()
            microphoneViewFrame.size.width = 38f.getDp()
            microphoneViewFrame.size.height = 38f.getDp()
            // Right-aligned with a 3dp margin. At density 3 on a 1080px-wide view, 1080 - 114 - 9
            // = 957.
            microphoneViewFrame.origin.x = width - microphoneViewFrame.size.width - 3f.getDp()
            microphoneViewFrame.origin.y = (centerContainerDrawableFrame.bottom.toFloat() - emotionsButtonPadding.toFloat() - microphoneViewFrame.height) + 6.getDp()
            return OrientationManager.getOrientedFrameLeftHand(microphoneViewFrame, frame)
        }

    private val plusButtonFrame: CGRect
        get() {
            val plusButtonFrame = CGRect()
            plusButtonFrame.size.width = 38f.getDp()
            plusButtonFrame.size.height = 38f.getDp()
            plusButtonFrame.origin.x = 3f.getDp()
            // Mirrors the microphone at x = 3dp, but sits 4dp lower rather than 6dp.
            plusButtonFrame.origin.y = (centerContainerDrawableFrame.bottom.toFloat() - emotionsButtonPadding.toFloat() - plusButtonFrame.height) + 4.getDp()

            return OrientationManager.getOrientedFrameLeftHand(plusButtonFrame, frame)
        }

    /**
     * Must run before openMenuClickFunctionality, which reads the lateinit sizes. Width takes the
     * larger dimension in landscape and the smaller in portrait, e.g. [1080, 2340] gives 1080 in
     * portrait. Height is sizes[1] in both.
     */
    private fun getScreenAndViewDiffHeight() {
        sizes = ProjectUtils.getRealSize(context)
        val rotation = ConversationManager.getActivity()?.get()?.windowManager?.defaultDisplay?.rotation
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

    interface BottomSheetDelegate {
        fun seekTo(audioWaveView: AudioWaveView)
        fun showKeyPadFromBottomSheet(view: View?)
        fun hideKeyPadFromBottomSheet(view: View?)
        fun sendTextMessage()
        fun sendStickerMessage(stickerName: String)
        fun removeGifLayout()
        fun didTyping(typing: Boolean)
        fun showGifLayout()
        fun openVideoCamera()
        fun saveIncompleteAndDraftText()
        fun onGifLongPress(result: GiphyResult)
        fun sendButtonClick(messages: List<ImageVideoTransferModel>)
        fun sendEditedMessage()
        fun openNativeFiles()
        fun openPhotoCamera()
        fun arrowUpClick()
        fun arrowDownClick()
        fun getGifLayout(): GifLinearLayout?
        fun isConversationInSearchMode():Boolean
    }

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

    /**
     * Covers the whole view from the origin and, unlike the other frames, is not oriented.
     */
    private val voiceRecordFrame: CGRect
        get() {
            val rect = CGRect()
            rect.size.width = width.toFloat()
            rect.size.height = height.toFloat()
            return rect
        }

    /**
     * The edit view is created lazily. setItemsParams runs before addView. The cancel listener is
     * reassigned on every call and clears the edit through setEditedMessage(null).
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
        // When VoiceManager is in player state, trachVoiceRecord is called before editing starts.
        if (VoiceManager.state == VoiceManagerState.player) {
            VoiceManager.trachVoiceRecord()
        }
    }

    private fun onVisibilityChange(visibility: Int) {
        val isShown = visibility == View.VISIBLE
        // Cancelled first so a running animation cannot finish after the send button state is set.
        scaleAnimation?.cancel()
        if (isShown) {
            changeSendButtonVisability(true)
            return
        }
        if (!isShown) {
            changeSendButtonVisability(false)
            return
        }
        changeMicrophoneViewVisibilityIfGifState()
        VoiceManager.voiceView.isHidden = false
    }

    private fun openKeyboardButtonClick(keepInputUi: Boolean) {
        // keepInputUi true leaves a GIF-state input UI unchanged.
        if (!keepInputUi) {
            val bottomBarState = chatSmilesView?.getBottomBar()?.bottomBarState
            if (bottomBarState == BottomBar.BottomBarState.GIF) {
                changeMessageInputUi(false)
            }
        }
        smileButton.setTag(SmileTag.SMILE)
        invalidate()
        requestLayout()
        // Keep the layout panned while the smiles panel is open, otherwise let the keyboard resize it
        if (chatSmilesView?.visibility == View.VISIBLE && thisHeight > bottomSheetMinHeight) {
            ConversationManager.getActivity()?.get()?.getWindow()?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        } else {
            ConversationManager.getActivity()?.get()?.getWindow()?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
        delegate?.get()?.showKeyPadFromBottomSheet(messageInput)
        // reCreateView reads this flag to choose the input UI.
        keyboardIsOpen = true
    }

    private var typingChecker: ZangiTimer? = null

    /**
     * The dialog and gallery view are built once and reused. Blocked numbers return before
     * anything is shown, and a null conversation throws.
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
            if (ConversationManager.getActivity() != null && chatGalleryView == null) {
                chatGalleryView = ChatGalleryView(context, 250.getDp())
                chatGalleryView?.setChatGalleryListener(this)
            }
            dialog = Dialog(context, R.style.AppBottomSheetDialogTheme)
            // The narrower screen side keeps the gallery within the screen in either orientation,
            // e.g. 1080 x 250dp.
            val min = sizes[0].coerceAtMost(sizes[1])
            // Throws if no activity was available when the gallery view was first needed.
            dialog?.setContentView(chatGalleryView!!, ViewGroup.LayoutParams(min, 250.getDp()))
            val window: Window = dialog?.getWindow()!!
            val layoutParams = window.attributes
            // Assigning replaces all existing flags. ALT_FOCUSABLE_IM inverts the dialog's
            // input-method focusability.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or WindowManager.LayoutParams.FLAG_DIM_BEHIND
            layoutParams.gravity = Gravity.BOTTOM
            layoutParams.dimAmount = 0.4f
            window.attributes = layoutParams
        } else if (!dialog?.isShowing()!!) {
            chatGalleryView?.clearSelectedItems(true)
        }
        chatGalleryView?.setAnimation(false)
        chatGalleryView?.clearSelectedItems(true)
        dialog?.show()
        // Focus returns to the message input after the dialog is shown.
        messageInput?.requestFocus()
    }


    private fun reCreateView() {
        centerContainerDrawableFrame.right = deviceWidth - centerContainerRight
        // Computed before left and top are updated below, so it uses the previous
        // centerContainerDrawableFrame.left. It reduces to right - 35dp - emotionsButtonPadding -
        // left - padding, e.g. right 1020, 35dp = 105, padding 12, left 120, dimen 24 gives 759.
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
        // Must follow the frame updates above, since plusButtonFrame reads
        // centerContainerDrawableFrame.
        plusButton?.setFrame(plusButtonFrame)
        // GIF input UI is used when the keyboard is open over an edited GIF layout, or when the
        // keyboard is closed and the smiles panel is in GIF state.
        if (keyboardIsOpen && isGifLayoutEdited) {
            changeMessageInputUi(true)
        } else if (keyboardIsOpen) {
            changeMessageInputUi(false)
        } else {
            val bottomBar = chatSmilesView?.getBottomBar()
            val bottomBarState = bottomBar?.bottomBarState
            if (bottomBarState == BottomBar.BottomBarState.GIF) {
                changeMessageInputUi(true)
            } else {
                changeMessageInputUi(false)
            }
        }
    }

    private fun sendTyping(){
        val bottomBar = chatSmilesView?.getBottomBar()
        val bottomBarState = bottomBar?.bottomBarState
        // No typing events are sent while the smiles panel is in GIF state.
        if (bottomBarState == BottomBar.BottomBarState.GIF){
            return
        }
        invalidateTypingChecker()
        typingChecker = ZangiTimer("Typing Checker timer")
        // Debounce: each call cancels the pending checker, so didTextChangePause runs only after
        // TYPING_PROGRESS_WAITING ms with no further call.
        val tTask: TimerTask = object : TimerTask() {
            override fun run() {
                invalidateTypingChecker()
                didTextChangePause()
            }
        }
        typingChecker?.schedule(tTask, TYPING_PROGRESS_WAITING)
        // didTyping(true) is sent on every call, not just the first, while SHOW_TYPING is on
        // (default true).
        if (BaseScreen.getStorageService().getBooleanSetting("SHOW_TYPING", true)) {
            delegate?.get()?.didTyping(true)
        }
        // elapsedRealtime is monotonic, so wall-clock changes do not affect typing intervals.
        lastTyping = SystemClock.elapsedRealtime()
    }

}
