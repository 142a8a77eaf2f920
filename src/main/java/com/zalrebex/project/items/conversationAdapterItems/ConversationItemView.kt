/*
 * Renders one chat message as a single row in a custom ViewGroup. updateItem picks the child item
 * that matches the message type, creating it the first time it is needed, keeps it as baseItem,
 * and chooses bubble and tail drawables from the message's direction and type. onMeasure stacks
 * the heights of the date header, sender name, reply preview and item. onLayout then fills the
 * bubble, tail, shadow and forward-icon rectangles, using one method for outgoing rows and another
 * for incoming ones, and onDraw paints from those rectangles. onTouchEvent reuses the background
 * band that onDraw computes to send taps to the avatar, the sender name or the forward icon.
 * Notification observers exist only while the row is attached to a window.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Spannable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.bottomPanel.GroupMemberTagModel
import com.zalrebex.project.core.FileWorker.MessageStatus
import com.zalrebex.project.core.FileWorker.MessageTransferStatus
import com.zalrebex.project.core.managers.AvatarManager
import com.zalrebex.project.core.managers.AvatarSizeType
import com.zalrebex.project.core.managers.ImpactFeedbackGeneratorManager
import com.zalrebex.project.core.model.MessageCalculation
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.model.sms.info.ZangiMessageInfo
import com.zalrebex.project.core.utils.NotificationCenter
import com.zalrebex.project.dp
import com.zalrebex.project.interfaces.LinkMovementMethodClickListener
import com.zalrebex.project.managers.DrawableManager
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.ConversationSelectionManager
import com.zalrebex.project.screens.ReplyedView
import com.zalrebex.project.screens.utils.NameTextView
import com.zalrebex.project.utils.ConversationAdapterHelper
import com.zalrebex.project.utils.ConversationAvatar
import com.zalrebex.project.utils.DateTimeUtils
import com.zalrebex.project.utils.UrlDetectManager
import com.zalrebex.project.voice.managers.VoiceManager

/**
 * A recyclable message row that also implements ConversationItemViewDelegate, so it can pass
 * itself to child items while each callback still reaches the delegate given to the constructor.
 * Each item kind is created at most once per row and reused on later binds. Only this custom
 * constructor exists, so the lint check that asks for the framework's standard view constructors
 * is suppressed.
 */
@SuppressLint("ViewConstructor")
class ConversationItemView(context: Context, var mActivity: Activity?, private var isRTL: Boolean, private var mConversationAdapterHelper: ConversationAdapterHelper?, private val delegate: ConversationItemViewDelegate): ViewGroup(context), ConversationItemViewDelegate{
    /**
     * Date header, which stays null until sectionNameByDate is first read; the `?.visibility`
     * checks in measure, layout and draw therefore treat a header that was never created as
     * hidden.
     */
    var mSectionNameByDate: TextView? = null
    private var mReplyView: ReplyedView? = null
    /**
     * One cached child per message kind. updateItem hides the previous baseItem before it assigns
     * a new one, so after a bind only the item for the current message is made visible.
     */
    private var fileItem: FileItem? = null
    var imageVideoItem: ImageVideoItem? = null
    var gifItem: GifItem? = null
    private var contactItem: ContactItem? = null
    private var linkItem: LinkItem? = null
    private var textItem: TextItem? = null
    private var voiceItem: VoiceItem? = null
    private var stickerItem: StickerItem? = null
    private var locationItem: LocationItem? = null
    var mSelectionManager: ConversationSelectionManager? = null
    /**
     * Calculation object from the last bind, also handed to the item's time label.
     */
    var calculationObj: MessageCalculation? = null
    var message: ZangiMessage? = null
    /**
     * Sender-name text width plus both side paddings in px, or 0 when the name is hidden. It is
     * copied into the text, link and sticker items before they update.
     */
    private var contactNameWith = 0
    var searchKey: String? = null
    /**
     * The child that currently shows the message; measuring, layout, the time label and the final
     * text drawing all go through it.
     */
    private var baseItem: BaseItem? = null
    private var mContactName: NameTextView? = null
    var position = 0
    /**
     * View type passed in by the last updateItem call; it starts at -1 before the first bind.
     */
    var viewType: Int = -1
    var isLastMessage: Boolean = false
    /**
     * Extra gap above the bubble: 6dp when the previous adapter item has the opposite direction,
     * otherwise 0.
     */
    private var thisTopPadding = 0
    private var isOutgoing = false
    var mLinkMovementMethodClickListener: LinkMovementMethodClickListener? = null
    var replySwipeIconView: ImageView? = null
    /**
     * Placeholder values that isLinkItem treats the same as an empty link-preview field.
     */
    val none = "NONE"
    val faild = "faild"

    /**
     * Cleared in updateItem and set only on the GIF and image/video paths once the status is past
     * pending. It controls forward-icon layout, drawing and tap handling.
     */
    private var showForwardIcon = false
    /**
     * True only for the last message of a run. When it is set, the layout methods position the
     * bubble tail and onDraw paints it.
     */
    private var isSmallBubbleVisible = false
    private var smallBubbleDrawable: Drawable? = null

    /**
     * Pixel rectangles written by the two layout methods and read by onDraw and onTouchEvent, so
     * they always hold the values from the most recent layout pass.
     */
    private var smallBubbleLeft = 0
    private var smallBubbleTop = 0
    private var smallBubbleRight = 0
    private var smallBubbleBottom = 0
    private var messagesContainerLeft = 0
    private var messagesContainerTop = 0
    private var messagesContainerRight = 0
    private var messagesContainerBottom = 0
    private var forwardDrawableLeft = 0
    private var forwardDrawableTop = 0
    private var forwardDrawableRight = 0
    private var forwardDrawableBottom = 0
    private var shadowLeft = 0
    private var shadowTop = 0
    private var shadowRight = 0
    private var shadowBottom = 0
    /**
     * Vertical extent of the row background. onDraw computes it and onTouchEvent uses it as the
     * hit area. Before the first draw both are 0, and an empty RectF contains no point, so touches
     * fall through to super.
     */
    private var _top = 0
    private var _bottom = 0

    /**
     * Bubble background chosen in updateItem. While it is null, onDraw paints neither the bubble
     * nor its shadow.
     */
    private var messagesContainerDrawable: Drawable? = null
    /**
     * Cached error icon, built on first use by getMessageErrorIcon.
     */
    private var _messageErrorIcon: BitmapDrawable? = null

    /**
     * Spacing constants, converted from dp to px once when the view is constructed.
     */
    private val cloudViewLeftPadding = 7.dp
    private val cloudViewRightPadding = 7.dp
    private val groupTextTopPadding = 7.dp
    /**
     * Distance the tail is pulled up into the bubble's bottom edge.
     */
    private var smallBubbleBottomPadding = 2.dp

    private val contactNameLeftPadding = 8.dp
    private val contactNameTopPadding = 7.dp
    private val contactNameBottomPadding = 0.dp

    /**
     * Forward icon built from DrawableManager's bitmap. Its bounds are set in onDraw, and
     * onTouchEvent hit-tests against those same bounds.
     */
    private var forwardDrawable: BitmapDrawable? =  BitmapDrawable(MainApplication.mainContext.resources, DrawableManager.forwardIcon)
    private var forwardDrawableSize = 24.dp
    private var forwardDrawablePadding = 5.dp

