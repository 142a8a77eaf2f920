/*
 * Callbacks that a conversation item sends to its host for taps, long taps, media, replies,
 * forwarding, avatars, group member tags and link-preview refreshes. BaseItem passes its own
 * position and the ConversationItemView held in its weak reference to bubbleClick and
 * itemsOnLongClickFunctionality.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.view.View
import com.zalrebex.project.bottomPanel.GroupMemberTagModel
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.screens.ReplyedView

interface ConversationItemViewDelegate {
    fun playYoutubeVideo(message: ZangiMessage?)
    /**
     * Called by BaseItem for a short tap on a message that is not marked with a link.
     */
    fun bubbleClick(index: Int, view: ConversationItemView, message: ZangiMessage)
    fun itemsOnClickFunctionality(position: Int, view: ConversationItemView)
    /**
     * Called by BaseItem when a touch on the text frame lasts at least the long-press timeout.
     */
    fun itemsOnLongClickFunctionality(position: Int, view: ConversationItemView)
    fun onReplyViewClick(view: ReplyedView?)
    /**
     * Fullscreen Photo
     * */
    fun mediaImageClick(index: Int, view: ConversationItemView, message: ZangiMessage, sender: View, path: String)

    fun updateLinkItem(message: ZangiMessage, index: Int)
    fun forwardMessage(message: ZangiMessage?)
    fun onAvatarTaped(message: ZangiMessage?)
    fun onGroupTagMemberClick(model: GroupMemberTagModel)
}
