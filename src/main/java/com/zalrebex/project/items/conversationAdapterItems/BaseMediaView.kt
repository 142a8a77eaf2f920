/*
 * Builds and switches the overlay controls of a media message cell: play, cancel, reload and GIF
 * buttons, a status icon, two size labels and a round progress view. Each control is created only
 * when its getter is first read, which also adds it to this view, so the m-prefixed fields stay
 * null until then. State methods use ?. on controls they only hide and the getter on controls they
 * show. failedMedia, prepareMediaAnimation, setMediaProgress and hideMediaProgress each set
 * visibilities for one transfer state, while downloadMessage and uploadMessage restart a failed
 * transfer. The progress view is stored per message id in ConversationCellProgressManager and
 * moved into whichever cell shows that message.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.content.Context
import android.content.DialogInterface
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.dp
import com.zalrebex.project.core.FileWorker.MessageStatus
import com.zalrebex.project.core.FileWorker.MessageTransferStatus
import com.zalrebex.project.core.ZFramework.ZImageView
import com.zalrebex.project.core.enums.FileExtensionType
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.managers.DrawableManager
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.utils.ChatThumbnailLoader
import com.zalrebex.project.services.IMediaRecordAndPlayService
import com.zalrebex.project.ui.custom.ConversationCellProgressManager
import com.zalrebex.project.ui.custom.RoundProgressView
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ProjectUtils

import java.io.File
import java.util.regex.Pattern

import kotlin.math.min

/**
 * Open base for media cells; subclasses can replace the create methods and the empty hooks
 * addProgressModelIfNeeded, transferFaild and transferOK.
 */
open class BaseMediaView(context: Context) : BaseItem(context) {

    var imageWidth = 0
    var imageHeight = 0
    val imageLeftPadding: Int = 2.dp
    val imageTopPadding: Int = 2.dp
    val imageRightPadding: Int = 2.dp
    var iconsWidthHeight = 40.dp
    /**
     * The shorter screen side is used, so rotation does not change the size. For a 1080 x 1920
     * screen: 1080*75/100 = 810 wide, and (810/16)*11 = 50*11 = 550 high, because the integer
     * division drops the .625.
     */
    val horizontalImageWidth: Int = min(intActivitySizes[0], intActivitySizes[1]) * 75 / 100
    val horizontalImageHeight: Int = (horizontalImageWidth / 16) * 11
    /**
     * Same 1080 screen: 1080*56/100 = 604 wide, and (604/12)*16 = 50*16 = 800 high after integer
     * division.
     */
    val verticalImageWidth: Int = min(intActivitySizes[0], intActivitySizes[1]) * 56 / 100
    val verticalImageHeight: Int = (verticalImageWidth / 12) * 16
    var mPlayMediaButton: ZImageView? = null
    var mCancelMediaButton: ImageView? = null
    var mReloadMediaButton: ImageView? = null
    var     mImageStatus : ImageView? = null
    var mGifMediaButton: ImageView? = null
    /**
     * Default cancel background; createCancelMediaContainer replaces it for voice items.
     */
    var cancelButtonDrawable: Drawable? = ConversationManager.conversationDrawablesItemsHelper?.bubbleIncomingShapeDrawable
    var isVoiceItem = false
    var mUploadDownloadTextSize: TextView? = null
    var mTextSize: TextView? = null
    /**
     * String id kept apart from the Int view id that View.id holds; read and written only through
     * getStringId and setId.
     */
    private var id: String? = null
    var mediaImage: ConversationItemImageView? = null
    var mediaProgressBar: RoundProgressView? = null
    var emailPattern: Pattern = Pattern.compile(
        "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$",
        Pattern.CASE_INSENSITIVE
    )
    /**
     * Matches a run of 9 to 20 digits, with or without a leading plus.
     */
    val pattern: Pattern = Pattern.compile("((\\+[0-9]{9,20}))|(([0-9]{9,20}))")
    /**
     * Nullable, but hideMediaProgress unwraps it with !!, so it must not be set to null.
     */
    var isAutoPlayTurnedOn: Boolean? = false
    val playMediaButtonRect = Rect()
    val reloadMediaButtonViewRect = Rect()
    val cancelMediaButtonViewRect = Rect()