    /**
     * Side length of the square bubble tail; a tail at smallBubbleLeft spans smallBubbleLeft to
     * smallBubbleLeft + 7dp, and the same range vertically.
     */
    private val smallBubbleWidthHeight = 7.dp
    private val avatar = ConversationAvatar()
    /**
     * Gate for the swipe-reply icon: showing needs true and hiding needs false, so repeated swipe
     * callbacks do not stack icons or animations.
     */
    private var isSwipeReplyImageViewRemoved = true
    /**
     * Anti-aliased paint for the full-width row background, exposed through bgColor.
     */
    private var bgPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Horizontal space reserved for the avatar. updateItem sets it to 0 for non-group messages,
     * which moves incoming bubbles toward the edge.
     */
    private var avatarSize: Int = AvatarManager.getAvatarSize(AvatarSizeType.SMALL)
    /**
     * Sender-name bounds set by the incoming layout and reused by onTouchEvent as a tap target
     * that acts like the avatar.
     */
    private var contactNameFrame: Rect? = null

    /**
     * Row background rectangle, rebuilt in every onDraw from _top and _bottom.
     */
    var shadowRect = android.graphics.Rect()
    /**
     * Nine-patch shadow painted under the bubble within the shadow* rectangle.
     */
    private var shadow = ContextCompat.getDrawable(context, R.drawable.shadow_9)

    /**
     * Observers are added on each attach and removed in onDetachedFromWindow, so a recycled row
     * that is off screen gets no status or date notifications.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        addObservers()
    }

    /**
     * Registers this view for message status changes and date-refresh requests;
     * onDetachedFromWindow removes both with one removeObserver(this) call.
     */
    private fun addObservers(){
        // Acts only on HashMap payloads whose "msgId" matches the bound message. The "status"
        // entry is cast to Int and mapped with MessageStatus.fromInt; only the model is updated
        // here, and no redraw is requested.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.MESSAGE_STATUS_CHANGED) { payload ->
            if (payload is HashMap<*,*>) {
                if (payload["msgId"] == message?.msgId) {
                    if (payload["status"] != null) {
                        val status = MessageStatus.fromInt(payload["status"] as Int)
                        message?.status = status
                    }
                }
            }
        }

