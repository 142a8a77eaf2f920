/*
 * Draws one row of a group-call member list straight onto a Canvas: either a gray section header,
 * or a member row with avatar, name, call status, mic icon, a right-side action label and a
 * divider. configureItem reads a MembersViewItemObj and ConferenceManager state to set these
 * values, then queues an avatar load whose callback sets avatarBitmap. The property setters call
 * invalidate or requestLayout so the row repaints. onMeasure picks a full or half height from
 * itemType, and onDraw picks the matching layout. drawMuteUnMuteButton records the tappable
 * rectangle that onTouchEvent later hit-tests, so taps on the label only work after a member row
 * has been drawn, and each tap is reported to the delegate with the row position.
 */
package com.zalrebex.project.screens.groupcall

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.AvatarSizeType
import com.zalrebex.project.core.managers.ConferenceManager
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.getDp
import com.zalrebex.project.managers.PaintManager
import com.zalrebex.project.screens.AvatarImageView
import java.lang.ref.WeakReference

class MembersViewRecyclerItemView(context: Context) : View(context) {
    /**
     * Full row height; section headers measure at half of it, and most vertical offsets below are
     * computed from it.
     */
    private val itemHeight = getDp(76)

    private var memberType = ""
    /**
     * Changing the name requests a layout pass, whereas the other display properties below only
     * invalidate.
     */
    var name: String? = null
        set(value) {
            field = value
            requestLayout()
        }
    var callStatus: String? = null
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Holds the right-side action text. onTouchEvent compares it against string resources to
     * choose the delegate call, and an empty value makes the hit test ignore touches.
     */
    var muteOrUnMute: String = ""
        set(value) {
            field = value
            invalidate()
        }

    var avatarBitmap: Bitmap? = null
        set(value) {
            field = value
            invalidate()
        }

    /**
     * The resource is turned into a Drawable right away so drawing never looks it up; null clears
     * the icon and moves the status text back to the plain text column.
     */
    var callStatusDrawableResId: Int? = null
        set(value) {
            field = value
            if (value != null) {
                callStatusDrawable = ContextCompat.getDrawable(context, value)
                invalidate()
            } else {
                callStatusDrawable = null
                invalidate()
            }
        }

    private var callStatusDrawable: Drawable? = null