    /**
     * The cancel control is created hidden; the progress helpers make it visible. An override must
     * assign mCancelMediaButton, or the cancelMediaButton getter throws on its !!.
     */
    open fun createCancelMediaContainer() {
        mCancelMediaButton = ImageView(context)
        mCancelMediaButton?.id = R.id.cancel_music_button
        mCancelMediaButton?.background = cancelButtonDrawable
        // Direction is read from the message bound when the button is first created, so the voice
        // styling follows that message.
        if (isVoiceItem) {
            if (message?.isIncoming == true) {
                mCancelMediaButton?.background = ConversationManager.conversationDrawablesItemsHelper?.circleVoiceIconIncoming
                mCancelMediaButton?.setImageResource(R.drawable.incoming_voice_cancel)
            } else {
                mCancelMediaButton?.background = ConversationManager.conversationDrawablesItemsHelper?.circleVoiceIcon
                mCancelMediaButton?.setImageResource(R.drawable.ic_voice_cancel)
            }

        } else {
            mCancelMediaButton?.background = cancelButtonDrawable
        }
        // For voice items this replaces the background set just above with a circle matching the
        // direction, plus a cancel icon.
        mCancelMediaButton?.contentDescription = context?.getString(R.string.data_transfer_title)
        mCancelMediaButton?.visibility = View.GONE
        addView(mCancelMediaButton)
    }

    open fun createReloadMediaButton() {
        mReloadMediaButton = ImageView(context)
        mReloadMediaButton?.id = R.id.reload_music_button
        mReloadMediaButton?.contentDescription = context?.getString(R.string.upload_txt)
        // Only voice items get a background here; other reload buttons keep the default ImageView
        // look.
        if (isVoiceItem) {
            if (message?.isIncoming == true) {
                mReloadMediaButton?.background = ConversationManager.conversationDrawablesItemsHelper?.circleVoiceIconIncoming
            } else {
                mReloadMediaButton?.background = ConversationManager.conversationDrawablesItemsHelper?.circleVoiceIcon
            }
        }
        mReloadMediaButton?.visibility = View.GONE
        addView(mReloadMediaButton)
    }

    /**
     * Reached through the gifMediaButton getter. mGifMediaButton is assigned first, so
     * addView(gifMediaButton) returns that same instance and does not create another.
     */
    private fun createGifMedia() {
        mGifMediaButton = ImageView(context)
        mGifMediaButton!!.id = R.id.media_gif_img
        mGifMediaButton?.setImageResource(R.drawable.ic_gif_icon)
        mGifMediaButton?.background = ContextCompat.getDrawable(context, R.drawable.gif_background)
        mGifMediaButton?.visibility = View.GONE
        addView(gifMediaButton)
    }

    private fun createImageStatus() {
        mImageStatus = ImageView(context)
        mImageStatus!!.id = R.id.image_status
        addView(mImageStatus)
    }

    private fun createPlayMediaButton() {
        mPlayMediaButton = ZImageView(context)
        mPlayMediaButton?.id = R.id.play_music_button
        if (isVoiceItem) {
            if (message?.isIncoming == true) {
                mPlayMediaButton!!.background = ConversationManager.conversationDrawablesItemsHelper?.circleVoiceIconIncoming
            } else {
                mPlayMediaButton!!.background = ConversationManager.conversationDrawablesItemsHelper?.circleVoiceIcon
            }
        } else {
            mPlayMediaButton?.background = ConversationManager.conversationDrawablesItemsHelper?.musicPlay
        }
        mPlayMediaButton?.contentDescription = context?.getString(R.string.audio_title)
        mPlayMediaButton?.visibility = View.GONE
        addView(mPlayMediaButton)
    }

    /**
     * viewId ties the progress view to the message so ConversationCellProgressManager can find it
     * again; it falls back to an empty id when no message is bound.
     */
    private fun createRoundView(): RoundProgressView {
        val roundProgressView = RoundProgressView(context)
        roundProgressView.viewId = message?.msgId ?: ""
        return roundProgressView
    }

