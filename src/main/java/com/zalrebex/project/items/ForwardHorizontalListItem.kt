/*
 * Shows one small avatar in a horizontal strip of forward targets and reports taps on it by list
 * position. configureItem stores the position and picks the avatar key from the item's
 * conversation or, if there is none, from its contact. The click listener reads that stored
 * position and passes it to the delegate. The delegate is held weakly, so the view does not keep
 * its listener alive.
 */
package com.zalrebex.project.items

import android.content.Context
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.AvatarManager
import com.zalrebex.project.core.managers.AvatarSizeType
import com.zalrebex.project.core.model.contact.ContactNumber
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.AvatarImageView
import com.zalrebex.project.utils.ForwardItemInfo
import java.lang.ref.WeakReference

class ForwardHorizontalListItem(context: Context) : LinearLayout(context) {
    private lateinit var avatarImageView: AvatarImageView
    /**
     * Set by configureItem and read by the click listener; it stays 0 until the first configure
     * call.
     */
    private var position = 0
    /**
     * If the referent has been collected, or no delegate is set, clicks are silently dropped.
     */
    var delegate: WeakReference<ForwardHorizontalListItemDelegate>? = null

    init {
        orientation = VERTICAL
        val frameParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            44.getDp()
        )
        layoutParams = frameParams
        createAvatarImageView()
    }

    private fun createAvatarImageView() {
        avatarImageView = AvatarImageView(context)
        avatarImageView.id = R.id.avatar_icon
        // setOnClickListener below sets the view clickable again, so taps still reach the
        // listener.
        avatarImageView.isClickable = false
        avatarImageView.isSaveEnabled = true
        val params = RelativeLayout.LayoutParams(
            AvatarManager.getAvatarSize(AvatarSizeType.SMALL),
            AvatarManager.getAvatarSize(AvatarSizeType.SMALL)
        )
        params.leftMargin = 6.getDp()
        params.rightMargin = 6.getDp()
        params.topMargin = 2.getDp()
        params.bottomMargin = 7.getDp()
        avatarImageView.layoutParams = params
        avatarImageView.setOnClickListener {
            delegate?.get()?.onHorizontalItemClick(position)
        }

        addView(avatarImageView)
    }

    private fun fillChatContact(info: Conversation) {
        // System messages get no avatar load at all.
        if (!info.isSystemMessage) {
            val contact =
                ContactList.getContactByFullNumberOrEmail(info.conversationJid, info.displayEmail)
            // Groups load by conversation id with the flag set. One-to-one chats prefer the
            // matched contact's identifier and fall back to the conversation's E.164 number.
            if (info.isGroup()) {
                avatarImageView.loadAvatar(info.conversationJid, true)
            } else {
                if (contact?.identifire != null) {
                    avatarImageView.loadAvatar(contact.identifire)
                } else {
                    avatarImageView.loadAvatar(info.e164number)
                }
            }
        }
    }

    fun configureItem(item: ForwardItemInfo, position: Int) {
        this@ForwardHorizontalListItem.position = position
        // A conversation takes precedence over a contact; if both are null, nothing is loaded.
        if (item.conversation == null) {
            if (item.contact != null) {
                var number: String? = null
                val cn: ContactNumber
                // Fallback order: a non-empty ppUriSuffix, then the first number's fullNumber,
                // then its local number converted to E.164 without plus using the current zip
                // code, else null.
                number = if (item.contact?.ppUriSuffix?.isNotEmpty() == true) {
                    item.contact!!.ppUriSuffix
                } else {
                    // Throws if contactNumbers is null; only an empty list yields null.
                    if (item.contact?.contactNumbers!!.isNotEmpty()) {
                        cn = item.contact?.firstContactNumber!!
                        if (cn.fullNumber?.isNotEmpty() == true) {
                            cn.fullNumber
                        } else if (cn.number?.isNotEmpty() == true) {
                            ZangiEngineUtils.getE164WithoutPlus(cn.number, ZangiEngineUtils.getZipCode(), true)
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                }
               // A non-empty identifier overrides the number computed above, which is used only as
               // the fallback key.
               if (item.contact?.identifire != null && item.contact?.identifire != "") {
                    avatarImageView.loadAvatar(item.contact?.identifire!!)
                } else {
                    avatarImageView.loadAvatar(number)
                }
            }
        } else {
            fillChatContact(item.conversation!!)
        }
    }

    interface ForwardHorizontalListItemDelegate {
        fun onHorizontalItemClick(position: Int)
    }
}
