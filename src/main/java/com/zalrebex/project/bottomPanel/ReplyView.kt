/*
 * Builds a reply-preview strip in code: a reply icon, an optional 34dp thumbnail, a container
 * holding a vertical line, a bold sender title and a one-line message, and a close button. The
 * constructor uses the message type ordinal and the URL to decide whether the thumbnail exists,
 * and that choice fixes where the text container is placed. configureView then assigns message,
 * whose setter resolves the sender name on a background thread and picks the strip height, and
 * fills the thumbnail and text according to the message type. Message text is emoji-replaced and
 * ellipsized in a block posted to the message view, and dispatchDraw adds a thin gray line along
 * the bottom edge.
 */
package com.zalrebex.project.bottomPanel

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.emojies.Emoji
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.safeMarginEnd
import com.zalrebex.project.screens.utils.ExtensionBitmap
import com.zalrebex.project.screens.utils.StickerDefaultAmazonLoader
import com.zalrebex.project.screens.utils.StickerLoader
import com.zalrebex.project.screens.utils.StickerMarketLoader
import com.zalrebex.project.utils.EsyLoader
import com.zalrebex.project.utils.ProjectUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import java.io.File
import java.io.FileInputStream

/**
 * The children must be created in the constructor's order, because
 * createLineAndTitleAndMessageContainer reads replyImage to decide how the text container is
 * anchored; every view here is built in code, not inflated.
 */
class   ReplyView : RelativeLayout {

    /**
     * Vertical line inside the text container; the title and message are positioned beside its id,
     * reply_blue_line, on the left or the right depending on RTL.
     */
    private var replayedViewLineView: View? = null

    private var lineAndTitleAndMessageContainer: RelativeLayout? = null

    private var replyTitle: TextView? = null
    private var replyMessage: TextView? = null
    private var replyImage: ImageView? = null
    private var replyIcon: ImageView? = null
    private var replyCancel: ImageView? = null

    /**
     * The constructor sets this paint to a 0.7dp stroke in light gray, and dispatchDraw uses it
     * for the bottom divider.
     */
    private val bottomLinePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * A non-null value starts setName, which needs replyTitle, so the setter must not run before
     * the constructor has built the title. A null value only clears the title and leaves the
     * height and isEmojy as they were.
     */
    var message: ZangiMessage? = null
        set(messageValue) {
            field = messageValue
            messageValue?.let {
                setName(it, replyTitle!!)

                val emojyString = StringBuilder()
                // The boolean result of parseEmojisResult decides between the taller smile height
                // and the normal reply height below.
                this.isEmojy = SmileGetterItem.parseEmojisResult(it.msg, emojyString)

                if (this.isEmojy) {
                    // The height falls to 0 when the main context is null; the params object here
                    // is the one the constructor assigned.
                    layoutParams?.height = MainApplication.getMainContext()?.resources?.getDimension(R.dimen.reply_view_height_for_smile)?.toInt() ?: 0
                } else {
                    layoutParams?.height = MainApplication.getMainContext()?.resources?.getDimension(R.dimen.reply_view_height)?.toInt() ?: 0
                }
            } ?: run {
                replyTitle!!.text = ""
            }
        }

    /**
     * Holds the emoji-parse result for the last non-null message assigned.
     */
    var isEmojy = false

    /**
     * Set from the constructor argument and read only while the constructor decides whether to
     * create the thumbnail.
     */
    private var msgTypeOrdinal: Int? = null
    private var messageUrl: String? = null

    private var spannableMessage: CharSequence? = null

    /**
     * The strip starts at the smile height, with reply_view_height as its minimum. It is placed
     * after a sibling with id mic_background, so the parent must be a RelativeLayout that contains
     * that view.
     */
    constructor(context: Context, messageTypeOrdinal: Int, messageUrl: String?) : super(context) {
        msgTypeOrdinal = messageTypeOrdinal
        this.messageUrl = messageUrl

        bottomLinePaint.strokeWidth = 0.7f.getDp()

        bottomLinePaint.color = context?.resources?.getColor(R.color.color_light_gray) ?: Color.LTGRAY

        val lParam = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, context.resources.getDimensionPixelOffset(R.dimen.reply_view_height_for_smile))

