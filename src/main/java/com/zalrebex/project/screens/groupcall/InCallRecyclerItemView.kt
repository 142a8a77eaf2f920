/*
 * A FrameLayout that hosts one AvatarAndNameImage tile for a call participant. configItem is the
 * entry point. It stores the member and delegate, then resolves the status text, consuming any
 * pending state change that ConferenceManager holds for the member's jid. Next it computes tile
 * size, flags and background colour from the member count, and finally sets the name and avatar.
 * onMeasure reports the stored size instead of the parent's specs, so the values computed during
 * configItem drive layout. Cancel clicks from the tile come back through the
 * AvatarAndNameImageDelegate callback and go to the service together with the bound member.
 */
package com.zalrebex.project.screens.groupcall

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout

import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.ConferenceManager
import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.core.model.sms.ChatMember.CallState
import com.zalrebex.project.getDp

import java.lang.ref.WeakReference

@SuppressLint("ViewConstructor")
class InCallRecyclerItemView(context: Context, val screenHeight:Int, private val screenWith:Int) : FrameLayout(context),AvatarAndNameImage.AvatarAndNameImageDelegate {

    var avatarAndName: AvatarAndNameImage = AvatarAndNameImage(context)
    private var chatmember: ChatMember? =null
    var lastState: CallState = CallState.CALLING
    private var delegate: WeakReference<IConferenceCallService>? = null
    /**
     * Set from getDp results in itemWithAndHeightCheck and read by onMeasure. Both stay 0 until
     * configItem has run.
     */
    private var itemWith = 0
    private var itemHeight = 0
    var isHold = false

    init {
        avatarAndName.setBackgroundResource(R.color.color_black)
        addView(avatarAndName)
    }


    private fun checkItemCallStatus(item: ChatMember,itemView:AvatarAndNameImage) {
        val uiEvent = item.callState
        // A queued UI event overrides the member's stored callState. It is written back onto the
        // member and removed from ConferenceManager, so it is applied only once.
        val changeFromUiStateToState = ConferenceManager.checkUiEvent(item.memberJid)
        if (changeFromUiStateToState == null) {
            itemView.callingText = getStateText( uiEvent)
        } else {
            item.callState = changeFromUiStateToState
            ConferenceManager.removeUiEvent(item.memberJid)
            itemView.callingText = getStateText( changeFromUiStateToState)
        }
    }

    /**
     * IN_CALL shows no text. A null state and any state other than RINGING fall back to the
     * calling text.
     */
    private fun getStateText(uiEvent: CallState?):String{
        return when (uiEvent) {
            CallState.CALLING -> {
                MainApplication.getMainContext().getString(R.string.calling)
            }
            CallState.RINGING -> {
                MainApplication.getMainContext().getString(R.string.ringing_txt)
            }
            CallState.IN_CALL -> {
                ""
            }
            else -> MainApplication.getMainContext().getString(R.string.calling)
        }
    }

