/*
 * Draws one voice-message bubble in a conversation list: a status icon on the left, an amplitude
 * waveform, a duration label with an unheard dot, and the message date, all in fixed geometry.
 * updateItem binds a message and its position, then sets paddings, the duration text, the file
 * path, the waveform, the transfer state and whether play is enabled; onMeasure and onLayout then
 * size and place the children. Touches are routed by hit rectangles recorded in onLayout to play,
 * reload, cancel, the bubble or a long click. One ZAVPlayer in the companion object is shared by
 * every item, and each item compares the player's url with its own soundFilePath to decide whether
 * the player's state is its own. Playback time and finish callbacks reach whichever item last set
 * itself as the player's delegate, and transfer progress arrives through FileTransferProgress.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.content.Context
import android.graphics.Rect
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.dp
import com.zalrebex.project.isHide
import com.zalrebex.project.core.Categories.getMinuteSecond
import com.zalrebex.project.core.FileWorker.FileTransferManagerProgressModel
import com.zalrebex.project.core.FileWorker.FileTransferProgress
import com.zalrebex.project.core.FileWorker.MessageTransferStatus
import com.zalrebex.project.core.ZFramework.ZAVPlayer
import com.zalrebex.project.core.ZFramework.ZAVPlayerDelegate
import com.zalrebex.project.core.ZFramework.ZFileManager
import com.zalrebex.project.core.color.managers.Color
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.videoconvert.VideoConverter
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.widget.AudioWaveView.AmplitudeView
import com.zalrebex.project.screens.widget.AudioWaveView.AmplitudeViewDelegate
import com.zalrebex.project.screens.widget.AudioWaveView.AmplitudeViewStyle
import com.zalrebex.project.utils.ConversationAdapterHelper
import com.zalrebex.project.voice.managers.VoiceManager

import java.lang.ref.WeakReference

/**
 * With skipSetup true, no child views are created and baseItemWidth, baseItemHeight and
 * isVoiceItem are left untouched.
 */
class VoiceItem(context: Context, skipSetup: Boolean) : BaseMediaView(context), FileTransferManagerProgressModel, AmplitudeViewDelegate, ZAVPlayerDelegate {

    private var audioWaveView: AmplitudeView? = null
    /**
     * The local audio path from the bound message; comparing it with the shared audioPlayer.url is
     * how every playback branch tells whether the player is on this item's file.
     */
    private var soundFilePath: String? = null

    private var tvMessageDuration: TextView? = null
    private var didListenVoiceImage: ImageView? = null
    private var listenedView: View? = null
    /**
     * Reused on every layout; it holds the bounds last given to listenedView.
     */
    private val listenedViewRect = Rect()

    /**
     * Read once at construction; transferOK restores the same resource color directly, not from
     * this field.
     */
    private var timeColor = ContextCompat.getColor(context, R.color.voice_time_color)
    /**
     * Stays -1 until updateItem runs; it is passed unchanged to every delegate callback.
     */
    private var position: Int = -1

    init {
        if (!skipSetup) {
            baseItemHeight = itemHeight
            baseItemWidth = 221.dp
            isVoiceItem = true
            createView()
        }
    }

    /**
     * Stops the shared player only while it is playing this item's file, so detaching one row does
     * not stop playback started from another row.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (audioPlayer != null && audioPlayer!!.isPlaying() && audioPlayer?.url == soundFilePath) {
            audioPlayer?.stop()
        }
    }

    /**
     * A small dot for an incoming voice message that has not been played; updateItem and
     * onPlayMediaButtonClick switch its visibility.
     */
    private fun createDidListenVoiceImage() {
        didListenVoiceImage = ImageView(context)
        didListenVoiceImage?.setImageResource(R.drawable.ic_ellips)
        addView(didListenVoiceImage)
    }

    /**
     * Adds a new circle view as the last child each time it is called; onLayout positions it just
     * after the duration label.
     */
    private fun createListenedView() {
        listenedView = View(context)
        listenedView?.setBackground(ConversationManager.conversationDrawablesItemsHelper?.circleVoiceIcon)
        addView(listenedView)
    }

