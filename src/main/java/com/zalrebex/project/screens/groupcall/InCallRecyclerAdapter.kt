/*
 * Shows call participants as full-screen, half-screen or quarter-screen tiles. Each member in
 * membersList is bound to a new InCallRecyclerItemView built from the screen size given at
 * construction. The view also gets the item count and position, which decide its size and colour.
 * A pending animType on the member plays once as a slide, with a fade-in for vertical slides, and
 * is then reset to NONE, so rebinding the same member does not replay it. getItemCount reports 0
 * while membersList is null, so binds only happen once a list has been assigned.
 */
package com.zalrebex.project.screens.groupcall

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.core.model.sms.ChatMember
import com.zalrebex.project.items.ViewHolder

import java.lang.ref.WeakReference

class InCallRecyclerAdapter(val mContext: Context, private val screenHeight: Int, private val screenWith: Int) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    var membersList:MutableList<ChatMember>? = null
    /**
     * Passed unchanged to every item view, so their cancel clicks reach the same service without
     * the adapter keeping it alive.
     */
    var delegate: WeakReference<IConferenceCallService>? = null

    override fun getItemCount(): Int {
        return membersList?.size ?: 0
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        val item = holder.itemView as InCallRecyclerItemView
        // The total count is passed as well as the position because the tile's dimensions and
        // flags depend on how many members are on screen.
        item.configItem(itemCount,position,membersList!![position],delegate)

        // Every branch leaves animType as NONE after starting its animation, and a null value is
        // normalised to NONE as well, so each requested animation runs at most once per member.
        val animationType = membersList!![position].animType
        if (animationType != null) {
            when (animationType) {
                ChatMember.AnimationType.NONE -> {
                    membersList!![position].animType = ChatMember.AnimationType.NONE
                }
                ChatMember.AnimationType.BOTTOM_ANIMATION -> {
                    fromBottomToTop(item)
                    membersList!![position].animType = ChatMember.AnimationType.NONE
                }
                ChatMember.AnimationType.TOP_ANIMATION -> {
                    fromTopToBottom(item)
                    membersList!![position].animType = ChatMember.AnimationType.NONE
                }
                ChatMember.AnimationType.LEFT_ANIMATION -> {
                    fromRightToLeft(item)
                    membersList!![position].animType = ChatMember.AnimationType.NONE
                }
                ChatMember.AnimationType.RIGHT_ANIMATION -> {
                    fromLeftToRight(item)
                    membersList!![position].animType = ChatMember.AnimationType.NONE
                }
            }
        } else {
            membersList!![position].animType = ChatMember.AnimationType.NONE
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = InCallRecyclerItemView(mContext,screenHeight,screenWith)
        return ViewHolder(itemView)
    }

    private fun fromTopToBottom(item: InCallRecyclerItemView) {
        // Clears any offset or opacity left on a recycled view before the animators set their
        // start values.
        item.translationY = 0f
        item.alpha = 0f
        val animateHide: AnimatorSet = AnimatorSet()
        val y = ObjectAnimator.ofFloat(item, "translationY", -1000f, 0f)
        y.startDelay = 0
        // A four-member grid gets 600 ms and any other count gets 400 ms. The fade reuses this
        // duration so the slide and the fade end together.
        y.duration = if (membersList != null && membersList!!.size == 4) 600 else 400
        val fade = ObjectAnimator.ofFloat(item, "alpha", 0f, 1f).setDuration(y.duration)
        animateHide.playTogether(y, fade)
        animateHide.start()
    }

    private fun fromBottomToTop(item: InCallRecyclerItemView) {
        item.translationY = 0f
        item.alpha = 0f
        val animateHide: AnimatorSet = AnimatorSet()
        // The start offset depends on the view's current y. For example, a view at y = 540 starts
        // at translationY 1540 and slides up to 0.
        val y = ObjectAnimator.ofFloat(item, "translationY", item.y + 1000, 0f)
        y.startDelay = 0
        y.duration = 400
        val fade = ObjectAnimator.ofFloat(item, "alpha", 0f, 1f).setDuration(y.duration)

        animateHide.playTogether(y, fade)
        animateHide.start()
    }

    private fun fromRightToLeft(item: InCallRecyclerItemView) {
        val animateHide: AnimatorSet = AnimatorSet()
        // Horizontal slides animate only translationX. Alpha is neither faded nor reset here.
        val x = ObjectAnimator.ofFloat(item, "translationX", item.x + 1000, 0f)
        x.startDelay = 0
        x.duration = 400

        animateHide.playTogether(x)
        animateHide.start()
    }

    private fun fromLeftToRight(item: InCallRecyclerItemView) {
        val animateHide: AnimatorSet = AnimatorSet()
        val x = ObjectAnimator.ofFloat(item, "translationX", -1000f, 0f)
        x.startDelay = 0
        x.duration = 400

        animateHide.playTogether(x)
        animateHide.start()
    }
}
