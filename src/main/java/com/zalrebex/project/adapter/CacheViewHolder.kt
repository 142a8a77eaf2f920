/*
 * Fills one CacheItemView row from a ConversationSize. bind shows the spinner while the size is
 * unknown; otherwise it shows the formatted total and fills the name and avatar from a
 * conversation. That conversation comes from the shared map when its jid is present there, and
 * otherwise from the storage service. fillCacheItem then picks the avatar source and decides
 * whether the group badge shows.
 */
package com.zalrebex.project.adapter

import android.content.Context
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.model.sms.info.ConversationSize
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.screens.AvatarImageView
import com.zalrebex.project.utils.SimpleTextView

import java.util.HashMap

/**
 * bind dereferences mConversationsMap with !! whenever the bound size has a non-null jid, so the
 * map must be non-null in that case.
 */
class CacheViewHolder(itemView: CacheItemView, val mConversationsMap: HashMap<String, Conversation>?) : RecyclerView.ViewHolder(itemView) {
    /**
     * These child references are taken once from the row when the holder is constructed.
     */
    val avatar: AvatarImageView? = itemView.avatar
    val name: TextView? = itemView.userName
    val size: SimpleTextView? = itemView.cacheSize
    val progress: ProgressBar? = itemView.progress
    val group_icon: AvatarImageView? = itemView.groupIcon



    fun bind(_context: Context, size: ConversationSize?) {
        // A null size means the size is not known yet, so the spinner replaces the label.
        if(size==null){
            this.size?.visibility = View.GONE
            this.progress?.visibility = View.VISIBLE
        }else {
            this.size?.visibility = View.VISIBLE
            this.progress?.visibility = View.GONE
            this.size?.text = ZangiEngineUtils.fileSizeToReadableStr(size.total)
            // The storage lookup runs when the jid is null or absent from the map; otherwise the
            // map's conversation is used.
            if (size.jid == null || mConversationsMap!![size.jid] == null) {
                fillCacheItem(ZangiEngine.getInstance().storageService.getConversationItemByChat(size.jid), avatar, name, group_icon)
            } else {

                fillCacheItem(mConversationsMap!![size.jid], avatar, name, group_icon)
            }
        }
    }

    /**
     * The contact and group branches load into the holder's avatar field, while the fallback
     * branch uses the avatarImageView parameter; bind passes the same view as both.
     */
    fun fillCacheItem(conversation: Conversation?, avatarImageView: AvatarImageView?, userNameTextView: TextView?, imageGroup: AvatarImageView?) {
        val name = conversation?.name
        // A null conversation sets the name text to null.
        userNameTextView?.text = name
        if (conversation != null && !conversation.isSystemMessage) {
            // A matching contact takes precedence over the group check, and in that case the badge
            // stays hidden.
            val contact = ContactList.getContactByFullNumberOrEmail(conversation.conversationJid, conversation.displayEmail)
            if (contact != null) {
                avatar?.loadAvatar(contact.identifire)
                visibilityGroupIcon(imageGroup, false)
            } else {
                if (conversation.isGroup) {
                    visibilityGroupIcon(imageGroup, true)
                    avatar?.loadAvatar(conversation.conversationJid,true)
                } else {
                    visibilityGroupIcon(imageGroup, false)
                    avatar?.loadAvatar(conversation.conversationJid,false)
                }
            }
        } else {
            // A null conversation or a system message gets the app icon and no badge.
            visibilityGroupIcon(imageGroup, false)
            avatarImageView?.setImageResource(R.drawable.zangi_icon)
        }
    }

    /** Shows the small group badge next to the avatar for group conversations only. */
    private fun visibilityGroupIcon(imageGroup: AvatarImageView?, isVisible: Boolean) {
        imageGroup?.visibility = if (isVisible) View.VISIBLE else View.GONE
    }
}
