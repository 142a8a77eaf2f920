/*
 * Builds a contact chip as a vertical, horizontally centred column: a fixed square RelativeLayout
 * on top and a single-line name label below it. The square holds an AvatarImageView with a hidden
 * delete image stacked over it. init must call createAvatarLayout before createContactName,
 * because LinearLayout stacks children in the order they are added. createAvatarLayout assigns
 * avatarLayout before it calls the two helpers that add into it. Once the constructor returns, all
 * four public lateinit fields are set, so callers can fill the name or reveal deleteImage.
 */
package com.zalrebex.project.screens

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.AvatarSizeType
import com.zalrebex.project.getDp

class GroupChatRoundAvatar(context: Context) : LinearLayout(context) {
    lateinit var avatarLayout: RelativeLayout
    lateinit var avatarImageView: AvatarImageView
    lateinit var deleteImage: ImageView
    lateinit var contactName: TextView

    init {
        this.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(2.getDp(), 2.getDp(), 2.getDp(), 2.getDp())

        // The avatar square is added first, so it sits above the name.
        createAvatarLayout()

        createContactName()
    }

    private fun createAvatarImageView() {
        avatarImageView = AvatarImageView(context)
        val parm = RelativeLayout.LayoutParams(57.getDp(), 57.getDp())
        avatarImageView.layoutParams = parm
        avatarImageView.setAvatarSizeType(AvatarSizeType.BIG)
        avatarImageView.setObservers(true)
        avatarImageView.setCache(false)
        avatarImageView.gravity = Gravity.CENTER
        avatarImageView.setDefaultImageResId(R.drawable.default_contact_avatar)

        avatarLayout.addView(avatarImageView)
    }

    private fun createAvatarLayout() {
        avatarLayout = RelativeLayout(context)
        val parm = LayoutParams(57.getDp(), 57.getDp())
        parm.gravity = Gravity.CENTER
        parm.topMargin = 5.getDp()
        parm.bottomMargin = 1.getDp()

        avatarLayout.layoutParams = parm

        // Within a RelativeLayout, later children draw over earlier ones, so this order puts
        // deleteImage on top of the avatar. Both are the same 57 by 57 size, so deleteImage fully
        // covers the avatar when shown.
        createAvatarImageView()
        createDeleteImage()

        addView(avatarLayout)
    }

    private fun createContactName() {
        contactName = TextView(context)
        // The label is 78 wide against the 57-wide avatar, so a name can run past the avatar's
        // edges. A name longer than 78 is cut to one line and ends in an ellipsis.
        val parm = LayoutParams(78.getDp(), LayoutParams.WRAP_CONTENT)
        contactName.layoutParams = parm
        contactName.textSize = 12f
        contactName.setSingleLine(true)
        contactName.ellipsize = TextUtils.TruncateAt.END
        contactName.gravity = Gravity.CENTER
        contactName.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        addView(contactName)
    }

    private fun createDeleteImage() {
        deleteImage = ImageView(context)
        val parm = RelativeLayout.LayoutParams(57.getDp(), 57.getDp())
        deleteImage.layoutParams = parm
        deleteImage.setImageResource(R.drawable.clear_select_contact)
        // The delete image starts hidden, and only a caller changing its visibility shows it over
        // the avatar.
        deleteImage.visibility = GONE

        avatarLayout.addView(deleteImage)
    }
}
