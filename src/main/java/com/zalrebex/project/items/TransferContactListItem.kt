/*
 * Builds one list row in code, an avatar on the left followed by a single-line name, and reports
 * taps to an optional delegate with the row's stored position. The init block adds the avatar
 * before the name, which fixes their order. configureItem must run on each bind to fill the text,
 * the avatar and the position that clicks report.
 */
package com.zalrebex.project.items

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zalrebex.project.dp
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.screens.AvatarImageView
import com.zalrebex.project.utils.ForwardItemInfo

class TransferContactListItem(context: Context) : LinearLayout(context) {

    lateinit var avatarImg: AvatarImageView
    lateinit var name: TextView

    private var delegate: TransferContactListItemDelegate? = null
    /**
     * Null until configureItem or setPosition runs, so an earlier click passes null to the
     * delegate.
     */
    private var position: Int? = null

    init {
        orientation = HORIZONTAL
        val lParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // The left padding uses the shared padding dimension, or 0 when resources are null.
        val padding = context.resources?.getDimensionPixelOffset(com.zalrebex.project.R.dimen.padding) ?: 0
        setPadding(padding, 4.dp, 10.dp, 4.dp)
        layoutParams = lParams
        // The delegate and position are read at click time, so later setDelegate or configureItem
        // calls take effect without re-registering. With no delegate, a tap does nothing.
        setOnClickListener {
            getDelegate()?.clickTransferContactListItem(getPosition())
        }
        createAvatarImg()
        createName()
    }

    private fun createAvatarImg() {
        avatarImg = AvatarImageView(context)
        avatarImg.isClickable = false
        avatarImg.isSaveEnabled = true
        val lParams = LinearLayout.LayoutParams(context?.resources?.getDimensionPixelOffset(com.zalrebex.project.R.dimen.contact_tab_adapter_avatar_size) ?: 0,  context?.resources?.getDimensionPixelOffset(com.zalrebex.project.R.dimen.contact_tab_adapter_avatar_size) ?: 0)
        lParams.rightMargin = context?.resources?.getDimensionPixelOffset(com.zalrebex.project.R.dimen.padding) ?: 0

        // marginEnd is set only from API 17; on older versions only rightMargin applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            lParams.marginEnd = context?.resources?.getDimensionPixelOffset(com.zalrebex.project.R.dimen.padding) ?: 0
        }
        avatarImg.layoutParams = lParams
        addView(avatarImg)
    }

    private fun createName() {
        name = TextView(context)
        name.setTextColor(ContextCompat.getColor(context, com.zalrebex.project.R.color.primary_text_color_in_settings_page))
        name.textSize = 16f
        name.ellipsize = TextUtils.TruncateAt.END
        name.maxLines = 1
        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        layoutParams.gravity = Gravity.CENTER_VERTICAL
        name.layoutParams = layoutParams
        addView(name)
    }

    /**
     * The position is always replaced. When contact is null only the name changes, so a recycled
     * row keeps its previous avatar.
     */
    fun configureItem(item: ForwardItemInfo, pos: Int) {
        this.position = pos
        if (item.contact != null) {
            name.text = item.contact!!.name
            // Avatar fallback: picture suffix, then full number, then the number converted to E.164
            val ppUriSuffix = if(!TextUtils.isEmpty(item.contact?.ppUriSuffix)) {
                item.contact!!.ppUriSuffix
            } else if(item.contact?.contactNumbers!!.size > 0 && !TextUtils.isEmpty(item.contact?.firstContactNumber!!.fullNumber)) {
                item.contact?.firstContactNumber!!.fullNumber
            } else if(item.contact?.contactNumbers!!.size > 0 && !TextUtils.isEmpty(item.contact?.firstContactNumber!!.number)) {
                ZangiEngineUtils.getE164WithoutPlus(item.contact?.firstContactNumber!!.number, ZangiEngineUtils.getZipCode(),true)
            } else {
                null
            }

            // A non-null identifire wins, so the fallback suffix is used only when it is null,
            // even if that suffix is null.
            if(item.contact?.identifire != null) {
                avatarImg.loadAvatar(item.contact!!.identifire!!)
            } else {
                avatarImg.loadAvatar(ppUriSuffix)
            }
        } else {
            name.text = item.contentTypeName
        }
    }


    /**
     * Implemented by the row's owner to receive taps.
     */
    interface TransferContactListItemDelegate {
        fun clickTransferContactListItem(pos: Int?)
    }


    fun getDelegate(): TransferContactListItemDelegate? {
        return delegate
    }

    fun setDelegate(listener: TransferContactListItemDelegate?) {
        delegate = listener
    }

    fun getPosition(): Int? {
        return position
    }

    fun setPosition(pos: Int?) {
        position = pos
    }

}
