/*
 * Renders a chat bubble for a file message. On the left, a status image, reload, cancel and play
 * buttons and a progress bar all share one square. On the right, a text column shows the file
 * name, or a seek bar during voice playback, above a size line, with the date at the bottom right.
 * updateItem binds a message and calls addProgressModelIfNeeded, which sets the square's state
 * from the transfer status and registers with FileTransferProgress so onProgressChanged receives
 * updates. onMeasure and onLayout size children at fixed sizes and record the hit rectangles that
 * itemClick tests, and onTouchEvent turns a release into a click or long click by how long it was
 * held. updateItem must run before touches arrive, since every click path reads the message,
 * position and baseView it stores.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.SeekBar
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.FileWorker.FileTransferManagerProgressModel
import com.zalrebex.project.core.FileWorker.FileTransferProgress
import com.zalrebex.project.core.FileWorker.MessageTransferStatus
import com.zalrebex.project.core.enums.FileExtensionType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.signal.AVSession
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.services.impl.MediaRecordAndPlay
import com.zalrebex.project.utils.ConversationAdapterHelper
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.UIUtils
import com.zalrebex.project.voice.managers.VoiceManager
import com.zalrebex.project.getDp

import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Chat bubble for a file message that measures and lays out its own children and receives transfer
 * progress as a FileTransferManagerProgressModel. When skipSetup is true, no child views are
 * created and the base size is left unset.
 */
class FileItem(context: Context, skipSetup: Boolean) : BaseMediaView(context), FileTransferManagerProgressModel {

    /**
     * Holds the message text or file name; it is hidden while this message's voice plays and the
     * seek bar takes its place. It stays null when skipSetup is true, so every use goes through a
     * safe call.
     */
    var docFileName: TextView? = null
    /**
     * Holds the type and size text, or the red failure text set by transferFaild.
     */
    var fileSize: TextView? = null
    /**
     * Created lazily by getSeekBar rather than by createView, so it stays null until playback or
     * the cancel state needs it; safe-call reads before then do nothing.
     */
    private var mSeekBar: SeekBar? = null

    /**
     * Left and top offset, in pixels, of the square that the status image and every button share.
     */
    private var iconsLeftPadding = 0
    private var iconsTopPadding = 0

    /**
     * Gap between the icon square and the name/seek bar column, and between that column and
     * baseItemWidth; 10dp each.
     */
    private var fileNamesAndSeekBarLeftPadding = 0
    private var fileNamesAndSeekBarRightPadding = 0

    /**
     * Vertical gap between the bottom of the name (or seek bar) and the top of the size line.
     */
    private var fileSizeTopPadding = 0

    /**
     * elapsedRealtime of the last handled reload or cancel tap; it starts at 0 so the first tap
     * passes. Example: a tap at 1000 ms is handled and stored, and a tap at 1300 ms falls within
     * 400 ms and is dropped.
     */
    private var mLastClickTime: Long? = 0L

    /**
     * Hit area of the status image, set in onLayout; it is emptied while any button is visible, so
     * a touch there falls through to the button checks.
     */
    private val imageStatusRect = Rect()

    /**
     * Hit area of the file name; onLayout sets it only on the branch that places the name, so it
     * keeps its last bounds while the seek bar is laid out.
     */
    private val docFileNameRect = Rect()

    /**
     * Adapter position passed to every delegate callback; it is -1 until updateItem runs.
     */
    private var position = -1