    /**
     * Scans the children so that removal and clearing the reference happen only when the view is
     * actually attached; otherwise the reference is kept.
     */
    private fun removeListenedView() {
        if (listenedView == null) {
            return
        }

        val childCount = childCount
        for (i in 0 until childCount) {
            if (getChildAt(i) == listenedView) {
                removeView(listenedView)
                listenedView = null
                break
            }
        }
    }

    /**
     * Forwards to the delegate only when the weak base view, the message and the delegate are all
     * present; otherwise the tap does nothing.
     */
    private fun onBubbleClick() {
        if (baseView?.get() != null && message != null && delegate != null) {
            delegate!!.bubbleClick(position, baseView!!.get()!!, message!!)
        }
    }

    private fun createTvMessageDuration() {
        tvMessageDuration = TextView(context)
        tvMessageDuration?.id = R.id.voice_tv_message
        tvMessageDuration?.setTextColor(timeColor)
        tvMessageDuration?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9.6f)
        addView(tvMessageDuration)
    }

    /**
     * The frame read here uses width, which is 0 before the first layout, so onMeasure replaces it
     * with the real waveform width. The delegate is held weakly, so the waveform does not keep
     * this item alive.
     */
    private fun createAudioWaveView() {
        audioWaveView = AmplitudeView(frame, context)
        audioWaveView?.id = R.id.voice_audio_wave_view
        audioWaveView?.style = AmplitudeViewStyle.short
        audioWaveView?.delegate = WeakReference(this)
        audioWaveView?.lockAmplitudesCount = true
        addView(audioWaveView)
    }

    /**
     * Children are added in this order: label, dot, waveform. The cancel icon picked here by
     * message direction is set again by setBackgroundToPlay on every bind.
     */
    private fun createView() {
        createTvMessageDuration()
        createDidListenVoiceImage()
        createAudioWaveView()

        if (message != null && message!!.isIncoming) {
            cancelMediaButton.setImageResource(R.drawable.incoming_voice_cancel)
        } else {
            cancelMediaButton.setImageResource(R.drawable.ic_voice_cancel)
        }
    }

    /**
     * Builds a new rect on each read, with the view's current width and the fixed waveform height.
     */
    private val frame: CGRect
        get() {
            val cgRect = CGRect()
            cgRect.size.width = width.toFloat()
            cgRect.size.height = audioWaveHeight
            return cgRect
        }


    /**
     * Every icon is measured as an exact iconsWidthHeight square. For the buttons, the backing
     * m-field is checked first, so only a button that exists and is visible gets measured.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (mReloadMediaButton != null && mReloadMediaButton?.visibility == View.VISIBLE) {
            reloadMediaButton.measure(View.MeasureSpec.makeMeasureSpec(iconsWidthHeight.toInt(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(iconsWidthHeight.toInt(), View.MeasureSpec.EXACTLY))
        }

        if (mCancelMediaButton != null && mCancelMediaButton?.visibility == View.VISIBLE) {
            cancelMediaButton.measure(View.MeasureSpec.makeMeasureSpec(iconsWidthHeight.toInt(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(iconsWidthHeight.toInt(), View.MeasureSpec.EXACTLY))
        }

        mediaProgressBar?.measure(View.MeasureSpec.makeMeasureSpec(iconsWidthHeight.toInt(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(iconsWidthHeight.toInt(), View.MeasureSpec.EXACTLY))

        if (mPlayMediaButton != null && mPlayMediaButton?.visibility == View.VISIBLE) {
            playMediaButton.measure(View.MeasureSpec.makeMeasureSpec(iconsWidthHeight.toInt(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(iconsWidthHeight.toInt(), View.MeasureSpec.EXACTLY))
        }

        val cgRect = CGRect()
        // The waveform fills what is left after the icon and two left paddings. For example, with
        // baseItemWidth 663 px, padding 30 px and icon 120 px, the width is 663 - 60 - 120 = 483
        // px.
        cgRect.size.width = (baseItemWidth - iconsLeftPadding * 2 - iconsWidthHeight).toFloat()
        cgRect.size.height = audioWaveHeight
        audioWaveView?.setFrame(cgRect)

        // The label is measured exactly to its current text plus 5 dp, so its width follows the
        // text set before this pass, such as a duration or failure text.
        if (tvMessageDuration != null) {
            val time = tvMessageDuration?.text.toString()
            tvMessageDuration?.measure(
                    View.MeasureSpec.makeMeasureSpec((getTextWidth(time, tvMessageDuration?.getPaint()!!) + 5.dp), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(getTextHeight(tvMessageDuration?.text.toString(), tvMessageDuration?.paint!!), View.MeasureSpec.EXACTLY))
        }

        didListenVoiceImage?.measure(6.dp, 6.dp)
        listenedView?.measure(View.MeasureSpec.makeMeasureSpec(listenedViewSize, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(listenedViewSize, View.MeasureSpec.EXACTLY))
        // The date may be narrower than its text width plus the drawable gap, but its height is
        // fixed to the text height.
        messageDate.measure(View.MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, View.MeasureSpec.AT_MOST)
                , View.MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, View.MeasureSpec.EXACTLY))

        // The item's size ignores the parent's specs and is always the base width and height
        // chosen at construction.
        setMeasuredDimension(
                baseItemWidth,
                baseItemHeight
        )
    }

    /**
     * Requires a bound message. It resets the played percent to 0, feeds the amplitudes (an empty
     * array when they are missing or empty), picks the colors by direction and sets the duration
     * before drawing.
     */
    private fun configureAudioWaveView() {
        audioWaveView?.voiceAmplitudes = message!!.amplitudes ?: floatArrayOf()
        audioWaveView?.percent = 0
        if ((message?.amplitudes != null && message?.amplitudes?.isNotEmpty()!!)) {
            audioWaveView?.voiceAmplitudes = message!!.amplitudes!!
        } else {
            audioWaveView?.voiceAmplitudes = floatArrayOf()
        }

        if (message!!.isIncoming) {
            audioWaveView?.voiceNoPlayColor = Color.instance.getRecivedVoiceNoPlayColor(context)
            audioWaveView?.voicePlayColor = Color.instance.getRecivedVoicePlayColor(context)
        } else {
            audioWaveView?.voiceNoPlayColor = ConversationManager.getVoiceWaveNoPlayColor()
            audioWaveView?.voicePlayColor = ConversationManager.getVoiceWavePlayColor()
        }

        try {
            // msg holds the duration in seconds as text. For example, "3.5" gives 3500 ms; a null
            // or unparsable value gives 0.
            val duration = if (message == null || message?.msg == null) 0F else java.lang.Float.parseFloat(message?.msg!!)
            audioWaveView?.fileDuration = (duration * 1000).toLong()
        } catch (e: Exception) {
            audioWaveView?.fileDuration = 0
        }

        audioWaveView?.drawAmplitude()
    }

    /**
     * Gives each existing button the incoming or outgoing circle background. The cancel button
     * also gets its matching icon here, because one view can be rebound to messages of either
     * direction.
     */
    private fun setBackgroundToPlay() {
        if (mPlayMediaButton != null) {
            if (message != null && message!!.isIncoming) {
                mPlayMediaButton?.setBackground(ConversationManager.conversationDrawablesItemsHelper?.circleVoiceIconIncoming)
            } else {
                mPlayMediaButton?.setBackground(ConversationManager.conversationDrawablesItemsHelper?.circleVoiceIcon)
            }
        }
        if (mReloadMediaButton != null) {
            if (message != null && message!!.isIncoming) {
                mReloadMediaButton?.background = ConversationManager.conversationDrawablesItemsHelper?.circleVoiceIconIncoming
            } else {
                mReloadMediaButton?.background = ConversationManager.conversationDrawablesItemsHelper?.circleVoiceIcon
            }
        }
        if (mCancelMediaButton != null) {
            if (message != null && message!!.isIncoming) {
                mCancelMediaButton?.background = ConversationManager.conversationDrawablesItemsHelper?.circleVoiceIconIncoming
                cancelMediaButton.setImageResource(R.drawable.incoming_voice_cancel)
            } else {
                mCancelMediaButton?.background = ConversationManager.conversationDrawablesItemsHelper?.circleVoiceIcon
                cancelMediaButton.setImageResource(R.drawable.ic_voice_cancel)
            }
        }
    }

    /**
     * The reload, cancel, progress and play views all share one square at the top-left padding.
     * Their hit rects are refreshed only while they are visible, so the click tests also check
     * that the button is not hidden.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {

        val iconsLeftPadding = iconsLeftPadding
        val iconsTopPadding = iconsTopPadding
        val iconViewRight = iconsLeftPadding + iconsWidthHeight
        val iconViewBottom = iconsTopPadding + iconsWidthHeight

        if (mReloadMediaButton != null && mReloadMediaButton?.visibility == View.VISIBLE) {
            reloadMediaButton.layout(iconsLeftPadding, iconsTopPadding, iconViewRight, iconViewBottom)
            reloadMediaButtonViewRect.set(iconsLeftPadding, iconsTopPadding, iconViewRight, iconViewBottom)
        }
        if (mCancelMediaButton != null && mCancelMediaButton?.visibility == View.VISIBLE) {
            cancelMediaButton.layout(iconsLeftPadding, iconsTopPadding, iconViewRight, iconViewBottom)
            cancelMediaButtonViewRect.set(iconsLeftPadding, iconsTopPadding, iconViewRight, iconViewBottom)
        }

        mediaProgressBar?.layout(iconsLeftPadding, iconsTopPadding, iconViewRight, iconViewBottom)

        if (mPlayMediaButton != null && mPlayMediaButton?.visibility == View.VISIBLE) {
            playMediaButtonRect.set(iconsLeftPadding, iconsTopPadding, iconViewRight, iconViewBottom)
            playMediaButton.setFrame(CGRect(playMediaButtonRect))
        }

        // The waveform starts audioWaveLeftPadding to the right of the icon, 19 dp from the top;
        // layout() applies the frame that onMeasure sized.
        audioWaveView?.frame?.origin?.x = (iconsLeftPadding + iconsWidthHeight + audioWaveLeftPadding).toFloat()
        audioWaveView?.frame?.origin?.y = 19f.dp
        audioWaveView?.layout()

        val timeLeft = iconsLeftPadding + iconsWidthHeight + audioWaveLeftPadding
        // The label sits above the date line. For example, with height 189, date height 30,
        // timeBottomPadding 6 and 1 dp = 3, top = 189 - 30 - 6 - 3 - 6 = 144 and bottom = 144 + 30
        // + 2 = 176.
        val timeTop = height - messageDate.measuredHeight - timeBottomPadding - 1.dp - timeBottomPadding
        val timeRight = timeLeft + tvMessageDuration!!.measuredWidth
        val timeBottom = timeTop + messageDate.measuredHeight + timeBottomPadding / 3
        tvMessageDuration?.layout(timeLeft, timeTop, timeRight, timeBottom)

        // The 6 dp dot is centred on the label's vertical middle and placed 6 dp to the right of
        // the label.
        val didListenVoiceImageTop = (timeTop + timeBottom) / 2 - 3.dp
        didListenVoiceImage?.layout(timeRight + 6.dp, didListenVoiceImageTop, timeRight + 12.dp, didListenVoiceImageTop + 6.dp)

        if (listenedView != null) {
            // The circle begins one listenedViewSize after the label, which leaves a gap equal to
            // its own size, and it is centred vertically within the label's band.
            listenedViewRect.left = timeRight + listenedViewSize
            listenedViewRect.top = timeTop + (timeBottom - timeTop - listenedViewSize) / 2
            listenedViewRect.right = listenedViewRect.left + listenedViewSize
            listenedViewRect.bottom = listenedViewRect.top + listenedViewSize
            listenedView!!.layout(listenedViewRect.left, listenedViewRect.top, listenedViewRect.right, listenedViewRect.bottom)
        }

        // The date is right-aligned to the item's width less timeRightPadding, which updateItem
        // sets per direction, and its bottom sits timeBottomPadding above the item's bottom.
        messageDate.layout(baseItemWidth - messageDate.measuredWidth - timeRightPadding,
                height - messageDate.measuredHeight - timeBottomPadding,
                baseItemWidth - timeRightPadding, height - timeBottomPadding)
    }

    /**
     * A null event is consumed. On DOWN while a voice recording runs, the gesture is claimed only
     * inside the play rect; otherwise DOWN is always claimed so that UP arrives here. UP decides
     * between a long click and a click by elapsed time alone, with no timer.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return true
        if (event.action == MotionEvent.ACTION_DOWN) {
            if (VoiceManager.isRecording()) {
                return playMediaButtonRect.contains(event.x.toInt(), event.y.toInt())
            }
            return true
        } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_POINTER_UP) {
            if ((event.eventTime - event.downTime) > ViewConfiguration.getLongPressTimeout()) {
                return itemLongClick(event)
            }
            return itemClick(event)
        }

        return super.onTouchEvent(event)
    }

    /**
     * Checks targets in a fixed order: play, reload, cancel, then the bubble as fallback. It
     * returns false while a recording is active, so the tap is not treated as handled.
     */
    private fun itemClick(event: MotionEvent): Boolean {

        if (VoiceManager.isRecording()) {
            return false
        }

        if (isPlayMediaButtonClick(event)) {
            onPlayMediaButtonClick()
        } else if (isReloadMediaButtonClick(event)) {
            onReloadMediaButtonClick()
        } else if (isCancelMediaButtonClick(event)) {
            onCancelMediaButtonClick()
        } else {
            onBubbleClick()
        }
        return true
    }

    private fun isCancelMediaButtonClick(event: MotionEvent): Boolean {
        return cancelMediaButtonViewRect.contains(event.x.toInt(), event.y.toInt()) && !cancelMediaButton.isHide()
    }

    /**
     * A press longer than the long-press timeout asks the delegate for the long-click action. It
     * returns false while a recording is active.
     */
    private fun itemLongClick(event: MotionEvent): Boolean {
        if (VoiceManager.isRecording()) {
            return false
        }
        if (baseView?.get() != null && delegate != null) {
            delegate!!.itemsOnLongClickFunctionality(position, baseView!!.get()!!)
        }
        return true
    }

    /**
     * In selection mode, the tap only toggles selection through the delegate. Otherwise an
     * incoming message is downloaded again and an outgoing one is uploaded again.
     */
    private fun onReloadMediaButtonClick() {
        if (baseView != null && baseView!!.get() != null && baseView!!.get()!!.isInSelectedMode) {
            if (baseView?.get() != null && delegate != null) {
                delegate!!.itemsOnClickFunctionality(position, baseView!!.get()!!)
            }
            return
        }

        if (message != null && message!!.isIncoming) {
            downloadMessage(message!!)
        } else if (message != null) {
            uploadMessage(message!!)
        }
    }

    /**
     * In selection mode, the tap is a selection click. Otherwise any video conversion is cancelled
     * first. If cancelUploadProcess returns false, the item shows a normal state; if it returns
     * true, the message is marked failed, saved and shown as failed.
     */
    private fun onCancelMediaButtonClick() {
        if (baseView != null && baseView!!.get() != null && baseView!!.get()!!.isInSelectedMode) {
            if (baseView?.get() != null && delegate != null) {
                delegate!!.itemsOnClickFunctionality(position, baseView!!.get()!!)
            }
            return
        }

        VideoConverter.getInstance().cancelVideoConvert(null)

        if (!Engine.getInstance().messagingService.cancelUploadProcess(message)) {
            transferOK()
        } else if (message != null) {
            message?.transferStatus = MessageTransferStatus.transferFailed
            Engine.getInstance().storageService.updateMessageTransferStatus(message)
            failedMedia(message!!, this@VoiceItem)
            transferFaild()
        }
    }

    private fun isReloadMediaButtonClick(event: MotionEvent): Boolean {
        return reloadMediaButtonViewRect.contains(event.x.toInt(), event.y.toInt()) && !reloadMediaButton.isHide()
    }

    /**
     * A press counts only when the button is enabled; updateItem disables it during an active AV
     * session or a GSM call.
     */
    private fun isPlayMediaButtonClick(event: MotionEvent): Boolean {
        return playMediaButtonRect.contains(event.x.toInt(), event.y.toInt()) && !playMediaButton.isHide() && playMediaButton.isEnabled
    }

    /**
     * The button's tag decides play or pause, so setPlayMode or setPauseMode must have set it
     * before the first tap. The first play of an unheard incoming message hides the dot and saves
     * didVoiceListen.
     */
    private fun onPlayMediaButtonClick() {
        if (baseView != null && baseView!!.get() != null && baseView!!.get()!!.isInSelectedMode) {
            if (baseView?.get() != null && delegate != null) {
                delegate!!.itemsOnClickFunctionality(position, baseView!!.get()!!)
            }
            return
        }

        if (playMediaButton.tag as Int == PLAY_TAG) {
            onPlay()
            if (message != null && message!!.isIncoming) {
                if (message == null || !message!!.didVoiceListen) {
                    didListenVoiceImage?.visibility = GONE
                    message?.didVoiceListen = true
                    ZangiEngine.getInstance().storageService.updateMessage(message)
                }
            }
        } else {
            onPause()
        }
    }

    /**
     * Does nothing if the file is missing. Otherwise it creates the shared player when there is
     * none or it has no url, and switches the url when the player holds another item's file.
     * Making this item the delegate sends later time and finish callbacks here.
     */
    fun configureAudioPlayerIfNedded() {

        if (!ZFileManager.fileExists(soundFilePath)) {
            return
        }

        if (audioPlayer == null || audioPlayer?.url == null) {
            audioPlayer = ZAVPlayer(soundFilePath!!)
        }
        if (audioPlayer!!.url != soundFilePath) {
            audioPlayer?.changeUrl(soundFilePath!!)
        }

        audioPlayer?.delegate = WeakReference(this)
    }

    /**
     * Pauses only if the player is on this file, but always shows the play icon, so a stale pause
     * state is cleared either way.
     */
    private fun onPause() {
        if (audioPlayer?.url == soundFilePath) {
            audioPlayer?.pause()
        }
        setPlayMode()
    }

    /**
     * Shows the player's current position in the label, or 0 when there is no player.
     */
    private fun setPauseMode() {
        playMediaButton.tag = PAUSE_TAG
        if (message != null && message!!.isIncoming) {
            playMediaButton.setImage(R.drawable.incoming_voice_pause)
        } else {
            playMediaButton.setImage(R.drawable.ic_voice_pause)
        }

        val currentTime = audioPlayer?.getCurrentTime() ?: 0L
        tvMessageDuration?.text = currentTime.getMinuteSecond()
    }

    private fun setPlayMode() {
        playMediaButton.tag = PLAY_TAG
        if (message != null && message!!.isIncoming) {
            playMediaButton.setImage(R.drawable.incoming_voice_play)
        } else {
            playMediaButton.setImage(R.drawable.ic_voice_play)
        }
    }

    /**
     * Does nothing when voice recording is disabled. An active recording is stopped, or a recorded
     * preview is paused, before this file plays; if the file is missing, the button keeps its play
     * icon.
     */
    private fun onPlay() {
        if (!ConversationManager.voiceRecordingEnabled) {
            return
        }

        if (VoiceManager.isRecording()) {
            VoiceManager.stopRecordAndPreparePlayer()
        } else if (VoiceManager.isPlayerRecording()) {
            VoiceManager.pauseAudioPlayer()
        }

        if (!ZFileManager.fileExists(soundFilePath)) {
            return
        }
        configureAudioPlayerIfNedded()
        audioPlayer?.play()
        setPauseMode()
    }

    /**
     * Order matters here: message must be set before configureAudioWaveView,
     * addProgressModelIfNeeded and setBackgroundToPlay, which dereference it, and soundFilePath
     * must be set before addProgressModelIfNeeded compares it with the player url.
     */
    fun updateItem(message: ZangiMessage, position: Int, helper: ConversationAdapterHelper, isLastVisible: Boolean, baseView: ConversationItemView) {
        this.position = position
        this.message = message
        this.isLastMessage = isLastVisible
        this.baseView = WeakReference<ConversationItemView>(baseView)
        if (message.isIncoming) {
            timeRightDrawableLeftPadding = 0
            // Incoming dates get no drawable gap and use the incoming end padding; outgoing dates
            // reserve room for a right drawable.
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding) ?: 0
            reloadMediaButton.setImageResource(R.drawable.ic_voice_download)
        } else {
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end_padding) ?: 0
            timeRightDrawableLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_right_drawable_left_padding) ?: 0
            reloadMediaButton.setImageResource(R.drawable.ic_voice_upload)
        }
        if (message.isIncoming && !message.didVoiceListen) {
            didListenVoiceImage?.visibility = VISIBLE
        } else {
            didListenVoiceImage?.visibility = GONE
        }
        helper.setAlpha(message, baseView)
        setTimeToUI(message.msg)
        soundFilePath = this.message?.filePath
        configureAudioWaveView()
        addProgressModelIfNeeded()
        setBackgroundToPlay()
        // Play is enabled only when there is no active AV session and no GSM call; otherwise it is
        // dimmed to 0.4 alpha and taps are ignored.
        if (!AVSession.hasActiveSession() && !ZangiEngine.getInstance().zangiMediaRoutingService.isInGSMCall) {
            playMediaButton.isEnabled = true
            playMediaButton.alpha = 1f
        } else {
            mPlayMediaButton?.isEnabled = false
            mPlayMediaButton?.alpha = 0.4f
        }
    }

    /**
     * Turns a seconds string into milliseconds for the minute:second text. For example, "65"
     * becomes 65000 ms. A null or unparsable value leaves the label empty.
     */
    private fun setTimeToUI(time: String?) {
        if (time == null) {
            tvMessageDuration?.text = ""
            return
        }
        try {
            val duration = java.lang.Float.parseFloat(time) * 1000
            tvMessageDuration?.text = duration.getMinuteSecond()
        } catch (e: Exception) {
            tvMessageDuration?.text = ""
        }
    }

    /**
     * The duration label shows the failure text in red instead of a time.
     */
    override fun transferFaild() {
        super.transferFaild()
        tvMessageDuration?.text = getFaildText()
        tvMessageDuration?.setTextColor(ContextCompat.getColor(context, R.color.app_red_1))
    }

    override fun transferOK() {
        super.transferOK()
        tvMessageDuration?.setTextColor(ContextCompat.getColor(context, R.color.voice_time_color))
    }

    /**
     * Shows reload only for a failed transfer. A sending or downloading message registers this
     * item under its msgId and shows the stored progress, unless there is no screen service. A
     * failed message shows the failed state. Anything else shows play, or pause when the shared
     * player is playing this file.
     */
    override fun addProgressModelIfNeeded() {
        if (message == null) {
            return
        }
        val transferStatus = message!!.transferStatus
        if (message!!.isMessageTransferStatusFaild()) {
            reloadMediaButton.visibility = View.VISIBLE
        } else {
            if (mReloadMediaButton != null) {
                mReloadMediaButton!!.visibility = View.GONE
            }
        }
        if (transferStatus == MessageTransferStatus.transferSending || transferStatus == MessageTransferStatus.transferDownloading) {
            tvMessageDuration?.setTextColor(ContextCompat.getColor(context, R.color.voice_time_color))
            if (BaseScreen.getScreenService() == null) {
                return
            }

            prepareMediaAnimation(message!!, this)

            val progress = FileTransferProgress
            progress.addProgressModel(message!!.msgId, this)
            val pr = progress.getProgress(message!!.msgId)
            showUpDownProgress(true)
            setMediaProgress(message!!, pr, this)
        } else if (message!!.isMessageTransferStatusFaild()) {
            showUpDownProgress(false)
            failedMedia(message!!, this)
            transferFaild()
        } else {
            transferOK()
            showUpDownProgress(false)
            playMediaButton.visibility = View.VISIBLE
            if (audioPlayer?.url == soundFilePath && audioPlayer != null && audioPlayer!!.isPlaying()) {
                setPauseMode()
            } else {
                setPlayMode()
            }
            hideMediaProgress(message!!, this)
        }
    }

    /**
     * Called off the UI thread, so the update is posted to it. Values of 1 or more are not drawn.
     */
    override fun onProgressChanged(progress: Double) {
        BaseScreen.getScreenService().runOnUiThread {
            if (progress >= 1) {
                return@runOnUiThread
            }
            setMediaProgress(message!!, progress, this@VoiceItem)
        }
    }

    /**
     * If the player holds another file, a tap on the waveform acts like a tap on the play button.
     * Otherwise it seeks the player to the waveform's time and shows that time in the label.
     */
    override fun sliderTapped() {
        if (VoiceManager.isRecording()) {
            return
        }

        if (audioPlayer?.url != soundFilePath) {
            onPlayMediaButtonClick()
        } else {
            val currentTime = audioWaveView?.currentTime ?: 0L
            audioPlayer?.setCurrentTime(currentTime)

            tvMessageDuration?.text = currentTime.getMinuteSecond()
        }
    }

    /**
     * Time is in milliseconds; the label and the waveform cursor follow the player.
     */
    override fun onPlayTimeChanged(time: Long) {
        tvMessageDuration?.text = time.getMinuteSecond()
        audioWaveView?.currentTime = time
    }

    /**
     * Stops the player and resets this item to its idle look: play icon, cursor at 0, and the full
     * duration in the label.
     */
    override fun audioPlayerDidFinishPlaying(player: ZAVPlayer, finishedPlaying: Boolean) {
        audioPlayer?.stop()
        setPlayMode()
        audioWaveView?.currentTime = 0
        audioWaveView?.drawAmplitude()
        setTimeToUI(message?.msg)
    }

    /**
     * Setting true removes the circle view, and setting false creates one; either way a relayout
     * is requested so that onLayout positions it.
     */
    var isListened: Boolean = false
        set(listened) {
            field = listened
            if (listened) {
                removeListenedView()
            } else {
                createListenedView()
            }
            requestLayout()
        }

    /**
     * audioPlayer is shared by every VoiceItem. The paddings and sizes are read once from the
     * application context.
     */
    companion object {
        var audioPlayer: ZAVPlayer? = null

        private val iconsLeftPadding = MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_left_padding) ?: 0
        private val iconsTopPadding = MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_top_padding) ?: 0
        private val audioWaveHeight = 24f.dp
        private val audioWaveLeftPadding = 10.dp
        private val audioWaveRightPadding = 10.dp
        private val listenedViewSize = 5.dp
        private val bubbleContainerSize = MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_container_size) ?: 0
        private val itemHeight = 63.dp

        /**
         * Values stored in playMediaButton.tag; only equality with PLAY_TAG matters, and any other
         * value means the button is showing pause.
         */
        private var PLAY_TAG = 6
        private var PAUSE_TAG = 2
    }

}
