/*
 * Builds the strip shown above a message that replies to another one: a thin vertical bar, an
 * optional square thumbnail, and a container with a bold one-line title over a one-line preview.
 * The constructor creates and positions all child views once. After that, configureView fills them
 * for a given message: it picks the title, starts a name lookup through setMessage, resets sizes
 * and then branches on the replied message's type to set the preview text and thumbnail. Names
 * found on the background thread are posted to the main thread and stored in the shared
 * dynamicNameMap, so later strips for the same number can show a name immediately. getReplyWidth
 * estimates the strip's width from whatever texts and thumbnail visibility are current.
 */
package com.zalrebex.project.screens

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.managers.AvatarSizeType
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.services.impl.PathManager
import com.zalrebex.project.core.services.impl.ZangiProfileServiceImpl
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.emojies.Emoji
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.utils.StickerDefaultAmazonLoader
import com.zalrebex.project.screens.utils.StickerLoader
import com.zalrebex.project.screens.widget.ReplyImageView
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.UIUtils
import java.util.HashMap

/**
 * smilesMap holds ready-made Spanned previews keyed by message id; this class only reads it, in
 * getReplyMessage. viewWidth sets the strip's layout width, and zero or a negative value means
 * wrap content.
 */
class ReplyedView(context: Context, private var messageUrl: String?, viewWidth: Int, var smilesMap: Map<String, Spanned>) : RelativeLayout(context) {