        // END_OF exists only from API 17 (JELLY_BEAN_MR1); older devices fall back to RIGHT_OF,
        // and the other methods in this class follow the same pattern.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lParam.addRule(RelativeLayout.END_OF, R.id.mic_background)
        } else {
            lParam.addRule(RelativeLayout.RIGHT_OF, R.id.mic_background)
        }

        layoutParams = lParam

        minimumHeight = context.resources?.getDimensionPixelOffset(R.dimen.reply_view_height) ?: 0

        setBackgroundColor(ContextCompat.getColor(context, R.color.color_dark_gray_full_trans))

        createReplyIcon()

        // Only these six types get a thumbnail slot, so configureView's image-setting calls on
        // other types find replyImage null and do nothing.
        if (msgTypeOrdinal == MessageType.image.value || msgTypeOrdinal == MessageType.video.value || msgTypeOrdinal == MessageType.location.value || msgTypeOrdinal == MessageType.contact.value || msgTypeOrdinal == MessageType.file.value
            || msgTypeOrdinal == MessageType.sticker.value) {
            createReplyImage()
        }

        // A non-empty URL also adds a thumbnail for any other type, for example text. The null
        // check keeps a second ImageView from being added when the type already created one.
        if (replyImage == null && !TextUtils.isEmpty(messageUrl)) {
            createReplyImage()
        }

        // The container is added after the thumbnail so it can anchor to reply_image. The close
        // button is added last, so it is drawn above the earlier children.
        createLineAndTitleAndMessageContainer()

        createReplyCancel()
    }

    /**
     * With a thumbnail, the container starts 11dp after reply_image. The icon spans 13–33dp and
     * the image spans 61–95dp, so the text starts at about 106dp. Without a thumbnail, the
     * container uses a fixed 52dp start and a 4dp top margin. Both cases keep
     * conversation_bottom_sheet_right_margin at the end.
     */
    private fun createLineAndTitleAndMessageContainer() {
        lineAndTitleAndMessageContainer = RelativeLayout(context)

        val lineAndTitleAndMessageContainerParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        if (replyImage != null) {
            val id = replyImage!!.id
            if (android.os.Build.VERSION.SDK_INT >= 17) {
                lineAndTitleAndMessageContainerParams.addRule(RelativeLayout.END_OF, id)
            } else {
                lineAndTitleAndMessageContainerParams.addRule(RelativeLayout.RIGHT_OF, id)
            }
            val startMargin = 11.getDp()
            if (android.os.Build.VERSION.SDK_INT >= 17) {
                lineAndTitleAndMessageContainerParams.marginStart = startMargin
            } else {
                lineAndTitleAndMessageContainerParams.leftMargin = startMargin
            }

            lineAndTitleAndMessageContainerParams.safeMarginEnd = context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin)
        } else {
            lineAndTitleAndMessageContainerParams.setMargins(
                52.getDp(),
                4.getDp(),
                context.resources.getDimensionPixelOffset(R.dimen.conversation_bottom_sheet_right_margin),
                0)
        }

        lineAndTitleAndMessageContainerParams.addRule(CENTER_VERTICAL, TRUE)
        lineAndTitleAndMessageContainer?.layoutParams = lineAndTitleAndMessageContainerParams

        // The line, the title and the message are added to the container in that order; the title
        // and the message are positioned relative to the line's id.
        createReplyLineView()
        createReplyTitle()
        createReplyMessage()

        this.addView(lineAndTitleAndMessageContainer)
    }

    /**
     * The button is a 36dp square at the parent's end with a 9dp end margin, vertically centered.
     */
    private fun createReplyCancel() {

        replyCancel = ImageView(context)
        val replyCancelParams = RelativeLayout.LayoutParams(36.getDp(), 36.getDp())
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            replyCancelParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            replyCancelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        replyCancelParams.addRule(CENTER_VERTICAL, TRUE)
        replyCancelParams.safeMarginEnd = 9.getDp()
        replyCancel?.setLayoutParams(replyCancelParams)

        replyCancel?.setImageResource(R.drawable.ic_close_action)
        replyCancel?.scaleType = ImageView.ScaleType.CENTER_INSIDE

        // delegate is dereferenced with !!, so tapping the button before a delegate is assigned
        // throws a NullPointerException.
        replyCancel?.setOnClickListener { view -> delegate!!.replyCancelButtonClick() }

        this.addView(replyCancel)
    }

    /**
     * The icon is 20dp wide at the parent's start with a 13dp start margin. Its 10dp bottom margin
     * shifts it upward from the vertical center.
     */
    private fun createReplyIcon() {
        replyIcon = ImageView(context).apply {
            this.id = R.id.reply_icon
        }

        val iconParams = RelativeLayout.LayoutParams(20.getDp(), ViewGroup.LayoutParams.WRAP_CONTENT)
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        iconParams.addRule(CENTER_VERTICAL, TRUE)
        val startMargin = 13.getDp()

        if (android.os.Build.VERSION.SDK_INT >= 17) {
            iconParams.marginStart = startMargin
        } else {
            iconParams.leftMargin = startMargin
        }
        iconParams.bottomMargin = 10.getDp()
        replyIcon?.layoutParams = iconParams
        replyIcon?.setImageResource(R.drawable.reply_panel_icon)

        this.addView(replyIcon)
    }

    /**
     * The image is a 34dp square placed 61dp from the parent's start, with no anchor to the icon.
     * It defaults to CENTER_CROP, and the sticker branch switches it to FIT_CENTER.
     */
    private fun createReplyImage() {
        replyImage = ImageView(context)
        replyImage?.id = R.id.reply_image
        val replyImageParams = RelativeLayout.LayoutParams(34.getDp(), 34.getDp())
        replyImageParams.addRule(CENTER_VERTICAL, TRUE)
        val startMargin = 61.getDp()
        if (android.os.Build.VERSION.SDK_INT >= 17) {
            replyImageParams.marginStart = startMargin
        } else {
            replyImageParams.leftMargin = startMargin
        }
        replyImage?.layoutParams = replyImageParams
        replyImage?.scaleType = ImageView.ScaleType.CENTER_CROP

        this.addView(replyImage)
    }

    /**
     * The line is 2dp wide and 36dp tall, with both top-alignment and vertical-centering rules
     * applied inside the container.
     */
    private fun createReplyLineView() {
        replayedViewLineView = View(context)
        replayedViewLineView?.id = R.id.reply_blue_line
        val lineViewParams = RelativeLayout.LayoutParams(2.getDp(), 36.getDp())
        lineViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        lineViewParams.addRule(CENTER_VERTICAL, TRUE)

        replayedViewLineView?.layoutParams = lineViewParams
        replayedViewLineView?.setBackgroundResource(R.drawable.reply_line_shape)
        lineAndTitleAndMessageContainer?.addView(replayedViewLineView)
    }

    /**
     * In RTL the message sits left of the line with a 14dp right margin; otherwise it sits right
     * of the line with a 14dp left margin. It sits below reply_title, is limited to one line and
     * is ellipsized at the end.
     */
    private fun createReplyMessage() {
        replyMessage = TextView(context)
        replyMessage?.id = R.id.reply_message
        val replyMessageParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        replyMessageParams.addRule(CENTER_VERTICAL, TRUE)
        replyMessageParams.addRule(RelativeLayout.BELOW, R.id.reply_title)

        if (OrientationManager.isRtl()) {
            replyMessageParams.addRule(RelativeLayout.LEFT_OF, R.id.reply_blue_line)
            replyMessageParams.rightMargin = 14.getDp()
        } else {
            replyMessageParams.addRule(RelativeLayout.RIGHT_OF, R.id.reply_blue_line)
            replyMessageParams.leftMargin = 14.getDp()
        }

        replyMessage?.layoutParams = replyMessageParams
        replyMessage?.gravity = if (OrientationManager.isRtl()) Gravity.END or Gravity.BOTTOM else Gravity.START or Gravity.BOTTOM
        replyMessage?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.reply_message_text_size))
        replyMessage?.ellipsize = TextUtils.TruncateAt.END
        replyMessage?.maxLines = 1
        replyMessage?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        // measure(0, 0) passes UNSPECIFIED specs. The width that setSpannableMessage later reads
        // is whatever the last measure pass produced before its posted block runs.
        replyMessage?.measure(0, 0)

        lineAndTitleAndMessageContainer?.addView(replyMessage)
    }

    /**
     * The title uses the same RTL placement and 14dp margin as the message, is one line with an
     * ellipsis at the end, and ends up with the bold default typeface because the last assignment
     * wins.
     */
    private fun createReplyTitle() {
        replyTitle = TextView(context)
        replyTitle?.id = R.id.reply_title
        val replyTitleParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        replyTitleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        replyTitleParams.addRule(CENTER_VERTICAL, TRUE)

        if (OrientationManager.isRtl()) {
            replyTitleParams.addRule(RelativeLayout.LEFT_OF, R.id.reply_blue_line)
            replyTitleParams.rightMargin = 14.getDp()
        } else {
            replyTitleParams.addRule(RelativeLayout.RIGHT_OF, R.id.reply_blue_line)
            replyTitleParams.leftMargin = 14.getDp()
        }

        replyTitle?.layoutParams = replyTitleParams

        replyTitle?.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.reply_title_text_size))
        replyTitle?.maxLines = 1
        replyTitle?.typeface = Typeface.SANS_SERIF
        replyTitle?.typeface = Typeface.DEFAULT_BOLD
        replyTitle?.ellipsize = TextUtils.TruncateAt.END
        replyTitle?.setTextColor(ContextCompat.getColor(context, R.color.conversation_screen_contact_name_color))

        lineAndTitleAndMessageContainer?.addView(replyTitle)
    }

    /**
     * Decodes the file at path with ARGB_8888 and rounds its corners with getRoundedCornerBitmap.
     * A null path, a missing file or a decode error is printed and yields null, and
     * setImageBitmap(null) leaves the thumbnail empty.
     */
    private fun getBitmap(path: String?): Bitmap? {
        try {
            val f = File(path)
            val options = BitmapFactory.Options()
            options.outWidth = 34.getDp()
            options.outHeight = 34.getDp()
            options.inPreferredConfig = Bitmap.Config.ARGB_8888

            val bitmap = FileInputStream(f).use { BitmapFactory.decodeStream(it, null, options) }

            return ZangiFileUtils.getRoundedCornerBitmap(bitmap)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

    }

    /**
     * Picks the first contact whose zangi flag is true, using its fullNumber or else its number.
     * If that gives nothing, it falls back to the first contact's fullNumber and then its number.
     * For example, with A (zangi false) and B (zangi true, fullNumber empty, number Y), the result
     * is Y. With no contacts, an empty string is passed to the loader.
     */
    private fun setContactAvatar(message: ZangiMessage) {
        var fullOrNumber: String? = ""
        val contacts = message.contactMessageInfo
        if (contacts != null) {
            if (contacts.size > 0) {
                val size = contacts.size
                for (i in 0 until size) {
                    if (contacts[i].zangi == true) {
                        fullOrNumber = contacts[i].fullNumber
                        if (TextUtils.isEmpty(fullOrNumber)) {
                            fullOrNumber = contacts[i].number
                        }
                        break
                    }
                }
                if (fullOrNumber.isNullOrEmpty()) {
                    fullOrNumber = contacts[0].fullNumber
                    if (fullOrNumber.isNullOrEmpty()) {
                        fullOrNumber = contacts[0].number
                    }
                }
            }
        }

        EsyLoader.loadAvatar(context, replyImage, fullOrNumber!!, null, false, R.drawable.ic_default_contact_avatar)
    }

    /**
     * Runs on a new thread and posts every text change to the main handler. The sender's JID
     * becomes a number with a plus. If the sender's profile key matches the user's own profile,
     * the title becomes the "you" string and the method returns early. Otherwise the name of a
     * stored contact wins, then a name built from the profile (or the profile key when that is
     * null), and finally the bare number.
     */
    private fun setName(message: ZangiMessage, nameView: TextView) {
        Thread(Runnable {
            val from = message.from
            var contactFirstName: String? = ZangiEngineUtils.getNumberFromJidWithPlus(from)

            val userProfileService = Engine.getInstance().zangiProfileService
            val userProfile = userProfileService.getUserProfile(contactFirstName)

            val myProfile = Engine.getInstance().zangiProfileService.myProfile

            if (userProfile != null) {
                if (myProfile != null) {
                    if (userProfile.key == myProfile.key) {
                        contactFirstName = context!!.resources.getString(R.string.you)
                        MainApplication.getMainHandler().post { nameView.text = contactFirstName }
                        return@Runnable
                    }
                }
            }

            val nd = ZangiEngine.getInstance().storageService.getContactNumber(contactFirstName, null)
            val contact = nd?.firstContact
            if (contact != null) {
                contactFirstName = contact.getName()
                MainApplication.getMainHandler().post { nameView.text = contactFirstName }
            } else if (userProfile != null) {
                var name = userProfile.key
                name = ZangiProfileServiceImpl.setNameByProfile(userProfile, name)
                if (name == null) {
                    name = userProfile.key
                }
                MainApplication.getMainHandler().post { nameView.text = name }
            } else {
                MainApplication.getMainHandler().post { nameView.text = contactFirstName }
            }
        }).start()
    }

    /**
     * The work is posted to replyMessage so it runs after the layout pass already queued. Emoji
     * are replaced at 18dp and the result is ellipsized to the measured width minus horizontal
     * padding. If ellipsizing yields empty text, the raw messageStr is shown without emoji
     * replacement.
     */
    private fun setSpannableMessage(messageStr: CharSequence?) {
        replyMessage?.post {
            val ellipse = IntArray(1)
            val replaceEmoji = Emoji.replaceEmoji(messageStr, replyMessage?.paint?.fontMetricsInt, false, ProjectUtils.dpToPx(18), ellipse)

            var spannableString: CharSequence? = null

            spannableString = TextUtils.ellipsize(replaceEmoji, replyMessage?.paint, (replyMessage!!.measuredWidth - replyMessage!!.paddingRight - replyMessage!!.paddingLeft).toFloat(), TextUtils.TruncateAt.END)

            if (TextUtils.isEmpty(spannableString)) {
                replyMessage!!.setText(messageStr)
            } else {
                replyMessage!!.setText(spannableString)
            }
        }
    }

    /**
     * Assigning message first updates the title and the height. Each branch then sets the message
     * text, and for the thumbnail types, the image. The location branch uses replyImage!!, so it
     * needs the thumbnail that the constructor creates for the location ordinal.
     */
    fun configureView(message: ZangiMessage, spannableMessageText: CharSequence) {
        this.message = message

        val type = message.messageType

        when (type) {

            MessageType.text -> {
                message.imageUrl?.let {
                    replyImage?.setImageBitmap(getBitmap(it))
                }

                // extra replaces the passed text unless it is empty or one of the values "NONE" or
                // "faild".
                if (!TextUtils.isEmpty(message.extra) && "NONE" != message.extra && "faild" != message.extra) {
                    setSpannableMessage(message.extra)

                } else {
                    setSpannableMessage(spannableMessageText)
                }
            }

            MessageType.sticker -> {
                replyImage?.scaleType = ImageView.ScaleType.FIT_CENTER
                setSpannableMessage(context.getString(R.string.sticker_message))
                // buckName stays 0 when the sticker data or the integer parse fails. At 2000 or
                // more the market loader is used; from 1000 to 1999 StickerLoader loads by
                // msgInfo, so "1500" goes there. At 0 a remapped entry in stickerChanges is used
                // if present, otherwise the default loader. Values from 1 to 999 load no image.
                var buckName = 0
                try {
                    val stickerData = Engine.getInstance().zangiStickerService.getStickerDataFromInfo(message.msgInfo)
                    buckName = Integer.valueOf(stickerData.buckName)
                } catch (e: Exception) {
                }

                val stickerLoader = StickerLoader(context)
                if (buckName >= 2000) {
                    StickerMarketLoader(context).loadImage(message, replyImage, R.drawable.sticker_loading)
                } else if (buckName >= 1000) {
                    stickerLoader.loadImage(message.msgInfo, replyImage, 0)
                } else if (buckName == 0) {
                    val msgInfo = message.msgInfo
                    if (stickerLoader.stickerChanges.containsKey(msgInfo)) {
                        stickerLoader.loadImage(stickerLoader.stickerChanges.get(msgInfo) as String?, replyImage, 0)
                    } else {
                        StickerDefaultAmazonLoader(context).loadImage(message, replyImage, R.drawable.sticker_loading)
                    }
                }
                // Forces the thumbnail height back to 34dp after the loader is started; this
                // throws if no thumbnail was created.
                replyImage!!.layoutParams.height = 34.getDp()
            }
            MessageType.image -> {
                if (!TextUtils.isEmpty(message.msg)) {
                    setSpannableMessage(message.msg)
                } else if (message.isGif()) {
                    setSpannableMessage(context.getString(R.string.gif_message))
                } else {
                    setSpannableMessage(context.getString(R.string.photo_galery))
                }
                replyImage?.setImageBitmap(getBitmap(message.thumbPath))
            }

            MessageType.video -> {
                if (!TextUtils.isEmpty(message.msg)) {
                    setSpannableMessage(message.msg)
                } else {
                    setSpannableMessage(context.getString(R.string.vieo_galery))
                }
                replyImage?.setImageBitmap(getBitmap(message.thumbPath))
            }

            MessageType.voice -> {
                setSpannableMessage(context.getString(R.string.voice))
            }

            MessageType.contact -> {
                setContactAvatar(message)
                if (!TextUtils.isEmpty(message.msg)) {
                    setSpannableMessage(message.msg)
                } else {
                    setSpannableMessage(context.getString(R.string.indicator_contacts))
                }
            }

            MessageType.location -> {
                // Glide shows the map placeholder while loading and crops the image to the square
                // with 6px rounded corners. The source is a PNG in TEMP_DIR named by msgId.
                val options = RequestOptions()
                options.placeholder(R.drawable.map)
                options.transform(CenterCrop(), RoundedCorners(6))
                val path = PathManager.TEMP_DIR + message.msgId + ".png"
                Glide.with(context)
                    .asBitmap()
                    .apply(options)
                    .load(path)
                    .into(replyImage!!)
                if (!TextUtils.isEmpty(message.msg)) {
                    setSpannableMessage(message.msg)
                } else {
                    setSpannableMessage(context.getString(R.string.location_title))
                }
            }

            MessageType.file -> {
                if (!TextUtils.isEmpty(message.msg)) {
                    setSpannableMessage(message.msg)
                } else {
                    setSpannableMessage(context.getString(R.string.file_title))
                }
                // The thumbnail is an extension tile chosen from the file type, cropped by
                // getCroppedBitmap; a null zangiFileInfo passes null as the file type.
                val type = ZangiFileUtils.getFileExtensionType(message.zangiFileInfo?.fileType)
                val bm = ProjectUtils.getCroppedBitmap(ExtensionBitmap(context).getTile(type, context))
                replyImage?.setImageBitmap(bm)
            }

            else -> {
                // Any other type shows its msg, or the deleted-message title when msg is empty.
                if (!TextUtils.isEmpty(message.msg)) {
                    setSpannableMessage(message.msg)
                } else {
                    setSpannableMessage(context.getString(R.string.deleted_message_title_for_reply_messages))
                }
            }
        }
    }

    /**
     * The divider is drawn after the children so it sits on top of them. Its y is height minus
     * half the stroke, which keeps the whole stroke inside the view: a 1.4px stroke on a
     * 100px-tall view is drawn at y 99.3.
     */
    override fun dispatchDraw(canvas: Canvas?) {
        super.dispatchDraw(canvas)
        canvas?.drawLine(0f, (this.height - bottomLinePaint.strokeWidth * 0.5f), this.width.toFloat(), (this.height - bottomLinePaint.strokeWidth * 0.5f), bottomLinePaint)
    }

    /**
     * Receives the close-button tap and must be assigned before the user can tap it.
     */
    var delegate: ReplyViewDelegate? = null

    interface ReplyViewDelegate {

        fun replyCancelButtonClick()

    }
}
