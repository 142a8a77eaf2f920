/*
 * Builds an incoming message row entirely in code. The root is a vertical LinearLayout with a
 * group header text on top and a cloud RelativeLayout below it. The cloud holds an avatar pinned
 * to its bottom start and a card container laid out to the avatar's end. That container holds the
 * message card and a small bubble at its bottom start. The init block sets row flags and then runs
 * a fixed chain of create functions, and each function fills one private field that later steps
 * read. isRTL changes only the cloud's gravity and whether the card's start spacing is padding or
 * a margin.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.AbsListView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.AvatarImageView

/**
 * The constructor needs isRTL, so the class lacks the standard XML inflation constructors that the
 * ViewConstructor lint check expects.
 */
@SuppressLint("ViewConstructor")
class IncomingMessagesContainer(context: Context, private var isRTL : Boolean): LinearLayout(context) {

    /**
     * Each field stays null until its create function runs from init; once the constructor
     * finishes, all six are set.
     */
    private var groupText: TextView? = null
    private var cloudLayout: RelativeLayout? = null //bottom
    private var contactAvatar: AvatarImageView? = null //start_end_padding, bottom
    private var cardRelative: RelativeLayout? = null
    /**
     * Typed as View because it holds a CardView on API 21 and above, and a plain RelativeLayout
     * below that.
     */
    private var messagesCardView: View? = null //start_end_padding
    private var smallBubble: View? = null

    /**
     * Added first, so it sits above the cloud in the vertical order. It is centered horizontally,
     * with top and bottom margins from dimension resources.
     */
    private fun createGroupText() {
        groupText = TextView(context)
        groupText?.id = R.id.incoming_messages_group_text
        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        params.gravity = Gravity.CENTER_HORIZONTAL
        params.topMargin = context?.resources?.getDimensionPixelOffset(R.dimen.group_layout_top_padding) ?: 0
        params.bottomMargin = context?.resources?.getDimensionPixelOffset(R.dimen.group_layout_bottom_padding) ?: 0
        groupText?.layoutParams = params
        groupText?.background = ContextCompat.getDrawable(context, R.drawable.conversation_item_time_layout_background)
        groupText?.setSingleLine(true)
        // The color is resolved through the application context, not this view's context.
        groupText?.setTextColor(ContextCompat.getColor(MainApplication.mainContext, R.color.color_white))
        groupText?.setTextSize(TypedValue.COMPLEX_UNIT_PX, context?.resources?.getDimensionPixelOffset(R.dimen.group_layout_text_size)?.toFloat() ?: 0f)
        groupText?.setTypeface(null, Typeface.BOLD)
        addView(groupText)
    }

    private fun createCloudLayout() {
        cloudLayout = RelativeLayout(context)
        cloudLayout?.id = R.id.incoming_messages_cloud_layout
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Only RTL rows get bottom|end gravity; LTR rows keep the default gravity.
        if (isRTL) {
            params.gravity = Gravity.BOTTOM or Gravity.END
        }
        cloudLayout?.layoutParams = params
        // Must run before createCardRelative, whose layout rule refers to the avatar's id.
        createContactAvatar()
        createCardRelative()
        addView(cloudLayout)
    }

