package com.zalrebex.project.bottomPanel

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.bottomPanel.BottomBar.BottomBarState
import com.zalrebex.project.getDp
import com.zalrebex.project.core.FileWorker.ImageVideoTransferModel
import com.zalrebex.project.core.ZFramework.ZButton
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.emojies.Emoji
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.gifs.GifLinearLayout
import com.zalrebex.project.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.project.screens.widget.PasteEditText
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.SimpleTextView
import com.zalrebex.project.voice.managers.VoiceManager
import com.zalrebex.project.voice.ui.ConversationToolbarLeftButton
import com.zalrebex.project.voice.ui.VoiceAudioPlayerView
import java.lang.ref.WeakReference

// Bottom input panel holding the message input, emoji and GIF views, voice recording views and reply views.
class BottomSheet : FrameLayout, ChatGalleryView.ChatGalleryCallback, ReplyView.ReplyViewDelegate, BottomSearchView.BottomSearchViewDelegate, SmileButtonDelegate, ChatSmilesView.ChatSmilesViewDelegate, PasteEditText.PasteEditTextDelegate {

    private val whiteBackground = ContextCompat.getDrawable(context, R.drawable.bottom_sheet_background)
    private var whiteBackgroundFrame = Rect()

    private var messageInput: PasteEditText? = null
    private var chatSmilesView: ChatSmilesView? = null
    private val smileButton: SmileButton = SmileButton()


    private var mKeyBoardHeight = 0

    private var centerContainerDrawableFrame: Rect = Rect()
    private val centerContainerHeight: Int
    private val containerContainerTopBottomPadding: Int


    private var isTouchEmoji: Boolean = false


    private var _bottomSearchView: BottomSearchView? = null
    private var isOutgoingSMS: Boolean = false

    private val shadowViewHeight = getDp(3)
    private var shadowView: View? = null

    private var thisHeight = 0
    private var bottomSheetMinHeight: Int = 0
    private var replyTopBottomPadding: Int = 0
    private val emotionsButtonPadding: Int
    private var playVoiceFile: BitmapDrawable? = null
    private var pauseVoiceFile: BitmapDrawable? = null
    private var deleteVoiceFile: BitmapDrawable? = null
    private var playVoiceDrawableFrame: Rect = Rect()
    private var microphoneView: ZButton? = null
    private var audioPlayerView: VoiceAudioPlayerView? = null
    private var frame: CGRect

    private var _audioWaveView: AudioWaveView? = null
    private var _voiceTimeText: SimpleTextView? = null
    private var editContainerHeight = 0
    private var replyHeight = 0
    private var editMessageContainer: EditView? = null
    private var plusButton: com.zalrebex.project.voice.ui.ConversationToolbarLeftButton? = null
    private var _recordBottomView: RecordBottomView? = null
    private var delegate: WeakReference<BottomSheetDelegate>? = null
    private var mReplyView: ReplyView? = null
    private var cancelGifStateDrawable: Drawable? = null


    lateinit var messageInputFontMetrics: Paint.FontMetricsInt


    interface BottomSheetDelegate {
        fun arrowUpClick()
        fun arrowDownClick()
        fun sendButtonClick(modelList: MutableList<ImageVideoTransferModel?>)
        fun sendTextMessage()
        fun isConversationInSearchMode(): Boolean
        fun sendStickerMessage(path: String)
        fun didTyping(typing: Boolean)
        fun saveIncompleteAndDraftText()
        fun seekTo(waveView: AudioWaveView)
        fun openNativeFiles()
        fun openPhotoCamera()
        fun openVideoCamera()
        fun sendEditedMessage()
        fun showGifLayout()
        fun removeGifLayout()
        fun getGifLayout(): GifLinearLayout?
        fun onGifLongPress(result: GiphyResult?)
        fun hideKeyPadFromBottomSheet(view: View)
        fun showKeyPadFromBottomSheet(view: View)
    }

