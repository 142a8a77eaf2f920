/*
 * Declares the callbacks that a conversation adapter's view holders use for link previews, avatar,
 * bubble and media clicks, item clicks and long clicks, and for registering image views by key.
 * Only the signatures are declared, so what each call does depends on the implementing class.
 */
package com.zalrebex.project

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.screens.AvatarImageView

interface AdapterViewsHandler {
    /**
     * The first parameter is a whole message, not a URL string, and the three views and the layout
     * passed with it are where the link title, thumbnail and description are shown for that holder
     * and position.
     */
    fun callLoadLinkInfo(
        url: ZangiMessage,
        titleTv: TextView,
        linkThumbnailImage: ImageView,
        linkDescriptionTv: TextView,
        itemLayout: LinearLayout,
        holder: ConversationAdapter.BaseViewHolder,
        position: Int
    )

    fun avatarClickListener(myAvatar: AvatarImageView?, message: ZangiMessage?)
    fun bubbleClick(position: Int, holder: ConversationAdapter.BaseViewHolder?, message: ZangiMessage?)
    fun mediaImageClick(
        position: Int,
        holder: ConversationAdapter.BaseViewHolder,
        message: ZangiMessage?,
        view: View
    )
    fun itemsOnClickFunctionality(position: Int, holder: ConversationAdapter.BaseViewHolder?)
    fun itemsOnLongClickFunctionality(position: Int, holder: ConversationAdapter.BaseViewHolder?)
    /**
     * Both the key and the view are nullable, so implementations must accept a null for either
     * one.
     */
    fun putViewToMap(key: String?, view: ImageView?)
}