    /**
     * Sizes and flags depend on the member count. One member fills the screen. Two get full width
     * and half height each. Three get half-width, half-height tiles at positions 0 and 1, and a
     * full-width, half-height tile at position 2 marked itemIsBottom. Four get a half-by-half
     * grid. Exactly one position is marked isPersonal: 0 for one or two members, 1 for three or
     * four. Counts outside 1–4 leave the previous values in place. Example, 1080×1920 screen with
     * three members: positions 0 and 1 use getDp(540) by getDp(960), and position 2 uses
     * getDp(1080) by getDp(960).
     */
    private fun itemWithAndHeightCheck(itemCount:Int, position:Int) {

        when(itemCount) {
            1 -> {
                itemWith = getDp(screenWith)
                itemHeight = getDp(screenHeight)
                avatarAndName.itemWith = itemWith
                avatarAndName.iteHeight = itemHeight
                avatarAndName.isPersonal = true
                avatarAndName.itemIsBottom = false
                avatarAndName.colorResourceId = R.color.call_screen_color_item_0

            }
            2 -> {
                itemWith = getDp(screenWith)
                itemHeight = getDp(screenHeight / 2)
                avatarAndName.itemWith = itemWith
                avatarAndName.iteHeight = itemHeight
                when (position) {
                    0 -> {
                        avatarAndName.isPersonal = true
                        avatarAndName.itemIsBottom = false
                        avatarAndName.colorResourceId = R.color.call_screen_color_item_0
                    }
                    1 -> {
                        avatarAndName.itemIsBottom = true
                        avatarAndName.isPersonal = false
                        avatarAndName.colorResourceId = R.color.call_screen_color_item_1
                    }
                }
            }
            // Three members need two lookups: the first chooses the width (only position 2 is full
            // width), the second chooses the flags and colour.
            3 -> {
                when (position) {
                    2 -> {
                        itemWith = getDp(screenWith)
                        itemHeight = getDp(screenHeight / 2)
                        avatarAndName.itemWith = itemWith
                        avatarAndName.iteHeight = itemHeight
                    }
                    else -> {
                        itemWith = getDp(screenWith / 2)
                        itemHeight = getDp(screenHeight / 2)
                        avatarAndName.itemWith = itemWith
                        avatarAndName.iteHeight = itemHeight
                    }
                }
                when (position) {
                    0 -> {
                        avatarAndName.isPersonal = false
                        avatarAndName.itemIsBottom = false
                        avatarAndName.colorResourceId = R.color.call_screen_color_item_0
                    }
                    1 -> {
                        avatarAndName.isPersonal = true
                        avatarAndName.itemIsBottom = false
                        avatarAndName.colorResourceId = R.color.call_screen_color_item_1
                    }
                    2 -> {
                        avatarAndName.isPersonal = false
                        avatarAndName.itemIsBottom = true
                        avatarAndName.colorResourceId = R.color.call_screen_color_item_2
                    }
                }
            }
            4 -> {
                itemWith = getDp(screenWith / 2)
                itemHeight = getDp(screenHeight / 2)
                avatarAndName.itemWith = itemWith
                avatarAndName.iteHeight = itemHeight
                when (position) {
                    0 -> {
                        avatarAndName.itemIsBottom = false
                        avatarAndName.isPersonal = false
                        avatarAndName.colorResourceId = R.color.call_screen_color_item_0
                    }
                    1 -> {
                        avatarAndName.itemIsBottom = false
                        avatarAndName.isPersonal = true
                        avatarAndName.colorResourceId = R.color.call_screen_color_item_1
                    }
                    2 -> {
                        avatarAndName.itemIsBottom = true
                        avatarAndName.isPersonal = false
                        avatarAndName.colorResourceId = R.color.call_screen_color_item_2
                    }
                    3 -> {
                        avatarAndName.itemIsBottom = true
                        avatarAndName.isPersonal = false
                        avatarAndName.colorResourceId = R.color.call_screen_color_item_3
                    }
                }
            }
        }
    }

    /**
     * The view makes itself the tile's delegate so tile cancel clicks arrive in cancelButtonClick.
     * Status is resolved before sizing, and name and avatar are set last.
     */
    fun configItem(itemCount:Int, position:Int, item: ChatMember, delegate: WeakReference<IConferenceCallService>?) {
        chatmember = item
        this.delegate = delegate
        avatarAndName.delegate = this
        avatarAndName.position = position
        checkItemCallStatus(item,avatarAndName)
        itemWithAndHeightCheck(itemCount,position)
        avatarAndName.name = item.displayName.toString()
        avatarAndName.loadAvatar(item.number,false)

    }

    override fun cancelButtonClick() {
        // If no delegate was set, or the service has been collected, the click is dropped.
        delegate?.get()?.cancelButtonClickInCallItem(chatmember)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's measure specs are ignored. The child and this view both take the size
        // computed in configItem.
        avatarAndName.measure(itemWith, itemHeight)
        setMeasuredDimension(itemWith, itemHeight)
    }
}