        // Recomputes the header text so relative date labels stay current.
        NotificationCenter.addObserver(this, NotificationCenter.NotificationType.UPDATE_DATE_IN_CONVERSATION) {
            updateDate()
        }
    }

    /**
     * Reading sectionNameByDate creates and adds the header if it does not exist yet, so the first
     * notification for a dated message can add a child view. message!! is safe here because
     * isShowDate() returned true on a non-null message.
     */
    private fun updateDate() {
        if (message?.isShowDate() == true) {
            sectionNameByDate.text = DateTimeUtils.getDateForRecentHistory(context, message!!.time)
        }
    }

    /**
     * The setter invalidates, so a new background color appears on the next frame.
     */
    var bgColor: Int
        get() = bgPaint.color
        set(value) {
            bgPaint.color = value
            invalidate()
        }

    /**
     * Goes through the setter, so the row starts with color 0, which is fully transparent in ARGB.
     */
    init {
        bgColor = 0
    }

    /**
     * Paints back to front: row background, then shadow and bubble, group avatar, forward icon,
     * bubble tail, the image/video trash overlay, and last the item's own text. Changing this
     * order changes what overlaps what.
     */
    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) {
            return
        }
        // A sticker has no full bubble, so its background band starts 11dp below the date header,
        // or 3dp from the top when there is no header, instead of at the bubble's top.
        if (baseItem is StickerItem) {
            _top = if (mSectionNameByDate?.visibility == View.VISIBLE) {
                (mSectionNameByDate?.bottom ?: 0) + 11.dp
            } else {
                3.dp
            }
        } else {
            _top = messagesContainerTop
        }

        // With the tail shown, the band extends 1dp past the tail's bottom so the whole tail sits
        // on the background.
        _bottom = if (isSmallBubbleVisible) smallBubbleBottom + 1.dp else messagesContainerBottom

        shadowRect.set(
            0,
            _top,
            width,
            _bottom
        )
        // Fills the full row width between _top and _bottom with bgPaint.
        canvas.drawRect(shadowRect.left.toFloat(), shadowRect.top.toFloat(), shadowRect.right.toFloat(), shadowRect.bottom.toFloat(), bgPaint)

        // The shadow goes down first so the bubble covers its upper part. For a sticker without a
        // reply the shadow rectangle is all zeros and draws nothing visible.
        if (messagesContainerDrawable != null) {
            shadow?.setBounds(shadowLeft, shadowTop, shadowRight, shadowBottom)
            shadow?.draw(canvas)

            messagesContainerDrawable?.setBounds(
                    messagesContainerLeft,
                    messagesContainerTop,
                    messagesContainerRight,
                    messagesContainerBottom
            )
            messagesContainerDrawable?.draw(canvas)
        }

        // Only group messages have an avatar, so only group rows draw it.
        if (message?.isGroup == true) {
            avatar.onDraw(canvas)
        }

        // For image and video items the forward icon is also hidden while the item view reports a
        // failed download.
        var isDownloadFaild = false

        if (baseItem is ImageVideoItem) {
            val itemView = (baseItem as ImageVideoItem).getItemView()
            isDownloadFaild = itemView?.isDownloadFailed ?: false
        }

        // The forward icon shows only when forwarding is allowed, the incoming transfer has not
        // failed as checked by isShowFaildIcon, and no media download failed.
        if (!isShowFaildIcon() && forwardDrawable != null && showForwardIcon && !isDownloadFaild) {
            forwardDrawable?.setBounds(forwardDrawableLeft, forwardDrawableTop, forwardDrawableRight, forwardDrawableBottom)
            forwardDrawable?.draw(canvas)
        }

        super.onDraw(canvas)

        if (isSmallBubbleVisible) {
            // An outgoing voice tail is inset by 1dp on every side; a 7dp tail is drawn as 5dp to
            // fit the voice bubble drawable.
            if (message?.isIncoming == false && message?.messageType == MessageType.voice){
                smallBubbleDrawable?.setBounds(smallBubbleLeft + 1.dp, smallBubbleTop + 1.dp, smallBubbleRight - 1.dp, smallBubbleBottom - 1.dp)
            } else {
                smallBubbleDrawable?.setBounds(smallBubbleLeft, smallBubbleTop, smallBubbleRight, smallBubbleBottom)
            }
            smallBubbleDrawable?.draw(canvas)
        }

        // The trash overlay covers the media bubble inset 2dp, with 30dp left free at the bottom,
        // for example for the time row.
        if (message?.messageType == MessageType.image || message?.messageType == MessageType.video) {
            if (baseItem?.trashDrawable != null) {
                baseItem?.trashDrawable?.setBounds(
                            messagesContainerLeft + 2.dp,
                            messagesContainerTop + 2.dp,
                            messagesContainerRight - 2.dp,
                            messagesContainerBottom - 30.dp
                    )

                baseItem?.trashDrawable?.draw(canvas)
            }
        }


        // The item's text is drawn last so it sits above the bubble, tail and overlays.
        baseItem?.drawText(canvas)
    }

    /**
     * Only the row width r is used. The date header is centred horizontally: with r = 1080 and a
     * header 300px wide, it spans x 390 to 690, starting groupTextTopPadding from the top.
     */
    override fun onLayout(changed: Boolean, left: Int, t: Int, right: Int, bottom: Int) {
        val r = right - left
        if (mSectionNameByDate?.visibility == View.VISIBLE) {
            val x = (r - sectionNameByDate.measuredWidth) / 2
            val x2 = x + sectionNameByDate.measuredWidth
            val y2 = groupTextTopPadding + sectionNameByDate.measuredHeight
            sectionNameByDate.layout(x, groupTextTopPadding, x2, y2)
        }
        // Outgoing and incoming rows use mirrored geometry, and each of those paths also handles
        // RTL.
        if (isOutgoing) {
            outgoingMessagesViewOnLayout(r)
        } else {
            incomingMessagesViewOnLayout(r)
        }
    }

    /**
     * Height = top gap + bottom gap + header block + name block + reply block + the larger of item
     * height and avatar height; the width is the full spec size. updateItem must run first,
     * because the last-message branch dereferences message!!.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)

        // The item is measured first so that its measured width and height are ready for the name,
        // reply and final height below.
        baseItem?.measure(width, baseItem?.baseItemHeight?: 0)

        var height: Int
        // Bottom gap: the last incoming message adds 0 if its item is shorter than the avatar,
        // otherwise 7dp; the last outgoing message adds 4dp; any other row adds 2dp.
        if (isLastMessage) {
            if (message!!.isIncoming) {
                val baseItemHeight = baseItem?.baseItemHeight ?: 0
                if (baseItemHeight < avatarSize) {
                    height = thisTopPadding
                } else {
                    height = thisTopPadding + 7.dp
                }
            } else {
                height = thisTopPadding + 4.dp
            }
        } else {
            height = thisTopPadding + 2.dp
        }

        // The header adds its own height plus groupTextTopPadding above and below; for example, a
        // 20dp header adds 34dp.
        if (mSectionNameByDate?.visibility == View.VISIBLE) {
            measureChild(sectionNameByDate, widthMeasureSpec, heightMeasureSpec)
            height += sectionNameByDate.measuredHeight + groupTextTopPadding * 2
        }

        if (mContactName?.visibility == View.VISIBLE) {
            // For text messages, a sender name wider than the item widens the bubble, capped at
            // BaseItem.bubbleMaxWith. For other types the name is limited to the item's current
            // width. Example: a 200px name with 24px paddings on each side gives 248; a text item
            // measured at 180 gets baseItemWidth 248.
            var textWidth = contactName.paint.measureText(contactName.text.toString()).toInt() + contactNameLeftPadding * 2
            if (message?.messageType == MessageType.text) {
                if (textWidth > (baseItem?.measuredWidth ?: 0)) {
                    if (textWidth > BaseItem.bubbleMaxWith) {
                        textWidth = BaseItem.bubbleMaxWith
                    }
                    baseItem?.baseItemWidth = textWidth
                }
            } else {
                if (textWidth > (baseItem?.baseItemWidth ?: 0)) {
                    textWidth = (baseItem?.baseItemWidth ?: (0 - contactNameLeftPadding * 2))
                    baseItem?.baseItemWidth = textWidth
                }
            }
            // The name is measured at exactly the chosen width minus both side paddings, so long
            // names are ellipsized at the end.
            contactName.measure(View.MeasureSpec.makeMeasureSpec(textWidth - contactNameLeftPadding * 2, View.MeasureSpec.EXACTLY), 30.dp)

            // Adds the name's height plus its top and bottom paddings, the same amounts
            // incomingMessagesViewOnLayout adds.
            height += contactName.measuredHeight + contactNameTopPadding + contactNameBottomPadding
        } else {
            // A hidden name contributes no width to the items measured later.
            contactNameWith = 0
        }

        // The reply preview is forced to the item's width, and it adds its height plus a 9dp gap,
        // the same 9dp that incomingMessagesViewOnLayout uses.
        if (mReplyView != null && mReplyView!!.visibility == View.VISIBLE) {
            mReplyView?.measure(View.MeasureSpec.makeMeasureSpec(baseItem?.baseItemWidth?: 0, View.MeasureSpec.EXACTLY), heightMeasureSpec)
            height += (mReplyView?.measuredHeight ?: 0) + 9.dp
        }

        // The avatar measures itself so its height can compete with the item height below.
        avatar.onMeasure()

        // Whichever is taller, the item or the avatar, sets the remaining height, so a short last
        // incoming message still fits its avatar.
        val calcHeight = if ((baseItem?.measuredHeight ?: 0) > avatar.height) (baseItem?.measuredHeight ?: 0) else avatar.height
        setMeasuredDimension(width, height + calcHeight)
    }

    /**
     * The sender-name view is created and added as a child on first access; later reads return the
     * same instance.
     */
    val contactName: NameTextView
        get() {
            if (mContactName == null) {
                createContactName()
            }
            return mContactName!!
        }

    /**
     * This override and the ones that follow pass each callback unchanged to the delegate from the
     * constructor.
     */
    override fun bubbleClick(index: Int, itemView: ConversationItemView, message: ZangiMessage) {
        delegate.bubbleClick(index, itemView, message)
    }

    override fun forwardMessage(message: ZangiMessage?) {
        delegate.forwardMessage(message)
    }

    override fun itemsOnClickFunctionality(index: Int, itemView: ConversationItemView) {
        delegate.itemsOnClickFunctionality(index, itemView)
    }

    override fun itemsOnLongClickFunctionality(index: Int, itemView: ConversationItemView) {
        delegate.itemsOnLongClickFunctionality(index, itemView)
    }

    override fun mediaImageClick(index: Int, itemView: ConversationItemView, message: ZangiMessage, view: View, currentMsgId: String) {
        delegate.mediaImageClick(index, itemView, message, view, currentMsgId)
    }

    override fun onAvatarTaped(message: ZangiMessage?) {
        delegate.onAvatarTaped(message)
    }

    override fun onGroupTagMemberClick(tag: GroupMemberTagModel) {
        delegate.onGroupTagMemberClick(tag)
    }

    override fun onReplyViewClick(view: ReplyedView?) {
        delegate.onReplyViewClick(view)
    }

    override fun playYoutubeVideo(message: ZangiMessage?) {
        delegate.playYoutubeVideo(message)
    }

    override fun updateLinkItem(message: ZangiMessage, currentMsgPosition: Int) {
        delegate.updateLinkItem(message, currentMsgPosition)
    }

    /**
     * Checks the field first, so asking whether selection mode is active does not create a
     * selection manager.
     */
    val isInSelectedMode: Boolean
        get() {
            return mSelectionManager != null && !selectionManager.selectedMessages.isEmpty()
        }

    /**
     * Creates the date header on first access, styles it as a centred bold white label on the
     * time-layout background, and adds it as a child.
     */
    val sectionNameByDate: TextView
        get() {
            if (mSectionNameByDate == null) {
                mSectionNameByDate = TextView(context)
                mSectionNameByDate?.id = R.id.messages_group_text
                mSectionNameByDate?.background = ContextCompat.getDrawable(context, R.drawable.conversation_item_time_layout_background)
                mSectionNameByDate?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
                // The text size is read as a pixel dimension and applied in px units, falling back
                // to 0 if resources are unavailable.
                mSectionNameByDate?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.group_layout_text_size)?.toFloat() ?: 0f)
                mSectionNameByDate?.setTypeface(null, Typeface.BOLD)
                mSectionNameByDate?.gravity = Gravity.CENTER
                addView(mSectionNameByDate)
            }
            return mSectionNameByDate!!
        }

    /**
     * Builds the single-line bold sender label, which ends in an ellipsis when too long, with no
     * font padding and link colour set. Its text is filled later through number and email.
     */
    private fun createContactName() {
        mContactName = NameTextView(context)
        mContactName?.id = R.id.file_row_contact_name
        mContactName?.setEllipsize(TextUtils.TruncateAt.END)
        mContactName?.setSingleLine(true)
        mContactName?.setText("")
        mContactName?.setIncludeFontPadding(false)
        mContactName?.typeface = Typeface.DEFAULT_BOLD
        mContactName?.setTextColor(ContextCompat.getColor(context, R.color.conversation_screen_contact_name_color))
        mContactName?.setLinkTextColor(ContextCompat.getColor(context, R.color.link_color))
        mContactName?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimension(R.dimen.conversation_bubble_contact_name_text_size) ?: 0f)
        // Gives the label the same 2f elevation as the item views.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mContactName?.setElevation(2f)
        }
        addView(mContactName)
    }

    /**
     * Created on first use with the group flag of the conversation that is current at that moment.
     * Its delegate pushes the selection count and toolbar button visibility to
     * ConversationManager.
     */
    private val selectionManager: ConversationSelectionManager
        get() {
            if (mSelectionManager == null) {
                val isGroup: Boolean = ConversationManager.getCurrentConversation() != null && ConversationManager.getCurrentConversation()!!.isGroup

                mSelectionManager = ConversationSelectionManager(isGroup)
                mSelectionManager!!.delegate = object : ConversationSelectionManager.Delegate {
                    override fun selectionSizeChanged(count: Int) {
                        ConversationManager.selectedMessagesCountChanged(count)
                        // The info button follows canShowInfo each time the selection size
                        // changes.
                        if (canShowInfo(mSelectionManager!!.selectedMessages, mSelectionManager!!.isGroup)) {
                            ConversationManager.isShowToolBarInfoButton(true)
                        } else {
                            ConversationManager.isShowToolBarInfoButton(false)
                        }
                    }

                    override fun messagesTypesChanged(hasOnlyTextMessage: Boolean) {
                        // The copy button is shown exactly when the selection does not consist
                        // only of text messages.
                        ConversationManager.isShowToolBarCopyButton(!hasOnlyTextMessage)
                    }
                }
            }
            return mSelectionManager!!
        }

    /**
     * True only when exactly one message is selected, it is a group message, the manager is in
     * group mode, it is outgoing, and its status comes after pending in MessageStatus order.
     */
    private fun canShowInfo(list: List<ZangiMessage>?, isGroup: Boolean): Boolean {
        return (list != null && list.size == 1) && ((list.size == 1 && list[0].isGroup) && isGroup) && (!list[0].isIncoming && list[0].status.compareTo(MessageStatus.pending) > 0)
    }

    /**
     * Shows the sender name only for the first message of a run in a group conversation. If the
     * name view does not exist yet, the contactName getter creates it, visible by default.
     */
    private fun setGroupChatContactName(message: ZangiMessage) {
        if (ConversationManager.getCurrentConversation() != null && ConversationManager.getCurrentConversation()?.isGroup == true) {
            if(message.isFirstInGroup){
                mContactName?.visibility = View.VISIBLE
                contactName?.number = message.from
                contactName?.email = message.email
                contactName?.invalidateName()
                // Stores the name's text width plus both side paddings, which the text, link and
                // sticker items read during this same bind.
                contactNameWith = contactName?.paint!!.measureText(contactName?.text.toString()).toInt() + contactNameLeftPadding * 2
                return
            }
        }
        // If the name view was never created, it stays null, and measure and layout treat a null
        // name as hidden.
        mContactName?.visibility = View.GONE
        contactNameWith = 0
    }

    /**
     * Creates the reply preview for the first replied message and reuses it afterwards. With no
     * reply it is made INVISIBLE, which is enough because measure and both layout methods count it
     * only when VISIBLE.
     */
    private fun configureReplyView(message: ZangiMessage, width: Int) {
        if (message.replyMessage != null) {
            val replyedView: ReplyedView = if (mReplyView == null) {
                mReplyView = ReplyedView(
                    context,
                    message.replyMessage?.imageUrl,
                    width,
                    mConversationAdapterHelper?.mSmileysMap!! as Map<String, android.text.Spanned>
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mReplyView!!.elevation = 2f
                }
                addView(mReplyView)
                mReplyView!!
            } else {
                // When reused, only the width in its layout params changes, and the view becomes
                // visible again.
                val layoutParams = mReplyView!!.layoutParams
                if (layoutParams != null) {
                    layoutParams.width = width
                }
                mReplyView!!.layoutParams = layoutParams
                mReplyView!!.visibility = View.VISIBLE
                mReplyView!!
            }

            val msg: String? = message.replyMessage?.msg
            val builder = StringBuilder()
            // When SmileGetterItem.parseEmojisResult reports true for the reply text, the preview,
            // its text container and its vertical line use the taller dimensions for smileys;
            // otherwise it is a fixed 34dp high.
            if (SmileGetterItem.parseEmojisResult(msg, builder)) {
                val layoutParams = mReplyView?.layoutParams
                layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height_for_smile).toInt()
                mReplyView?.titleAndMessageContainer?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_view_height_for_smile).toInt()

                mReplyView?.replyStartVerticalLine?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_vertical_line_height_for_smile).toInt()
            } else {
                val layoutParams = mReplyView?.layoutParams
                layoutParams?.height = 34.dp
                mReplyView?.titleAndMessageContainer?.layoutParams?.height = 34.dp

                mReplyView?.replyStartVerticalLine?.layoutParams?.height = context.resources.getDimension(R.dimen.reply_vertical_line_height).toInt()
            }
            // Fills the reuse-or-create result with the replied message's content.
            replyedView.configureView(message)
            // The listener is replaced on every bind and passes the preview view to
            // delegate.onReplyViewClick.
            mReplyView?.setOnClickListener {
                delegate.onReplyViewClick(mReplyView)
                return@setOnClickListener
            }
        } else {
            if (mReplyView != null) {
                mReplyView!!.visibility = View.INVISIBLE
            }
            return
        }
    }

    /**
     * GIF messages get their own reusable GifItem; any other message goes through the image/video
     * path.
     */
    private fun createImageItem(message: ZangiMessage, position: Int, isLastMessage: Boolean, searchKey: String?) {
        if (message.isGif()){
            if (gifItem == null) {
                gifItem = GifItem(context!!, false)
                gifItem?.delegate = delegate
                gifItem?.mActivity = mActivity
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    gifItem?.elevation = 2f
                }
                addView(gifItem)
            }

            // Forwarding is offered only once the status is past pending in enum order.
            if (message.status.compareTo(MessageStatus.pending) > 0) {
                showForwardIcon = true
            }
            // Needs both the adapter helper and the link click listener to be set; the !! throws
            // otherwise.
            gifItem?.updateItem(message, position, mConversationAdapterHelper!!, isLastMessage, this, searchKey, mLinkMovementMethodClickListener!!)
            baseItem = gifItem
        } else {
            createVideoImageItem(message, position, isLastMessage, searchKey)
        }
    }

    /**
     * Creates the image/video item on first use, then binds the message. It enables the forward
     * icon once the status is past pending.
     */
    private fun createVideoImageItem(message: ZangiMessage, position: Int, isLastMessage: Boolean, searchKey: String?) {
        if (imageVideoItem == null) {
            imageVideoItem = ImageVideoItem(context!!, false)
            imageVideoItem?.delegate = delegate
            imageVideoItem?.mActivity = mActivity
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                imageVideoItem?.elevation = 2f
            }
            addView(imageVideoItem)
        }
        if (message.status.compareTo(MessageStatus.pending) > 0) {
            showForwardIcon = true
        }

        imageVideoItem?.updateItem(message, position, mConversationAdapterHelper!!, isLastMessage, this, searchKey)
        baseItem = imageVideoItem
    }

    /**
     * Text messages go to LinkItem when isLinkItem finds enough preview data, otherwise to
     * TextItem. Both receive contactNameWith before they update.
     */
    private fun createTextItem(message: ZangiMessage, position: Int, isLastMessage: Boolean, searchKey: String?) {
        if (isLinkItem(message)) {
            if (linkItem == null) {
                linkItem = LinkItem(context!!, false)
                linkItem!!.delegate = delegate
                linkItem!!.mActivity = mActivity
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    linkItem?.elevation = 2f
                }
                addView(linkItem)
            }

            linkItem?.contactNameWith = contactNameWith
            linkItem?.updateItem(message, position, mConversationAdapterHelper!!, this, mLinkMovementMethodClickListener)
            baseItem = linkItem
        } else {
            if (textItem == null) {
                textItem = TextItem(context!!, false)
                textItem!!.delegate = delegate
                textItem!!.mActivity = mActivity
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    textItem?.elevation = 2f
                }
                addView(textItem)
            }

            textItem?.contactNameWith = contactNameWith
            textItem?.updateItem(message, position, mConversationAdapterHelper!!, isLastMessage, this, searchKey, mLinkMovementMethodClickListener, mReplyView)
            baseItem = textItem
        }
    }

    // A link preview needs at least two filled fields; a canonical url alone does not count.
    private fun isLinkItem(message: ZangiMessage): Boolean {
        // Example: a title and an image URL give cnt = 2, and the message is a link item if
        // hasLink is non-zero. A description and a canonical URL also give 2. A URL alone returns
        // false at once, and any single field leaves cnt = 1, which is not enough.
        var cnt = 0
        if (!TextUtils.isEmpty(message.description) && message.description != none && message.description != faild) {
            cnt++
        }
        if (!TextUtils.isEmpty(message.title) && message.title != none && message.title != faild) {
            cnt++
        }
        if (!TextUtils.isEmpty(message.cannonicalUrl) && message.cannonicalUrl != none && message.cannonicalUrl != faild) {
            if (cnt == 0) {
                return false
            }
            cnt++
        }
        if (!TextUtils.isEmpty(message.imageUrl) && message.imageUrl != none && message.imageUrl != faild) {
            cnt++
        }
        // Preview fields alone are not enough: the message info must exist and have a non-zero
        // hasLink.
        val info: ZangiMessageInfo? = message.zangiMessageInfo
        return info != null && info.hasLink != 0 && cnt > 1
    }

    /**
     * Runs only when preview data is incomplete, meaning there is no image URL and either the
     * description or the title is empty. It may flag the message as containing a link and, when
     * online, asks UrlDetectManager to fetch the preview; both paths finish by calling
     * updateLinkItem with the given position.
     */
    internal fun loadLinkInfo(message: ZangiMessage, spannable: Spannable?, pos: Int) {
        if (TextUtils.isEmpty(message.imageUrl) && (TextUtils.isEmpty(message.description) || TextUtils.isEmpty(message.title))) {
            val urlDetectManager = UrlDetectManager
            val isLink = urlDetectManager.checkIsLinkOrNo(spannable.toString())
            val info = message.zangiMessageInfo
            // The flag is written only the first time a link is detected, so later binds of the
            // same message do not write to storage again.
            if (info != null && isLink && info.hasLink != 1) {
                info.hasLink = 1
                // The updated info is stored before the UI-thread refresh reads the message back
                // by id, so the refresh sees hasLink = 1.
                BaseScreen.getStorageService().updateMessageInfo(info)
                mActivity?.runOnUiThread{
                    val current = Engine.getInstance().storageService.getMessageById(message.msgId)
                    if (current != null) {
                        updateLinkItem(current, pos)
                    }
                }
            }
            // The network fetch does not depend on the flag above. It needs a non-null spannable
            // and calls updateLinkItem with the original message when done.
            val service = Engine.getInstance()!!.networkService
            if (service.isOnline) {
                urlDetectManager.detectAndGetUrl(context, spannable!!.toString(), message.msgId, false) {
                    updateLinkItem(message, pos)
                }
            }
        }
    }

    /**
     * Creates the voice item on first use, tags it with the message id, and binds it.
     */
    private fun createVoiceItem(message: ZangiMessage, position: Int, isLastMessage: Boolean) {
        if (voiceItem == null) {
            voiceItem = VoiceItem(context!!, false)
            voiceItem!!.delegate = delegate
            voiceItem!!.mActivity = mActivity
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                voiceItem?.elevation = 2f
            }
            addView(voiceItem)
        }

        voiceItem!!.setId(message.msgId)
        voiceItem?.updateItem(message, position, mConversationAdapterHelper!!, isLastMessage, this)
        baseItem = voiceItem
    }

    /**
     * Creates the file item on first use, tags it with the message id, and binds it with the
     * search key.
     */
    private fun createFileItem(message: ZangiMessage, position: Int, isLastMessage: Boolean, searchKey: String?) {
        if (fileItem == null) {
            fileItem = FileItem(context!!, false)
            fileItem!!.delegate = delegate
            fileItem!!.mActivity = mActivity
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                fileItem?.elevation = 2f
            }
            addView(fileItem)
        }

        fileItem!!.setId(message.msgId)
        fileItem?.updateItem(message, position, mConversationAdapterHelper!!, isLastMessage, this, searchKey)
        baseItem = fileItem
    }

    /**
     * Creates the contact-card item on first use and binds it.
     */
    private fun createContactItem(message: ZangiMessage, position: Int, isLastMessage: Boolean) {
        if (contactItem == null) {
            contactItem = ContactItem(context!!, false)
            contactItem!!.delegate = delegate
            contactItem!!.mActivity = mActivity
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                contactItem?.elevation = 2f
            }
            addView(contactItem)
        }

        contactItem?.updateItem(message, position, mConversationAdapterHelper!!, isLastMessage, this)
        baseItem = contactItem
    }

    /**
     * isRTL is copied to the sticker item only when it is created, and contactNameWith is
     * refreshed on every bind.
     */
    private fun createStickerItem(message: ZangiMessage, position: Int, isLastMessage: Boolean) {
        if (stickerItem == null) {
            stickerItem = StickerItem(context!!, false)
            stickerItem!!.delegate = delegate
            stickerItem!!.mActivity = mActivity
            stickerItem!!.isRTL = isRTL
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                stickerItem?.elevation = 2f
            }
            addView(stickerItem)
        }

        stickerItem?.contactNameWith = contactNameWith
        stickerItem?.updateItem(message, position, mConversationAdapterHelper!!, isLastMessage, this)
        baseItem = stickerItem
    }

    /**
     * Creates the location item on first use and binds it.
     */
    private fun createLocationItem(message: ZangiMessage, position: Int, isLastMessage: Boolean) {
        if (locationItem == null) {
            locationItem = LocationItem(context!!, false)
            locationItem!!.delegate = delegate
            locationItem!!.mActivity = mActivity
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                locationItem?.elevation = 2f
            }
            addView(locationItem)
        }
        locationItem?.updateItem(message, position, mConversationAdapterHelper!!, isLastMessage, this)
        baseItem = locationItem
    }

    /**
     * Binds a message to this row and must run before measure and layout. The order matters: the
     * avatar size and sender name come first because the item creators read contactNameWith; the
     * previous item is hidden before the new one is chosen; and the drawables are picked last,
     * from the message's direction and type.
     */
    fun updateItem(message: ZangiMessage, isLastMessage: Boolean, viewType: Int, position: Int, searchKey: String?, calculationObj: MessageCalculation?) {
        avatarSize = if (message.isGroup) AvatarManager.getAvatarSize(AvatarSizeType.SMALL) else 0
        setGroupChatContactName(message)
        if (message.isIncoming) {
            // Example: an incoming message at position 5 whose item at position 4 is outgoing gets
            // 6dp; position 0 always gets 0. The adapter helper and its item list must be
            // non-null.
            thisTopPadding = if (position >= 1 && mConversationAdapterHelper!!.items!!.size > 1 && !mConversationAdapterHelper!!.items!![position - 1]?.isIncoming!!) {
                6.dp
            } else {
                0
            }
        } else {
            // Outgoing messages never show a sender name, even in groups.
            mContactName?.visibility = View.GONE
            thisTopPadding = if (position >= 1 && mConversationAdapterHelper!!.items!!.size > 1 && mConversationAdapterHelper!!.items!![position - 1]?.isIncoming!!) {
                6.dp
            } else {
                0
            }
        }

        baseItem?.visibility = View.GONE
        showForwardIcon = false
        this.message = message
        this.isLastMessage = isLastMessage
        this.viewType = viewType
        this.position = position
        this.searchKey = searchKey
        // The reply width comes from the item measured in the previous bind, or 0 the first time;
        // onMeasure later forces the preview to the item's width anyway.
        configureReplyView(message, baseItem?.measuredWidth ?: 0)

        // Chooses exactly one creator from the message type. Each creator sets baseItem to the
        // item it bound.
        if (message.messageType == MessageType.file) {
            createFileItem(message, position, isLastMessage, searchKey)
        } else if (message.messageType == MessageType.contact) {
            createContactItem(message, position, isLastMessage)
        } else if (message.messageType == MessageType.voice) {
            createVoiceItem(message, position, isLastMessage)
        } else if (message.messageType == MessageType.sticker) {
            createStickerItem(message, position, isLastMessage)
        } else if (message.messageType == MessageType.location) {
            createLocationItem(message, position, isLastMessage)
        } else if(message.messageType == MessageType.text) {
            createTextItem(message, position, isLastMessage, searchKey)
        } else if (message.messageType == MessageType.thumb_image
            || message.messageType == MessageType.image
        ) {
            // Non-GIF thumbnail and full images go straight to the image/video item, the same
            // result createImageItem would reach through its own GIF check.
            if (message.isGif()){
                createImageItem(message, position, isLastMessage, searchKey)
            } else {
                createVideoImageItem(message, position, isLastMessage, searchKey)
            }
        } else if (message.messageType == MessageType.video
                || message.messageType == MessageType.thumb_video) {
            createVideoImageItem(message, position, isLastMessage, searchKey)
        }

        this.calculationObj = calculationObj

        // The time label gets the direction, calculation object and message before the item is
        // shown again.
        baseItem?.messageDate?.isRTL = isRTL
        baseItem?.messageDate?.calculationObj = calculationObj
        baseItem?.messageDate?.message = message
        baseItem?.visibility = View.VISIBLE

        // Only the last incoming message in a run loads an avatar; every other row resets it, so a
        // recycled row does not keep a stale face.
        if (message.isIncoming && isLastMessage) {
            avatar.loadAvatar(message.from ?: "", message.email ?: "")
        } else {
            avatar.resset()
        }

        // Only the last message of a run shows a tail.
        isSmallBubbleVisible = isLastMessage
        if (message.isIncoming) {
            isOutgoing = false
            smallBubbleDrawable = ConversationManager.conversationDrawablesItemsHelper?.smallBubbleIncomingDrawable
            messagesContainerDrawable = ConversationManager.conversationDrawablesItemsHelper?.bubbleIncomingShapeDrawable
        } else {
            isOutgoing = true
            // Outgoing voice messages use a dedicated bubble and tail. An outgoing sticker without
            // a reply uses the incoming bubble, which layout then shrinks to sit behind the time
            // label.
            if (message.messageType == MessageType.voice) {
                smallBubbleDrawable = ConversationManager.conversationDrawablesItemsHelper?.smallBubbleForVoiceDrawable
                messagesContainerDrawable = ConversationManager.conversationDrawablesItemsHelper?.bubbleVoiceOutgoingShapeDrawable
            } else if (message.messageType == MessageType.sticker && message.replyMessage == null) {
                messagesContainerDrawable = ConversationManager.conversationDrawablesItemsHelper?.bubbleIncomingShapeDrawable
                smallBubbleDrawable = ConversationManager.conversationDrawablesItemsHelper?.smallBubbleIncomingDrawable
            } else {
                smallBubbleDrawable = ConversationManager.conversationDrawablesItemsHelper?.smallBubbleOutgoingDrawable
                messagesContainerDrawable = ConversationManager.conversationDrawablesItemsHelper?.bubbleOutgoingShapeDrawable
            }
        }
    }

    /**
     * Detaches the swipe icon if it is still a child, turns clipping back on, and clears the
     * field. The flag is set so that the next show can create a fresh icon.
     */
    fun removeSwipeReplyImageView() {
        if (replySwipeIconView == null){
            return
        }
        isSwipeReplyImageViewRemoved = true
        var isSwipeReplyImageViewExist = false
        // Scans the children because the icon may already have been detached by the time the hide
        // animation ends.
        for (index in 0 until childCount) {
            if (getChildAt(index) == replySwipeIconView) {
                isSwipeReplyImageViewExist = true
            }
        }
        if (isSwipeReplyImageViewExist) {
            removeView(replySwipeIconView)
            clipChildren = true
            clipToPadding = true
            replySwipeIconView = null
        } else {
            clipChildren = true
            clipToPadding = true
            replySwipeIconView = null
        }
    }

    /**
     * Entry point for the swipe-to-reply gesture; `duration` is the scale animation length in ms,
     * and 0 makes it immediate.
     */
    fun showSwipeReplyImageView(show: Boolean, duration: Long = 0) {
        if (show) {
            createSwipeReplyImageViewWithAnimationIfNeeded(duration)
        } else {
            removeSwipeReplyImageViewWithAnimationIfNeeded(duration)
        }
    }

    /**
     * Creates the icon only when none exists and the previous one has been fully removed. The icon
     * grows from scale 0 to 1.28 and settles at 1.0 when the animation ends. Clipping is turned
     * off so the icon can draw outside the row's bounds, and a medium haptic plays when it
     * appears.
     */
    private fun createSwipeReplyImageViewWithAnimationIfNeeded(duration: Long) {
        if (replySwipeIconView == null && isSwipeReplyImageViewRemoved) {
            isSwipeReplyImageViewRemoved = false
            replySwipeIconView = ImageView(context)
            replySwipeIconView?.setScaleX(0.0f)
            replySwipeIconView?.setScaleY(0.0f)
            // Loads the drawable through ContextCompat on Lollipop and later and through resources
            // on older versions; if either throws, setImageResource is used instead.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    replySwipeIconView?.setImageDrawable(ContextCompat.getDrawable(context,
                        R.drawable.ic_reply_from_swipe_chat
                    ))
                } else {
                    replySwipeIconView?.setImageDrawable(
                        MainApplication.mainContext.resources.getDrawable(
                            R.drawable.ic_reply_from_swipe_chat
                        )
                    )
                }
            } catch (e: Exception) {
                replySwipeIconView?.setImageResource(R.drawable.ic_reply_from_swipe_chat)
            }

            clipChildren = false
            clipToPadding = false

            ImpactFeedbackGeneratorManager.playMedium()

            val animator = replySwipeIconView?.animate()!!
            animator.duration = duration
            animator.scaleX(1.28f)
            animator.scaleY(1.28f)
            animator.setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    replySwipeIconView?.setScaleX(0.0f)
                    replySwipeIconView?.scaleY = 0.0f
                    super.onAnimationStart(animation)
                }

                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    replySwipeIconView?.setScaleX(1.0f)
                    replySwipeIconView?.scaleY = 1.0f
                }
            })
            animator.start()
            addView(replySwipeIconView)
        }
    }

    /**
     * Shrinks the icon to scale 0 and removes it from the hierarchy when the animation ends. The
     * flag is set at once, so a second hide request in the meantime is ignored.
     */
    private fun removeSwipeReplyImageViewWithAnimationIfNeeded(duration: Long) {
        if (replySwipeIconView != null && !isSwipeReplyImageViewRemoved) {
            isSwipeReplyImageViewRemoved = true

            val animator = replySwipeIconView?.animate()!!
            animator.duration = duration
            animator.scaleX(0.0f)
            animator.scaleY(0.0f)
            animator.start()
            animator.setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator) {
                    replySwipeIconView?.setScaleX(1.0f)
                    replySwipeIconView?.setScaleY(1.0f)
                    super.onAnimationStart(animation)
                }

                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    removeSwipeReplyImageView()
                }
            })
        }
    }


    /**
     * Lays out again after a configuration change, for example rotation, so the width-dependent
     * positions are recomputed.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        requestLayout()
    }

    /**
     * Stops the status and date observers registered in addObservers.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NotificationCenter.removeObserver(this)
    }

    /**
     * Places outgoing content. For example, with LTR, a row 360dp wide and an item measured at
     * 200dp: the bubble's left edge is 360 - 200 - 7 - 7 + 2 = 148dp and its right edge 348dp; the
     * tail's left edge is 360 - 7 - 7 = 346dp, so the tail overlaps the bubble by 2dp.
     */
    private fun outgoingMessagesViewOnLayout(width: Int) {
        if (isRTL) {
            messagesContainerLeft = smallBubbleWidthHeight + cloudViewLeftPadding - 2.dp
        } else {
            messagesContainerLeft = width - (baseItem?.measuredWidth ?: 0) - cloudViewRightPadding - smallBubbleWidthHeight + 2.dp
        }

        // The bubble starts below the top gap and, when present, below the header with its two
        // paddings, matching the heights onMeasure added.
        messagesContainerTop = thisTopPadding
        messagesContainerRight = messagesContainerLeft + (baseItem?.baseItemWidth ?: 0)

        if (mSectionNameByDate?.visibility == View.VISIBLE) {
            messagesContainerTop += sectionNameByDate.measuredHeight + groupTextTopPadding * 2
        }
        messagesContainerBottom = messagesContainerTop + (baseItem?.measuredHeight ?: 0)

        var baseItemTop = messagesContainerTop

        // The reply preview sits reply_container_top_padding below the bubble top and pushes the
        // item down by its height.
        if (mReplyView != null && mReplyView?.visibility == View.VISIBLE) {
            messagesContainerBottom += mReplyView!!.measuredHeight + resources.getDimension(R.dimen.reply_container_top_padding).toInt()
            val top = baseItemTop + resources.getDimension(R.dimen.reply_container_top_padding).toInt()

            val left = messagesContainerLeft
            val right = left + mReplyView!!.measuredWidth

            mReplyView!!.layout(left, top, right, top + mReplyView!!.measuredHeight)
            baseItemTop = top + mReplyView!!.measuredHeight
        }

        // Outgoing rows hide the name in updateItem, so this adds height only if something else
        // made it visible.
        if (mContactName?.visibility  == View.VISIBLE) {
            messagesContainerBottom += mContactName?.measuredHeight ?: 0
        }

        // The tail hangs from the bubble's bottom, raised by smallBubbleBottomPadding; in RTL it
        // sits just left of the bubble, otherwise near the right edge.
        if (isSmallBubbleVisible) {
            if (isRTL) {
                smallBubbleLeft = messagesContainerLeft - smallBubbleWidthHeight
                smallBubbleTop = messagesContainerBottom - smallBubbleBottomPadding
            } else {
                smallBubbleLeft = width - smallBubbleWidthHeight - cloudViewRightPadding
                smallBubbleTop = messagesContainerBottom - smallBubbleBottomPadding
            }
            smallBubbleRight = smallBubbleLeft + smallBubbleWidthHeight
            smallBubbleBottom = smallBubbleTop + smallBubbleWidthHeight
        }

        // The item keeps the full bubble width even when the sticker branch below narrows the
        // container to the time label.
        val baseItemLeft = messagesContainerLeft
        val baseItemRight = messagesContainerLeft + (baseItem?.baseItemWidth ?: 0)

        // A sticker without reply only gets a bubble behind its time label.
        if (message!!.messageType == MessageType.sticker && message?.replyMessage == null) {
            // In LTR the right edge is kept and the container is widened to the label width plus
            // 16dp; in RTL the left edge is kept and 6dp is added. The top is measured up from the
            // bottom by the label height, timeBottomPadding and 1dp, and the shadow becomes an
            // empty rectangle.
            if (isRTL) {
                messagesContainerRight = messagesContainerLeft + baseItem?.messageDate!!.measuredWidth + 6.dp
            } else {
                messagesContainerLeft = messagesContainerRight - baseItem?.messageDate!!.measuredWidth - 16.dp
            }
            messagesContainerTop = messagesContainerBottom - baseItem!!.messageDate.measuredHeight - baseItem?.timeBottomPadding!! - 1.dp
            messagesContainerBottom -= baseItem?.timeBottomPadding!!

            shadowLeft = 0
            shadowTop = 0
            shadowRight = 0
            shadowBottom = 0
        } else {
            // The shadow spans from 20dp above the bubble's bottom to 5dp below it, inset 1dp on
            // each side, so only the lower edge shows past the bubble.
            shadowLeft = messagesContainerLeft + 1.dp
            shadowTop = messagesContainerBottom - 20.dp
            shadowRight = messagesContainerRight - 1.dp
            shadowBottom = messagesContainerBottom + 5.dp
        }

        // The forward icon is centred vertically on the container and sits beside it with a 5dp
        // gap, on the left in LTR and on the right in RTL. For example, a container from 100dp to
        // 160dp gives an icon from 118dp to 142dp.
        if (showForwardIcon) {
            val forwardDrawableCenterVertical = (messagesContainerBottom + messagesContainerTop) / 2
            forwardDrawableTop = forwardDrawableCenterVertical - forwardDrawableSize / 2
            forwardDrawableBottom = forwardDrawableTop + forwardDrawableSize
            if (isRTL) {
                forwardDrawableLeft = messagesContainerRight + forwardDrawablePadding
                forwardDrawableRight = forwardDrawableLeft + forwardDrawableSize
            } else {
                forwardDrawableLeft = messagesContainerLeft - forwardDrawableSize - forwardDrawablePadding
                forwardDrawableRight = forwardDrawableLeft + forwardDrawableSize
            }
        }

        // The item is placed below any reply preview, using the positions computed before the
        // sticker adjustment.
        baseItem?.layout(baseItemLeft, baseItemTop, baseItemRight, baseItemTop + (baseItem?.measuredHeight ?: 0))

    }

    /**
     * Creates the error icon drawable the first time it is requested and returns the cached one
     * afterwards.
     */
    private fun getMessageErrorIcon(): BitmapDrawable {
        if (_messageErrorIcon == null) {
            _messageErrorIcon = BitmapDrawable(MainApplication.mainContext.resources, DrawableManager.messageErrorIcon)
        }
        return _messageErrorIcon!!
    }

    /**
     * True only for an incoming message that isMessageTransferStatusFaild reports as failed,
     * excluding the two explicit states transferFailed and transferFaildByLowDataUsage.
     */
    private fun isShowFaildIcon(): Boolean {
        val message = message ?: return false
        return message.isMessageTransferStatusFaild() && message.isIncoming
                && message.transferStatus != MessageTransferStatus.transferFailed
                && message.transferStatus != MessageTransferStatus.transferFaildByLowDataUsage
    }


    /**
     * Places incoming content, leaving room for the avatar and the tail. In LTR the bubble's left
     * edge is 7 + avatarSize + 7 - 2dp: 12dp for a non-group row, 12dp plus the avatar size for a
     * group row.
     */
    private fun incomingMessagesViewOnLayout(width: Int) {

        if (isRTL) {
            messagesContainerLeft = width - (baseItem?.measuredWidth ?: 0) - cloudViewRightPadding - avatarSize - smallBubbleWidthHeight + 2.dp
        } else {
            messagesContainerLeft = cloudViewLeftPadding + avatarSize + smallBubbleWidthHeight - 2.dp
        }

        messagesContainerTop = thisTopPadding
        messagesContainerRight = messagesContainerLeft + (baseItem?.baseItemWidth ?: 0)

        if (mSectionNameByDate?.visibility == View.VISIBLE) {
            messagesContainerTop += sectionNameByDate.measuredHeight + groupTextTopPadding * 2
        }
        messagesContainerBottom = messagesContainerTop + (baseItem?.measuredHeight ?: 0)

        var baseItemTop = messagesContainerTop

        // The name is inset 8dp from the bubble's left edge; its frame runs from the top padding
        // down to its measured height plus 7dp. The same frame is used for layout and for
        // hit-testing taps.
        val frameLayoutPadding = contactNameLeftPadding
        val left = messagesContainerLeft + frameLayoutPadding
        if (mContactName?.visibility == View.VISIBLE) {
            messagesContainerBottom += (mContactName?.measuredHeight ?: 0) + contactNameTopPadding + contactNameBottomPadding

            if (contactNameFrame == null) {
                contactNameFrame = Rect()
            }
            contactNameFrame.run {
                this?.left = left
                this?.top = messagesContainerTop + contactNameTopPadding
                this?.right = left + contactName.measuredWidth
                this?.bottom = messagesContainerTop + contactName.measuredHeight + 7.dp
            }

            mContactName?.layout(contactNameFrame!!.left, contactNameFrame!!.top, contactNameFrame!!.right, contactNameFrame!!.bottom)
            // The item moves down by the name block, the same amount added to the bubble's bottom.
            baseItemTop += (mContactName?.measuredHeight ?: 0) + contactNameTopPadding + contactNameBottomPadding
        }

        // The reply preview starts 9dp below the current item top, matching onMeasure; the bubble
        // grows by the preview height plus reply_container_top_padding.
        if (mReplyView != null && mReplyView?.visibility == View.VISIBLE) {
            messagesContainerBottom += mReplyView!!.measuredHeight + MainApplication.mainContext.resources.getDimension(R.dimen.reply_container_top_padding).toInt()
            val top = baseItemTop + 9.dp
            val right = messagesContainerLeft + mReplyView!!.measuredWidth
            mReplyView!!.layout(messagesContainerLeft, top, right, top + mReplyView!!.measuredHeight)
            baseItemTop = top + mReplyView!!.measuredHeight
        }

        // The avatar is aligned to the bottom of the row at height - avatarSize, at the outer
        // edge, and the tail sits between the avatar and the bubble, raised
        // smallBubbleBottomPadding into the bubble's bottom.
        if (isSmallBubbleVisible) {
            val avatarLeft: Int
            if (isRTL) {
                avatarLeft = width - cloudViewRightPadding - avatarSize
                smallBubbleLeft = avatarLeft - smallBubbleWidthHeight
            } else {
                avatarLeft = cloudViewLeftPadding
                smallBubbleLeft = messagesContainerLeft - smallBubbleWidthHeight + 2.dp
            }
            val myTop = height - avatarSize
            avatar.onLayout(avatarLeft, myTop, avatarLeft + avatarSize, myTop + avatarSize)

            smallBubbleTop = messagesContainerBottom - smallBubbleBottomPadding
            smallBubbleRight = smallBubbleLeft + smallBubbleWidthHeight
            smallBubbleBottom = smallBubbleTop + smallBubbleWidthHeight
        }

        val messageLeft = messagesContainerLeft
        val messageRight = messagesContainerLeft + (baseItem?.baseItemWidth ?: 0)


        // Mirror of the outgoing sticker case: the container shrinks to the time label plus 16dp
        // on the side away from the avatar, its top is measured up from the bottom without the
        // extra 1dp, and the shadow becomes an empty rectangle.
        if (message?.messageType == MessageType.sticker && message?.replyMessage == null) {
            if (isRTL) {
                messagesContainerLeft = messagesContainerRight - baseItem?.messageDate!!.measuredWidth - 16.dp
            } else {
                messagesContainerRight = messagesContainerLeft + baseItem?.messageDate!!.measuredWidth + 16.dp
            }
            messagesContainerTop = messagesContainerBottom - baseItem!!.messageDate.measuredHeight - baseItem?.timeBottomPadding!!
            messagesContainerBottom -= baseItem?.timeBottomPadding!!

            shadowLeft = 0
            shadowTop = 0
            shadowRight = 0
            shadowBottom = 0
        } else {
            shadowLeft = messagesContainerLeft
            shadowTop = messagesContainerBottom - 20.dp
            shadowRight = messagesContainerRight - 1.dp
            shadowBottom = messagesContainerBottom + 5.dp
        }

        // For incoming rows the forward icon goes on the opposite side from outgoing rows: right
        // of the bubble in LTR and left in RTL.
        if (showForwardIcon) {
            val forwardDrawableCenterVertical = (messagesContainerBottom + messagesContainerTop) / 2
            forwardDrawableTop = forwardDrawableCenterVertical - forwardDrawableSize / 2
            forwardDrawableBottom = forwardDrawableTop + forwardDrawableSize
            if (isRTL) {
                forwardDrawableLeft = messagesContainerLeft - forwardDrawableSize - forwardDrawablePadding
                forwardDrawableRight = forwardDrawableLeft + forwardDrawableSize
            } else {
                forwardDrawableLeft = messagesContainerRight + forwardDrawablePadding
                forwardDrawableRight = forwardDrawableLeft + forwardDrawableSize
            }
        }

        // The item uses the bubble's left edge and width from before the sticker narrowing, placed
        // below the name and reply.
        baseItem?.layout(messageLeft, baseItemTop, messageRight, baseItemTop + (baseItem?.measuredHeight ?: 0))
    }

    /**
     * While a voice recording is in progress, every touch is refused with false. Outside the
     * background band, touches go to super. Inside it, the checks run in order: avatar, then
     * sender name, then the forward icon on ACTION_DOWN.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (VoiceManager.isRecording()) {
            return false
        }
        if (event == null) {
            return super.onTouchEvent(event)
        }
        if (!RectF(
                        0f,
                        _top.toFloat(),
                        width.toFloat(),
                        _bottom.toFloat()
                ).contains(event.x, event.y)) {
            return super.onTouchEvent(event)
        }
        if (avatar.onTouchEvent(event)) {
            onAvatarTaped(message)
            return true
        }

        // A tap on the sender name acts like a tap on the avatar.
        if (contactNameFrame?.contains(event.x.toInt(), event.y.toInt()) == true) {
            onAvatarTaped(message)
            return true
        }

        if (forwardDrawable != null && showForwardIcon && event.action == MotionEvent.ACTION_DOWN) {
            if (forwardDrawable?.bounds?.contains(event.x.toInt(), event.y.toInt()) == true) {
                val msg = message
                // In selection mode, tapping the forward icon toggles selection through the click
                // handler instead of forwarding; outside selection mode it forwards unless the
                // incoming transfer failed.
                if (isInSelectedMode) {
                    itemsOnClickFunctionality(position, this)
                } else {
                    if (msg != null && !isShowFaildIcon()) {
                        forwardMessage(msg)
                    }
                }
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * Stores the link click listener that the GIF, text and link items receive when they are
     * bound; the GIF path needs it to be non-null.
     */
    fun setLinkMovementMethodClickListener(linkMovementMethodClickListener: LinkMovementMethodClickListener){
        mLinkMovementMethodClickListener = linkMovementMethodClickListener
    }

}
