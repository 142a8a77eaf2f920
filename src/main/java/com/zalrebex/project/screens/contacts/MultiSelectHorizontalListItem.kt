/*
 * Builds a 44dp-high vertical layout holding one small avatar view, created once in init, and
 * loads that avatar from a MultiSelectListItem's contact. configureItem stores the item's
 * position, and the avatar's click listener later passes it to the delegate. The delegate is held
 * through a WeakReference, so clicks are dropped once it has been collected.
 */
package com.zalrebex.project.screens.contacts

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.AvatarManager
import com.zalrebex.project.core.managers.AvatarSizeType
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.getDp
import com.zalrebex.project.items.MultiSelectListItem
import com.zalrebex.project.screens.AvatarImageView
import java.lang.ref.WeakReference

class MultiSelectHorizontalListItem(context: Context) : LinearLayout(context) {
    /**
     * Stays 0 until configureItem runs, so an earlier click reports position 0.
     */
    private var position = 0
    var delegate: WeakReference<MultiSelectHorizontalListItemDelegate>? = null

    interface MultiSelectHorizontalListItemDelegate {
        fun onHorizontalItemClick(position: Int)
    }

    /**
     * Assigned in createAvatarImageView during init, which configureItem depends on.
     */
    private lateinit var avatarImageView: AvatarImageView

    private fun createAvatarImageView() {
        avatarImageView = AvatarImageView(context)
        avatarImageView.id = R.id.avatar_icon
        avatarImageView.isClickable = false
        avatarImageView.isSaveEnabled = true
        // Width and height both use the SMALL avatar size, with 7dp margins above and below inside
        // the 44dp row.
        val aivLayout = LayoutParams(
            AvatarManager.getAvatarSize(AvatarSizeType.SMALL),
            AvatarManager.getAvatarSize(AvatarSizeType.SMALL)
        )
        aivLayout.leftMargin = getDp(6)
        aivLayout.rightMargin = getDp(6)
        aivLayout.topMargin = getDp(7)
        aivLayout.bottomMargin = getDp(7)
        aivLayout.gravity = Gravity.CENTER
        avatarImageView.layoutParams = aivLayout

        avatarImageView.setOnClickListener {
            // Reads position when the click happens, so it reflects the most recent configureItem
            // call.
            delegate?.get()?.onHorizontalItemClick(position)
        }
        addView(avatarImageView)
    }

    fun configureItem(item: MultiSelectListItem, position: Int) {
        this.position = position
        val contact = item.contact
        // With a null contact nothing is loaded, and the view keeps whatever avatar it showed
        // before.
        if (contact != null) {
            // Avatar key fallback: profile picture suffix, then full number, then E.164 of the local number
            var number: String? = null
            if (!TextUtils.isEmpty(contact.ppUriSuffix)) {
                number = contact.ppUriSuffix
            } else if (contact.contactNumbers.size > 0) {
                // Reached only when contactNumbers is non-empty; number stays null if neither
                // fullNumber nor number is set.
                if (!TextUtils.isEmpty(contact.firstContactNumber!!.fullNumber)) {
                    number = contact.firstContactNumber!!.fullNumber
                } else if (!TextUtils.isEmpty(contact.firstContactNumber!!.number)) {
                    number = ZangiEngineUtils.getE164WithoutPlus(contact.firstContactNumber!!.number, ZangiEngineUtils.getZipCode(), true)
                }
            }
            // The number is worked out even when identifire is used instead.
            if (contact.identifire != "") {
                avatarImageView.loadAvatar(contact.identifire)
            } else {
                avatarImageView.loadAvatar(number)
            }
        }
    }

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            getDp(44)
        )
        createAvatarImageView()
    }
}
