/*
 * Shows one conversation row for a media message, GIF or otherwise, with an optional caption and
 * the date. updateItem binds the message: it saves the message, position and helper that the click
 * handlers use later, loads the image through Glide, and sets which overlay buttons and caption
 * are visible. onMeasure sizes the row from the image size and the caption, and onLayout places
 * the children and records the image and GIF-button bounds. onTouchEvent uses how long the press
 * lasted to pick itemClick or itemLongClick, and these hit-test the recorded bounds before calling
 * the delegate. The order is updateItem, then measure and layout, then touches, because each step
 * reads state the one before it set.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.text.Layout
import android.text.Spannable
import android.text.StaticLayout
import android.text.TextUtils
import android.text.util.Linkify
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
import com.zalrebex.project.core.FileWorker.MessageTransferStatus
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.getDp
import com.zalrebex.project.interfaces.LinkMovementMethodClickListener
import com.zalrebex.project.managers.DrawableManager
import com.zalrebex.project.utils.ConversationAdapterHelper
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.ZangiLinkMovementMethod
import com.zalrebex.project.voice.managers.VoiceManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import java.lang.ref.WeakReference

@SuppressLint("ViewConstructor")
class GifItem(context: Context, skipSetup: Boolean): BaseMediaView(context) {
    /**
     * Saved by updateItem so the GIF, reload and cancel buttons can call updateItem again with the
     * same arguments; it must be bound before any of those handlers run.
     */
    private lateinit var conversationAdapterHelper: ConversationAdapterHelper
    /**
     * Adapter position of the bound message, passed to every delegate callback.
     */
    private var position: Int = 0
    /**
     * Rebuilt on every measure pass that has a visible caption; its width and height become the
     * caption's exact measure specs.
     */
    private lateinit var descriptionLayout: StaticLayout
    /**
     * Backing field for linkDescription; it stays null until a message with text is bound.
     */
    private var mLinkDescription: TextView? = null
    private var searchKey: String? = null
    /**
     * Id of the last bound message; updateItem compares it with the new message to tell when the
     * view is being reused for another message.
     */
    private var messageId: String? = null
    private val descriptionLeftPadding = getDp(11)
    private val descriptionTopPadding = getDp(6)
    private val descriptionRightPadding = getDp(11)
    /**
     * Space under the caption; onMeasure adds it to the row height and onLayout adds it to the
     * caption's bottom edge.
     */
    private var descriptionBottomPadding = getDp(4)
    /**
     * Gap between the icon square and the size label shown under it.
     */
    private val textSizeTopMargin = getDp(8)
    private val timeRightPaddingDimens = getDp(9)
    /**
     * Right inset for the date on outgoing messages (7dp, against 9dp for incoming); updateItem
     * picks one of the two.
     */
    private val timeRightPaddingDimensForOutgoing = getDp(7)
    private val timeRightDrawableLeftPaddingForOutgoing = getDp(3)
    /**
     * Backing field for option; it is created on first read and replaced each time the override
     * size changes.
     */
    private var optionField: RequestOptions? = null
    private lateinit var mLinkMovementMethodClickListener: LinkMovementMethodClickListener
    private var isIncomingMessage = false
    /**
     * Image bounds from the latest onLayout, used by itemClick and itemLongClick to tell a tap on
     * the image from a tap on the rest of the bubble.
     */
    private var mediaImageRect = Rect()
    /**
     * Updated only by layout passes in which the GIF button was visible, so it keeps the last
     * bounds that button had.
     */
    private var gifMediaButtonRect = Rect()
    /**
     * Set by updateItem when the caption holds emoji; it switches the caption to marquee and gives
     * it 13dp more height in onLayout.
     */
    private var isEmojy = false

    init {
        // When skipSetup is true none of this setup runs, so autoplay, icon size, cancel drawable and the
        // media image view are left unset here.
        if (!skipSetup) {
            // The autoplay preference defaults to true when unset. The GIF load in updateItem
            // reads the helper's isAutoPlayTurnedOn instead of this field.
            isAutoPlayTurnedOn = MainApplication.getMainContext().getSharedPreferences("GIF_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).getBoolean("GIF_SHARED_PREFERENCES_AUTOPLAY_KEY", true)
            // The reload, cancel, progress and GIF buttons all share this 60dp square.
            iconsWidthHeight = getDp(60)
            cancelButtonDrawable = DrawableManager.cancelMediaDrawable
            createMediaImage()
        }
    }

    /**
     * Lays out the caption text at the given width with line spacing 1.0 and no extra padding, so
     * onMeasure can read the wrapped height before it measures the TextView.
     */
    private fun createDescriptionLayout(width: Int): Boolean {
        descriptionLayout = StaticLayout(linkDescription.text, 0, linkDescription.text.length, linkDescription.paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0f, false)
        return true
    }

    /**
     * Builds the caption view. It caps the width from a dimension and sets the text size in pixels
     * so that resource value is used exactly. When the resource lookup returns null the size falls
     * back to 0.
     */
    private fun createLinkDescription() {
        mLinkDescription = TextView(context)
        mLinkDescription?.id = R.id.link_description
        mLinkDescription?.maxWidth = context?.resources?.getDimensionPixelOffset(R.dimen.link_description_max_width) ?: 0
        mLinkDescription?.setTextSize(TypedValue.COMPLEX_UNIT_PX, MainApplication.getMainContext().resources?.getDimensionPixelOffset(R.dimen.incoming_outgoing_text_size)?.toFloat() ?: 0F)
        mLinkDescription?.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_text_color))
        mLinkDescription?.ellipsize = TextUtils.TruncateAt.END
        // Adding through the linkDescription getter does not recurse, because mLinkDescription was
        // assigned at the start of this method.
        addView(linkDescription)
    }

    private fun createMediaImage() {
        mediaImage = ConversationItemImageView(context)
        // Uses the same corner radius as the RoundedCorners transform in option, so the view's
        // corners match the loaded bitmap.
        mediaImage?.cornerRadius = cornerRadius.toFloat()
        mediaImage?.id = R.id.image_row_image_view
        mediaImage?.scaleType = ImageView.ScaleType.CENTER_CROP
        addView(mediaImage)
    }

    /**
     * Creates and attaches the caption view on first access. Code that must not create it checks
     * mLinkDescription directly instead.
     */
    private val linkDescription: TextView
        get() {
            if (mLinkDescription == null) {
                createLinkDescription()
            }
            return mLinkDescription!!
        }

    /**
     * The return value of transform is not used, which is why the getter suppresses CheckResult.
     */
    @get:SuppressLint("CheckResult")
    private var option: RequestOptions
        get() {
            if (optionField == null) {
                // The first size is the horizontal image size; updateItem then overrides it with
                // the current imageWidth and imageHeight before each load.
                option = RequestOptions().override(horizontalImageWidth, horizontalImageHeight)
                option.transform(CenterCrop(), RoundedCorners(cornerRadius))
            }
            return optionField!!
        }
        set(value) {
            optionField = value
        }

    /**
     * Hit-tests a finished short press against the rectangles recorded in onLayout. In selection
     * mode a tap on the image toggles selection instead of opening the media. A tap on the GIF
     * button starts a download for incoming messages or an upload for outgoing ones, resets the
     * status to transferNone and rebinds. Any other tap counts as a bubble click. The method
     * always returns true, so the event is consumed.
     */
    private fun itemClick(event: MotionEvent): Boolean {
        if (mediaImageRect.contains(event.x.toInt(), event.y.toInt())) {
            if (baseView != null && baseView?.get()?.isInSelectedMode == true) {
                if (delegate != null) {
                    delegate!!.itemsOnClickFunctionality(position, baseView?.get()!!)
                }
                return true
            }
            if (this.message != null && baseView?.get() != null) {
                if (delegate != null) {
                    delegate!!.mediaImageClick(position, baseView?.get()!!, this.message!!, this.mediaImage as View, this.message!!.msgId!!)
                }
            }
        } else if (gifMediaButtonRect.contains(event.x.toInt(), event.y.toInt())) {
            if (this.message != null && baseView?.get() != null) {
                if (isIncomingMessage) {
                    downloadMessage(this.message!!)
                } else {
                    uploadMessage(this.message!!)
                }
                // With transferNone the rebind below takes neither the animation branch nor the
                // failed branch, so updateItem hides the media progress.
                this.message!!.transferStatus = MessageTransferStatus.transferNone
                updateItem(this.message!!, position, conversationAdapterHelper, isLastMessage, baseView?.get()!!, searchKey, mLinkMovementMethodClickListener)
            }
        } else if (this.message != null && baseView?.get() != null) {
            if (delegate != null) {
                delegate!!.bubbleClick(position, baseView?.get()!!, message!!)
            }
        }
        return true
    }

    /**
     * Every branch ends in the same delegate long-click call whenever the base view is still
     * alive. The hit test and the selection-mode check do not change what is called.
     */
    private fun itemLongClick(event: MotionEvent) {
        if (mediaImageRect.contains(event.x.toInt(), event.y.toInt())) {
            if (baseView != null && baseView?.get()?.isInSelectedMode == true) {
                if (delegate != null) {
                    delegate!!.itemsOnLongClickFunctionality(position, baseView?.get()!!)
                }
            } else if (baseView?.get() != null) {
                if (delegate != null) {
                    delegate!!.itemsOnLongClickFunctionality(position, baseView?.get()!!)
                }
            }
        } else if (baseView?.get() != null) {
            if (delegate != null) {
                delegate!!.itemsOnLongClickFunctionality(position, baseView?.get()!!)
            }
        }
    }

    /**
     * Attaches the standard listeners to the row, the image and the GIF button, each with the same
     * routing as the touch handlers. Each child listener is attached only when that child exists
     * at the time of the call.
     */
    private fun makeClickListeners() {
        setOnClickListener {
            if (this@GifItem.message != null && this@GifItem.baseView?.get() != null) {
                if (this@GifItem.delegate != null) {
                    this@GifItem.delegate!!.bubbleClick(this@GifItem.position, this@GifItem.baseView?.get()!!, this@GifItem.message!!)
                }
            }
        }

        setOnLongClickListener {
            if (this@GifItem.baseView?.get() != null) {
                if (this@GifItem.delegate != null) {
                    this@GifItem.delegate!!.itemsOnLongClickFunctionality(this@GifItem.position, this@GifItem.baseView?.get()!!)
                }
            }
            true
        }
        if (mediaImage != null) {
            mediaImage?.setOnClickListener { v ->
                if (this@GifItem.baseView != null && this@GifItem.baseView?.get()?.isInSelectedMode == true) {
                    if (this@GifItem.delegate != null) {
                        this@GifItem.delegate!!.itemsOnClickFunctionality(this@GifItem.position, this@GifItem.baseView?.get()!!)
                    }
                } else if (this@GifItem.message != null && this@GifItem.baseView?.get() != null) {
                    if (this@GifItem.delegate != null) {
                        this@GifItem.delegate!!.mediaImageClick(this@GifItem.position, this@GifItem.baseView?.get()!!, this@GifItem.message!!, v, this@GifItem.message!!.msgId!!)
                    }
                }
            }
        }
        if (mediaImage != null) {
            mediaImage?.setOnLongClickListener {
                if (this@GifItem.baseView != null && this@GifItem.baseView?.get()?.isInSelectedMode == true) {
                    if (this@GifItem.delegate != null) {
                        this@GifItem.delegate!!.itemsOnLongClickFunctionality(this@GifItem.position, this@GifItem.baseView?.get()!!)
                    }
                } else if (this@GifItem.baseView?.get() != null) {
                    if (this@GifItem.delegate != null) {
                        this@GifItem.delegate!!.itemsOnLongClickFunctionality(this@GifItem.position, this@GifItem.baseView?.get()!!)
                    }
                }
                true
            }
        }
        if (mGifMediaButton != null) {
            mGifMediaButton?.setOnClickListener {
                if (this@GifItem.message != null && this@GifItem.baseView?.get() != null) {
                    if (this@GifItem.isIncomingMessage) {
                        this@GifItem.downloadMessage(this@GifItem.message!!)
                    } else {
                        this@GifItem.uploadMessage(this@GifItem.message!!)
                    }
                    this@GifItem.message!!.transferStatus = MessageTransferStatus.transferNone
                    this@GifItem.updateItem(this@GifItem.message!!, this@GifItem.position, this@GifItem.conversationAdapterHelper, this@GifItem.isLastMessage, this@GifItem.baseView?.get()!!, this@GifItem.searchKey, this@GifItem.mLinkMovementMethodClickListener)
                }
            }
        }
    }

    /**
     * Adds a click action to the cancel button. In selection mode it toggles selection. Otherwise
     * it asks the messaging service to cancel the upload, and only if that succeeds does it mark
     * the message failed, save the status and show the failed state.
     */
    override fun createCancelMediaContainer() {
        super.createCancelMediaContainer()
        if (mCancelMediaButton != null) {
            mCancelMediaButton?.setOnClickListener {
                if (this@GifItem.baseView != null && this@GifItem.baseView?.get()?.isInSelectedMode == true) {
                    if (this@GifItem.delegate != null) {
                        this@GifItem.delegate!!.itemsOnClickFunctionality(this@GifItem.position, this@GifItem.baseView?.get()!!)
                    }
                } else {
                    if (Engine.getInstance().messagingService.cancelUploadProcess(this@GifItem.message)) {
                        this@GifItem.message?.transferStatus = MessageTransferStatus.transferFailed
                        Engine.getInstance().storageService.updateMessageTransferStatus(this@GifItem.message)
                        if (this@GifItem.message != null) {
                            failedMedia(this@GifItem.message!!, this@GifItem)
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the reload icon from the message direction that is bound when the button is created.
     * The click sets the status to downloading or sending before rebinding, so updateItem takes
     * its progress-animation branch.
     */
    override fun createReloadMediaButton() {
        super.createReloadMediaButton()
        if (isIncomingMessage) {
            mReloadMediaButton?.background = ContextCompat.getDrawable(context, R.drawable.download_media_button)
        } else {
            mReloadMediaButton?.background = ContextCompat.getDrawable(context, R.drawable.uploadl_media_button)
        }
        if (mReloadMediaButton != null) {
            mReloadMediaButton?.setOnClickListener {
                if (this@GifItem.baseView != null && this@GifItem.baseView?.get()?.isInSelectedMode == true) {
                    if (this@GifItem.delegate != null) {
                        this@GifItem.delegate!!.itemsOnClickFunctionality(this@GifItem.position, this@GifItem.baseView?.get()!!)
                    }
                } else {
                    if (this@GifItem.message != null && this@GifItem.baseView?.get() != null) {
                        if (this@GifItem.isIncomingMessage) {
                            this@GifItem.downloadMessage(this@GifItem.message!!)
                            this@GifItem.message!!.transferStatus = MessageTransferStatus.transferDownloading
                        } else {
                            this@GifItem.uploadMessage(this@GifItem.message!!)
                            this@GifItem.message!!.transferStatus = MessageTransferStatus.transferSending
                        }
                        this@GifItem.updateItem(this@GifItem.message!!, this@GifItem.position, this@GifItem.conversationAdapterHelper, this@GifItem.isLastMessage, this@GifItem.baseView?.get()!!, this@GifItem.searchKey, this@GifItem.mLinkMovementMethodClickListener)
                    }
                }
            }
        }
    }

    /**
     * Places the image inside its paddings and stacks every overlay button on one centred square,
     * so visibility decides which one is seen. For example, with baseItemWidth 300,
     * imageRightPadding 4, a 60dp icon of 180px and an image bottom of 400, the center is 296/2 =
     * 148. The square then runs from 58 to 238 across and from 110 to 290 down.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val imageLayoutLeftX = imageLeftPadding
        val imageLayoutTopY = imageTopPadding
        val imageLayoutRightX = baseItemWidth - imageRightPadding
        // The bottom edge is imageHeight below the top padding, matching the height from onMeasure.
        val imageLayoutBottomY = imageTopPadding + imageHeight
        if (mediaImage != null) {
            mediaImage?.layout(imageLayoutLeftX, imageLayoutTopY, imageLayoutRightX, imageLayoutBottomY)
        }
        // Recorded even when the image view is absent, because itemClick and itemLongClick
        // hit-test against it.
        mediaImageRect.set(imageLayoutLeftX, imageLayoutTopY, imageLayoutRightX, imageLayoutBottomY)
        // Halving the right edge puts the center at about half the image width; the left padding
        // is not included.
        val imageCenterX = imageLayoutRightX / 2
        val reloadMediaButtonLayoutLeftX = imageCenterX - iconsWidthHeight / 2
        val reloadMediaButtonLayoutTopY = imageLayoutBottomY / 2 - iconsWidthHeight / 2
        val reloadMediaButtonLayoutRightX = reloadMediaButtonLayoutLeftX + iconsWidthHeight
        val reloadMediaButtonLayoutBottomY = reloadMediaButtonLayoutTopY + iconsWidthHeight
        if (mReloadMediaButton != null && mReloadMediaButton?.visibility == View.VISIBLE) {
            reloadMediaButton.layout(reloadMediaButtonLayoutLeftX, reloadMediaButtonLayoutTopY, reloadMediaButtonLayoutRightX, reloadMediaButtonLayoutBottomY)
            reloadMediaButtonViewRect.set(reloadMediaButtonLayoutLeftX, reloadMediaButtonLayoutTopY, reloadMediaButtonLayoutRightX, reloadMediaButtonLayoutBottomY)
        }
        if (mCancelMediaButton != null && mCancelMediaButton?.visibility == View.VISIBLE) {
            cancelMediaButton.layout(reloadMediaButtonLayoutLeftX, reloadMediaButtonLayoutTopY, reloadMediaButtonLayoutRightX, reloadMediaButtonLayoutBottomY)
            cancelMediaButtonViewRect.set(reloadMediaButtonLayoutLeftX, reloadMediaButtonLayoutTopY, reloadMediaButtonLayoutRightX, reloadMediaButtonLayoutBottomY)
        }
        if (mediaProgressBar != null) {
            mediaProgressBar?.layout(reloadMediaButtonLayoutLeftX, reloadMediaButtonLayoutTopY, reloadMediaButtonLayoutRightX, reloadMediaButtonLayoutBottomY)
        }
        if (mGifMediaButton != null && mGifMediaButton?.visibility == View.VISIBLE) {
            gifMediaButton.layout(reloadMediaButtonLayoutLeftX, reloadMediaButtonLayoutTopY, reloadMediaButtonLayoutRightX, reloadMediaButtonLayoutBottomY)
            gifMediaButtonRect.set(reloadMediaButtonLayoutLeftX, reloadMediaButtonLayoutTopY, reloadMediaButtonLayoutRightX, reloadMediaButtonLayoutBottomY)
        }
        if (mUploadDownloadTextSize != null && mUploadDownloadTextSize?.visibility == View.VISIBLE) {
            // The size label is centred under the icon square and widened by 2dp on each side.
            val textViewLeftX = imageCenterX - uploadDownloadTextSize.measuredWidth / 2 - getDp(2)
            val textViewTopY = reloadMediaButtonLayoutBottomY + textSizeTopMargin
            val textViewRightX = textViewLeftX + uploadDownloadTextSize.measuredWidth + getDp(4)
            val textViewBottomY = textViewTopY + uploadDownloadTextSize.measuredHeight
            uploadDownloadTextSize.layout(textViewLeftX, textViewTopY, textViewRightX, textViewBottomY)
        }
        if (mTextSize != null && mTextSize?.visibility == View.VISIBLE) {
            val textViewLeftX = imageCenterX - textSize.measuredWidth / 2 - getDp(2)
            val textViewTopY = reloadMediaButtonLayoutBottomY + textSizeTopMargin
            val textViewRightX = textViewLeftX + textSize.measuredWidth + getDp(4)
            val textViewBottomY = textViewTopY + textSize.measuredHeight
            textSize.layout(textViewLeftX, textViewTopY, textViewRightX, textViewBottomY)
        }
        // With no caption the date is drawn over the image on its own background, 5dp from the
        // bottom-right corner. With a caption it sits in the caption area and uses the
        // per-direction time paddings set in updateItem.
        if (messageDate.canShowBackground) {
            val messageDateViewTopY: Int = measuredHeight - messageDate.getMeasuredHeight() - getDp(5)
            val messageDateViewLeftX: Int = measuredWidth - messageDate.getMeasuredWidth() - getDp(5)
            val messageDateViewRightX = messageDateViewLeftX + messageDate.getMeasuredWidth()
            val messageDateViewBottomY = messageDateViewTopY + messageDate.getMeasuredHeight()
            messageDate.layout(messageDateViewLeftX, messageDateViewTopY, messageDateViewRightX, messageDateViewBottomY)
        } else {
            val messageDateViewTopY: Int = measuredHeight - messageDate.getMeasuredHeight() - timeBottomPadding
            val messageDateViewLeftX: Int = measuredWidth - messageDate.getMeasuredWidth() - timeRightPadding
            val messageDateViewRightX = messageDateViewLeftX + messageDate.getMeasuredWidth()
            val messageDateViewBottomY = messageDateViewTopY + messageDate.getMeasuredHeight()
            messageDate.layout(messageDateViewLeftX, messageDateViewTopY, messageDateViewRightX, messageDateViewBottomY)
        }
        if (mLinkDescription != null && mLinkDescription?.visibility == View.VISIBLE) {
            val textViewLeftX = descriptionLeftPadding
            // The caption starts descriptionTopPadding below the image and spans the row width
            // minus the left and right description paddings.
            val textViewTopY = imageLayoutBottomY + descriptionTopPadding
            val textViewRightX = baseItemWidth - descriptionRightPadding
            val textViewBottomY = textViewTopY + linkDescription.measuredHeight + descriptionBottomPadding
            if (isEmojy) {
                linkDescription.layout(textViewLeftX, textViewTopY, textViewRightX, textViewBottomY + getDp(13))
            } else {
                linkDescription.layout(textViewLeftX, textViewTopY, textViewRightX, textViewBottomY)
            }
        }
        // Keeps the date drawn above the image and the overlay buttons it may overlap.
        messageDate.bringToFront()
    }

    /**
     * The row height starts at the top padding and adds the image height and, when a caption is
     * shown, 10dp plus the caption's height and paddings. A non-null trashDrawable selects the
     * vertical image size. updateItem clears it, so a bound row uses imageWidth and imageHeight.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        baseItemHeight = imageTopPadding
        if (trashDrawable != null) {
            if (mediaImage != null) {
                mediaImage?.measure(MeasureSpec.makeMeasureSpec(verticalImageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(verticalImageHeight, MeasureSpec.EXACTLY))
            }
            baseItemWidth = imageLeftPadding + (mediaImage?.measuredWidth ?: 0) + imageRightPadding
        } else {
            if (mediaImage != null) {
                mediaImage?.measure(MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY))
            }
            baseItemWidth = imageLeftPadding + imageWidth + imageRightPadding
        }
        // This throws if mediaImage was never created, for example when skipSetup was true and the base
        // view set none.
        baseItemHeight += mediaImage!!.measuredHeight
        if (mReloadMediaButton != null && mReloadMediaButton?.visibility == View.VISIBLE) {
            reloadMediaButton.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }
        if (mCancelMediaButton != null && mCancelMediaButton?.visibility == View.VISIBLE) {
            cancelMediaButton.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }
        mediaProgressBar?.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        if (mGifMediaButton != null && mGifMediaButton?.visibility == View.VISIBLE) {
            gifMediaButton.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }
        if (mUploadDownloadTextSize != null && mUploadDownloadTextSize?.visibility == View.VISIBLE) {
            // A spec value of 1 encodes UNSPECIFIED mode, so the label measures to its own content
            // size.
            uploadDownloadTextSize.measure(1, 1)
        }
        if (mTextSize != null && mTextSize?.visibility == View.VISIBLE) {
            textSize.measure(1, 1)
        }

        if (mLinkDescription != null && mLinkDescription?.visibility == View.VISIBLE) {
            baseItemHeight += getDp(10)
            val textWidth = getTextWidth(linkDescription.text.toString(), linkDescription.paint)
            // The caption wraps to the row width minus the left and right description paddings,
            // matching the horizontal span that onLayout gives it.
            createDescriptionLayout(baseItemWidth - descriptionLeftPadding - descriptionRightPadding)
            linkDescription.measure(MeasureSpec.makeMeasureSpec(descriptionLayout.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(descriptionLayout.height, MeasureSpec.EXACTLY))
            baseItemHeight = if ((textWidth) + messageDate.measuredWidth + descriptionLeftPadding +
                timeLeftPadding + timeRightPadding < baseItemWidth) {
                baseItemHeight + (linkDescription.measuredHeight + descriptionTopPadding + descriptionBottomPadding)
            } else {
                baseItemHeight + (linkDescription.measuredHeight + descriptionTopPadding + descriptionBottomPadding)
            }
            // When a caption is shown the date loses its background and is measured without
            // background padding. When there is none, the date gets background padding on the
            // sides and twice the top/bottom padding in height.
            messageDate.canShowBackground = false
            messageDate.measure(MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, MeasureSpec.EXACTLY))
        } else {
            messageDate.canShowBackground = true;
            messageDate.measure(MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding + dateBackgroundLeftRightPadding,
                MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint + dateBackgroundTopBottomPadding * 2, MeasureSpec.EXACTLY))
        }
        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    /**
     * Handles taps without the platform click listeners. ACTION_DOWN is refused while a voice
     * recording is running, so the rest of that gesture is not delivered here. On release, a press
     * longer than the long-press timeout counts as a long click: for example, 600ms against a
     * 500ms timeout calls itemLongClick. Other actions go to the superclass.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) return true
        if (event.action == MotionEvent.ACTION_DOWN) {
            return !VoiceManager.isRecording()
        } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_POINTER_UP) {
            // A press held longer than the long-press timeout counts as a long click
            return if (event.eventTime - event.downTime > ViewConfiguration.getLongPressTimeout()) {
                itemLongClick(event)
                true
            } else {
                itemClick(event)
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Binds a message to this reused row and saves every argument for later click handling. It
     * clears trashDrawable, chooses how the image is loaded, sets up the caption, shows the
     * transfer state and sets the date paddings for the message direction. It must run before
     * measuring, because onMeasure and onLayout read the visibilities and paddings it sets.
     */
    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: ConversationAdapterHelper, isLast: Boolean, baseView: ConversationItemView, searchKey: String?, mLinkMovementMethodClickListener: LinkMovementMethodClickListener) {
        // A different message id means the view is being reused, so a play button left over from
        // the previous message is hidden.
        if (messageId != message.msgId) {
            mPlayMediaButton?.visibility = View.GONE
        }
        messageId = message.msgId
        isIncomingMessage = message.isIncoming
        this.mLinkMovementMethodClickListener = mLinkMovementMethodClickListener
        this.searchKey = searchKey
        // Held weakly so this view does not keep the base item view alive. Every handler checks
        // get() for null before it calls the delegate.
        this.baseView = WeakReference(baseView)
        this.conversationAdapterHelper = conversationAdapterHelper
        this.position = position
        this.message = message
        isLastMessage = isLast
        conversationAdapterHelper.setAlpha(message, baseView)
        trashDrawable = null
        if (message.isGif()) {
            setImageAspectRatio(message)
            // With autoplay the animated GIF is loaded and the GIF button stays hidden. Without it
            // only a still bitmap is loaded, and the visible GIF button lets the user start the
            // transfer.
            if (conversationAdapterHelper.isAutoPlayTurnedOn!!) {
                mGifMediaButton?.visibility = View.GONE
            } else {
                gifMediaButton.visibility = View.VISIBLE
            }
            mediaImage?.invalidate()
            // A GIF is loaded from a local file only when it is valid and a file status exists for
            // its remote path. Otherwise the placeholder bitmap from DrawableManager is shown.
            if (message.isValidGif() && ZangiFileUtils.getGiphyFileStatus(message.fileRemotePath) != null) {
                // Nothing to load when the image view already shows this GIF
                if (mediaImage?.tag == null || mediaImage?.tag != message.fileRemotePath) {
                    val file = ZangiFileUtils.getGiphyFileStatus(message.fileRemotePath)
                    if (file != null) {
                        setImageAspectRatio(message)
                        // Reassigned because override returns options sized to the current
                        // imageWidth and imageHeight, and later loads reuse them.
                        option = option.override(imageWidth, imageHeight)
                        if (conversationAdapterHelper.isAutoPlayTurnedOn!!) {
                            Glide.with(context).asGif().load(file).apply(option).into(mediaImage!!)
                        } else {
                            Glide.with(context).asBitmap().load(file).apply(option).into(mediaImage!!)
                        }
                    } else {
                        reloadMediaButton.visibility = View.VISIBLE
                        reloadThumbnail(message)
                        setImageAspectRatio(message)
                    }
                }
            } else {
                setImageAspectRatio(message)
                option = option.override(imageWidth, imageHeight)
                Glide.with(context).asBitmap().load(DrawableManager.thumbBitmap).apply(option).into(mediaImage!!)
            }
        } else {
            // Media that is not a GIF shows its thumbnail through reloadThumbnail and does not use
            // Glide here.
            reloadThumbnail(message)
            setImageAspectRatio(message)
        }
        if (!TextUtils.isEmpty(message.msg)) {
            linkDescription.visibility = View.VISIBLE
            // Uses the helper's emoji-aware text for this message id, trimmed, or an empty string
            // when the helper returns null.
            val desc: CharSequence? = if (conversationAdapterHelper.getTextIfThereSmile(message.msgId!!, message.msg!!) != null) conversationAdapterHelper.getTextIfThereSmile(message.msgId!!, message.msg!!)?.trim() else ""
            // Search matches are highlighted first, then web URLs, the phone pattern and the email
            // pattern are turned into tel: and mailto: links on the same spannable.
            var spannable: Spannable = ProjectUtils.highlightText(desc, searchKey)
            Linkify.addLinks(spannable, Linkify.WEB_URLS)
            Linkify.addLinks(spannable, pattern, "tel:")
            Linkify.addLinks(spannable, emailPattern, "mailto:")
            linkDescription.text = spannable
            // The movement method gets the base view and position so that tapping a link can be
            // reported with the row it belongs to.
            linkDescription.movementMethod = ZangiLinkMovementMethod.getNewInstance(baseView, position, mLinkMovementMethodClickListener)
            linkDescription.setLinksClickable(true)
            linkDescription.setOnLongClickListener {
                delegate?.itemsOnLongClickFunctionality(position, baseView)
                true
            }
        } else {
            mLinkDescription?.visibility = View.GONE
        }
        // Only sending or downloading starts the progress animation. A failed status shows the
        // failed state, and any other status hides the progress.
        if (message.transferStatus == MessageTransferStatus.transferSending || message.transferStatus == MessageTransferStatus.transferDownloading) {
            BaseMediaView.prepareMediaAnimation(message, this)
        } else if (message.isMessageTransferStatusFaild()) {
            failedMedia(message, this)
        } else {
            hideMediaProgress(message, this)
        }
        if (message.isMessageTransferStatusFaild()) {
            reloadMediaButton.visibility = View.VISIBLE
            // A failed GIF shows only the reload button; other media also shows the size label
            // below it.
            if (!message.isGif()) {
                textSize.visibility = View.VISIBLE
            }
        } else {
            mReloadMediaButton?.visibility = View.GONE
            mTextSize?.visibility = View.GONE
        }
        // Outgoing dates have an icon to the right of the time, so they get 3dp of drawable
        // padding and a 7dp inset. Incoming dates get no drawable padding and a 9dp inset.
        if (!isIncomingMessage) {
            timeRightDrawableLeftPadding = timeRightDrawableLeftPaddingForOutgoing
            timeRightPadding = timeRightPaddingDimensForOutgoing
        } else {
            timeRightDrawableLeftPadding = 0
            timeRightPadding = timeRightPaddingDimens
        }
        if (mLinkDescription != null && mLinkDescription?.visibility == View.VISIBLE) {
            // Checked only while the caption is visible; a caption made of emoji scrolls as a
            // marquee instead of being cut off with an ellipsis.
            isEmojy = SmileGetterItem.parseEmojisResult(message.msg, StringBuilder())
            if (isEmojy) {
                mLinkDescription?.ellipsize = TextUtils.TruncateAt.MARQUEE
            } else {
                mLinkDescription?.ellipsize = TextUtils.TruncateAt.END
            }
        }
        // Set again on every bind because a reused row may have created its reload button for the
        // other message direction.
        if (mReloadMediaButton != null && mReloadMediaButton?.visibility == View.VISIBLE) {
            if (isIncomingMessage) {
                reloadMediaButton.background = ContextCompat.getDrawable(context, R.drawable.download_media_button)
            } else {
                reloadMediaButton.background = ContextCompat.getDrawable(context, R.drawable.uploadl_media_button)
            }
        }
    }
}