    private fun createContactAvatar() {
        contactAvatar = AvatarImageView(context)
        contactAvatar?.id = R.id.incoming_messages_contact_avatar
        // Both sides come from the same dimension, so the avatar is square.
        val width = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_avatar_size) ?: 0
        val height = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_avatar_size) ?: 0
        val params = RelativeLayout.LayoutParams(width, height)
        val margin = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_start_end_paddings) ?: 0
        // marginStart exists only from API 17; older versions fall back to leftMargin, which
        // matches only left-to-right layouts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = margin
        } else {
            params.leftMargin = margin
        }
        // Keeps the avatar at the bottom of the cloud.
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        contactAvatar?.layoutParams = params
        cloudLayout?.addView(contactAvatar)
    }

    private fun createCardRelative() {
        cardRelative = RelativeLayout(context)
        cardRelative?.id = R.id.incoming_messages_card_relative
        val params = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // Throws if createContactAvatar has not run first, since the avatar and its id are set
        // there.
        val avatarId = contactAvatar?.id!!
        // END_OF the avatar combined with ALIGN_PARENT_END stretches the container from the avatar
        // to the cloud's end edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.END_OF, avatarId)
        } else {
            params.addRule(RelativeLayout.RIGHT_OF, avatarId)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        cardRelative?.layoutParams = params
        // The card is added to the container before the small bubble, so it has the lower child
        // index.
        createMessagesCardView()
        createSmallBubble()
        cloudLayout?.addView(cardRelative)

    }

    private fun createMessagesCardView() {
        // Both branches give the card the same layout rules and margins; only API 21 and above add
        // CardView elevation, corner radius and the other card settings, so rule changes must be
        // made in both branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            messagesCardView = CardView(context)
            messagesCardView?.id = R.id.incoming_messages_main_card
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            params.topMargin = getDp(1)
            params.bottomMargin = getDp(3)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.addRule(RelativeLayout.ALIGN_PARENT_START)
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            }
            // In RTL the start spacing becomes left padding inside the card. In LTR it becomes a
            // start margin outside the card.
            if (isRTL) {
                messagesCardView?.setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.main_card_view_start_end_padding) ?: 0, 0, 0, 0)
            } else {
                val margins = context?.resources?.getDimensionPixelOffset(R.dimen.main_card_view_start_end_padding) ?: 0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params.marginStart = margins
                } else {
                    params.leftMargin = margins
                }
            }
            messagesCardView?.minimumHeight = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_min_height) ?: 0
            messagesCardView?.layoutParams = params
            // The cast holds because the field was assigned a CardView a few lines above.
            val cardView: CardView = messagesCardView as CardView
            cardView.preventCornerOverlap = false
            // Elevation and radius fall back to 0 if the dimension lookup yields null.
            cardView.cardElevation = context?.resources?.getDimensionPixelOffset(R.dimen.for_elevation)?.toFloat() ?: 0f
            cardView.radius = context?.resources?.getDimensionPixelOffset(R.dimen.corner_radius)?.toFloat() ?: 0f
            cardView.setCardBackgroundColor(null)
        } else { // For if version < Build.VERSION_CODES.LOLLIPOP
            // Pre-Lollipop path: a plain RelativeLayout with the same id, rules, margins and
            // minimum height, but no card styling.
            messagesCardView = RelativeLayout(context)
            messagesCardView?.id = R.id.incoming_messages_main_card
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            params.topMargin = getDp(1)
            params.bottomMargin = getDp(3)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.addRule(RelativeLayout.ALIGN_PARENT_START)
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            }
            if (isRTL) {
                messagesCardView?.setPadding(context?.resources?.getDimensionPixelOffset(R.dimen.main_card_view_start_end_padding) ?: 0, 0, 0, 0)
            } else {
                val margins = context?.resources?.getDimensionPixelOffset(R.dimen.main_card_view_start_end_padding) ?: 0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    params.marginStart = margins
                } else {
                    params.leftMargin = margins
                }
            }
            messagesCardView?.minimumHeight = context?.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_min_height) ?: 0
            messagesCardView?.layoutParams = params
        }
        // Both branches end by adding the card to the container.
        cardRelative?.addView(messagesCardView)
    }

    private fun createSmallBubble() {
        smallBubble = View(context)
        smallBubble?.id = R.id.incoming_messages_small_bubble
        // Square size, taken from one dimension used for both sides.
        val smallBubbleParams = RelativeLayout.LayoutParams(
            context?.resources?.getDimensionPixelOffset(R.dimen.width_height_for_small_bubble) ?: 0,
            context?.resources?.getDimensionPixelOffset(R.dimen.width_height_for_small_bubble) ?: 0
        )
        // Sits at the container's bottom start, with the incoming bubble drawable as its
        // background.
        smallBubbleParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            smallBubbleParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            smallBubbleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        smallBubble?.layoutParams = smallBubbleParams
        smallBubble?.background = ContextCompat.getDrawable(context, R.drawable.conversation_small_bubble_incoming)
        cardRelative?.addView(smallBubble)

    }

    /**
     * The order matters: the header is added before the cloud, so it appears above it in the
     * vertical layout.
     */
    private fun createView() {
        createGroupText()
        createCloudLayout()
    }

    /**
     * Kotlin runs initializers in source order, so the null field initializers above run before
     * createView fills them; moving this block above the fields would reset them to null
     * afterward.
     */
    init {
        orientation = LinearLayout.VERTICAL
        id = R.id.incoming_messages_container
        // AbsListView layout params only take effect when the row's parent is an AbsListView.
        layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT)
        setBackgroundColor(ContextCompat.getColor(context,R.color.color_dark_gray_full_trans))
        // Clickability comes from a boolean resource, so it can differ between resource
        // configurations.
        isClickable = context.resources.getBoolean(R.bool.chat_item_is_clickable)
        // Children never take focus, so focus stays on the row itself.
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        isFocusable = false
        clipChildren = false
        // Focusable in touch mode only when the has_two_panes resource is true.
        isFocusableInTouchMode = context.resources.getBoolean(R.bool.has_two_panes)
        createView()
    }
}