    /**
     * Ignored while a voice recording is in progress, like the other emoji callbacks.
     */
    override fun onClearEmojiRecent() {
        if (VoiceManager.isRecording()) {
            return
        }
        val builder = AlertDialogUtils.getAlertDialog(context)
        builder.setMessage(context?.getString(R.string.clear_all_recent_emoji))
        builder.setPositiveButton(context?.getString(R.string.clear)?.toUpperCase()) { dialogInterface, i ->
            getChatSmilesView()?.emojiView?.clearRecentEmoji()
        }

        builder.setNegativeButton(context?.getString(R.string.cancel)?.toUpperCase()) { dialogInterface, i -> dialogInterface.dismiss() }
        val dialog = builder.create()
        dialog.show()
        // The width is set after show(), because a dialog window's layout is only applied once it
        // is shown.
        dialog.window!!.setLayout(AlertDialogUtils.getAlertSize(), LayoutParams.WRAP_CONTENT)
        AlertDialogUtils.setCurrentDialog(dialog)
    }


    override fun onDeleteSmileClick() {
        if (VoiceManager.isRecording()) {
            return
        }
        // Sends a DEL key-down so the input deletes before the cursor exactly as a keyboard
        // backspace would.
        messageInput?.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
    }

    fun messageInputOnTextChanged(charSequence: CharSequence?) {
        // Empty text gets the size in dip, and non-empty text gets 18 through textSize, which
        // Android reads as sp.
        if (charSequence.toString().isNullOrEmpty()) {
            messageInput!!.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
        } else {
            messageInput!!.textSize = 18f
        }

        val mentionizeString = charSequence
        // Text over 15000 characters is cut to the first 15000 and a toast is shown. The early
        // return skips the typing check and the button updates for this change.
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

        // The typing checker is started only when the input holds text.
        if (TextUtils.isEmpty(messageInput!!.text) != true) createTypingChecker()

        if (isOutgoingSMS != true) {
            val state = chatSmilesView?.bottomBar?.bottomBarState

            // In GIF state, with the cancel icon set, send and voice stay hidden whatever the text
            // is.
            if (state == BottomBarState.GIF && cancelGifStateDrawable != null) {
                sendAndVoiceButtonsVisibility(false)
                changeMicrophoneViewVisibilityIfGifState()
                VoiceManager.getVoiceView().setHidden(true)
            } else if (!isEditMode()) {

                if (!TextUtils.isEmpty(charSequence)) {
                    val temp = chatSmilesView?.bottomBar?.bottomBarState
                    // Send is shown only for non-empty text outside GIF state. Edit mode below
                    // always shows it.
                    if (temp != BottomBarState.GIF) {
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
        // Redraws so the smile button and voice icons match the new state.
        invalidate()

    }

    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) {
            return
        }
        whiteBackground?.bounds = whiteBackgroundFrame
        whiteBackground?.draw(canvas)

        if (cancelGifStateDrawable != null) {
            val model = chatSmilesView
            val x = getDp(3)
            // Centers the icon in the area above the smiles view: height 400, smiles 300, icon 24
            // gives 50 - 12 = 38.
            val y = (height - (model?.measuredHeight ?: 0)) / 2 - cancelGifStateDrawable!!.intrinsicHeight / 2

            cancelGifStateDrawable?.let {
                it.setBounds(x, y, x + it.intrinsicWidth, y + it.intrinsicHeight)
                it.draw(canvas)
            }

        }

        if (deleteVoiceFile != null) {
            // The delete icon takes the plus button's frame, so plusButton must exist whenever
            // deleteVoiceFile is set.
            deleteVoiceFile!!.bounds = plusButton!!.frame.toRect()
            deleteVoiceFile!!.draw(canvas)
        }
        if (playVoiceFile != null) {
            playVoiceFile!!.bounds = playVoiceDrawableFrame
            playVoiceFile!!.draw(canvas)
        }
        if (pauseVoiceFile != null) {
            // Play and pause share one frame. Whichever is non-null is drawn there.
            pauseVoiceFile!!.bounds = playVoiceDrawableFrame
            pauseVoiceFile!!.draw(canvas)
        }

        // The smile button is drawn last, on top, and never in outgoing SMS mode.
        if (isOutgoingSMS != true) {
            smileButton.onDraw(canvas)
        }
    }

    override fun onEmojiSelected(symbol: String) {
        if (VoiceManager.isRecording()) {
            return
        }
        // selectionEnd is -1 when the input has no selection, so the insert position is clamped to
        // 0.
        var start = messageInput?.selectionEnd ?: 0
        if (start < 0) {
            start = 0
        }

        try {
            isTouchEmoji = true

            // Needs messageInputFontMetrics to be set first. If it isn't, the exception is caught
            // and logged, and nothing is inserted.
            val newEmoji = Emoji.replaceEmoji(symbol, messageInputFontMetrics, ProjectUtils.dpToPx(25), false)
            messageInput?.let {
                it.text?.insert(start, newEmoji)
                it.setText(it.text)
            }
            // Puts the cursor right after the inserted emoji, using the length of the replaced
            // text.
            messageInput?.setSelection(start + newEmoji.length, start + newEmoji.length)
        } catch (e: Exception) {
            Log.i("bottomSheet", e.message)
        }
    }

    override fun onGifLongPress(result: GiphyResult?) {
        // Forwarded only while the weakly held delegate is still alive. Otherwise it does nothing.
        delegate?.get()?.onGifLongPress(result)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // frame holds this view's bounds in parent coordinates.
        frame.size.width = (right - left).toFloat()
        frame.size.height = (bottom - top).toFloat()
        frame.origin.x = left.toFloat()
        frame.origin.y = top.toFloat()

        //SHADOW VIEW
        shadowView?.layout(0, -shadowViewHeight, right - left, 0)

        if (editMessageContainer?.visibility == VISIBLE) {
            val tmp: RelativeLayout? = editMessageContainer
            // The edit bar ends 3dp above the input container and is editContainerHeight plus
            // replyTopBottomPadding tall.
            tmp!!.layout(left, centerContainerDrawableFrame.top - editContainerHeight - replyTopBottomPadding, right, centerContainerDrawableFrame.top - getDp(3))
        }

        if (mReplyView?.visibility == VISIBLE) {
            val tmp: RelativeLayout? = mReplyView
            tmp?.layout(left, centerContainerDrawableFrame.top - replyHeight - replyTopBottomPadding, right, centerContainerDrawableFrame.top - getDp(3))
        }

        audioPlayerView?.frame = getAudioPlayerViewFrame()

        //MESSAGE INPUT
        val messageInputRect = getMessageInputRect()
        messageInput?.layout(messageInputRect.left, messageInputRect.top, messageInputRect.right, messageInputRect.bottom)


        if (_recordBottomView?.visibility == VISIBLE) {
            // Laid out below the reply area, one minimum sheet height tall.
            _recordBottomView?.layout(left, replyHeight + replyTopBottomPadding, right, replyHeight + bottomSheetMinHeight + replyTopBottomPadding)
        }


        if (_bottomSearchView?.visibility == VISIBLE) {
            _bottomSearchView?.layout(left, replyHeight + replyTopBottomPadding, right, replyHeight + bottomSheetMinHeight + replyTopBottomPadding)
        }

        if (_voiceTimeText?.visibility == VISIBLE) {
            // Centered vertically in the input container, with its right edge two paddings in from
            // the container's right.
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
            // The wave ends one padding left of the time text: right 1000, padding 10, text width
            // 80 gives 890, with the text starting at 900.
            val x1 = centerContainerDrawableFrame.right - emotionsButtonPadding * 3 - (_voiceTimeText?.measuredWidth ?: 0)
            val y1 = centerContainerDrawableFrame.bottom - getDp(5)
            _audioWaveView?.layout(x, y, x1, y1)
        }

        if (chatSmilesView?.visibility == VISIBLE) {
            val state = chatSmilesView?.bottomBar?.bottomBarState
            if (state != BottomBarState.SEARCHEMOJI) {
                // The smiles panel sits below the input container and takes the keyboard's height.
                // Emoji search adds 100dp.
                chatSmilesView?.layout(left, centerContainerDrawableFrame.bottom + containerContainerTopBottomPadding, right, centerContainerDrawableFrame.bottom + containerContainerTopBottomPadding + mKeyBoardHeight)
            } else {
                chatSmilesView?.layout(left, centerContainerDrawableFrame.bottom + containerContainerTopBottomPadding, right, centerContainerDrawableFrame.bottom + containerContainerTopBottomPadding + mKeyBoardHeight + getDp(100))
            }
        }

        val smileyButtonRect = getSmileyButtonRect()
        smileButton.layout(smileyButtonRect)
        plusButton?.frame = getPlusButtonFrame()
        microphoneView?.frame = getMicrophoneViewFrame()


        // Pans the window when the smiles panel is open and the sheet is taller than its minimum.
        // Otherwise the window resizes. This is reset on every layout.
        if (chatSmilesView?.visibility == VISIBLE && thisHeight > bottomSheetMinHeight) {
            ConversationManager.getActivity()?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        } else {
            ConversationManager.getActivity()?.get()?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }


    }

}