    private fun createTextSize() {
        mTextSize = TextView(context)
        mTextSize!!.id = R.id.text_size_tv
        // The dimension is already in pixels, so COMPLEX_UNIT_PX stops it from being scaled a
        // second time; it is 0f when context or resources are null.
        mTextSize!!.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size_)
                ?.toFloat() ?: 0f
        )
        mTextSize!!.setTextColor(textSizeColor)
        mTextSize!!.setTypeface(null, Typeface.BOLD)
        mTextSize!!.gravity = Gravity.CENTER
        mTextSize!!.setPadding(5.dp, 1.dp, 5.dp, 1.dp)
        mTextSize!!.background = DrawableManager.uploadDownloadBackgroundDrawableDrawable
        // As in createGifMedia, mTextSize is already set, so the getter hands back this TextView.
        addView(textSize)
    }

    private fun createUploadDownloadTextSize() {
        mUploadDownloadTextSize = TextView(context)
        mUploadDownloadTextSize?.id = R.id.upload_download_tv
        mUploadDownloadTextSize?.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            context?.resources?.getDimensionPixelOffset(R.dimen.upload_download_text_size_)
                ?.toFloat() ?: 0f
        )
        mUploadDownloadTextSize?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        mUploadDownloadTextSize?.setTypeface(null, Typeface.BOLD)
        mUploadDownloadTextSize?.gravity = Gravity.CENTER
        mUploadDownloadTextSize?.setPadding(5.dp, 1.dp, 5.dp, 1.dp)
        mUploadDownloadTextSize?.background =
            ContextCompat.getDrawable(context, R.drawable.media_mb_background)
        addView(mUploadDownloadTextSize)
    }

    /**
     * Acts only on a failed transfer. Without signalling registration it shows a toast and does
     * not change the message.
     */
    fun downloadMessage(conversation: ZangiMessage) {
        if (conversation.isMessageTransferStatusFaild()) {
            if (Engine.getInstance().signallingService.isRegistered) {
                // Videos over 20 MB on mobile data need confirmation first
                if (conversation.messageType == MessageType.video && Engine.getInstance().networkService.activeNetworkType == ConnectivityManager.TYPE_MOBILE && conversation.fileSize > 20971520) {
                    downloadLargeFile(
                        R.string.large_file_texxt,
                        R.string.titel_zangi,
                        conversation
                    )
                } else {
                    // The status becomes downloading and the progress model is prepared before
                    // downloadFile starts, so progress updates find the cell in its downloading
                    // state.
                    mTextSize?.visibility = View.GONE
                    message?.changeTransferStatus(MessageTransferStatus.transferDownloading)
                    addProgressModelIfNeeded()
                    Engine.getInstance().messagingService.downloadFile(conversation)
                }
            } else {
                BaseScreen.showCustomToast(
                    MainApplication.mainContext,
                    R.string.not_connected_system_error
                )
            }
        }
    }

    /**
     * Shows a confirm dialog: the "later" button has no listener and only closes the dialog, while
     * the download button hides the reload and size controls and starts the download.
     */
    private fun downloadLargeFile(
        messageRes: Int,
        titleRes: Int,
        conversation: ZangiMessage,
    ) {
        AlertDialogUtils.showAlertWithMessage(
            context,
            titleRes,
            messageRes,
            R.string.later_txt,
            R.string.download_button_txt,
            null,
            DialogInterface.OnClickListener { _, _ ->
                mReloadMediaButton?.visibility = View.GONE
                mTextSize?.visibility = View.GONE
                Engine.getInstance().messagingService.downloadFile(conversation)
            }, true

        )
    }

    /**
     * Hook called just before a retried transfer starts; empty by default.
     */
    open fun addProgressModelIfNeeded() {
    }

    /**
     * Reuses the progress view stored for this message id, or creates and registers a new one. A
     * stored view still attached to another cell is detached here so showView can add it to this
     * one.
     */
    private fun getUploadDownloadView(): RoundProgressView {
        var roundProgressView: RoundProgressView? = null
        val uploadDownloadViewObj = ConversationCellProgressManager.getModel(
            message?.msgId ?: ""
        )
        if (uploadDownloadViewObj == null) {
            roundProgressView = createRoundView()
            ConversationCellProgressManager.addModel(roundProgressView)
        } else {
            // The stored model must be a RoundProgressView; any other type gives null here and the
            // !! below throws.
            roundProgressView = uploadDownloadViewObj as? RoundProgressView
            if (roundProgressView?.superview != this && roundProgressView != null) {
                roundProgressView.removeFromSuperview()
            }
        }
        return roundProgressView!!
    }

    /**
     * When the view is shown it is added if it belongs to another parent, or raised above its
     * siblings if it is already a child. When it is hidden it is only detached.
     */
    private fun showView(newCanShow: Boolean, newModel: RoundProgressView?) {
        if (newCanShow) {
            newModel?.let {
                if (newModel.superview != this) {
                    newModel.removeFromSuperview()
                    addView(newModel)
                } else {
                    newModel.bringToFront()
                }
            }
        } else newModel?.removeFromSuperview()
    }

    /**
     * Lazy getter: the first read creates and attaches the control, and later reads return the
     * same one.
     */
    val cancelMediaButton: ImageView get() {
        if (mCancelMediaButton == null) {
            createCancelMediaContainer()
        }
        return mCancelMediaButton!!
    }

    /**
     * Picks the failure label. An incoming message cancelled or failed by encryption gets the
     * sender-side text; any other incoming failure gets the download text; outgoing messages
     * always get the upload text. Needs a bound message because of the !!.
     */
    fun getFaildText(): String {
        var dataTransferFileTxt: String
        dataTransferFileTxt = if (message!!.isIncoming) {
            if (message!!.transferStatus === MessageTransferStatus.transferCancel || message!!.transferStatus === MessageTransferStatus.transferFaildByEncryption) {
                context.resources.getString(R.string.failed_sender_text)
            } else context.resources.getString(R.string.down_failed)
        } else {
            context.resources.getString(R.string.upl_failed)
        }
        return dataTransferFileTxt
    }

    val gifMediaButton: ImageView get() {
        if (mGifMediaButton == null) {
            createGifMedia()
        }
        return mGifMediaButton!!
    }

    val imageStatus: ImageView get() {
        if (mImageStatus == null) {
            createImageStatus()
        }
        return mImageStatus!!
    }

    val playMediaButton: ZImageView get() {
        if (mPlayMediaButton == null) {
            createPlayMediaButton()
        }
        return mPlayMediaButton!!
    }

    val reloadMediaButton: ImageView get() {
        if (mReloadMediaButton == null) {
            createReloadMediaButton()
        }
        return mReloadMediaButton!!
    }

    val textSize: TextView get() {
        if (mTextSize == null) {
            createTextSize()
        }
        return mTextSize!!
    }

    val uploadDownloadTextSize: TextView get() {
        if (mUploadDownloadTextSize == null) {
            createUploadDownloadTextSize()
        }
        return mUploadDownloadTextSize!!
    }

    fun getStringId(): String? {
        return id
    }

    fun setId(id: String?) {
        this.id = id
    }

    open fun transferFaild() {
    }

    open fun transferOK() {
    }

    /**
     * Settles the controls once a transfer stops. A message still in the compress state is treated
     * as in progress: it is handed to prepareMediaAnimation for this view and the method returns.
     */
    fun hideMediaProgress(
        zangiMessage: ZangiMessage,
        baseMediaView: BaseMediaView
    ) {
        if (zangiMessage.transferStatus == MessageTransferStatus.transferCompress) {
            prepareMediaAnimation(zangiMessage, this)
            return
        }
        baseMediaView.mReloadMediaButton?.visibility = View.GONE
        baseMediaView.mTextSize?.visibility = View.GONE
        // The GIF badge is shown only while autoplay is off; when autoplay is on it stays as it
        // was.
        if (zangiMessage.isGif()) {
            if (!isAutoPlayTurnedOn!!) {
                baseMediaView.gifMediaButton.visibility = View.VISIBLE
            }
        } else {
            baseMediaView.mGifMediaButton?.visibility = View.GONE
        }
        // Voice messages keep their cancel button here; every other type hides it.
        if (zangiMessage.messageType != MessageType.voice) baseMediaView.mCancelMediaButton?.visibility =
            View.GONE
        baseMediaView.mUploadDownloadTextSize?.visibility = View.GONE
        // Audio files get the play button and status icon. Other files get only the status icon.
        // Video and voice get the play button once their status is pending or later.
        if (zangiMessage.isVideoMessage() || zangiMessage.messageType === MessageType.voice || zangiMessage.messageType === MessageType.file) {
            if (zangiMessage.messageType === MessageType.file) {
                if (ZangiFileUtils.getFileExtensionType(zangiMessage.zangiFileInfo?.fileType) === FileExtensionType.AUDIO) {
                    baseMediaView.playMediaButton.visibility = View.VISIBLE
                    baseMediaView.mImageStatus?.visibility = View.VISIBLE
                } else {
                    baseMediaView.mPlayMediaButton?.visibility = View.GONE
                    baseMediaView.imageStatus.visibility = View.VISIBLE
                }
                baseMediaView.mCancelMediaButton?.visibility = View.GONE
            } else if (zangiMessage.status >= MessageStatus.pending) {
                baseMediaView.playMediaButton.visibility = View.VISIBLE
                baseMediaView.mCancelMediaButton?.visibility = View.GONE
            }
        }
    }

    /**
     * Skips the work when the image already carries this message id, so rebinding the same message
     * does not reload its thumbnail.
     */
    fun reloadThumbnail(message: ZangiMessage) {
        if (this.mediaImage != null) {
            if (mediaImage!!.imageTag != null && mediaImage!!.imageTag == message.msgId) {
                return
            }
            mediaImage!!.imageTag = message.msgId
            // One loader is shared by every cell through the companion field and is created on
            // first use.
            if (thumbnailLoader == null) thumbnailLoader =
                ChatThumbnailLoader(MainApplication.mainContext)
            // Temp thumbnail path, for example TEMP_DIR + "m1.jpg" for message id "m1"; it is
            // checked after loading to decide on the trash drawable.
            val fileName = PathManager.TEMP_DIR + message.msgId + ".jpg"
            val file = File(fileName)
            var drawable: Drawable? = null
            // Cleared for each new load and set to the trash image only when the check at the end
            // finds nothing.
            trashDrawable = drawable
            // An unfinished transfer shows the blur placeholder when thumbnails are turned off,
            // and returns before any loading.
            if (message.transferStatus !== MessageTransferStatus.transferDone && !Constants.IS_THUMBNAIL_ENABLED) {
                drawable = DrawableManager.blurThumbDrawable
                mediaImage!!.setImageDrawable(drawable)
                return
            } else if (message.isIncoming) {
                // Incoming thumbnail messages load by their rel value; every other message loads
                // by its own id.
                thumbnailLoader!!.loadImage(
                    if (message.isThumbnailMessage()) message.rel else message.msgId,
                    mediaImage,
                    R.drawable.deletet_file
                )
            } else {
                thumbnailLoader!!.loadImage(
                    message.msgId,
                    mediaImage,
                    R.drawable.deletet_file
                )
            }
            // The trash image is used only when the temp file is missing and the shared loader
            // holds no bitmap.
            if (!file.exists() && thumbnailLoader!!.bitmap == null) trashDrawable = DrawableManager.trashImageDrawable
        }
    }

    companion object {
        /**
         * Screen size is read once when the class loads, and every instance's size fields are
         * derived from it.
         */
        private val intActivitySizes = ProjectUtils.getScreenWithAndHeigth()
        private val textSizeColor = ContextCompat.getColor(MainApplication.mainContext, R.color.color_white)
        private var thumbnailLoader: ChatThumbnailLoader? = null

        /**
         * Applies the failed-transfer look: reload is shown only for a failed status, while cancel
         * and the progress label are always hidden. It then calls the transferFaild hook.
         */
        fun failedMedia(
            message: ZangiMessage,
            baseMediaView: BaseMediaView
        ) {
            if (message.isMessageTransferStatusFaild()) {
                if (message.isGif()) {
                    baseMediaView.mCancelMediaButton?.visibility = View.GONE
                    baseMediaView.gifMediaButton.visibility = View.GONE
                }
                baseMediaView.reloadMediaButton.visibility = View.VISIBLE
            }
            baseMediaView.mCancelMediaButton?.visibility = View.GONE

            baseMediaView.mUploadDownloadTextSize?.visibility = View.GONE
            // Checks the reload button's current visibility, so one left visible by an earlier
            // call also brings back the size label. The label shows the full file size.
            if (baseMediaView.mReloadMediaButton?.visibility == View.VISIBLE && !message.isGif()) {
                baseMediaView.textSize.visibility = View.VISIBLE
                baseMediaView.textSize.text =
                    ZangiEngineUtils.fileSizeToReadableStr(message.fileSize)
            }
            if (message.isVideoMessage() || message.messageType === MessageType.voice || message.messageType === MessageType.file) {
                baseMediaView.mPlayMediaButton?.visibility = View.GONE
            }
            baseMediaView.transferFaild()
        }

        val recordService: IMediaRecordAndPlayService get() = Engine.getInstance().recordService

        /**
         * In-progress look: GIFs hide their label and badge, other media show cancel, and video,
         * voice and file messages also hide play.
         */
        fun prepareMediaAnimation(
            zm: ZangiMessage,
            baseMediaView: BaseMediaView
        ) {
            if (zm.isGif()) {
                baseMediaView.mUploadDownloadTextSize?.visibility = View.GONE
                baseMediaView.mGifMediaButton?.visibility = View.GONE
            } else {
                baseMediaView.cancelMediaButton.visibility = View.VISIBLE
            }
            baseMediaView.mReloadMediaButton?.visibility = View.GONE
            baseMediaView.mTextSize?.visibility = View.GONE
            if (zm.isVideoMessage() || zm.messageType === MessageType.voice || zm.messageType === MessageType.file) {
                baseMediaView.mPlayMediaButton?.visibility = View.GONE
            }
        }

        /**
         * pr is used as a fraction of the file. For pr = 0.25 and a 4194304-byte file, the bar
         * gets 25f and the label is the readable form of 1048576 bytes, then " / ", then the full
         * size.
         */
        fun setMediaProgress(
            zm: ZangiMessage,
            pr: Double,
            baseMediaView: BaseMediaView
        ) {
            // A finished transfer is left alone, so a progress call cannot bring back cancel and
            // progress controls.
            if (zm.transferStatus === MessageTransferStatus.transferDone) {
                return
            }
            if (zm.isGif()) {
                baseMediaView.mGifMediaButton?.visibility = View.GONE
            }

            baseMediaView.mReloadMediaButton?.visibility = View.GONE
            baseMediaView.mTextSize?.visibility = View.GONE
            baseMediaView.cancelMediaButton.visibility = View.VISIBLE
            if (zm.isVideoMessage() || zm.messageType === MessageType.voice || zm.messageType === MessageType.file) {
                baseMediaView.mPlayMediaButton?.visibility = View.GONE
            }
            // The progress view is attached before its value is set, so mediaProgressBar refers to
            // this message's view.
            baseMediaView.showUpDownProgress(true)
            baseMediaView.mediaProgressBar?.progress = (pr * 100).toFloat()
            // GIFs show only the bar, never the size label.
            if (!zm.isGif()) {
                getCurrentSize(
                    zm,
                    pr
                )
                val progressTitle = getCurrentSize(
                    zm,
                    pr
                ) + " / " + getFullSize(zm)
                baseMediaView.uploadDownloadTextSize.text = progressTitle
                baseMediaView.uploadDownloadTextSize.visibility = View.VISIBLE
            }
        }

        private fun getCurrentSize(zm: ZangiMessage, p: Double): String {
            return ZangiEngineUtils.fileSizeToReadableStrRound(zm.fileSize * p)
        }

        private fun getFullSize(zm: ZangiMessage): String {
            return ZangiEngineUtils.fileSizeToReadableStrRound(zm.fileSize.toDouble())
        }

    }

    /**
     * Retries a failed upload to the message's chat and recipient. The status becomes sending and
     * the progress model is prepared before uploadFile runs; without registration it shows a toast
     * instead.
     */
    fun uploadMessage(
        message: ZangiMessage
    ) {
        if (message.isMessageTransferStatusFaild()) {
            if (Engine.getInstance().signallingService.isRegistered) {
                message?.changeTransferStatus(MessageTransferStatus.transferSending)
                addProgressModelIfNeeded()
                Engine.getInstance().messagingService.uploadFile(
                    message, message.chat, message.to
                )
                mTextSize?.visibility = View.GONE
            } else {
                BaseScreen.showCustomToast(
                    MainApplication.mainContext,
                    R.string.not_connected_system_error
                )
            }
        }
    }

    /**
     * Showing fetches or creates the view for this message. Hiding removes the model from the
     * manager by message id and detaches the view, but mediaProgressBar still refers to it.
     */
    fun showUpDownProgress(newCanShow: Boolean) {
        if (newCanShow) {
            mediaProgressBar = getUploadDownloadView()
        } else {
            ConversationCellProgressManager.removeModel(message?.msgId ?: "")
        }
        showView(
            newCanShow,
            mediaProgressBar
        )
    }

    /**
     * An aspect ratio of -1 is treated like 0. Any value other than VERTICAL or HORIZONTAL gives a
     * square the size of the horizontal width, for example 810 x 810 on a 1080-wide screen.
     */
    fun setImageAspectRatio(message: ZangiMessage) {
        var aspectRatio = message.aspectRatio
        if (aspectRatio == -1) aspectRatio = 0
        if (aspectRatio == ZangiMessage.VERTICAL) {
            imageWidth = verticalImageWidth
            imageHeight = verticalImageHeight
        } else if (aspectRatio == ZangiMessage.HORIZONTAL) {
            imageWidth = horizontalImageWidth
            imageHeight = horizontalImageHeight
        } else {
            imageWidth = horizontalImageWidth
            imageHeight = horizontalImageWidth
        }
    }

}
