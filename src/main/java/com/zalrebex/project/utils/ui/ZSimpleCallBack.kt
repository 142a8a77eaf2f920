/*
 * Implements swipe-left-to-reply on conversation rows through an ItemTouchHelper callback.
 * onChildDraw checks each row with canSwipeItem, damps the finger offset, then positions and shows
 * the row's reply icon. During a swipe it also installs a touch listener on the RecyclerView. That
 * listener forwards events to the conversation view and, when the finger lifts past the threshold,
 * asks the adapter to start a reply. It also sets swipeBack, which convertToAbsoluteDirection
 * reads and clears so the row slides back instead of completing a swipe.
 */
package com.zalrebex.project.utils.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.MotionEvent

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.getDp
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.items.conversationAdapterItems.ConversationItemView
import com.zalrebex.project.screens.CallingFragmentActivity
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.phone.ScreenVideoCall
import com.zalrebex.project.screens.sms.ConversationView
import com.zalrebex.project.voice.managers.VoiceManager

import kotlin.math.abs

// Drag is disabled and only left swipe is handled, whatever directions are passed in.
class ZSimpleCallBack(val context: Context,
                      private val conversationAdapter: ConversationAdapter?,
                      private val conversationView: ConversationView?,
                      dragDirs: Int,
                      swipeDirs: Int) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

    /**
     * Compared against the damped offset, so with the 0.32 factor in onChildDraw the finger must
     * travel about 36 / 0.32 ≈ 112dp before a reply triggers.
     */
    private var replyIconAppearingDistance: Int = getDp(36)
    private var replyIconAppearingDuration: Long = 102L
    /**
     * Written by the touch listener and read, then cleared, by convertToAbsoluteDirection; the two
     * share state only through this flag.
     */
    private var swipeBack: Boolean = false
    private val imageViewSize = getDp(26)

    /**
     * Every condition below must pass on each draw frame, and a row that fails is neither moved
     * nor given an icon.
     */
    private fun canSwipeItem(c: RecyclerView.ViewHolder): Boolean {
        if (VoiceManager.isRecording()) {
            return false
        }

        val items = conversationAdapter?.items
        if (items == null || items.isEmpty()) {
            return false
        }

        // Relies on onChildDraw having rejected NO_POSITION before calling here.
        val messageDescription = conversationAdapter?.items!![c.adapterPosition]

        if (conversationAdapter!!.isInSelectedMode()) {
            return false
        }

        if (!ConversationManager.voiceRecordingEnabled) {
            return false
        }

        // Only the listed message types can be swiped; any other type returns false.
        return when (messageDescription.messageType) {
            MessageType.text,
            MessageType.image,
            MessageType.video,
            MessageType.location,
            MessageType.voice,
            MessageType.sticker,
            MessageType.zangi,
            MessageType.caption,
            MessageType.url,
            MessageType.file,
            MessageType.thumb_image,
            MessageType.thumb_video,
            MessageType.contact,
            MessageType.edit -> true
            else -> false
        }
    }

    private fun getReplyImageViewRect(v: ConversationItemView, dX: Float): Rect {
        val rect = Rect()

        // A zero top on shadowRect is treated as unset, and the icon is then centered on the whole
        // row; with a 52px icon and a shadowRect of 40..140, top = (40 + 140 - 52) / 2 = 64 and
        // bottom = 116.
        if (v.shadowRect.top != 0) {
            rect.top = (v.shadowRect.top + v.shadowRect.bottom - imageViewSize) / 2
        } else {
            rect.top = (v.height - imageViewSize) / 2
        }

        rect.bottom = rect.top + imageViewSize
        // dX is negative for a left swipe, so the right edge starts 16dp past the row's right and
        // grows by half the offset; at dX = -80 it is v.right + 16dp + 40.
        rect.right = (v.right + getDp(16) - dX * 0.5f).toInt()
        rect.left = rect.right - imageViewSize

        return rect
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setTouchListener(view: RecyclerView, viewHolder: RecyclerView.ViewHolder, translationX: Float, actionState: Int) {
        // Each call replaces any earlier listener and captures that frame's offset; returning
        // false leaves the event for the RecyclerView and ItemTouchHelper to handle.
        view.setOnTouchListener { touchedView, event ->
            conversationView!!.onTouchSwipeRefreshConversationListFragment(touchedView, event)

            if (event.action == MotionEvent.ACTION_CANCEL || event.action == MotionEvent.ACTION_UP) {
                swipeBack = true
                // translationX is the damped value captured when this listener was set.
                if (abs(translationX) > replyIconAppearingDistance && !VoiceManager.isRecording()) {
                    // The reply fires only on ACTION_UP, while the calling fragment is hidden or
                    // while chatFragmentIsVisible is set.
                    if (event.action == MotionEvent.ACTION_UP && (!CallingFragmentActivity.isCallingFragmentVisible || ScreenVideoCall.chatFragmentIsVisible)) {
                        conversationAdapter?.onMenuReplyButtonClick(viewHolder.adapterPosition)
                        if (conversationView.isInSearchMode) {
                            conversationView.closeSerchViewAndBottomSheetBackToFirstState()
                        }
                    }
                }
            } else {
                // Any other event clears the flag, so swiping stays possible while the finger is
                // down.
                swipeBack = false
            }

            false
        }
    }

    private fun showOrHideReplyImageView(view: ConversationItemView, show: Boolean) {
        view.showSwipeReplyImageView(show, replyIconAppearingDuration)
    }

    // Returning 0 after the finger is lifted makes the row slide back instead of being swiped away.
    @SuppressLint("ClickableViewAccessibility")
    override fun convertToAbsoluteDirection(flags: Int, layoutDirection: Int): Int {
        // Also reports no direction while voiceRecordingEnabled is off. Clearing swipeBack here
        // means only one call sees the release.
        return if (swipeBack || !ConversationManager.voiceRecordingEnabled) {
            swipeBack = false
            0
        } else {
            super.convertToAbsoluteDirection(flags, layoutDirection)
        }
    }

    /**
     * Drag reordering is never offered, so every move is refused.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return false
    }

    /**
     * Nothing is removed on swipe; the reply is started from the touch listener instead.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        // Skips rows that are not bound to a position, so canSwipeItem never indexes with
        // NO_POSITION. Returning early also skips super, so the row is not translated.
        if (viewHolder.adapterPosition == RecyclerView.NO_POSITION) {
            return
        }

        if (!canSwipeItem(viewHolder)) {
            return
        }

        // Damps the offset to about a third, so a 200px finger move shifts the row 64px.
        val trX = dX * 0.32f
        val itemView = viewHolder.itemView

        if (itemView is ConversationItemView) {
            // Shown once the damped offset exceeds the reply threshold less 1dp, so the icon
            // appears just before a release would reply.
            showOrHideReplyImageView(itemView, dX != 0f && abs(trX) > replyIconAppearingDistance - getDp(1))
            if (itemView.replySwipeIconView != null) {
                val rect = getReplyImageViewRect(itemView, trX)
                // Sized and placed from the rect on every frame, so the icon follows the row as it
                // moves.
                itemView.replySwipeIconView?.measure(rect.width(), rect.height())
                itemView.replySwipeIconView?.layout(rect.left, rect.top, rect.right, rect.bottom)
            }
        }

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            if (trX != 0f) {
                // Installed only while swiping with a non-zero offset, so the listener holds the
                // latest offset when the finger lifts.
                setTouchListener(recyclerView, viewHolder, trX, actionState)
            }
        }

        // Passes trX instead of dX, so the row moves by the damped amount.
        super.onChildDraw(c, recyclerView, viewHolder, trX, dY, actionState, isCurrentlyActive)
    }
}
