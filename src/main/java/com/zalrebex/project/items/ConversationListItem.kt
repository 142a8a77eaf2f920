/*
 * Builds one row of a conversation list entirely in code: an avatar at the start, then a container
 * with a top row (group icon, name, optional verified mark, date) and a bottom row (last-message
 * preview, pin icon, unread badge), plus a divider along the bottom. configureItem binds a
 * Conversation and runs a fixed sequence of configure steps that read it and adjust those views.
 * Optional views are built lazily by getters the first time they are needed. While attached to a
 * window, the row listens on NotificationCenter and re-runs parts of that configuration. A typing
 * indicator can temporarily replace the bottom row, and the animation's delegate callbacks put the
 * preview back.
 */
package com.zalrebex.project.items

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.BitmapFactory
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.project.EasyTextView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.dp
import com.zalrebex.project.hidden
import com.zalrebex.project.core.FileWorker.MessageStatus
import com.zalrebex.project.core.FileWorker.MessageTransferStatus
import com.zalrebex.project.core.enums.FileExtensionType
import com.zalrebex.project.core.managers.AvatarManager
import com.zalrebex.project.core.managers.AvatarSizeType
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.managers.TypingManager
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.RecordingObject
import com.zalrebex.project.core.model.sms.TypingObject
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.CacheManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.core.utils.NotificationCenter.NotificationType
import com.zalrebex.project.core.utils.ZangiFileUtils
import com.zalrebex.project.screens.AvatarImageView
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.safeMarginEnd
import com.zalrebex.project.screens.sms.DraftTextManager
import com.zalrebex.project.screens.sms.RecordingAnimation
import com.zalrebex.project.screens.sms.TypingAnimation
import com.zalrebex.project.utils.FastDataTimeUtils
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.SearchUtils

import java.lang.ref.WeakReference
import java.text.Bidi

/**
 * Acts as a delegate for both the typing and the recording animations, so it can restore the
 * preview row when either animation stops.
 */