    var replyStartVerticalLine: View? = null
    private var replyTitle: TextView? = null
    private var replyMessage: TextView? = null
    var titleAndMessageContainer: RelativeLayout? = null
    private var replyImage: ReplyImageView? = null
    /**
     * The replied-to message last passed to setMessage. Posted name updates compare against it by
     * identity before touching the title, and rel looks up storage with its rel.
     */
    private var message: ZangiMessage? = null
    private var imagesSize = 0
    /**
     * A reused Rect that getTextWidth fills with text bounds, so the width it returns comes from
     * the most recent measurement.
     */
    private var bounds = Rect()
    private var spannableMessage: CharSequence? = null
    /**
     * Created on first use. Maps a message id to the phone number picked for its contact avatar,
     * so a repeat configure skips the contact scan.
     */
    private var contactNumbersMap: HashMap<String, String>? = null
    private  var titleName: String? = null
    companion object {
        /**
         * Shared by every instance and keyed by the number taken from the sender's jid. It is
         * written only inside main-thread posts from setName and read by configureView to show a
         * known name before the new lookup finishes.
         */
        var dynamicNameMap: HashMap<String, String>? = HashMap()
    }
    init {
        titleName = context.resources.getString(R.string.you)
        // The thumbnail is 34dp square, the same as the strip's fixed height, so it fills the
        // strip vertically.
        imagesSize =  getDp(34)
        var layoutWidth: Int = viewWidth
        // For example, viewWidth 0 becomes WRAP_CONTENT, and 300 stays a fixed 300px width.
        if (viewWidth <= 0) {
            layoutWidth = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        val params = LayoutParams(layoutWidth, getDp(34))
        // RelativeLayout only honours this rule if the parent has a sibling with that id, and
        // ignores it otherwise.
        params.addRule(RelativeLayout.RIGHT_OF, R.id.mic_background)
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        layoutParams = params
        minimumHeight = getDp(34)
        setBackgroundColor(ContextCompat.getColor(context, R.color.color_dark_gray_full_trans))
        // Order matters: the container is anchored after reply_image, so the image must exist
        // before createTitleAndMessageContainer runs, and the image is anchored after blue_line.
        createReplyStartVerticalLine()
        createReplyImage()
        createTitleAndMessageContainer()
    }

    private fun createReplyImage() {
        replyImage = ReplyImageView(context)
        replyImage?.id = R.id.reply_image
        if (replyImage != null) {
            replyImage?.setAvatarSizeType(AvatarSizeType.SMALL)
        }
        var params = LayoutParams(imagesSize, imagesSize)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        // Start/end rules and margins exist from API 17. Older devices get the left/right
        // equivalents, and the same split recurs in the other builders.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.END_OF, R.id.blue_line)
        } else {
            params.addRule(RelativeLayout.RIGHT_OF, R.id.blue_line)
        }
        val dp = getDp(8)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = dp
        } else {
            params.leftMargin = dp
        }
        replyImage?.layoutParams = params
        addView(replyImage)
    }

    private fun createReplyMessage() {
        replyMessage = TextView(context)
        replyMessage?.id = R.id.reply_message
        var params = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Stacks the preview under the title inside the container, so createReplyTitle must add
        // reply_title to the same container, as createTitleAndMessageContainer does before calling
        // this.
        params.addRule(RelativeLayout.BELOW, R.id.reply_title)
        replyMessage?.layoutParams = params
        replyMessage?.gravity = if (OrientationManager.isRtl()) Gravity.END or Gravity.BOTTOM else Gravity.START or Gravity.BOTTOM
        replyMessage?.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimension(R.dimen.reply_title_text_size)
        )
        replyMessage?.maxLines = 1
        replyMessage?.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_text_color))
        replyMessage?.ellipsize = TextUtils.TruncateAt.END
        // measure(0, 0) passes UNSPECIFIED specs, so measuredWidth reflects the empty view plus
        // padding at this point. setSpannableMessage uses measuredWidth as its ellipsize width
        // until a real layout pass updates it.
        replyMessage?.measure(0, 0)
        titleAndMessageContainer?.addView(replyMessage)
    }

    private fun createReplyStartVerticalLine() {
        replyStartVerticalLine = View(context)
        replyStartVerticalLine?.id = R.id.blue_line
        val params = LayoutParams(context?.resources?.getDimensionPixelOffset(R.dimen.reply_vertical_line_width) ?: 0, context?.resources?.getDimensionPixelOffset(R.dimen.reply_vertical_line_height) ?: 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        params.safeMarginEnd = getDp(2)
        val dp = getDp(9)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = dp
        } else {
            params.leftMargin = dp
        }
        replyStartVerticalLine?.layoutParams = params
        replyStartVerticalLine?.setBackgroundResource(R.drawable.reply_line_shape)
        addView(replyStartVerticalLine)
    }

    private fun createReplyTitle() {
        replyTitle = TextView(context)
        replyTitle?.id = R.id.reply_title
        val params = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        replyTitle?.layoutParams = params
        replyTitle?.gravity = Gravity.CENTER_VERTICAL
        replyTitle?.maxLines = 1
        replyTitle?.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            resources.getDimension(R.dimen.reply_title_text_size)
        )
        replyTitle?.setTypeface(Typeface.DEFAULT_BOLD)
        replyTitle?.ellipsize = TextUtils.TruncateAt.END
        replyTitle?.setTextColor(ContextCompat.getColor(context, R.color.conversation_screen_contact_name_color))
        titleAndMessageContainer?.addView(replyTitle)
    }

    private fun createTitleAndMessageContainer() {
        titleAndMessageContainer = RelativeLayout(context)
        val params = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getDp(34))
        // replyImage is always set by this point because init creates it first, so the else
        // branch, which anchors to the bar instead, only matters if that order changes.
        if (replyImage != null) {
            val imageId = replyImage!!.id
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.addRule(RelativeLayout.END_OF, imageId)
            } else {
                params.addRule(RelativeLayout.RIGHT_OF, imageId)
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.addRule(RelativeLayout.END_OF, R.id.blue_line)
            } else {
                params.addRule(RelativeLayout.RIGHT_OF, R.id.blue_line)
            }
        }
        val dp = getDp(10)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = dp
        } else {
            params.leftMargin = dp
        }
        params.safeMarginEnd = getDp(7)
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        titleAndMessageContainer?.layoutParams = params
        // The title is created before the message because the message's BELOW rule refers to
        // reply_title's id.
        createReplyTitle()
        createReplyMessage()
        addView(titleAndMessageContainer)
    }

    /**
     * Chooses the preview text in three ways. If the message info says hasSmile is 0, the raw text
     * is returned. If smilesMap has no entry for the id, the text is parsed for emoji and, on
     * success, converted from HTML with SmileGetterItem supplying the images. Otherwise the cached
     * Spanned from smilesMap is used.
     */
    private fun getReplyMessage(message: ZangiMessage): CharSequence {
        var result: CharSequence? = null
        if (message.replyMessage?.zangiMessageInfo != null && message.replyMessage?.zangiMessageInfo?.hasSmile == 0) {
            replyMessage!!.ellipsize = TextUtils.TruncateAt.END
            // This path needs replyMessage.msg to be non-null, because of the double-bang.
            return message.replyMessage!!.msg!!
        }
        if (!smilesMap.containsKey(message.replyMessage?.msgId)) {
            result = message.replyMessage?.msg
            val ref = StringBuilder()
            // parseEmojisResult fills ref with HTML when it reports emoji. On false, the plain
            // text is returned, and null becomes an empty string.
            if (SmileGetterItem.parseEmojisResult(result, ref)) {
                val html = ref.toString()
                val spanned = Html.fromHtml(html, SmileGetterItem(context.resources, false), null)
                UIUtils.setCentredSpan(ref.length, spanned)
                return spanned
            } else {
                replyMessage!!.ellipsize = TextUtils.TruncateAt.END
                return result ?: ""
            }
        } else {
            // Reached only when the key is present, so getValue cannot throw here, but msgId must
            // be non-null.
            result = smilesMap.getValue(message.replyMessage?.msgId!!)
        }
        return result
    }

    /**
     * Measures the pixel bounds of the view's current text with its own paint into the shared
     * bounds. If the view or paint is null, it returns the width left from the previous call.
     */
    private fun getTextWidth(textView: TextView?): Int {
        val paint = textView?.paint
        if (paint != null) {
            if (textView != null) {
                val st = textView?.text.toString()
                paint.getTextBounds(st, 0, textView?.text?.length ?: 0, bounds)
            }
        }
        return bounds.width()
    }

    /**
     * Picks one phone number from the contact message and shows its avatar. The result is cached
     * per message id in contactNumbersMap.
     */
    private fun setContactAvatar(message: ZangiMessage) {
        if (contactNumbersMap == null) {
            contactNumbersMap = HashMap()
        }
        var number: String? = null
        if (contactNumbersMap!![message.msgId] != null) {
            number = contactNumbersMap!![message.msgId]
        } else {
            val contacts = message.contactMessageInfo
            if (contacts.size > 0) {
                // The first contact flagged zangi wins, with fullNumber preferred and number used
                // when fullNumber is null or empty. For example, contacts [A(zangi=false),
                // B(zangi=true, fullNumber="")] yield B.number.
                for (item in contacts) {
                    if (item.zangi == true) {
                        number = item.fullNumber
                        if (number == null || number == "") {
                            number = item.number
                        }
                        break
                    }
                }

                // If no flagged contact gave a number, it falls back to the first contact's
                // fullNumber and then its number. If all are empty, the empty string is cached.
                if (number == null || number == "") {
                    number = contacts[0].fullNumber
                }
                if (number == null || number == "") {
                    number = contacts[0].number
                }
                // An empty contact list skips this whole block, so nothing is cached and number
                // stays null.
                contactNumbersMap!!.put(message.msgId!!, number ?: "")
            }
        }
        val msg = message.msg
        if (number != null) {
            // result is not used
            msg?.contains(number)
        }

        // A null number reaches loadAvatar as the empty string.
        replyImage?.loadAvatar(number ?: "")
    }

    /**
     * Shows the sender's number at once and resolves a display name on a worker thread. The order
     * of checks is: own profile, then a stored contact, then the sender's profile, then the bare
     * number. Every outcome is posted to the main thread, which updates nameView and
     * dynamicNameMap.
     */
    private fun setName(message: ZangiMessage, nameView: TextView) {
        val numberFromJidWithPlus = ZangiEngineUtils.getNumberFromJidWithPlus(message.from)
        var name: String? = numberFromJidWithPlus
        Thread(object : Runnable {
            override fun run() {
                val profile = Engine.getInstance().zangiProfileService.getUserProfile(numberFromJidWithPlus)
                val myProfile = Engine.getInstance().zangiProfileService.myProfile
                // When the sender's profile key equals the user's own key, the localized "you"
                // string is used and no contact lookup is done.
                if (profile != null && myProfile != null && profile.key == myProfile.key) {
                    name = context!!.resources.getString(R.string.you)
                    MainApplication.getMainHandler().post{
                        // Identity check: the title is written only if this view still shows the
                        // same message object. A lookup that finishes after the view was given
                        // another message only updates the cache.
                        if (this@ReplyedView.message === message) nameView.text = name
                        dynamicNameMap?.put(numberFromJidWithPlus, name!!)
                    }
                    return
                }

                // A stored contact's name takes priority over any name derived from the profile.
                val contact: Contact? = ZangiEngine.getInstance().storageService.getContactNumber(numberFromJidWithPlus, null)?.firstContact

                if (contact != null) {
                    name = contact.name
                    MainApplication.getMainHandler().post{
                        if (this@ReplyedView.message === message) nameView.text = name
                        dynamicNameMap?.put(numberFromJidWithPlus, name!!)
                    }
                } else {
                    if (profile != null) {
                        val numberFromJid = profile.key
                        // setNameByProfile may return null. In that case the profile key is shown
                        // instead.
                        name = ZangiProfileServiceImpl.setNameByProfile(profile, numberFromJid)
                        if (name == null) {
                            name = numberFromJid
                        }
                        MainApplication.getMainHandler().post {
                            if (this@ReplyedView.message === message) nameView.text = name
                            dynamicNameMap?.put(numberFromJidWithPlus, name!!)
                        }
                    }else {
                        // With neither contact nor profile, name is still the number taken from
                        // the jid, and that number is posted and cached.
                        MainApplication.getMainHandler().post {
                            if (this@ReplyedView.message === message) nameView.text = name
                            dynamicNameMap?.put(numberFromJidWithPlus, name!!)
                        }
                    }
                }
            }
        }).start()
    }

    /**
     * Replaces emoji with 18dp images, then ellipsizes to the view's measured width minus its
     * horizontal padding. emojiSize is an out-parameter whose value is not used here.
     */
    private fun setSpannableMessage(message: CharSequence?) {
        val emojiSize = IntArray(1)
        val metrics = replyMessage?.paint?.fontMetricsInt
        val messageWithEmoji = Emoji.replaceEmoji(message, metrics, false, ProjectUtils.dpToPx(18), emojiSize)
        val emojiText = TextUtils.ellipsize(messageWithEmoji, replyMessage?.paint, (replyMessage!!.measuredWidth - replyMessage!!.paddingRight - replyMessage!!.paddingLeft).toFloat(), TextUtils.TruncateAt.END)
        // When the width is too small for anything to fit, ellipsize gives an empty result. The
        // full text is then shown, and the TextView's own END ellipsize truncates it.
        if (TextUtils.isEmpty(emojiText)) {
            replyMessage!!.text = messageWithEmoji
        } else {
            replyMessage!!.text = emojiText
        }
    }

    /**
     * Fills the strip for a message that carries a reply. message.replyMessage must be non-null
     * for the type switch below.
     */
    fun configureView(message: ZangiMessage) {
        var telephoneNumber = ZangiEngineUtils.getNumberFromJidWithPlus(message.replyMessage?.from)
        // An outgoing reply is titled with the "you" string. An incoming one shows a cached name
        // if dynamicNameMap has one, and otherwise keeps its old text until setMessage shows the
        // number.
        if (message.replyMessage != null && message.replyMessage?.isIncoming == false) {
            replyTitle?.text = titleName
        } else {
            if (dynamicNameMap!!.containsKey(telephoneNumber)) {
                replyTitle?.text = dynamicNameMap!![telephoneNumber]
            }
        }
        // Stores the replied-to message, not the outer one, and starts the name lookup. That
        // lookup may overwrite the title chosen above.
        setMessage(message.replyMessage)
        // Sizes, gravity and bar height are reset on every call because the contact branch
        // enlarges them to 40dp and the sticker branch centres the image. Without the reset, a
        // reused strip would keep those values.
        replyImage?.layoutParams?.width = imagesSize
        replyImage?.layoutParams?.height = imagesSize
        replyImage?.gravity = Gravity.NO_GRAVITY
        replyStartVerticalLine?.layoutParams?.height = context.resources.getDimensionPixelOffset(R.dimen.reply_vertical_line_height)

        when (message.replyMessage!!.messageType) {
            MessageType.text -> {
                // A text reply with hasLink 1 shows the link's image and prefers its title.
                // Otherwise the thumbnail is hidden.
                if (message.replyMessage?.zangiMessageInfo != null && message.replyMessage?.zangiMessageInfo?.hasLink == 1) {
                    replyImage?.visibility = VISIBLE
                    replyImage?.loadImageThumb(message.replyMessage?.imageUrl, imagesSize, imagesSize)
                    // An empty title, or either literal marker string, counts as having no title,
                    // and the normal message preview is shown instead.
                    if (TextUtils.isEmpty(message.replyMessage!!.title) || message.replyMessage!!.title == "NONE" || message.replyMessage!!.title == "faild") {
                        setSpannableMessage(getReplyMessage(message))
                        replyMessage?.setTypeface(replyMessage?.typeface, Typeface.NORMAL)
                    } else {
                        setSpannableMessage(message.replyMessage?.title)
                    }
                } else {
                    replyImage?.visibility = GONE

                    // A text reply with empty msg is shown as a deleted message in italics. The
                    // other text paths reset the style to normal.
                    if (TextUtils.isEmpty(message.replyMessage?.msg)) {
                        setSpannableMessage(context.resources.getString(R.string.deleted_message_title_for_reply_messages))
                        replyMessage?.setTypeface(replyMessage?.typeface, Typeface.ITALIC)
                    } else {
                        setSpannableMessage(getReplyMessage(message))
                        replyMessage?.setTypeface(replyMessage?.typeface, Typeface.NORMAL)
                    }
                }
            }
            MessageType.image -> {
                replyImage?.visibility = VISIBLE
                if (!TextUtils.isEmpty(message.replyMessage?.msg)) {
                    setSpannableMessage(message.replyMessage?.msg)
                } else {
                    // With no caption, the label is gif_message for GIFs and photo_galery for
                    // other images.
                    if (message.replyMessage?.isGif() == true) {
                        setSpannableMessage(context.getString(R.string.gif_message))
                    } else setSpannableMessage(context.getString(R.string.photo_galery))
                }
                // GIF thumbnails come from the file that getGiphyFileStatus returns for the remote
                // path. Other images use TEMP_DIR plus rel plus ".jpg".
                if (message.replyMessage?.isGif() == true) {
                    val giphyFile = ZangiFileUtils.getGiphyFileStatus(message.replyMessage!!.fileRemotePath)
                    replyImage?.loadImageThumb(giphyFile?.absolutePath, imagesSize, imagesSize)
                } else {
                    replyImage?.loadImageThumb(PathManager.TEMP_DIR + message.replyMessage?.rel + ".jpg", imagesSize, imagesSize)
                }
            }
            MessageType.video -> {
                replyImage?.visibility = VISIBLE
                replyImage?.loadImageThumb(PathManager.TEMP_DIR + message.replyMessage?.rel + ".jpg", imagesSize, imagesSize)
                if (!TextUtils.isEmpty(message.replyMessage?.msg)) {
                    setSpannableMessage(message.replyMessage?.msg)
                } else {
                    setSpannableMessage(context.getString(R.string.vieo_galery))
                }

            }
            MessageType.contact -> {
                // Contacts use a 40dp bar and avatar instead of the 34dp default. The reset at the
                // top of this method undoes this for the next message.
                replyStartVerticalLine?.layoutParams?.height = getDp(40)
                replyImage?.visibility = VISIBLE
                replyImage?.defaultImageResId = R.drawable.default_contact_avatar_big
                replyImage?.layoutParams?.width = getDp(40)
                replyImage?.layoutParams?.height = getDp(40)
                if (!TextUtils.isEmpty(message.replyMessage?.msg)) {
                    setSpannableMessage(message.replyMessage?.msg)
                } else {
                    setSpannableMessage(context.getString(R.string.indicator_contacts))
                }
                if (message.replyMessage != null) {
                    setContactAvatar(message.replyMessage!!)
                }
            }
            MessageType.location -> {
                replyImage?.visibility = VISIBLE
                replyImage?.defaultImageResId = R.drawable.map
                replyImage?.loadImageThumb(PathManager.TEMP_DIR + message.replyMessage?.rel + ".png", imagesSize, imagesSize)
                if (!TextUtils.isEmpty(message.replyMessage?.msg)) {
                    setSpannableMessage(message.replyMessage?.msg)
                } else {
                    setSpannableMessage(context.getString(R.string.location_title))
                }
            }
            MessageType.file -> {
                replyImage?.visibility = VISIBLE
                if (!TextUtils.isEmpty(message.replyMessage?.msg)) {
                    setSpannableMessage(message.replyMessage?.msg)
                } else {
                    setSpannableMessage(context.getString(R.string.file_title))
                }
                replyImage?.loadImageWithType(message.replyMessage?.zangiFileInfo?.fileType
                        ?: "", imagesSize, imagesSize)
            }
            MessageType.voice -> {
                // Voice replies have no thumbnail, only the voice label.
                replyImage?.visibility = GONE
                setSpannableMessage(context.getString(R.string.voice))
            }
            MessageType.sticker -> {
                replyImage?.visibility = VISIBLE
                replyImage?.defaultImageResId = R.drawable.sticker_loading
                replyImage?.gravity = Gravity.CENTER
                setSpannableMessage(context.getString(R.string.sticker_message))
                // buckNumber stays 0 if the sticker data cannot be read or its buckName is not an
                // integer, because the catch leaves it unchanged. That sends the sticker down the
                // zero-bucket loading path.
                var buckNumber = 0
                try {
                    val stickerData = Engine.getInstance().zangiStickerService.getStickerDataFromInfo(message.replyMessage?.msgInfo)
                    buckNumber = stickerData.buckName.toInt()
                } catch (e: Exception) {

                }
                val stickerLoader = StickerLoader(context)
                if (replyImage != null) {
                    // Bucket 2000 and above loads by getStickName(true). Bucket 1000–1999 loads by
                    // the raw msgInfo. Bucket 0 uses StickerLoader's changes map and otherwise the
                    // default loader. For example, bucket 500 matches none of these, so only the
                    // sticker_loading default image is set.
                    if (buckNumber >= 2000) {
                        val stickerData = ZangiEngine.getInstance().zangiStickerService.getStickerDataFromInfo(message.replyMessage?.msgInfo)
                        replyImage?.loadStickerWithId(stickerData.getStickName(true), imagesSize, imagesSize)
                    } else {
                        if (buckNumber >= 1000) {
                            replyImage?.loadStickerWithId(message.replyMessage!!.msgInfo!!, imagesSize, imagesSize)
                        } else if (buckNumber == 0) {
                            if (stickerLoader.getStickerChanges().containsKey(message.replyMessage?.msgInfo)) {
                                stickerLoader.loadImage(stickerLoader.getStickerChanges()[message.replyMessage?.msgInfo], replyImage, 0)
                            } else {
                                val loader = StickerDefaultAmazonLoader(context)
                                loader.loadImage(message.replyMessage, replyImage, R.drawable.sticker_loading)
                            }
                        }
                    }
                }
            }
            else -> {
                if (!TextUtils.isEmpty(message.replyMessage?.msg)) {
                    setSpannableMessage(message.replyMessage?.msg)
                } else {
                    setSpannableMessage(context?.getString(R.string.deleted_message_title_for_reply_messages))
                }
            }
        }
    }

    fun getMessage(): ZangiMessage? {
        return message
    }

    /**
     * Looks up in storage the message whose id matches the current message's rel and returns that
     * message's id. It returns -1 when there is none, including when no message is set.
     */
    val rel: Long
        get() {
            val message = ZangiEngine.getInstance().storageService.getMessageById(message?.rel)
            return if (message != null) {
                message.id
            } else -1
        }

    /**
     * Estimates the strip width. The fixed base is 15+10+10 = 35dp, and a visible thumbnail adds
     * imagesSize plus 10dp.
     */
    fun getReplyWidth(): Int {
        var width = getDp(15) + getDp(10) + getDp(10)
        if (replyImage != null && replyImage?.visibility == VISIBLE) {
            width += imagesSize + getDp(10)
        }
        // textSize times character count is only used to choose which text to measure. For
        // example, a title of 3 characters at 40px gives 120 and a preview of 10 characters gives
        // 400, so the preview's real pixel width is added.
        val titleLength = replyTitle?.textSize!!.toInt() * replyTitle?.text!!.length
        val messageLength = replyMessage?.textSize!!.toInt() * replyMessage?.text!!.length
        var w = getTextWidth(replyMessage)
        if (titleLength > messageLength) {
            w = getTextWidth(replyTitle)
        }
        width += w
        return width
    }

    /**
     * Records the message shown by this strip. A null message clears the title and starts no
     * lookup. Otherwise setName runs first, and this.message is assigned right after it returns;
     * if setMessage runs on the main thread, that is before any name post can run.
     */
    fun setMessage(message: ZangiMessage?) {
        if (message != null) {
            setName(message, replyTitle!!)
        } else {
            replyTitle!!.text = ""
        }
        this.message = message
    }


}