    private val avatarPadding: Int = getContext().resources.getDimensionPixelOffset(R.dimen.padding_avatar)
    private val callStatusPaint = PaintManager.callStatusPaintInMemberItem
    private val muteUnMutePaint: TextPaint = PaintManager.muteUnMutePaintInMemeberItem
    private val dividerPaint: Paint = PaintManager.dividerPaint
    /**
     * A Paint cannot apply a text appearance style, so size, color and typeface are copied from a
     * temporary TextView styled with ContactNameSemiBold.
     */
    private val namePaint: TextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        val temp = TextView(context)
        TextViewCompat.setTextAppearance(temp, R.style.ContactNameSemiBold)
        textSize = temp.textSize
        color = temp.currentTextColor
        typeface = temp.typeface
    }
    private val sectionPaint: TextPaint = PaintManager.membersSectionPaintInMemberItem
    private var itemType: MembersViewItemObj.MemberType? = null
    /**
     * Read once when the view is created, so a recycled row keeps the value it got then.
     */
    private var initByMy = false
    /**
     * Pending avatar load; it is cancelled before a new load starts and whenever the row is
     * reconfigured.
     */
    private var task: AvatarImageView.Companion.AwatarWorkerTask? = null
    /**
     * Only set in drawMuteUnMuteButton, so it stays null until a member row has been drawn.
     */
    private var muteStatusRect: Rect? = null
    private var hostIsChange = false
    private var position = 0
    private var inCallItemsSize = 0

    init {
        initByMy = ConferenceManager.isInitiateByMy
    }

    private fun drawAvatar(canvas: Canvas) {
        avatarBitmap?.let {
            // The bitmap is drawn at its own size with its top-left corner at 16dp, 9dp; it is not
            // scaled to the row.
            canvas.drawBitmap(it, getDp(16).toFloat(), getDp(9).toFloat(), null)
        }
    }

    private fun drawCallStatus(canvas: Canvas) {
        callStatus?.let { it ->
            val rect = Rect()
            callStatusPaint.getTextBounds(it, 0, it.length, rect)
            // This is the text column shared by the name, icon and divider. When an icon is shown
            // the text moves right by 12dp: the 8dp icon plus a 4dp gap. With density 2 and a 10px
            // avatarPadding, x is 32+10+114=156px, or 180px with an icon.
            var x = getDp(16) + avatarPadding + getDp(57)
            if (callStatusDrawable != null) {
                x += getDp(12)
            }
            canvas.drawText(
                it,
                x.toFloat(),
                getDp(52).toFloat(),
                callStatusPaint
            )
        }
    }

    private fun drawCallStatusIcon(canvas: Canvas) {
        val left = getDp(16) + avatarPadding + getDp(57)
        val right = left + getDp(8)
        // The icon spans 42dp to 52dp, so its bottom sits on the status text baseline at 52dp;
        // when there is no drawable nothing is drawn.
        val top = itemHeight / 2 + getDp(4)
        val bottom = top + getDp(10)
        callStatusDrawable?.setBounds(left, top, right, bottom)
        callStatusDrawable?.draw(canvas)
    }

    private fun drawDivider(canvas: Canvas) {
        // The divider runs at 75dp, one dp above the bottom of the 76dp row, from the text column
        // to the right edge.
        canvas.drawLine(
            (getDp(16) + avatarPadding + getDp(57)).toFloat(),
            getDp(75).toFloat(),
            width.toFloat(),
            getDp(75).toFloat(),
            dividerPaint
        )
    }

    private fun drawItemType(canvas: Canvas, type: String) {
        val rect = Rect()
        callStatusPaint.getTextBounds(type, 0, type.length, rect)
        // Half the row height plus half the text height puts the text bounds roughly centered:
        // 38dp+6dp=44dp for 12dp-tall text. The text is right-aligned 16dp from the edge.
        val centerY = itemHeight / 2 + rect.height() / 2
        val startX = width - getDp(16) - rect.width()
        canvas.drawText(
            type,
            startX.toFloat(),
            centerY.toFloat(),
            callStatusPaint
        )
    }

    private fun drawItem(canvas: Canvas, mute: String) {
        drawAvatar(canvas)
        drawName(canvas)
        drawMuteUnMuteButton(canvas, mute)
        drawCallStatusIcon(canvas)
        drawCallStatus(canvas)
        drawDivider(canvas)
    }

    /**
     * Host-changed rows show the member type name on the right instead of the action label, mic
     * icon and status text.
     */
    private fun drawHostChangedItem(canvas: Canvas) {
        drawAvatar(canvas)
        drawName(canvas)
        drawItemType(canvas, memberType)
        drawDivider(canvas)
    }

    private fun drawMuteUnMuteButton(canvas: Canvas, mute: String) {
        // The label is centered in a 28dp band starting at (76-28)/2=24dp; for 10dp-tall text,
        // centerY=24+10+9=43dp. Its left edge is 31dp plus the text width in from the right edge.
        val topY = (itemHeight - getDp(28)) / 2
        val rect = Rect()
        muteUnMutePaint.getTextBounds(mute, 0, mute.length, rect)
        // A new rect is built on every draw so the hit area follows the current label width. It
        // reaches 16dp past the text to the left, above and below, but stops at the text's right
        // end; for 10dp text it spans 17dp to 59dp vertically.
        muteStatusRect = Rect()
        val centerY = topY + rect.height() + (getDp(28)  - rect.height()) / 2
        val leftX = width - getDp(16) - rect.width() - getDp(15)
        muteStatusRect?.top = centerY - rect.height() - getDp(16)
        muteStatusRect?.left = leftX  - getDp(16)
        muteStatusRect?.bottom = centerY + getDp(16)
        muteStatusRect?.right = leftX + rect.width()
        canvas.drawText(mute, leftX.toFloat(), centerY.toFloat(), muteUnMutePaint)
    }

    private fun drawName(canvas: Canvas) {
        name?.let {
            val rect = Rect()
            // The action label is measured with namePaint. The name gets the width minus 129dp
            // minus that label width, and is cut with a trailing ellipsis when longer.
            namePaint.getTextBounds(muteOrUnMute, 0, muteOrUnMute.length, rect)
            val availableWidth = width - getDp(57) - getDp(16) - getDp(10) - getDp(16) - getDp(15) * 2 - rect.width()
            val userName = TextUtils.ellipsize(it, namePaint, availableWidth.toFloat(), TextUtils.TruncateAt.END).toString()
            val startX = getDp(16) + avatarPadding + getDp(57)
            // Host-changed rows have no status line, so the name is centered in the row; otherwise
            // its baseline sits 4dp above the middle, leaving the lower half for the status at
            // 52dp.
            val centerY = if (hostIsChange) {
                val rect = Rect()
                namePaint.getTextBounds(name, 0, name?.length ?: 0, rect)
                itemHeight / 2 + rect.height() / 2
            } else {
                itemHeight / 2  - getDp(4)
            }
            canvas.drawText(userName, startX.toFloat(), centerY.toFloat(), namePaint)
        }
    }

    private fun drawSaction(canvas: Canvas, text: String) {
        // The whole view is filled gray. The text is centered within the half-height header:
        // itemHeight/2/2=19dp plus half the text height.
        canvas.drawColor(ContextCompat.getColor(context, R.color.app_gray_6))
        val rect = Rect()
        sectionPaint.getTextBounds(text, 0, text.length, rect)
        val centerY = itemHeight / 2 / 2 + rect.height() / 2
        canvas.drawText(text, getDp(16).toFloat(), centerY.toFloat(), sectionPaint)
    }

    /**
     * Position and inCallItemsSize are stored before the null check. A null item then returns,
     * leaving name, status and avatar as they were.
     */
    fun configureItem(item: MembersViewItemObj?, position: Int, inCallItemsSize: Int) {
        this.inCallItemsSize = inCallItemsSize
        this.position = position
        if (item == null) {
            return
        }
        val member = item.member
        val number = member?.memberJid ?: ""
        hostIsChange = item.isHostChanged
        memberType =  member?.memberType?.name ?: ""
        itemType = item.memberType
        if (null != member) {
            // The call initiator gets a host suffix in parentheses after the calling, ringing or
            // in-call text; left and not-in-call texts never get it.
            val host = if (member.memberJid == ConferenceManager.callInitiator) " (" + MainApplication.mainContext.getString(
                R.string.host) + ")" else ""
            when (member.callState) {
                ChatMember.CallState.CALLING -> {
                    callStatus = (MainApplication.mainContext.getString(R.string.calling) + host).toString()
                }
                ChatMember.CallState.RINGING -> {
                    callStatus = (MainApplication.mainContext.getString(R.string.ringing_txt) + host).toString()
                }
                ChatMember.CallState.IN_CALL -> {
                    callStatus = (MainApplication.mainContext.getString(R.string.in_call) + host).toString()
                }
                ChatMember.CallState.DECLINE, ChatMember.CallState.LEAVE -> {
                    callStatus = MainApplication.mainContext.getString(R.string.left)
                }
                else -> {
                    callStatus = MainApplication.mainContext.getString(R.string.not_in_call)
                }
            }
        }
        name = member?.displayName?.toString()
        // The mic icon appears only for IN_CALL members; every other state clears it, which also
        // moves the status text back left.
        if (member?.callState == ChatMember.CallState.IN_CALL) {
            // A missing entry or "1" in the mute map means the participant is muted
            val value = ConferenceManager.participantMuteMap?.get(number)
            callStatusDrawableResId = if (value == null || value == "1") {
                R.drawable.ic_mic_off
            } else {
                R.drawable.ic_mic_on
            }
        } else {
            callStatusDrawableResId = null;
        }

        // For the initiator, every member whose status text is not exactly the in-call string,
        // other than the current user, gets the cancel label; the rest get a mute toggle. A muted
        // member shows the unmute label, which sends "0" on tap; otherwise the mute label sends
        // "1".
        if (initByMy) {
            muteOrUnMute = if (callStatus != MainApplication.mainContext.getString(R.string.in_call) && member?.memberJid != ZangiEngineUtils.getCurrentRegisteredUserId()) {
                MainApplication.mainContext.getString(R.string.cancel)
            } else {
                val value =  ConferenceManager.participantMuteMap?.get(number)
                if (value == null || value == "1") {
                    context.getString(R.string.anmute_member)
                } else {
                     context.getString(R.string.mut_member)
                }
            }
        } else {
            // For anyone but the initiator, only the current user's own row gets a toggle; other
            // rows get an empty label, which turns off their hit area.
            muteOrUnMute = if (number == ZangiEngineUtils.getCurrentRegisteredUserId()) {
                val value =  ConferenceManager.participantMuteMap?.get(number)
                if (value == null || value == "1") {
                    context.getString(R.string.anmute_member)
                } else {
                    context.getString(R.string.mut_member)
                }
                } else {
                    ""
                }
        }

        // The old bitmap is cleared before loading so the previous member's avatar is not shown
        // meanwhile; with a null number the avatar stays empty.
        task?.cancel()
        avatarBitmap = null
        if (null != member?.number) {
            loadAvatar(member?.number)
        }
    }

    /**
     * Builds a BIG, cropped request with isCache false and a weakly held context, then posts it to
     * AvatarImageView's shared queue. The callback sets avatarBitmap, whose setter invalidates. A
     * null id returns without cancelling the current task.
     */
    fun loadAvatar(avatarId: String?, isGroup: Boolean = false) {
        if (avatarId == null) {
            return
        }
        task?.cancel()
        val iTebm = AvatarImageView.Companion.AwatarWorkerTaskItem()
        iTebm.avatarId = avatarId ?: ""
        iTebm.group = isGroup
        iTebm.context = WeakReference<Context>(context)
        iTebm.sizeType = AvatarSizeType.BIG
        iTebm.isCache = false
        iTebm.crop = true
        iTebm.callBackInCall = object : AvatarAndNameImage.AvatarListenerInCall {
            override
            fun updateAvatar(bitmap: Bitmap, isInCall: Boolean) {
                avatarBitmap = bitmap
            }
        }
        task = AvatarImageView.Companion.AwatarWorkerTask(iTebm)
        AvatarImageView.getQueue().postRunnable(task!!)
    }

    override
    /**
     * isHostChanged overrides itemType. For anyone but the initiator, only the in-call row at
     * position 1 draws its label. Not-in-call rows show the add label only when the current user
     * is the call initiator and inCallItemsSize is under 4: 3 shows it, 4 does not.
     */
    fun onDraw(canvas: Canvas?) {
        canvas?.let {
            if (hostIsChange) {
                drawHostChangedItem(it)
            } else {
                when (itemType) {
                    MembersViewItemObj.MemberType.IN_CALL_ITEM -> {
                        if (initByMy) {
                            drawItem(it, muteOrUnMute)
                        } else {
                            if (position == 1) {
                                drawItem(it, muteOrUnMute)
                            } else {
                                drawItem(it, "")
                            }
                        }
                    }
                    MembersViewItemObj.MemberType.IN_CALL_SECTION -> {
                        drawSaction(it, context.getString(R.string.in_call))
                    }
                    MembersViewItemObj.MemberType.NOT_IN_CALL_ITEM -> {
                        if (ConferenceManager.callInitiator == ZangiEngineUtils.getCurrentRegisteredUserId() && inCallItemsSize < 4) {
                            drawItem(it, context.getString(R.string.add_button))
                        } else {
                            drawItem(it, "")
                        }
                    }
                    MembersViewItemObj.MemberType.NOT_IN_CALL_SECTION -> {
                        drawSaction(it, context.getString(R.string.not_in_call))
                    }
                    else -> {}
                }
            }
        }
    }

    override
    /**
     * Item rows measure at 76dp and section rows at 38dp, with widthMeasureSpec passed as the
     * width; an unset type falls back to View's default measuring.
     */
    fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        when (itemType) {
            MembersViewItemObj.MemberType.IN_CALL_ITEM, MembersViewItemObj.MemberType.NOT_IN_CALL_ITEM -> {
                setMeasuredDimension(widthMeasureSpec, itemHeight)
            }

            MembersViewItemObj.MemberType.IN_CALL_SECTION, MembersViewItemObj.MemberType.NOT_IN_CALL_SECTION  -> {
                setMeasuredDimension(widthMeasureSpec, itemHeight / 2)
            }
            else -> super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    /**
     * muteValue is "0" from the unmute label and "1" from the mute label, matching
     * participantMuteMap, where a missing value or "1" means muted.
     */
    interface MembersViewRecyclerItemViewDelegate {
        fun addButtonClick(position: Int)
        fun cancelButtonClick(position: Int)
        fun muteUnMuteButtonClick(position: Int, muteValue: String)
    }

    public var delegate: MembersViewRecyclerItemViewDelegate? = null;

    @SuppressLint("ClickableViewAccessibility")
    override
    /**
     * Only ACTION_DOWN inside muteStatusRect with a non-empty label is consumed, so the callback
     * fires on press. In-call rows choose the callback by comparing the label with string
     * resources; not-in-call rows always call addButtonClick. Every other touch goes to the
     * default View handling.
     */
    fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event == null) {
            return super.onTouchEvent(event)
        }
        muteStatusRect?.let {
            if (muteOrUnMute.length > 0 && it.contains(event.x.toInt(), event.y.toInt())) {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    when(itemType) {
                        MembersViewItemObj.MemberType.IN_CALL_ITEM -> {
                            if (muteOrUnMute == context.getString(R.string.anmute_member)) {
                                delegate?.muteUnMuteButtonClick(position, "0")
                            } else if (muteOrUnMute == context.getString(R.string.mut_member)) {
                                delegate?.muteUnMuteButtonClick(position, "1")
                            } else if (muteOrUnMute == MainApplication.mainContext.getString(R.string.cancel)) {
                                delegate?.cancelButtonClick(position)
                            }
                        }
                        MembersViewItemObj.MemberType.NOT_IN_CALL_ITEM -> {
                            delegate?.addButtonClick(position)
                        }
                        else -> {}
                    }
                    return true
                }
            }
        }
        return super.onTouchEvent(event)
    }

}
