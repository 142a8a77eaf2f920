/*
 * Row of four call-control buttons that forwards clicks to an IConferenceCallService held through
 * a weak reference. The mute button keeps its state in ConferenceManager.participantMuteMap under
 * the current user's id, using "1" for muted, and reports the new state to the delegate. The view
 * measures itself to fit the buttons with fixed margins, and onLayout places them from the right
 * edge when isRtl is set and from the left edge otherwise. The video slot is only laid out when
 * isVideoEnable is true.
 */
package com.zalrebex.project.screens.groupcall

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.ConferenceManager
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.getDp
import java.lang.ref.WeakReference

@SuppressLint("ViewConstructor")
class CallControllerTabView(context_: Context, private val isRtl: Boolean, private val isVideoEnable: Boolean) : FrameLayout(context_) {
    private lateinit var addToCallBtn: CallControllerTabItem
    private lateinit var muteBtn: CallControllerTabItem
    private lateinit var videoBtn: CallControllerTabItem
    private lateinit var endBtn: CallControllerTabItem

    private val btnWith = getDp(64)
    private val btnHeight = getDp(76)
    private val leftRightMargin = getDp(30)

    /**
     * The weak reference lets the service be collected; clicks after that are dropped silently.
     */
    var delegate: WeakReference<IConferenceCallService>? = null


    /**
     * All four buttons must exist before onMeasure runs, because the lateinit fields are read
     * there without a check.
     */
    init {
        createAddToCall()
        createMuteBtn()
        createVideoBtn()
        createEndBtn()
    }

    private fun createAddToCall() {
        addToCallBtn = CallControllerTabItem(context, R.drawable.add_to_call_btn, context.getString(R.string.members_lowercase_text))
        addToCallBtn.setOnClickListener {
            delegate?.get()?.addToCallBtnClick()
        }

        addView(addToCallBtn)
    }

    private fun createEndBtn() {
        endBtn = CallControllerTabItem(context, R.drawable.end_btn, context.getString(R.string.end))
        endBtn.setOnClickListener {
            delegate?.get()?.closeCallBtnClick()
        }

        addView(endBtn)
    }

    private fun createMuteBtn() {
        val myNumber = ZangiEngineUtils.getCurrentRegisteredUserId()

        // The icon starts as muted only when the map holds exactly "1" for this user; a missing
        // map or entry shows the unmuted icon.
        muteBtn = if (ConferenceManager.participantMuteMap?.get(myNumber) == "1") {
            CallControllerTabItem(context, R.drawable.mute_btn_in_call_on, context.getString(R.string.mute))
        } else {
            CallControllerTabItem(context, R.drawable.mut_btn_in_call_off, context.getString(R.string.mute))
        }


        muteBtn.setOnClickListener {
            val muteStat: String
            // The current icon is the toggle state: it is flipped, the map is updated, and then
            // the delegate gets the new value.
            if (muteBtn.drawableId == R.drawable.mut_btn_in_call_off) {
                muteBtn.drawableId = R.drawable.mute_btn_in_call_on
                ConferenceManager.participantMuteMap?.put(myNumber, "1")
                muteStat = "1"
            } else {
                muteBtn.drawableId = R.drawable.mut_btn_in_call_off
                ConferenceManager.participantMuteMap?.put(myNumber, "0")
                muteStat = "0"
            }

            delegate?.get()?.mutBtnClick(muteStat)
        }

        addView(muteBtn)
    }

    private fun createVideoBtn() {
        videoBtn = CallControllerTabItem(context, R.drawable.video_select, context.getString(R.string.video))
        videoBtn.setOnClickListener {
            delegate?.get()?.videoBtnClick()
        }
        addView(videoBtn)
    }

    // Lays the buttons out starting from the right edge (RTL)
    private fun isLeft() {
        // In dp, with view width W, the buttons sit at W-64..W, W-158..W-94, then W-252..W-188 and
        // W-346..W-282 when video is on; at the measured width of 346dp the end button starts at
        // 0.
        addToCallBtn.layout(this.width - btnWith, getDp(1), this.width, getDp(1) + btnHeight)
        muteBtn.layout(this.width - btnWith * 2 - leftRightMargin, getDp(1), this.width - (btnWith) - leftRightMargin, getDp(1) + btnHeight)
        if (isVideoEnable) {
            videoBtn.layout(this.width - (btnWith) * 3 - leftRightMargin * 2, getDp(1), this.width - (btnWith) * 2 - leftRightMargin * 2, getDp(1) + btnHeight)
            endBtn.layout(this.width - (btnWith) * 4 - leftRightMargin * 3, getDp(1), this.width - (btnWith) * 3 - leftRightMargin * 3, getDp(1) + btnHeight)
        } else {
            endBtn.layout(this.width - (btnWith) * 3 - leftRightMargin * 2, getDp(1), this.width - (btnWith) * 2 - leftRightMargin * 2, getDp(1) + btnHeight)
        }
    }

    // Lays the buttons out starting from the left edge (LTR)
    private fun isRight() {
        // Mirror of the RTL layout: slot n spans n*(64+30)dp to n*(64+30)+64dp, and end takes slot
        // 3 with video or slot 2 without it.
        addToCallBtn.layout(0, getDp(1), btnWith, getDp(1) + btnHeight)
        muteBtn.layout(btnWith + leftRightMargin, getDp(1), (btnWith) * 2 + leftRightMargin, getDp(1) + btnHeight)
        if (isVideoEnable) {
            videoBtn.layout((btnWith) * 2 + leftRightMargin * 2, getDp(1), (btnWith) * 3 + leftRightMargin * 2, getDp(1) + btnHeight)
            endBtn.layout((btnWith) * 3 + leftRightMargin * 3, getDp(1), (btnWith) * 4 + leftRightMargin * 3, getDp(1) + btnHeight)
        } else {
            endBtn.layout((btnWith) * 2 + leftRightMargin * 2, getDp(1), (btnWith) * 3 + leftRightMargin * 2, getDp(1) + btnHeight)
        }
    }

    fun changeMuteButton(muteState: String) {
        // Only the icon changes here; unlike a click, the mute map is not written and the delegate
        // is not called.
        if (muteState == "1") {
            muteBtn.drawableId = R.drawable.mute_btn_in_call_on
        } else {
            muteBtn.drawableId = R.drawable.mut_btn_in_call_off
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Positions depend only on this view's own width, so the left, top, right and bottom
        // arguments are ignored.
        if (isRtl){
            isLeft()
        } else {
            isRight()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A raw pixel int has no mode bits, so it acts as an UNSPECIFIED spec with that size;
        // CallControllerTabItem reads the size alone and ends up 64dp by 76dp.
        addToCallBtn.measure(btnWith, btnHeight)
        muteBtn.measure(btnWith, btnHeight)
        videoBtn.measure(btnWith, btnHeight)
        endBtn.measure(btnWith, btnHeight)

        val contentWidth: Int
        val margin: Int
        if (isVideoEnable) {
            contentWidth = btnWith * 4
            margin = leftRightMargin * 3
        } else {
            contentWidth = btnWith * 3
            margin = leftRightMargin * 2
        }

        // With video the width is 4*64 + 3*30 = 346dp, without it 3*64 + 2*30 = 252dp; the extra
        // 2dp of height covers the 1dp top offset used in layout.
        setMeasuredDimension(contentWidth + margin, btnHeight + getDp(2))
    }
}