    init {
        // The paddings are read before the skipSetup check, so onLayout has them either way; a
        // missing Resources object gives 0.
        iconsLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_left_padding) ?: 0
        iconsTopPadding = context.resources?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_top_padding) ?: 0

        fileNamesAndSeekBarLeftPadding = 10.getDp()
        fileNamesAndSeekBarRightPadding = 10.getDp()

        fileSizeTopPadding = 1.getDp()

        // With skipSetup, the base width and height keep whatever BaseMediaView leaves, and no
        // text views are created.
        if (!skipSetup) {
            baseItemHeight = 63.getDp()
            baseItemWidth = context.resources.getDimensionPixelOffset(R.dimen.conversation_bubble_container_size)
            createView()
        }
    }

    /**
     * Builds the name view as single-line and end-ellipsized, with its text size taken in raw
     * pixels from a dimension (0 without resources). It starts GONE until updateItem chooses
     * between name and seek bar.
     */
    private fun createDocFileName() {
        docFileName = TextView(context)
        docFileName?.id = R.id.file_doc_file_name
        // setTextAppearance(int) exists only from API 23, so older devices keep the default
        // appearance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            docFileName?.setTextAppearance(R.style.MediumStyleWithoutParams)
        }
        docFileName?.isSingleLine = true
        docFileName?.gravity = Gravity.CENTER_VERTICAL
        docFileName?.ellipsize = TextUtils.TruncateAt.END
        docFileName?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        val size = (context?.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_text_size) ?: 0).toFloat()
        docFileName?.setTextSize(TypedValue.COMPLEX_UNIT_PX, size)
        docFileName?.visibility = View.GONE

        addView(docFileName)
    }

    /**
     * Builds the size line, added visible with a 9.6 dip text size; the text direction is set only
     * on API 17 and up, where textDirection exists.
     */
    private fun createFileSize() {
        fileSize = TextView(context)
        fileSize?.id = R.id.file_audio_file_name
        fileSize?.isSingleLine = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            fileSize?.textDirection = SUB_DIRECTION
        }
        fileSize?.gravity = Gravity.CENTER_VERTICAL
        fileSize?.ellipsize = TextUtils.TruncateAt.END
        fileSize?.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_incoming_date_color))
        fileSize?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9.6f)
        addView(fileSize)
    }

    /**
     * Builds the playback bar with a 0–100 range, no padding and zero thumb offset, so its track
     * fills the bounds onLayout gives it; it joins this view group on first use.
     */
    private fun createSeekBar() {
        mSeekBar = SeekBar(context)
        mSeekBar?.id = R.id.file_seek_bar
        mSeekBar?.setPadding(0, 0, 0, 0)
        mSeekBar?.max = 100
        mSeekBar?.progress = 0
        mSeekBar?.progressDrawable = ContextCompat.getDrawable(context, R.drawable.seek_progressbar)
        mSeekBar?.thumb = ContextCompat.getDrawable(context, R.drawable.seek_bar_tumb)
        mSeekBar?.thumbOffset = 0
        addView(mSeekBar)
    }

    /**
     * Adds only the name and size views; the seek bar is added later by getSeekBar.
     */
    private fun createView() {
        createDocFileName()
        createFileSize()
    }

    /**
     * Retries only when the message is in a failed state. Without signalling registration, it
     * shows a toast and leaves the status unchanged. Otherwise it starts the download, marks
     * this.message as downloading, and calls addProgressModelIfNeeded so the bubble registers for
     * progress and shows the transfer state.
     */
    private fun downloadFileMessage(message: ZangiMessage) {
        if (message.isMessageTransferStatusFaild()) {
            if (Engine.getInstance().signallingService.isRegistered) {
                Engine.getInstance().messagingService.downloadFile(message)
                this.message?.changeTransferStatus(MessageTransferStatus.transferDownloading)
                addProgressModelIfNeeded()
            } else {
                BaseScreen.showCustomToast(MainApplication.mainContext, R.string.not_connected_system_error)
            }
        }
    }

    /**
     * True only when the record service's current voice id is this message and its state is
     * IN_PLAY; this decides between seek bar and name.
     */
    private fun fileIsVoiceAndPlaying(message: ZangiMessage): Boolean {
        return recordService.currentVoiceId == message.msgId && recordService.mediaPlayState == MediaRecordAndPlay.MediaState.IN_PLAY
    }

    /**
     * Creates and adds the seek bar on first call, so callers such as playMedia always receive a
     * non-null bar.
     */
    private fun getSeekBar(): SeekBar {
        if (mSeekBar == null) {
            createSeekBar()
        }
        return mSeekBar!!
    }

    /**
     * Dispatches a short tap by testing the recorded rectangles in order: status image, reload,
     * name, play, cancel, then the rest of the bubble; the first that contains the point wins.
     * onLayout gives reload, play and cancel the same square, so the earlier test is met first.
     * Every branch returns true, so the tap is consumed.
     */
    private fun itemClick(ev: MotionEvent): Boolean {
        // In selected mode, the tap is forwarded to delegate for selection handling; otherwise the
        // document is opened with its file type.
        if (imageStatusRect.contains(ev.x.toInt(), ev.y.toInt())) {
            val view = baseView?.get()
            if (view != null && view.isInSelectedMode) {
                if (baseView?.get() != null) {
                    delegate?.itemsOnClickFunctionality(position, baseView!!.get()!!)
                }
                return true
            }
            if (message != null) {
                ZangiFileUtils.openDocument(this.message!!.filePath, this.message!!.zangiFileInfo?.fileType, mActivity)
            }
        } else if (reloadMediaButtonViewRect.contains(ev.x.toInt(), ev.y.toInt())) {
            // Taps within MIN_CLICK_INTERVAL ms of the last handled reload or cancel tap are
            // dropped without moving mLastClickTime.
            if (SystemClock.elapsedRealtime() - mLastClickTime!! < Companion.MIN_CLICK_INTERVAL) {
                return true
            }
            mLastClickTime = SystemClock.elapsedRealtime()
            val view = baseView?.get()
            if (view != null && view.isInSelectedMode) {
                if (baseView?.get() != null) {
                    delegate?.itemsOnClickFunctionality(position, baseView!!.get()!!)
                }
                return true
            }
            if (message != null) {
                // Incoming messages retry the download and outgoing ones retry the upload; both
                // act only when the status is failed.
                if (message!!.isIncoming) {
                    downloadFileMessage(message!!)
                } else {
                    uploadFileMessage(message!!)
                }
            }

        } else if (docFileNameRect.contains(ev.x.toInt(), ev.y.toInt())) {
            val view = baseView?.get()
            if (view != null && view.isInSelectedMode) {
                if (baseView?.get() != null) {
                    delegate?.itemsOnClickFunctionality(position, baseView!!.get()!!)
                }
                return true
            }
            if (message != null) {
                ZangiFileUtils.openDocument(this.message!!.filePath, this.message!!.zangiFileInfo?.fileType, mActivity)
            }
        } else if (playMediaButtonRect.contains(ev.x.toInt(), ev.y.toInt())) {
            val view = baseView?.get()
            if (view != null && view.isInSelectedMode) {
                if (baseView?.get() != null) {
                    delegate?.itemsOnClickFunctionality(position, baseView!!.get()!!)
                }
                return true
            }
            try {
                if (message != null) {
                    // Looks first for the copy in the incoming folder named fileName.fileType,
                    // e.g. INCOMING_DIR + "a.mp3" for name "a" and type "mp3". If that file is
                    // absent, it falls back to message.filePath and stops when that is empty or
                    // missing.
                    var filePath: String? = PathManager.INCOMING_DIR + message?.zangiFileInfo?.fileName + "." + message?.zangiFileInfo?.fileType
                    if (filePath != null && !File(filePath).exists()) {
                        filePath = message?.filePath
                        if (filePath == null || filePath.isEmpty()) {
                            return true
                        } else {
                            val file = File(filePath)
                            if (!file.exists()) {
                                return true
                            }
                        }
                    }
                    // When the record service reports paused, the pause icon and seek bar are
                    // shown; in every other state the play icon and name are shown, and then
                    // playMedia is called.
                    if (recordService.isPlayPaused) {
                        playMediaButton.setImage(R.drawable.music_pause)
                        docFileName?.visibility = GONE
                        mSeekBar?.visibility = VISIBLE
                    } else {
                        playMediaButton.setImage(R.drawable.music_play)
                        docFileName?.visibility = VISIBLE
                        mSeekBar?.visibility = GONE
                    }
                    // getSeekBar guarantees a bar exists for the record service to drive.
                    recordService.playMedia(filePath, message!!.msgId, getSeekBar())
                }
            } catch (e: IOException) {
                // An IOException from playback returns the bubble to the play icon with the name
                // showing.
                playMediaButton.setImage(R.drawable.music_play)
                docFileName?.visibility = VISIBLE
                mSeekBar?.visibility = GONE
            }
        } else if (cancelMediaButtonViewRect.contains(ev.x.toInt(), ev.y.toInt())) {
            if (SystemClock.elapsedRealtime() - mLastClickTime!! < Companion.MIN_CLICK_INTERVAL) {
                return true
            }
            mLastClickTime = SystemClock.elapsedRealtime()
            val view = baseView?.get()
            if (view != null && view.isInSelectedMode) {
                if (baseView?.get() != null) {
                    delegate?.itemsOnClickFunctionality(position, baseView!!.get()!!)
                }
                return true
            }
            // Only when the messaging service confirms the cancel is the status set to failed,
            // stored, and shown through failedMedia; otherwise nothing changes.
            if (Engine.getInstance().messagingService.cancelUploadProcess(message) && message != null) {
                message?.transferStatus = MessageTransferStatus.transferFailed
                Engine.getInstance().storageService.updateMessageTransferStatus(message)
                failedMedia(message!!, this@FileItem)
            }
        } else {
            // Touches outside every recorded area count as a tap on the bubble itself.
            if (baseView?.get() != null && message != null) {
                delegate?.bubbleClick(position, baseView!!.get()!!, message!!)
            }
        }
        return true
    }

    /**
     * Forwards to delegate wherever the press lands; the event's coordinates are not read.
     */
    private fun itemLongClick(ev: MotionEvent) {
        if (baseView?.get() != null) {
            delegate?.itemsOnLongClickFunctionality(position, baseView!!.get()!!)
        }
    }

    /**
     * Installs per-child listeners that capture position, baseView and message at call time. They
     * mirror itemClick's branches, so after rebinding to another message they must be installed
     * again or they act on the old one.
     */
    private fun makeClickListeners(position: Int, baseView: ConversationItemView, message: ZangiMessage) {
        setOnClickListener {
            delegate?.bubbleClick(position, baseView, message)
        }

        setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }

        mImageStatus?.setOnClickListener {
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
            } else {
                ZangiFileUtils.openDocument(message.filePath, message.zangiFileInfo?.fileType, mActivity)
            }
        }

        mImageStatus?.setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }

        mReloadMediaButton?.setOnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClickTime!! < Companion.MIN_CLICK_INTERVAL) {
                return@setOnClickListener
            }
            mLastClickTime = SystemClock.elapsedRealtime()
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
            } else {
                if (message.isIncoming) {
                    downloadFileMessage(message)
                } else {
                    uploadFileMessage(message)
                }
            }
        }

        docFileName?.setOnClickListener {
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
            } else {
                ZangiFileUtils.openDocument(message.filePath, message.zangiFileInfo?.fileType, mActivity)
            }
        }

        docFileName?.setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }

        mSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                recordService.seekToPos(message.filePath, message.msgId, seekBar, seekBar.progress)
            }
        })

        mPlayMediaButton?.setOnClickListener {
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
            } else {
                try {
                    // Uses the same lookup as itemClick: the incoming-folder copy first, then
                    // message.filePath.
                    var filePath: String? = PathManager.INCOMING_DIR + message.zangiFileInfo!!.fileName + "." + message.zangiFileInfo?.fileType
                    if (!File(filePath).exists()) {
                        filePath = message.filePath
                        if (filePath!!.isEmpty()) {
                            return@setOnClickListener
                        } else {
                            val file = File(filePath)
                            if (!file.exists()) {
                                return@setOnClickListener
                            }
                        }
                    }

                    // Sets the same icon, name and seek bar visibility as the itemClick play
                    // branch before calling playMedia.
                    if (recordService.isPlayPaused) {
                        playMediaButton.setImage(R.drawable.music_pause)
                        docFileName?.visibility = GONE
                        mSeekBar?.visibility = VISIBLE
                    } else {
                        playMediaButton.setImage(R.drawable.music_play)
                        docFileName?.visibility = VISIBLE
                        mSeekBar?.visibility = GONE
                    }

                    recordService.playMedia(filePath, message.msgId, getSeekBar())
                } catch (e: IOException) {
                    Log.e("dddddddddd", e.toString())
                }
            }
        }

        // Shares mLastClickTime with the reload listener, so a tap on either blocks both for 400
        // ms.
        mCancelMediaButton?.setOnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClickTime!! < Companion.MIN_CLICK_INTERVAL) {
                return@setOnClickListener
            }
            mLastClickTime = SystemClock.elapsedRealtime()
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
            } else {
                if (Engine.getInstance().messagingService.cancelUploadProcess(message)) {
                    message.transferStatus = MessageTransferStatus.transferFailed
                    Engine.getInstance().storageService.updateMessageTransferStatus(message)
                    failedMedia(message, this@FileItem)
                }
            }
        }
    }

    /**
     * Mirrors the download retry, but marks the message as sending and calls
     * addProgressModelIfNeeded before the upload call, so the sending state shows right away; the
     * message's chat and to fields select the destination.
     */
    private fun uploadFileMessage(message: ZangiMessage) {
        if (message.isMessageTransferStatusFaild()) {
            if (Engine.getInstance().signallingService.isRegistered) {
                this.message?.changeTransferStatus(MessageTransferStatus.transferSending)
                addProgressModelIfNeeded()
                Engine.getInstance().messagingService.uploadFile(message, message.chat, message.to)
            } else {
                BaseScreen.showCustomToast(MainApplication.mainContext, R.string.not_connected_system_error)
            }
        }
    }

    /**
     * Sets the square's state from transferStatus in two passes; it does nothing without a
     * message. In the first pass, every status except transferCancel ends with the reload button
     * visible. Cancel hides reload, picks play or pause by current playback, and dims play to 40%
     * while an AVSession is active. In the second pass, sending or downloading registers for
     * progress; any other status hides progress and shows the failed or finished state.
     */
    override fun addProgressModelIfNeeded() {
        if (message == null) {
            return
        }

        // The first pass does not change the status, so this copy still matches
        // message.transferStatus below.
        val trStatus = message!!.transferStatus

        if (message!!.isMessageTransferStatusFaild() && message!!.transferStatus != MessageTransferStatus.transferFaildByEncryption) {
            reloadMediaButton.visibility = View.VISIBLE
        } else {
            if (message!!.transferStatus == MessageTransferStatus.transferCancel) {
                mReloadMediaButton?.visibility = GONE
                if (fileIsVoiceAndPlaying(message!!)) {
                    playMediaButton.setImage(R.drawable.music_pause)
                    docFileName?.visibility = GONE
                    getSeekBar().visibility = VISIBLE
                } else {
                    playMediaButton.setImage(R.drawable.music_play)
                    docFileName?.visibility = VISIBLE
                    mSeekBar?.visibility = GONE
                }
                if (AVSession.hasActiveSession()) {
                    playMediaButton.isEnabled = false
                    playMediaButton.alpha = .4f
                } else {
                    playMediaButton.isEnabled = true
                    playMediaButton.alpha = 1f
                }
            } else {
                reloadMediaButton.visibility = View.VISIBLE
            }
        }

        if (trStatus == MessageTransferStatus.transferSending || trStatus == MessageTransferStatus.transferDownloading) {
            prepareMediaAnimation(this.message!!, this@FileItem)
            // Registration under msgId makes this view the receiver of onProgressChanged; the
            // current progress is read right after, so the bubble shows it without waiting for the
            // next update.
            FileTransferProgress.addProgressModel(this.message!!.msgId, this@FileItem)
            val progress = FileTransferProgress.getProgress(this.message!!.msgId)
            showUpDownProgress(true)
            setMediaProgress(this.message!!, progress, this@FileItem)

        } else {
            showUpDownProgress(false)
            if (message!!.isMessageTransferStatusFaild()) {
                failedMedia(message!!, this@FileItem)
            } else {
                hideMediaProgress(message!!, this@FileItem)
            }
        }
    }

    /**
     * Gives every icon-square child the same bounds, starting at the icon paddings with side
     * iconsWidthHeight, so they stack and visibility decides which one shows. The reload, cancel
     * and play hit rectangles are set to that square on every layout, whatever their visibility.
     * The text column starts 10dp right of the square and ends 10dp before baseItemWidth.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val cLeft = iconsLeftPadding
        val cTop = iconsTopPadding
        val cRight = iconsLeftPadding + iconsWidthHeight
        val cBottom = iconsTopPadding + iconsWidthHeight

        // The status image is placed only when no button covers the square. Otherwise it keeps
        // its previous bounds and imageStatusRect is emptied.
        if (mCancelMediaButton?.visibility != View.VISIBLE && mPlayMediaButton?.visibility != View.VISIBLE && mReloadMediaButton?.visibility != View.VISIBLE) {
            mImageStatus?.layout(cLeft, cTop, cRight, cBottom)
            imageStatusRect.set(cLeft, cTop, cRight, cBottom)
        } else {
            imageStatusRect.setEmpty()
        }

        mReloadMediaButton?.layout(cLeft, cTop, cRight, cBottom)
        reloadMediaButtonViewRect.set(cLeft, cTop, cRight, cBottom)

        mCancelMediaButton?.layout(cLeft, cTop, cRight, cBottom)
        cancelMediaButtonViewRect.set(cLeft, cTop, cRight, cBottom)

        mediaProgressBar?.layout(cLeft, cTop, cRight, cBottom)

        mPlayMediaButton?.layout(cLeft, cTop, cRight, cBottom)
        playMediaButtonRect.set(cLeft, cTop, cRight, cBottom)

        // True when the seek bar's visibility equals this view's own visibility; a null seek bar
        // gives false, because null never equals an Int.
        val fixSeekBarVisibility = mSeekBar?.visibility == visibility

        // Example: an icon padding of 20 px, a 100 px icon and 10dp = 20 px at density 2 put the
        // column's left edge at 140.
        val nameLeft = iconsLeftPadding + iconsWidthHeight + fileNamesAndSeekBarLeftPadding
        val nameTop: Int
        val nameRight = baseItemWidth - fileNamesAndSeekBarRightPadding
        val nameBottom: Int

        val sizeLeft = iconsLeftPadding + iconsWidthHeight + fileNamesAndSeekBarLeftPadding
        val sizeTop: Int
        val sizeRight = baseItemWidth - fileNamesAndSeekBarRightPadding
        val sizeBottom: Int

        if (fixSeekBarVisibility) {
            // The seek bar takes the file name's place, inset vertically within the icon's bounds
            nameTop = cTop + 4.getDp()
            nameBottom = cBottom - 4.getDp()

            sizeTop = nameBottom + fileSizeTopPadding
            sizeBottom = sizeTop + iconsWidthHeight + iconsTopPadding

            mSeekBar?.layout(nameLeft, nameTop, nameRight, nameBottom)

        } else {
            // The name starts at the icon's top padding and is its measured height plus 4dp tall;
            // the size line sits fileSizeTopPadding below it.
            nameTop = iconsTopPadding
            nameBottom = nameTop + docFileName!!.measuredHeight + 4.getDp()

            sizeTop = nameBottom + fileSizeTopPadding
            // The size line is laid out iconsWidthHeight plus iconsTopPadding tall, regardless of
            // its measured height.
            sizeBottom = sizeTop + iconsWidthHeight + iconsTopPadding

            docFileName?.layout(nameLeft, nameTop, nameRight, nameBottom)
            docFileNameRect.set(nameLeft, nameTop, nameRight, nameBottom)
        }

        fileSize?.layout(sizeLeft, sizeTop, sizeRight, sizeBottom)

        // Pins the date timeRightPadding inside baseItemWidth and timeBottomPadding above the
        // bottom; updateItem sets timeRightPadding per direction.
        messageDate.layout(baseItemWidth - messageDate.measuredWidth - timeRightPadding, height - messageDate.measuredHeight - timeBottomPadding, baseItemWidth - timeRightPadding, height - timeBottomPadding)
    }

    /**
     * Measures the square's children exactly at iconsWidthHeight only when visible, except the
     * progress bar, which is always measured. The seek bar gets the parent's specs, the name gets
     * an exact column width and text height, and the size line gets its exact text size. The
     * incoming specs are otherwise ignored, and the reported size is baseItemWidth by
     * baseItemHeight.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        if (mImageStatus?.visibility == VISIBLE) {
            mImageStatus?.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }

        if (mReloadMediaButton?.visibility == VISIBLE) {
            reloadMediaButton.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }

        if (mCancelMediaButton?.visibility == VISIBLE) {
            cancelMediaButton.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }

        mediaProgressBar?.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))

        if (mPlayMediaButton?.visibility == VISIBLE) {
            playMediaButton.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }

        if (mSeekBar?.visibility == VISIBLE) {
            measureChild(getSeekBar(), widthMeasureSpec, heightMeasureSpec)
        }

        docFileName?.let {
            // Example: width 600, icon 100, left padding 20 and 20 + 20 px side gaps give a 440 px
            // name.
            val docNameWidth = MeasureSpec.makeMeasureSpec(baseItemWidth - iconsWidthHeight - iconsLeftPadding - (fileNamesAndSeekBarLeftPadding + fileNamesAndSeekBarRightPadding), MeasureSpec.EXACTLY)
            val docNameHeight = MeasureSpec.makeMeasureSpec(getTextHeight(it.text.toString(), it.paint), MeasureSpec.EXACTLY)
            it.measure(docNameWidth, docNameHeight)
        }

        fileSize?.let {
            val fileSizeWidth = MeasureSpec.makeMeasureSpec(getTextWidth(it.text.toString(), it.paint), MeasureSpec.EXACTLY)
            val fileSizeHeight = MeasureSpec.makeMeasureSpec(getTextHeight(it.text.toString(), it.paint), MeasureSpec.EXACTLY)
            it.measure(fileSizeWidth, fileSizeHeight)
        }

        // The date may be up to its text width plus timeRightDrawableLeftPadding, which is 0 for
        // incoming messages, so outgoing dates leave room for a trailing drawable.
        val messageDateW = MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, MeasureSpec.AT_MOST)
        val messageDateH = MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, MeasureSpec.EXACTLY)
        messageDate.measure(messageDateW, messageDateH)

        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    /**
     * Runs the update on the UI thread through the screen service and applies only values up to 1,
     * such as 0.45; larger values are ignored. message is read when the runnable runs, so a rebind
     * in between applies the value to the new message.
     */
    override fun onProgressChanged(progress: Double) {
        BaseScreen.getScreenService().runOnUiThread(object : Runnable {
            override fun run() {
                if (progress <= 1) {
                    setMediaProgress(message!!, progress, this@FileItem)
                }
            }
        })
    }

    /**
     * A null event is consumed without action.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return true
        }

        val action = event.action
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                // The down event is claimed only while VoiceManager is not recording; while it
                // records, this bubble gets no later events of that gesture.
                return !VoiceManager.isRecording()
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_POINTER_UP -> {
                // Example: with a 500 ms long-press timeout, a 700 ms hold is a long click and a
                // 300 ms hold is a click; both up cases return true.
                if (event.eventTime - event.downTime > ViewConfiguration.getLongPressTimeout()) {
                    itemLongClick(event)
                } else {
                    itemClick(event)
                }
                return true
            }
        }
        // Every other action, such as moves, goes to the default handling.
        return super.onTouchEvent(event)
    }

    /**
     * After the base handling, the size line shows the failure text in red; setFileSize restores
     * the normal color once the message is no longer failed.
     */
    override fun transferFaild() {
        super.transferFaild()
        fileSize?.text = getFaildText()
        fileSize?.setTextColor(ContextCompat.getColor(context, R.color.app_red_1))
    }

    /**
     * Rebinds the recycled bubble: it stores position, a weak baseView and the message, sets the
     * date and alpha, then resets visibilities before addProgressModelIfNeeded. The file-type
     * block runs afterwards, so its play button and status image choices override those made from
     * the transfer status. The seek bar listener is replaced each time, so a seek targets the
     * current message.
     */
    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: ConversationAdapterHelper, isLastMessage: Boolean, baseView: ConversationItemView, query: String?) {
        this.position = position
        // baseView is held weakly, and every read checks get() for null before use.
        this.baseView = WeakReference(baseView)
        this.message = message
        this.isLastMessage = isLastMessage
        messageDate.text = getDate(message)
        conversationAdapterHelper.setAlpha(message, baseView)

        mImageStatus?.visibility = GONE
        mPlayMediaButton?.visibility = GONE
        mImageStatus?.visibility = GONE
        addProgressModelIfNeeded()

        // Incoming messages get no date drawable gap and a download icon on reload; outgoing ones
        // get the gap and an upload icon.
        if (message.isIncoming) {
            timeRightDrawableLeftPadding = 0
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding) ?: 0
            mReloadMediaButton?.background = ContextCompat.getDrawable(context, R.drawable.download_music)
        } else {
            timeRightDrawableLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_right_drawable_left_padding) ?: 0
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end_padding) ?: 0
            mReloadMediaButton?.background = ContextCompat.getDrawable(context, R.drawable.upload_music)
        }

        mCancelMediaButton?.background = ContextCompat.getDrawable(context, R.drawable.cancel_music)

        // fileType may be null; null and non-audio types both get a type-based background on the
        // status image and hide the play button.
        val fileType = ZangiFileUtils.getFileExtensionType(message.zangiFileInfo?.fileType)
        fileType?.let {
            when (fileType) {
                FileExtensionType.AUDIO -> {
                    // Any result other than -1 from setCurrPos resets the seek bar to 0.
                    val pos = recordService.setCurrPos(message.msgId)
                    if (pos != -1) {
                        mSeekBar?.progress = 0
                    }
                    // Audio shows play only when the transfer is not failed, leaving the square to
                    // the reload button otherwise.
                    if (!message.isMessageTransferStatusFaild()) {
                        playMediaButton.visibility = View.VISIBLE
                    }
                    mImageStatus?.visibility = GONE
                }
                else -> {
                    UIUtils.setFileBackgroundByType(MainApplication.mainContext, imageStatus, fileType)
                    mPlayMediaButton?.visibility = GONE
                }
            }
        } ?: run {
            UIUtils.setFileBackgroundByType(MainApplication.mainContext, imageStatus, fileType)
            mPlayMediaButton?.visibility = GONE
        }

        // The seek bar replaces the name only while this message's voice is the one playing.
        if (fileIsVoiceAndPlaying(message)) {
            docFileName?.visibility = GONE
            mSeekBar?.visibility = VISIBLE
        } else {
            docFileName?.visibility = VISIBLE
            mSeekBar?.visibility = GONE
        }

        setFileSize(fileType, message)

        mSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

            override fun onStartTrackingTouch(seekBar: SeekBar) {}

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                recordService.seekToPos(message.filePath, message.msgId, seekBar, seekBar.progress)
            }
        })

        var msg = message.msg
        // An empty message text falls back to the file name, and a null result shows as an empty
        // string.
        if (TextUtils.isEmpty(msg) && message.zangiFileInfo != null) {
            msg = message.zangiFileInfo!!.fileName
        }
        docFileName?.text = msg ?: ""
        // Highlighting matches query against message.msg, not the fallback file name.
        ProjectUtils.highlightText(docFileName, message.msg, query, TextView.BufferType.SPANNABLE)
    }

    /**
     * For UNKNOWN types, it shows "EXT, size" when an extension exists, the size alone when the
     * extension is empty, and "" when it is null. Other types use zangiFileInfo.fileSize, or
     * message.fileSize when that is 0. Example: extension "xyz" of an unknown type gives "XYZ, "
     * followed by the readable size of its bytes.
     */
    private fun setFileSize(fileType: FileExtensionType?, message: ZangiMessage) {
        var fileSizeTxt: String? = ""
        if (fileType == FileExtensionType.UNKNOWN) {
            if (message.zangiFileInfo?.fileType != null) {
                if (message.zangiFileInfo!!.fileType!!.isEmpty()) {
                    fileSizeTxt = ZangiFileUtils.humanReadableByteCount(message.zangiFileInfo!!.fileSize!!, false)
                } else {
                    fileSizeTxt = (message.zangiFileInfo!!.fileType)!!.uppercase(Locale.getDefault()) + ", " + ZangiFileUtils.humanReadableByteCount(message.zangiFileInfo!!.fileSize!!, false)
                }
            }
        } else {
            if (message.zangiFileInfo!!.fileSize!! != 0L) {
                fileSizeTxt = ZangiFileUtils.humanReadableByteCount(message.zangiFileInfo!!.fileSize!!, false)
            } else {
                fileSizeTxt = ZangiFileUtils.humanReadableByteCount(message.fileSize, false)
            }
        }

        // A failed status replaces the computed text with the red failure text via transferFaild.
        if (message.isMessageTransferStatusFaild()) {
            transferFaild()
        } else {
            fileSize?.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_incoming_date_color))
            // An empty result clears the view's previous text.
            fileSize?.text = fileSizeTxt
        }
    }

    companion object {
        // Minimum time in milliseconds between two handled clicks on the reload and cancel buttons
        private const val MIN_CLICK_INTERVAL = 400
        private const val SUB_DIRECTION = 3
    }
}