class ConversationListItem : RelativeLayout, TypingAnimation.TypingAnimationDelegate,
    RecordingAnimation.RecordingAnimationDelegate {

    /**
     * Used as the avatar's view id; createRightContainer reads it back to place the text column
     * END_OF (or RIGHT_OF) the avatar.
     */
    private val avatarId = 10
    lateinit var avatarImageView: AvatarImageView
    lateinit var dividerView: View
    private lateinit var infoTextView: TextView
    private lateinit var dateTextView: EasyTextView
    private lateinit var nameTextView: TextView
    private lateinit var nameLayout: RelativeLayout
    /**
     * Lazy pattern used throughout: a nullable backing field plus a getter that builds the view on
     * first call. Code that only wants to hide a view checks the backing field directly, so it
     * never builds a view just to hide it.
     */
    private var _typingView: TypingAnimation? = null
    private fun getTypingView(): TypingAnimation {
        if (_typingView == null) {
            createTypingView()
        }
        // Non-null here because createTypingView assigns _typingView before returning.
        return _typingView!!
    }

    private var _typingText: TextView? = null
    private fun getTypingText(): TextView {
        if (_typingText == null) {
            createTypingText()
        }
        return _typingText!!
    }

    private var _recordingView: RecordingAnimation? = null
    private fun getRecordingView(): RecordingAnimation {
        if (_recordingView == null) {
            createRecordingView()
        }
        return _recordingView!!
    }

    private var _recordingText: TextView? = null
    private fun getRecordingText(): TextView {
        if (_recordingText == null) {
            createRecordingText()
        }
        return _recordingText!!
    }
    /**
     * topR holds the name and date row and bottomL the preview row; both are built in
     * createRightContainer and must exist before any lazy getter that adds views to them.
     */
    private lateinit var topR: RelativeLayout
    private lateinit var bottomL: LinearLayout

    private var _groupIconImageView: ImageView? = null
    /**
     * Built on first use by configureName for group conversations and added to topR, vertically
     * centred; it starts GONE until configureName shows it.
     */
    private fun getGroupIconImageView(): ImageView {
        if (_groupIconImageView == null) {
            _groupIconImageView = ImageView(context)
            _groupIconImageView!!.id = R.id.group_icon
            _groupIconImageView!!.setImageDrawable(
                ContextCompat.getDrawable(
                    context,
                    R.drawable.ic_group_icon
                )
            )
            _groupIconImageView!!.visibility = View.GONE
            val lp = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            // Vertically centred in topR; configureName pads the name by 23dp on the same side to
            // leave room for this icon.
            lp.addRule(CENTER_VERTICAL)
            _groupIconImageView!!.layoutParams = lp
            topR.addView(_groupIconImageView)
        }
        return _groupIconImageView!!
    }

    private var _badgeTextView: TextView? = null
      private fun getBadgeTextView(): TextView {
        // Built on first use by configureBadge or configurePined, starting GONE with empty text.
        if (_badgeTextView == null) {
            _badgeTextView = TextView(context)
            _badgeTextView!!.id = R.id.conversation_history_item_badge
            _badgeTextView!!.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            _badgeTextView!!.setTextColor(ContextCompat.getColor(context, R.color.color_white))
            _badgeTextView!!.textSize = 14f
            _badgeTextView!!.visibility = View.GONE
            _badgeTextView!!.text = ""
            _badgeTextView!!.isSingleLine = true
            _badgeTextView!!.background = ContextCompat.getDrawable(
                context!!,
                R.drawable.conversation_history_tab_badge_background
            )
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // The 2dp right margin is applied in every direction; in RTL a matching left margin is
            // added as well.
            lp.rightMargin = 2.dp
            if (isRTL) {
                lp.leftMargin = 2.dp
            }
            // END with CENTER_VERTICAL keeps the badge at the trailing edge of the horizontal
            // bottomL, vertically centred.
            lp.gravity = Gravity.END or CENTER_VERTICAL

            _badgeTextView!!.layoutParams = lp

            // Re-add the info text (and pin icon) so the badge ends up last in the row
            bottomL.removeView(infoTextView)
            bottomL.addView(infoTextView)
            if (_pinnedImageView != null) {
                bottomL.removeView(_pinnedImageView)
                bottomL.addView(_pinnedImageView)
            }
            // After this, bottomL runs preview text, then the pin icon if it has been built, then
            // this badge.
            bottomL.addView(_badgeTextView)
        }
        return _badgeTextView!!
    }

    private var _pinnedImageView: ImageView? = null
    private lateinit var rightContainer: RelativeLayout
    private fun getPinnedImageView(): ImageView {
        // Starts INVISIBLE, so it keeps its space in bottomL until configurePined decides between
        // VISIBLE, INVISIBLE and GONE.
        if (_pinnedImageView == null) {
            _pinnedImageView = ImageView(context)
            _pinnedImageView!!.id = R.id.pinned_icon
            _pinnedImageView!!.setImageResource(R.drawable.ic_pinned_notification)
            _pinnedImageView!!.visibility = View.INVISIBLE
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lp.rightMargin = 2.dp
            // marginEnd exists only from API 17; older devices rely on the rightMargin set just
            // above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                lp.marginEnd = 2.dp
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                lp.gravity = Gravity.END or CENTER_VERTICAL
            } else {
                lp.gravity = CENTER_VERTICAL
            }

            _pinnedImageView!!.layoutParams = lp
            _pinnedImageView!!.setPadding(2.dp, 0, 0, 0)
            // Appended after the preview text; if the badge is built later, getBadgeTextView moves
            // the pin so it stays before the badge.
            bottomL!!.addView(_pinnedImageView)
        }
        return _pinnedImageView!!
    }

    private var _typingContainer: RelativeLayout? = null
    /**
     * Holds the typing and recording animations with their labels, sitting where bottomL sits
     * (below topR, 25dp top margin), so it overlaps the preview while visible.
     */
    private fun getTypingContainer(): RelativeLayout {
        if (_typingContainer == null) {
            createTypingContainer()
        }
        return _typingContainer!!
    }

    /**
     * _checkBox marks a selected row; _checkboxSystemMessage is the mark shown beside the name
     * when the last message is verified.
     */
    private var _checkBox: ImageView? = null
    private var _checkboxSystemMessage: ImageView? = null

    /**
     * Last typing payload received for this row; a non-null value whose jid matches the
     * conversation makes configureInfo show the typing indicator instead of the preview.
     */
    var mTypingObjectInfo: TypingObject? = null
    var delegate: ConversationListItemDelegate? = null
    /**
     * 1 means a typing event has arrived and has not yet been rendered; configureInfo resets it to
     * -1 after passing it to onTypingAction on its non-draft path.
     */
    private var mTypingState: Int
    var itemSelected: Boolean = false
        set(selected) {
            field = selected
            if (selected) {
                setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        R.color.selected_item_bg_in_chat_screen
                    )
                )
                // Reading checkBox builds the tick view on first selection.
                checkBox.visibility = View.VISIBLE
            } else {
                // A pinned conversation keeps the highlighted background set by configurePined, so
                // deselecting does not reset it.
                if (conversation == null || conversation!!.isPinned.not()) {
                    setBackgroundColor(
                        ContextCompat.getColor(
                            context,
                            R.color.background_color
                        )
                    )
                }
                // The checkbox is only hidden if it was ever built; reading checkBox here
                // otherwise would create it just to hide it.
                if (_checkBox != null) {
                    checkBox.visibility = View.GONE
                }
            }
        }

    /**
     * Set by the caller before configureItem; a non-empty key turns on name highlighting,
     * suppresses the pinned look, and is used by highlightText.
     */
    var searchKey: String? = null
    /**
     * Lazily builds the selection tick and adds it directly to this row, aligned to the bottom and
     * offset from the start by the avatar's end padding.
     */
    private val checkBox: ImageView
        get() {
            if (_checkBox == null) {
                _checkBox = ImageView(context)
                _checkBox!!.id = R.id.selected_item_chech_box
                _checkBox!!.setImageResource(R.drawable.ic_select_chat)
                _checkBox!!.setBackgroundResource(R.drawable.check_box_shape)
                _checkBox!!.visibility = View.GONE
                val itemHeight = context?.resources?.getDimensionPixelOffset(R.dimen.searched_conv_item_height)
                val avatarWidthHeight = context?.resources?.getDimensionPixelOffset(R.dimen.searched_conv_item_avatar_width_height)
                // Half the space between row height and avatar size; for a 72px row and a 56px
                // avatar that is (72 - 56) / 2 = 8px, used as both the bottom and end margin.
                val marginTop = (itemHeight!! - avatarWidthHeight!!) / 2
                val lp = LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                val paddingStart = context?.resources?.getDimensionPixelOffset(R.dimen.searched_conv_item_avatar_padding_end)?:0
                lp.leftMargin = paddingStart
                lp.marginStart = paddingStart
                lp.bottomMargin = marginTop
                lp.marginEnd = marginTop
                lp.addRule(ALIGN_PARENT_BOTTOM)

                _checkBox!!.layoutParams = lp
                this.addView(_checkBox)
            }
            return _checkBox!!
        }

    private fun getCheckboxSystemMessage(): ImageView {
        // Built on first use and added to nameLayout just after the name; 11dp of start padding
        // separates it from the name text.
        if (_checkboxSystemMessage == null) {
            _checkboxSystemMessage = ImageView(context)
            _checkboxSystemMessage!!.setImageResource(R.drawable.ic_select_chat)
            val lp = LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            lp.addRule(CENTER_VERTICAL)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // END_OF display_name works from API 17; RIGHT_OF is the pre-17 fallback.
                lp.addRule(END_OF, R.id.display_name)
            } else {
                lp.addRule(RIGHT_OF, R.id.display_name)
            }
            _checkboxSystemMessage!!.setPadding(11.dp, 0, 0, 0)
            _checkboxSystemMessage!!.layoutParams = lp
            nameLayout.addView(_checkboxSystemMessage)
        }
        return _checkboxSystemMessage!!
    }

    /**
     * Read once in the constructor; the row does not react to later direction changes.
     */
    private var isRTL = false
    /**
     * Pixel width the text preview is ellipsized to, recomputed by updateInfoTextWidth from the
     * screen width.
     */
    private var lastMsgWidth: Int = 0
    var conversation: Conversation? = null
    /**
     * Id of the last message as of the latest configureInfo, or null when the conversation has no
     * last message.
     */
    var lastMsgId: String? = null
    /**
     * Label shown beside the typing or recording animation; the count-change callbacks write this
     * stored value back into the label.
     */
    private var typingInfo: String = ""

    /**
     * Implemented by the list owner; the long-click listener below forwards to onLongClick.
     */
    interface ConversationListItemDelegate {
        fun onTouch(v: View, event: MotionEvent, conversationItem: ConversationListItem)
        fun onLongClick(item: ConversationListItem)
    }

    /**
     * Sets the fixed row height, registers the long-click listener, captures the layout direction,
     * then builds the whole view tree; no conversation is bound yet.
     */
    constructor(context: Context?) : super(context) {
        mTypingState = -1
        id = R.id.list_entry_base
        // Initial width only; updateInfoTextWidth replaces it for text previews. For example a
        // 1080px screen at density 3 gives 1080 - 54 - 375 = 651px.
        lastMsgWidth = ZangiEngine.getInstance().configurationService.screenWidth - 18.dp - 125.dp
        layoutParams =
            LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, context?.resources?.getDimensionPixelOffset(
                    R.dimen.searched_conv_item_height)?:0
            )
        minimumHeight = context?.resources?.getDimensionPixelOffset(R.dimen.searched_conv_item_height)?:0

        // Returning true consumes the long click, so no normal click follows it.
        setOnLongClickListener { v ->
            delegate?.onLongClick(this)
            true
        }
        isRTL = OrientationManager.isRtl()

        createContentView()
    }

    /**
     * Called from onAttachedToWindow and undone by removeObserver in onDetachedFromWindow, so a
     * recycled row registers again each time it is attached.
     */
    private fun addObservers() {
        // Payload is a map with msgId, status and seen keys; only the row whose current last
        // message has that msgId reacts.
        NotificationCenter
            .addObserver(this, NotificationType.MESSAGE_STATUS_CHANGED_LIST) { payload ->
                @Suppress("UNCHECKED_CAST")
                val data: HashMap<String, Any> = payload as HashMap<String, Any>
                if (data["msgId"] == conversation?.zangiMessages?.msgId) {
                    Log.i(
                        TAG,
                        "update status -> " + conversation?.zangiMessages?.msgId + " status = " + data["status"] + " seen = " + data["seen"]
                    )

                    if (data["status"] != null) {
                        val status = MessageStatus.fromInt(data["status"] as Int)
                        // Status only moves forward: a numerically lower status arriving late,
                        // such as delivery after seen, is ignored. The row is still refreshed
                        // either way.
                        if ((conversation?.zangiMessages?.status?.value
                                ?: 0) < status.value
                        ) {
                            conversation?.zangiMessages?.status = status
                        }
                    }
                    // Runs even when the map carries no status, for example a seen-only update.
                    configureInfo()
                }
            }

        NotificationCenter.addObserver(
            this,
            NotificationType.SHOW_TYPING
        ) { payload ->
            val intent = payload as Intent
            // Cleared first, so a typing event for another conversation or one arriving while a
            // chat is open leaves no stale typing info on this row.
            mTypingObjectInfo = null
            // While a conversation screen is open, the list rows ignore typing events.
            if (ConversationManager.isConversationOpened()) return@addObserver
            mTypingObjectInfo = intent.getSerializableExtra(" TYPING_INFO") as TypingObject?
            if (mTypingObjectInfo?.jid != null) {
                if (conversation?.conversationJid.equals(mTypingObjectInfo?.jid)) {
                    // Marks the typing event as pending; configureInfo then hands it to
                    // onTypingAction, which starts the indicator.
                    mTypingState = 1
                    configureInfo()
                }
            }
        }

        NotificationCenter.addObserver(
            this,
            NotificationType.CONVERSATION_LIST_ITEM_SET_UNCHECKED
        ) { payload ->
            val jid = payload as String
            // Payload is the jid of a conversation to deselect; the itemSelected setter handles
            // the background and checkbox.
            if (jid == conversation?.conversationJid) {
                itemSelected = false
            }
        }

        // Redraws the preview so emoji that finished loading render.
        NotificationCenter
            .addObserver(this, NotificationType.EMOJI_LOADED) { infoTextView.invalidate() }

        NotificationCenter.addObserver(
            this,
            NotificationType.UPDATE_TIME_IN_CONVERSATION
        ) {
            if (dateTextView.text != null && conversation?.zangiMessages != null) {
                // Same rule as configureInfo: a last-message time of 0 falls back to the
                // conversation's lastUpdateDate, and a missing value becomes 0.
                dateTextView.text = FastDataTimeUtils.getFastDate(if (conversation?.zangiMessages?.time == 0L) conversation?.lastUpdateDate ?: 0L else conversation?.zangiMessages?.time ?: 0L)
                dateTextView.requestLayout()
            }
        }

        NotificationCenter.addObserver(
            this,
            NotificationType.CONVERSATION_CONTACT_NUMBER_CHANGED
        ) { payload ->
            val number = payload as? String
            if (number != null) {
                // Compares the changed full number to this row's contact number and, on a match,
                // re-runs the full configuration.
                if (conversation?.contactNumber?.fullNumber == number) {
                    configureItem(conversation!!)
                }
            }
        }

        NotificationCenter
            .addObserver(this, NotificationType.GROUP_IMAGE_CHANGED) {
                // Evicts the cached avatar keyed by jid plus size string (BIG if the view has no
                // size type), so the next load fetches the new group image.
                CacheManager.removeFromCache(
                    conversation?.conversationJid + AvatarManager.getAvatarSize(
                        avatarImageView.avatarSizeType ?: AvatarSizeType.BIG
                    )
                )
            }

    }

    /**
     * The order matters: configureBadge runs before configurePined because the pin's visibility
     * depends on the badge's, and configureSelected runs before configurePined so a pinned row's
     * background replaces the ripple background.
     */
    fun configureItem(conversation: Conversation) {
        this.conversation = conversation
        configureAvatarImageView()
        configureName()
        configureInfo()
        configureMute()
        configureBadge()
        configureSelected()
        configurePined()
    }

    private fun configureAvatarImageView() {
        if (conversation == null) return

        if (!conversation!!.isSystemMessage) {
            // Uses the first linked contact, if there is one, to load by identifier; without one
            // it loads by conversation jid and group flag.
            val tempNumber: Contact? = if ((conversation?.contactNumber?.contacts?.size ?: 0) > 0) conversation?.contactNumber?.contacts?.get(0) else null
            val identifire = tempNumber?.identifire
            if (identifire != null && identifire != "") {
                avatarImageView.loadAvatar(identifire)
            } else {
                avatarImageView.loadAvatar(
                    conversation?.conversationJid,
                    conversation?.isGroup ?: false)
            }
        } else {
            // System conversations clear the background and show the app icon bitmap instead of a
            // loaded avatar.
            avatarImageView.setBackgroundResource(0)
            val icon =
                BitmapFactory.decodeResource(context.resources, R.drawable.zangi_icon)
            avatarImageView.setBitmapToView(icon)
        }
    }

    private fun configureBadge() {
        // A positive unread count shows the badge with that number.
        if (conversation != null && conversation?.unreadMsgCount!! > 0) {
            getBadgeTextView().text = conversation?.unreadMsgCount.toString()
            getBadgeTextView().visibility = View.VISIBLE
        } else if (_badgeTextView != null) {
            infoTextView!!.setTextColor(ContextCompat.getColor(context, R.color.app_gray_3))
            getBadgeTextView().visibility = View.INVISIBLE
        }
    }

    private fun configureCheckboxSystemMessage() {
        // Shows the mark beside the name when the last message is verified, and hides it only if
        // it was ever built.
        if (conversation?.zangiMessages != null && conversation?.zangiMessages!!.isVerified) {
            getCheckboxSystemMessage().visibility = View.VISIBLE
        } else if (_checkboxSystemMessage != null) {
            getCheckboxSystemMessage().visibility = View.GONE
        }
    }

    private fun configureDate(time: Long) {
        // Each call replaces the date's layout params, pinning it to the parent's right or end
        // edge and centring it vertically.
        dateTextView!!.text = FastDataTimeUtils.getFastDate(time)
        val lp = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp.addRule(ALIGN_PARENT_RIGHT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.addRule(ALIGN_PARENT_END)
        }
        lp.addRule(CENTER_VERTICAL)
        dateTextView!!.layoutParams = lp
    }

    private fun configureInfo() {
        // Does nothing until configureItem has bound a conversation.
        if (conversation == null) return

        // Starts from a hidden preview row and a hidden typing container; each branch below makes
        // one of them visible again.
        bottomL.visibility = INVISIBLE
        if (_typingContainer != null) _typingContainer!!.visibility = GONE

        val message = conversation?.zangiMessages
        lastMsgId = message?.msgId

        // Uses the last message's time unless it is 0, in which case it falls back to
        // lastUpdateDate. A message with time 0 and lastUpdateDate 500 shows the date for 500.
        if (message?.time != null && (conversation == null || conversation?.zangiMessages == null || conversation?.zangiMessages!!.time != 0L)) {
            configureDate(message.time)
        } else {
            configureDate(conversation?.lastUpdateDate ?: 0)
        }

        // A missing message or type is treated as text.
        val messageType = if (message == null || message.messageType == null) MessageType.text else message.messageType

        // A draft is shown unless the last message is incoming and still unread
        if (!conversation!!.incompleteText.isNullOrEmpty() && (message == null || !message.isIncoming || conversation?.unreadMsgCount == 0)) {
            val ssb = SpannableStringBuilder()
            // When the inner check fails (unread messages exist), ssb stays empty and the preview
            // is blank apart from the status icon.
            if ((conversation?.unreadMsgCount
                    ?: 0) <= 0 && (conversation?.incompleteText.isNullOrEmpty()
                    .not())
            ) {
                ssb.append(context!!.resources.getString(R.string.draft))
                ssb.append(" ")
                ssb.append(
                    DraftTextManager.getIncompleteText(
                        conversation, context,
                        infoTextView.paint.getFontMetricsInt()
                    )
                )
            }
            // false because ssb already starts with the draft label; highlightText must not
            // prepend it a second time.
            highlightText(ssb, false)
            showLastMessageStatus(message)

            // Even in the draft case a pending typing event for this conversation takes over the
            // bottom area.
            if (mTypingObjectInfo != null && mTypingObjectInfo?.jid == conversation?.conversationJid) {
                onTypingAction(
                    mTypingState,
                    mTypingObjectInfo
                )
            } else {
                bottomL.visibility = VISIBLE
            }
            return
        }

        // Only in a left-to-right layout: a message whose detected base direction is right-to-left
        // (baseLevel not 0) is right-aligned, others use default gravity.
        if (!isRTL && message?.msg != null) {
            val bidi = Bidi(message.msg, Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT)
            if (bidi.baseLevel == 0) {
                infoTextView.gravity = Gravity.NO_GRAVITY
            } else {
                infoTextView.gravity = Gravity.RIGHT or Gravity.END
            }
        }

        when (messageType) {
            MessageType.image,
            MessageType.thumb_image -> {
                if (message != null && message.isGif()) {
                    infoTextView!!.setText(R.string.gif_message)
                } else {
                    infoTextView!!.setText(R.string.image_message)
                }
            }
            MessageType.sticker -> {
                infoTextView!!.setText(R.string.sticker_message)
            }
            MessageType.voice -> {
                infoTextView!!.setText(R.string.voice_message)
            }
            MessageType.contact -> {
                infoTextView!!.setText(R.string.contact_message)
            }
            MessageType.video,
            MessageType.thumb_video -> {
                infoTextView!!.setText(R.string.video_message)
            }
            MessageType.location -> {
                infoTextView!!.setText(R.string.location_message)
            }
            MessageType.file -> {
                val info = message?.zangiFileInfo
                // A file message without file info returns here, before the status icon and
                // visibility steps below run.
                info?:return
                when (ZangiFileUtils.getFileExtensionType(info.fileType)) {
                    FileExtensionType.AUDIO -> {
                        infoTextView!!.setText(R.string.audio_message)
                    }
                    else -> {
                        infoTextView!!.setText(R.string.file_message)
                    }
                }
            }
            MessageType.group_create,
            MessageType.group_delete,
            MessageType.join,
            MessageType.kick,
            MessageType.leave,
            MessageType.changename,
            MessageType.change_avatar,
            MessageType.delete,
            MessageType.start_group_call,
            MessageType.join_group_call,
            MessageType.leave_group_call,
            MessageType.decline_group_call,
            MessageType.end_group_call -> {
                // System and group events clear any status icon, make the row visible and let
                // SearchUtils write the text, then return, skipping the typing check.
                infoTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                infoTextView.compoundDrawablePadding = 0
                bottomL.visibility = VISIBLE
                SearchUtils.setInfoText(context, infoTextView, message)
                return
            }
            MessageType.text -> {
                // Text previews are ellipsized to the computed pixel width from the conversation's
                // prepared preview.
                updateInfoTextWidth()
            }
            else -> {
                infoTextView!!.text = if (message == null || message.msg == null) "" else message.msg
            }
        }
        // Applies for every type that reaches this point; the status icon goes on the leading side
        // of the text.
        showLastMessageStatus(message)

        if (mTypingObjectInfo != null && mTypingObjectInfo?.jid == conversation?.conversationJid) {
            onTypingAction(
                mTypingState,
                mTypingObjectInfo
            )
            // The pending typing event has been handed over, so the state goes back to idle.
            mTypingState = -1
        } else {
            bottomL.visibility = VISIBLE
            infoTextView!!.visibility = VISIBLE
        }
    }

    private fun showLastMessageStatus(message: ZangiMessage?) {
        if (message != null && conversation != null) {
            val personal = conversation!!.isPersonal
            // Only outgoing messages in non-personal conversations get a status icon; every other
            // case clears the compound drawables.
            if (!message.isIncoming && !personal) {
                val img = getStatusImage(message)
                if (isRTL) {
                    // In RTL the icon goes on the right, which is the leading side there.
                    infoTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, img, 0)
                } else {
                    infoTextView.setCompoundDrawablesWithIntrinsicBounds(img, 0, 0, 0)
                }
                infoTextView.compoundDrawablePadding = 10
            } else {
                infoTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                infoTextView.compoundDrawablePadding = 0
            }
        }
    }

    private fun configureMute() {
        // A muted conversation shows the mute icon after the name with 14dp padding; otherwise all
        // name drawables are cleared.
        if (conversation?.currentMute?.isMuted == true) {
            nameTextView!!.setCompoundDrawablesWithIntrinsicBounds(
                0, 0,
                R.drawable.mute_notifications, 0
            )
            nameTextView.compoundDrawablePadding = 14.dp
        } else {
            nameTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun configureName() {
        if (conversation == null) return

        // Group names get 23dp padding on the start side to clear the group icon, which is placed
        // in the same topR row.
        if (conversation!!.isGroup) {
            if (isRTL) {
                nameTextView.setPadding(0, 0, 23.dp, 2.dp)
            } else {
                nameTextView.setPadding(23.dp, 0, 0, 2.dp)
            }
            getGroupIconImageView().visibility = VISIBLE
        } else if (_groupIconImageView != null) {
            nameTextView.setPadding(0, 0, 0, 0)
            getGroupIconImageView().visibility = GONE
        }

        // Groups with an empty or missing filedName show the literal "Group" and skip the verified
        // mark.
        if (!conversation!!.isGroup || (conversation!!.zangiGroup?.filedName != null && conversation!!.zangiGroup?.filedName != "")) {
            // With a non-empty search key the name is highlighted through ProjectUtils; otherwise
            // the plain name is set.
            if (searchKey != null && searchKey!!.isNotEmpty()) {
                ProjectUtils.highlightText(
                    nameTextView,
                    conversation?.name,
                    searchKey,
                    TextView.BufferType.SPANNABLE
                )
                configureCheckboxSystemMessage()
            } else {
                nameTextView!!.text = conversation?.name
                configureCheckboxSystemMessage()
            }
        } else {
            nameTextView!!.text = "Group"
        }
    }

    private fun configurePined() {
        // The pinned look (icon plus highlighted background) is used only outside search.
        if (conversation != null && conversation!!.isPinned && TextUtils.isEmpty(searchKey)) {
            getPinnedImageView().hidden(false)
            setBackgroundResource(R.color.selected_item_bg_in_chat_screen)
        } else if (_pinnedImageView != null) {
            // Without a visible badge the pin stays INVISIBLE and keeps its space; with a badge it
            // becomes GONE.
            if (getBadgeTextView().visibility != View.VISIBLE) {
                getPinnedImageView().visibility = INVISIBLE
            } else {
                getPinnedImageView().visibility = GONE
            }
        }

        // This read builds the badge if it was never built, so every bound row has one. An
        // INVISIBLE badge left by configureBadge becomes GONE here.
        if (getBadgeTextView().visibility == INVISIBLE) {
            getBadgeTextView().visibility = GONE
        }
    }

    private fun configureSelected() {
        // An unselected row gets the ripple background; configurePined, which runs after this, can
        // still replace it with the pinned colour.
        if (!itemSelected) {
            setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        }
    }

    //UI
    private fun createAvatarViewRelativeLayout() {
        // Built first because createRightContainer reads this view's id to position the text
        // column.
        avatarImageView = AvatarImageView(context)
        avatarImageView.id = avatarId
        avatarImageView.avatarSizeType = AvatarSizeType.BIG
        avatarImageView.setDefaultImageResId(R.drawable.chat_default_avatar)

        val avatarPaddingStart = context?.resources?.getDimensionPixelOffset(R.dimen.searched_conv_item_avatar_padding_start)?:0

        val avatarWidth = context?.resources?.getDimensionPixelOffset(R.dimen.searched_conv_item_avatar_width_height)?:0
        val avatarHeight = context?.resources?.getDimensionPixelOffset(R.dimen.searched_conv_item_avatar_width_height)?:0

        // Square avatar using the same dimension for width and height.
        val lp = LayoutParams(avatarWidth, avatarHeight)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.addRule(ALIGN_PARENT_START)
        } else {
            lp.addRule(ALIGN_PARENT_LEFT)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.marginStart = avatarPaddingStart
        }
        lp.leftMargin = avatarPaddingStart
        // CENTER_IN_PARENT keeps the avatar vertically centred in the row; with the start
        // alignment it stays at the start edge.
        lp.addRule(CENTER_IN_PARENT)
        avatarImageView.layoutParams = lp
        addView(avatarImageView)
    }

    private fun createBottomL() {
        bottomL = LinearLayout(context)
        bottomL.setPadding(0, 2.dp, 0, 0)
        val lp = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Reads topR, so createTopR must run before this method; the 25dp top margin places the
        // preview below the name row.
        lp.addRule(BELOW, topR.id)
        lp.topMargin = 25.dp
        bottomL.orientation = LinearLayout.HORIZONTAL
        bottomL.layoutParams = lp
        // The horizontal layout fills from the start; END gravity on the badge and pin pulls them
        // to the trailing edge.
        bottomL.gravity = Gravity.END
        createInfoTextView()
        rightContainer.addView(bottomL)
    }

    private fun createContentView() {
        // The order matters: the right container needs the avatar's id, and the divider aligns to
        // the right container's id.
        createAvatarViewRelativeLayout()
        createRightContainer()
        createDividerView()
    }

    private fun createDateTextView() {
        dateTextView = EasyTextView(context)
        dateTextView!!.id = R.id.data_text_id
        dateTextView!!.textColorRes = R.color.color_black_sub_text_color
        dateTextView!!.textSize = 12
        dateTextView!!.text = ""
        dateTextView!!.setPadding(14.dp, 0, 0, 0)

        val lp = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // API 17 and later align to the end edge; older versions fall back to the right edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.addRule(ALIGN_PARENT_END)
        } else {
            lp.addRule(ALIGN_PARENT_RIGHT)
        }
        // CENTER_IN_PARENT keeps the date vertically centred in topR alongside the name.
        lp.addRule(CENTER_IN_PARENT)
        dateTextView!!.layoutParams = lp

        topR.addView(dateTextView)
    }

    private fun createDividerView() {
        dividerView = View(context)
        dividerView!!.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color))
        dividerView!!.setPadding(0, 0, 0, 0)
        val lp = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            context?.resources?.getDimensionPixelOffset(R.dimen.horizontal_line_height)?:0
        )
        lp.addRule(ALIGN_PARENT_BOTTOM)
        // Aligning to the right container's start makes the divider begin under the text, not
        // under the avatar.
        lp.addRule(ALIGN_LEFT, rightContainer.id)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.addRule(ALIGN_START, rightContainer.id)
        }
        dividerView!!.layoutParams = lp
        addView(dividerView)
    }

    private fun createInfoTextView() {
        infoTextView = TextView(context)
        infoTextView.id = R.id.last_message

        // Weight 2 lets the preview take the space in bottomL that the pin and badge leave.
        val lp = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            2f
        )
        infoTextView.layoutParams = lp
        infoTextView.maxLines = 1
        infoTextView.text = ""
        infoTextView.ellipsize = TextUtils.TruncateAt.END
        infoTextView.setTextColor(ContextCompat.getColor(context, R.color.app_gray_3))
        infoTextView.textSize = 15f
        infoTextView.highlightColor = ContextCompat.getColor(context, R.color.app_main_color)
        // Measured once with unspecified size right after setup, before the text is set.
        infoTextView.measure(0, 0)
        infoTextView.setPadding(0, 0, 0, 0)

        bottomL.addView(infoTextView)
    }

    private fun createNameLayout() {
        nameLayout = RelativeLayout(context)
        val lp = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp.addRule(CENTER_VERTICAL)
        nameLayout.layoutParams = lp

        // lp is the object already assigned as nameLayout's params, so these rules still take
        // effect. In RTL the name sits right of the date; in LTR it sits left of it with 45dp end
        // padding.
        if (isRTL) {
            lp.addRule(RIGHT_OF, R.id.data_text_id)
        } else {
            lp.addRule(LEFT_OF, R.id.data_text_id)
            nameLayout.setPadding(0, 0, 45.dp, 0)
        }

        createNameTextView()
        createCheckBoxSystem()
        topR.addView(nameLayout)
    }

    private fun createCheckBoxSystem() {
    }

    private fun createNameTextView() {
        // The style is passed as the default style attribute here and then applied again through
        // setTextAppearance below.
        nameTextView = TextView(context, null, R.style.ContactNameSemiBold)
        nameTextView.id = R.id.display_name
        nameTextView.isSingleLine = true
        nameTextView.text = ""
        nameTextView.textSize = 17f
        nameTextView.ellipsize = TextUtils.TruncateAt.END
        // setTextAppearance(int) exists from API 23; older versions use the Context overload.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            nameTextView.setTextAppearance(context, R.style.ContactNameSemiBold)
        } else {
            nameTextView.setTextAppearance(R.style.ContactNameSemiBold)

        }
        val params = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // In RTL the text is right-aligned; in LTR it is also vertically centred in nameLayout.
        if (isRTL) {
            nameTextView.gravity = Gravity.RIGHT or Gravity.END
        } else {
            params.addRule(CENTER_VERTICAL)
            nameTextView.gravity = Gravity.LEFT or Gravity.START
        }
        nameTextView.layoutParams = params
        nameLayout.addView(nameTextView)
    }

    private fun createRecordingText() {
        // Lazily built label beside the recording animation, in the main colour and ellipsized to
        // one line.
        _recordingText = TextView(context)
        val lp = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp.addRule(CENTER_VERTICAL)
        // Calling getRecordingView builds the animation first, so its id exists before this label
        // is placed after it.
        val id = getRecordingView().id
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.addRule(END_OF, id)
        } else {
            lp.addRule(RIGHT_OF, id)
        }
        _recordingText!!.layoutParams = lp
        _recordingText!!.isSingleLine = true
        _recordingText!!.ellipsize = TextUtils.TruncateAt.END
        _recordingText!!.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        // The label is attached only if the typing container already exists, so getTypingContainer
        // must be called before this getter for it to show.
        if (_typingContainer != null) {
            _typingContainer!!.addView(_recordingText)
        }
    }

    private fun createRecordingView() {
        // Lazily built recording animation, 35dp wide, playing the recording_blue.json asset and
        // starting GONE.
        _recordingView = RecordingAnimation(context)
        _recordingView!!.id = R.id.typing_view

        val lp = LayoutParams(
            35.dp,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp.addRule(CENTER_VERTICAL)
        _recordingView!!.layoutParams = lp
        _recordingView!!.setPadding(0, 0, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_seek_bar_padding_size)?:0, 0)
        _recordingView!!.adjustViewBounds = true
        // Held through a WeakReference so the animation does not keep this row alive.
        _recordingView!!.delegate = WeakReference(this)
        _recordingView!!.clearAnimation()
        _recordingView!!.setAnimation("recording_blue.json")
        _recordingView!!.visibility = View.GONE
        if (_typingContainer != null) {
            _typingContainer!!.addView(_recordingView)
        }
    }

    /**
     * Fills the row to the end of the avatar and holds topR and bottomL, plus the typing container
     * once it is built.
     */
    private fun createRightContainer() {
        rightContainer = RelativeLayout(context)
        rightContainer.id = R.id.right_container
        rightContainer.gravity = Gravity.CENTER
        val paddingEnd = context?.resources?.getDimensionPixelOffset(R.dimen.searched_conv_item_avatar_padding_end)?:0
        val lp = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // In RTL the margins are applied only above JELLY_BEAN_MR2; in LTR they always are. Either
        // way the end margin is 16dp and the start margin equals the avatar's end padding.
        if (isRTL) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                lp.bottomMargin = 4.dp
                lp.topMargin = 4.dp
                lp.safeMarginEnd = 16.dp
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    lp.marginStart = paddingEnd
                } else {
                    lp.leftMargin = paddingEnd
                }
            }
        } else {
            lp.bottomMargin = 4.dp
            lp.topMargin = 4.dp
            lp.safeMarginEnd = 16.dp
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                lp.marginStart = paddingEnd
            } else {
                lp.leftMargin = paddingEnd
            }
        }
        lp.addRule(CENTER_VERTICAL)
        // Reads the avatar's id, so createAvatarViewRelativeLayout must already have run.
        val avatarId = avatarImageView.id
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.addRule(END_OF, avatarId)
        } else {
            lp.addRule(RIGHT_OF, avatarId)
        }
        rightContainer.layoutParams = lp
        // topR must exist before createBottomL, which reads topR's id.
        createTopR()
        createBottomL()
        this.addView(rightContainer)
    }

    private fun createTopR() {
        // The name and date row; 2dp end padding keeps the date off the container edge.
        topR = RelativeLayout(context)
        topR.setPadding(0, 0, 2.dp, 0)
        val lp = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp.addRule(ALIGN_PARENT_TOP)
        topR.layoutParams = lp
        // The date is created before the name layout, which positions itself relative to the
        // date's id.
        createDateTextView()
        createNameLayout()
        rightContainer.addView(topR)
    }

    private fun createTypingContainer() {
        // Placed with the same rule and 25dp top margin as bottomL, so the indicator appears in
        // the preview's slot.
        _typingContainer = RelativeLayout(context)
        val lp = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp.addRule(BELOW, topR.id)
        lp.topMargin = 25.dp
        _typingContainer!!.setPadding(0, 2.dp, 0, 0)
        _typingContainer!!.layoutParams = lp
        rightContainer.addView(_typingContainer)
    }

    private fun createTypingText() {
        // Lazily built label beside the typing animation, in the main colour and ellipsized to one
        // line.
        _typingText = TextView(context)
        val lp = LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp.addRule(CENTER_VERTICAL)
        // Calling getTypingView builds the animation first, so its id is available for END_OF.
        val id = getTypingView().id
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lp.addRule(END_OF, id)
        } else {
            lp.addRule(RIGHT_OF, id)
        }
        _typingText!!.layoutParams = lp
        _typingText!!.isSingleLine = true
        _typingText!!.ellipsize = TextUtils.TruncateAt.END
        _typingText!!.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        // As with the recording label, the label is attached only when the container already
        // exists.
        if (_typingContainer != null) {
            _typingContainer!!.addView(_typingText)
        }
    }

    private fun createTypingView() {
        // Lazily built typing animation, 35dp wide, playing the blue_typing.json asset and
        // starting GONE.
        _typingView = TypingAnimation(context)
        _typingView!!.id = R.id.typing_view

        val lp = LayoutParams(
            35.dp, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        lp.addRule(CENTER_VERTICAL)
        _typingView!!.layoutParams = lp
        _typingView!!.setPadding(0, 0, context?.resources?.getDimensionPixelOffset(R.dimen.conversation_seek_bar_padding_size)?:0, 0)
        _typingView!!.adjustViewBounds = true
        // Held through a WeakReference so the animation does not keep this row alive; the stop
        // callbacks arrive in stopAnimatingTyping.
        getTypingView().delegate = WeakReference(this)
        _typingView!!.clearAnimation()
        _typingView!!.setAnimation("blue_typing.json")
        _typingView!!.visibility = View.GONE
        if (_typingContainer != null) {
            _typingContainer!!.addView(_typingView)
        }
    }

    private fun onRecordingAction(state: Int, recordingObject: RecordingObject?) {
        // Any state other than 1 stops an existing animation, hides the container and shows the
        // preview row.
        if (state != 1) {
            if (_recordingView != null) {
                getRecordingView().recordingEvent(RecordingAnimation.RecordingState.STOP, recordingObject)
            }
            if (_typingContainer != null) _typingContainer!!.visibility = GONE
            bottomL.visibility = VISIBLE
        } else {
            // Builds the container if needed and gives it this row's own current visibility.
            getTypingContainer().visibility = visibility
            getRecordingView().visibility = GONE
            infoTextView.visibility = GONE
            bottomL.visibility = VISIBLE
            getRecordingView().recordingEvent(RecordingAnimation.RecordingState.START, recordingObject)
            // Groups show the recording user names from the animation; one-to-one chats show a
            // fixed string.
            typingInfo = if (conversation?.isGroup == true) {
                getRecordingView().recordingUsers
            } else {
                context.resources.getString(R.string.recording_audio_text)
            }
            getRecordingText().text = typingInfo
        }
    }

    private fun onTypingAction(state: Int, typingObject: TypingObject?) {
        // Any state other than 1 stops an existing animation and returns the bottom area to the
        // preview row.
        if (state != 1) {
            if (_typingView != null) {
                getTypingView().typingEvent(TypingAnimation.TypingState.STOP, typingObject)
            }
            if (_typingContainer != null) _typingContainer!!.visibility = GONE
            bottomL.visibility = VISIBLE
        } else {
            // Builds the container if needed, gives it this row's own visibility and hides the
            // preview text.
            getTypingContainer().visibility = visibility
            getTypingView().visibility = GONE
            infoTextView.visibility = GONE
            bottomL.visibility = VISIBLE
            // START hands the typing payload to the animation, which tracks who is typing.
            getTypingView().typingEvent(TypingAnimation.TypingState.START, typingObject)
            // Groups show the typing user names from the animation; one-to-one chats show the
            // generic typing subtitle.
            typingInfo = if (conversation?.isGroup == true) {
                getTypingView().getTypingUsers()
            } else {
                context.resources.getString(R.string.subtitle_typing)
            }
            getTypingText().text = typingInfo
        }
    }

    private fun updateInfoTextWidth() {
        // Width is screen width minus 18dp and 126dp; on a 1080px screen at density 3 that is 1080
        // - 54 - 378 = 648px.
        val orientation = context.resources.configuration.orientation
        // Both orientations currently use the same offsets
        lastMsgWidth = if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            ZangiEngine.getInstance().configurationService.screenWidth - 18.dp - 126.dp
        } else {
            ZangiEngine.getInstance().configurationService.screenWidth - 18.dp - 126.dp
        }
        // Cuts the prepared preview to fit lastMsgWidth using the preview's own paint, adding an
        // ellipsis at the end.
        val ellipsized = TextUtils.ellipsize(
            conversation?.lastMessageSpanable ?: "",
            infoTextView.paint,
            lastMsgWidth.toFloat(),
            TextUtils.TruncateAt.END
        )
        // An empty result, for example when there is no prepared preview, falls back to the
        // prepared spannable, then the lastMessage text, then the raw message body.
        if (TextUtils.isEmpty(ellipsized)) {
            infoTextView.ellipsize = TextUtils.TruncateAt.END
            if (conversation?.lastMessageSpanable != null && conversation?.lastMessageSpanable!!.isNotEmpty()) {
                infoTextView.text = conversation?.lastMessageSpanable
                return
            }
            if (conversation?.lastMessage != null && conversation?.lastMessage!!.isNotEmpty()) {
                infoTextView.text = conversation?.lastMessage
                return
            }
            infoTextView.text = conversation?.zangiMessages?.msg
        } else {
            infoTextView.text = ellipsized
        }
    }

    /**
     * Observers are registered only while attached, so a detached row receives no updates.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        addObservers()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removes every registration made for this row in addObservers.
        NotificationCenter.removeObserver(this)
    }

    override fun recordingCountChanged() {
        // Posted to the main handler because the count can change off the UI thread; it writes the
        // stored typingInfo into the label.
        MainApplication.mainHandler.post { getRecordingText().text = typingInfo }
    }

    override fun startAnimatingRecording() {
    }

    override fun startAnimatingTyping() {
    }

    /**
     * When recording stops, the preview comes back, the global typing object is cleared and the
     * row is rebuilt from the conversation.
     */
    override fun stopAnimatingRecording() {
        if (_typingContainer != null) _typingContainer!!.visibility = GONE
        bottomL.visibility = VISIBLE
        infoTextView.visibility = VISIBLE
        mTypingObjectInfo = null
        TypingManager.setTypingObject(null)
        configureInfo()
    }

    /**
     * Mirrors the recording stop: hides the indicator, shows the preview, clears both the row's
     * and TypingManager's typing object, then redraws.
     */
    override fun stopAnimatingTyping() {
        if (_typingContainer != null) {
            _typingContainer!!.visibility = GONE
        }
        bottomL.visibility = VISIBLE
        infoTextView.visibility = VISIBLE
        mTypingObjectInfo = null
        TypingManager.setTypingObject(null)
        configureInfo()
    }

    override fun typingCountChanged() {
        // Posted to the main handler so the label update runs on the UI thread.
        MainApplication.mainHandler.post { getTypingText().text = typingInfo }
    }

    private fun getStatusImage(message: ZangiMessage): Int {
        val statusImage: Int
        // An icon is chosen only when the message is not media or its transfer is done, and no
        // draft text is pending; seen, pending, server-received or pre-ack, and delivery each map
        // to a drawable, and any other status gives 0.
        statusImage =
            if (!message.isMedia() || message.transferStatus == MessageTransferStatus.transferDone) {
                if (conversation?.incompleteText == null || conversation!!.incompleteText == "") {
                    if (message.status == MessageStatus.seen) {
                        R.drawable.ic_status_seen_big
                    } else if (message.status == MessageStatus.pending) {
                        R.drawable.status_trying_big
                    } else if (message.status == MessageStatus.serverRecived || message.status == MessageStatus.preAckServer) {
                        R.drawable.status_sent_big
                    } else if (message.status == MessageStatus.delivery) {
                        R.drawable.ic_status_delivered_big
                    } else {
                        0
                    }
                } else {
                    0
                }
            } else {
                0
            }

        // The icon is dropped (0) for a text message with an empty body, or any message whose body
        // is null.
        return if (!message.msg.isNullOrEmpty() || (message.messageType != MessageType.text && message.msg != null)) {
            statusImage
        } else {
            0
        }
    }

    /**
     * Sets the preview text with the search match marked and, when a draft should show, the draft
     * label coloured. isHighlightable true means the label still has to be prepended.
     */
    fun highlightText(sequence: CharSequence?, isHighlightable: Boolean = true) {
        if (sequence == null) {
            return
        }

        val draftChars = context!!.resources.getString(R.string.draft).toCharArray()
        // The same rule the draft branch of configureInfo uses: no unread messages and a non-empty
        // draft.
        val isShowDraft = (
                conversation?.unreadMsgCount ?: 0) <= 0 && !conversation?.incompleteText.isNullOrEmpty()

        // Only prepends "label + space" when asked to; configureInfo passes false because its text
        // already starts with the label.
        val mSequence =
            if (isShowDraft && isHighlightable) context!!.resources.getString(R.string.draft) + " " + sequence else sequence
        // Searches the original sequence, not mSequence; the result holds the match start at index
        // 0 (-1 if not found) and its length at index 1.
        val indexArray =
            ProjectUtils.indexOfSearchQuery(sequence.toString(), searchKey)
        if (indexArray[0] != -1) {
            val spannable = SpannableString(mSequence)
            // Shifts the match past the prepended label: with a 5-character label, mSequence is 6
            // characters longer and a match at 3 of length 2 is marked at 9 to 11.
            val offset = mSequence.length - sequence.length
            // The search key string itself is attached as the span object over the match.
            spannable.setSpan(searchKey, offset + indexArray[0], offset + indexArray[0] + indexArray[1], Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

            if (isShowDraft) {
                // The draft colour covers the first draftChars.size characters, which is the length of
                // the draft label string.
                spannable.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            context,
                            R.color.app_main_color
                        )
                    ), 0, draftChars.size, Spannable.SPAN_INCLUSIVE_INCLUSIVE
                )
                // Also attaches the draft label string as a marker span over the same range.
                spannable.setSpan(context!!.resources.getString(R.string.draft), 0, draftChars.size, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                infoTextView.text = spannable
            } else {
                infoTextView.text = spannable
            }
        } else {
            // Without a search match, only the draft colouring is applied, if a draft is showing.
            if (isShowDraft) {
                val spannable = SpannableString(mSequence)
                try {
                    spannable.setSpan(
                        ForegroundColorSpan(
                            ContextCompat.getColor(
                                context,
                                R.color.app_main_color
                            )
                        ), 0, draftChars.size, Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    spannable.setSpan(context!!.resources.getString(R.string.draft), 0, draftChars.size, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                } catch (e: Exception) {
                    Log.e(TAG, "Crash")
                }
                infoTextView.text = spannable
            } else {
                infoTextView.text = mSequence
            }
        }
    }

    companion object {
        /**
         * Log tag, falling back to the literal name when canonicalName is null.
         */
        val TAG: String = javaClass.canonicalName ?: "ConversationListItem"
    }

}
