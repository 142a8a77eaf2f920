/*
 * Builds one row of a selectable list of chats, contacts and the user's own profile, creating
 * every child view in code instead of inflating XML. The constructor's ViewType decides which
 * views exist: a title row gets a header text and a thin separator, and every other listed type
 * gets an avatar, a center block and, except for create-contact rows, a checkbox. configureItem
 * then fills the existing views from a ForwardItemInfo and installs click listeners that toggle
 * the checkbox and report the row's position to a weakly held delegate. The row must be configured
 * with the same kind of item it was built for, because the configure methods dereference only the
 * views its type created.
 */
package com.zalrebex.project.items

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.zalrebex.project.Engine
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.AvatarManager
import com.zalrebex.project.core.managers.AvatarSizeType
import com.zalrebex.project.core.model.contact.Contact
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.core.utils.ZangiEngineUtils
import com.zalrebex.project.core.utils.contactutils.ContactList
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.AvatarImageView
import com.zalrebex.project.screens.safeMarginEnd
import com.zalrebex.project.screens.widget.CustomCheckBox
import com.zalrebex.project.utils.ForwardItemInfo
import java.lang.ref.WeakReference

/**
 * Only a (Context, type) constructor exists, so the view cannot be inflated from XML, and this
 * lint check is suppressed.
 */
@SuppressLint("ViewConstructor")
class ForwardListItem(context: Context, val type: ForwardItemInfo.ViewType) : LinearLayout(context) {
    /**
     * Views are nullable because only those needed by the type are created: title rows have only
     * titleLayout and titleTextView, the other rows have none of the title views, and
     * create-contact rows have no checkBox.
     */
    private var baseLayout: RelativeLayout? = null
    private var avatarImageView: AvatarImageView? = null
    private var centerLayout: LinearLayout? = null
    private var nameTextView: TextView? = null
    private var groupImageView: ImageView? = null
    private var checkBox: CustomCheckBox? = null
    private var titleLayout: LinearLayout? = null
    private var titleTextView: TextView? = null
    /**
     * relative and personalTextView exist only for PERSONAL_TYPE, where nameTextView sits inside
     * relative rather than directly in centerLayout.
     */
    private var relative: RelativeLayout? = null
    private var personalTextView: TextView? = null
    /**
     * Held weakly so the row does not keep the listener alive; once it is collected, clicks still
     * toggle the checkbox but report nothing.
     */
    var delegate: WeakReference<ForwardListItemDelegate?>? = null

    /**
     * Rewritten on every configureItem, and the click listeners read this field when the click
     * happens, so a reused row reports the position it was last bound to.
     */
    var position = 0

    init {
        orientation = VERTICAL
        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )

        // The five content types share one layout built by createBaseLayout; any type not listed
        // here adds no children at all.
        when (type) {
            ForwardItemInfo.ViewType.CHAT_TYPE, ForwardItemInfo.ViewType.PERSONAL_TYPE, ForwardItemInfo.ViewType.CONTACT_TYPE, ForwardItemInfo.ViewType.FAVORITE_TYPE, ForwardItemInfo.ViewType.CREATE_CONTACT_TYPE -> {
                createBaseLayout()
            }

            ForwardItemInfo.ViewType.TITLE_TYPE -> {
                createTitleLayout()


            }
            else -> {}
        }
    }

    /**
     * No checkbox exists for this type, so the click only notifies the delegate and toggles
     * nothing.
     */
    private fun configureCreateContactItem() {
        avatarImageView!!.setImageResource(R.drawable.ic_create_new_contact)
        avatarImageView!!.setBackgroundResource(R.drawable.circle_create_new_contact)
        nameTextView!!.text = context.getString(R.string.create_new_contact)
        baseLayout!!.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                delegate?.get()?.onItemClicked(position, this@ForwardListItem)
            }
        })
    }

    /**
     * Fills the row for the user's own profile, using the profile key both as the avatar key and
     * as a fallback conversation id.
     */
    private fun configurePersonalItem(forwardItemInfo: ForwardItemInfo) {
        val zServiceProfile = Engine.getInstance().getZangiProfileService()
        val myProfile = zServiceProfile!!.myProfile
        // fullName starts empty and stays empty when there is no profile; null name parts become
        // empty strings before joining.
        var fullName = ""
        if (myProfile != null) {
            fullName = (myProfile.firstName ?: "") + " " + (myProfile.lastName ?: "")
        }

        // Example: firstName and lastName both empty give " ", which is replaced by the localized
        // "you" text.
        if ((" ") == fullName) {
            fullName = context.getString(R.string.you)
        }
        if (("null null") == fullName) {
            fullName = context.getString(R.string.you)
        }

        // The profile key is normalized with the current zip code into an E.164 number without the
        // plus sign.
        val numnber = ZangiEngineUtils.getE164WithoutPlus(
            myProfile?.key,
            ZangiEngineUtils.getZipCode(),
            false
        )
        // Mutates the shared item's conversation, filling its id only when it is missing; a null
        // conversation is left alone by the safe calls.
        if (forwardItemInfo.conversation?.conversationJid == null) {
            forwardItemInfo.conversation?.conversationJid = numnber
        }

        avatarImageView!!.loadAvatar(numnber, false)

        nameTextView!!.ellipsize = TextUtils.TruncateAt.END
        nameTextView!!.text = fullName

        // Row taps and checkbox taps run the same toggle-then-notify steps, so the delegate can
        // read the new state through isChecked().
        baseLayout!!.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                checkBox!!.isCheked = !checkBox!!.isCheked
                delegate?.get()?.onItemClicked(position, this@ForwardListItem)
            }
        })

        // Restores the stored selection before any click, so a rebound row shows its item's state
        // and not the previous item's.
        checkBox!!.isCheked = forwardItemInfo.checkBoxFlag
        // Setting a click listener makes the checkbox clickable again although createCheckBox
        // disabled that, so on this row taps on the box land here instead of on baseLayout; each
        // path toggles once.
        checkBox!!.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                checkBox!!.isCheked = !checkBox!!.isCheked
                delegate?.get()?.onItemClicked(position, this@ForwardListItem)
            }
        })
    }

    /**
     * Header text comes straight from contentTypeName; an empty value leaves a header with no
     * text, still followed by the separator line.
     */
    private fun configureTitleItem(forwardItemInfo: ForwardItemInfo) {
        if (forwardItemInfo.contentTypeName == "") {
            titleTextView!!.setText(forwardItemInfo.contentTypeName)
        } else {
            titleTextView!!.setText(forwardItemInfo.contentTypeName)
        }
    }

    /**
     * The avatar's id is the anchor for the center layout's RIGHT_OF and END_OF rules, so it must
     * be set before layout runs.
     */
    private fun createAvatarImageView() {
        avatarImageView = AvatarImageView(context)
        avatarImageView!!.id = R.id.forward_list_item_avatar_icon
        // Not clickable, so taps on the avatar reach baseLayout's listener.
        avatarImageView!!.isClickable = false
        avatarImageView!!.isSaveEnabled = true

        // Placeholder shown until a configure method calls loadAvatar.
        avatarImageView!!.setImageResource(R.drawable.chat_default_avatar)

        val params = RelativeLayout.LayoutParams(
            AvatarManager.getAvatarSize(AvatarSizeType.SMALL),
            AvatarManager.getAvatarSize(AvatarSizeType.SMALL)
        )
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        // Right margin serves old API levels; marginEnd is added from API 17, where start and end
        // margins are resolved for RTL layouts.
        params.rightMargin = context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginEnd = context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0
        }
        avatarImageView!!.setLayoutParams(params)
        baseLayout!!.addView(avatarImageView)
    }

    /**
     * Children are added in a fixed order: avatar, then center block, then checkbox. The center
     * block's rules name the checkbox id before the checkbox exists, which RelativeLayout only
     * resolves at layout time.
     */
    private fun createBaseLayout() {
        baseLayout = RelativeLayout(context)
        baseLayout!!.id = R.id.forward_list_item_base_layout
        // setPadding takes left, top, right and bottom: left comes from the padding dimension,
        // right is 10dp, top and bottom are 4dp each.
        when (type) {
            ForwardItemInfo.ViewType.CREATE_CONTACT_TYPE -> {
                baseLayout!!.setPadding(
                    context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0,
                    getDp(4),
                    getDp(10),
                    getDp(4)
                )
            }

            else -> {
                baseLayout!!.setPadding(
                    context?.resources?.getDimensionPixelOffset(R.dimen.padding) ?: 0,
                    getDp(4),
                    getDp(10),
                    getDp(4)
                )
            }
        }

        val baseLayoutParams = RelativeLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )

        // Only create-contact rows get an extra 3dp top margin.
        when (type) {
            ForwardItemInfo.ViewType.CREATE_CONTACT_TYPE -> {
                baseLayoutParams.topMargin = getDp(3)
            }

            else -> {}
        }
        baseLayout!!.setLayoutParams(baseLayoutParams)

        createAvatarImageView()
        createCenterLayout()
        // Without a checkbox here, setChecked and isChecked must not be called on a create-contact
        // row.
        if (type != ForwardItemInfo.ViewType.CREATE_CONTACT_TYPE) {
            createCheckBox()
        }
        addView(baseLayout)
    }

    /**
     * The horizontal center block holds the group icon followed by either the name or the personal
     * name-and-subtitle block.
     */
    private fun createCenterLayout() {

        centerLayout = LinearLayout(context)
        centerLayout!!.id = R.id.forward_list_item_center_layout
        centerLayout!!.orientation = HORIZONTAL
        val centerLayoutParams =
            RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        // Stretched between the avatar and the checkbox and centered vertically; on create-contact
        // rows no view carries the checkbox id, so that side is left unconstrained.
        centerLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        centerLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.forward_list_item_avatar_icon)
        centerLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.forward_list_item_checkbox)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            centerLayoutParams.addRule(RelativeLayout.END_OF, R.id.forward_list_item_avatar_icon)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            centerLayoutParams.addRule(RelativeLayout.START_OF, R.id.forward_list_item_checkbox)
        }
        centerLayout!!.setLayoutParams(centerLayoutParams)

        createGroupImageView()
        // Personal rows need a second line of text under the name, so they get the nested block
        // instead of a single name view.
        if (type === ForwardItemInfo.ViewType.PERSONAL_TYPE) {
            createRelative()
        } else {
            createNameTextView()
        }
        baseLayout!!.addView(centerLayout)
    }

    /**
     * Pinned to the parent's end edge, using ALIGN_PARENT_END from API 17 and ALIGN_PARENT_RIGHT
     * before that.
     */
    private fun createCheckBox() {
        checkBox = CustomCheckBox(context)
        checkBox!!.id = R.id.forward_list_item_checkbox
        val checkBoxParams = RelativeLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )

        checkBoxParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            checkBoxParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            checkBoxParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        checkBox!!.layoutParams = checkBoxParams

        // Not clickable or focusable, so taps go to baseLayout's listener, except on personal
        // rows, where the box gets a listener of its own.
        checkBox!!.isClickable = false
        checkBox!!.isFocusable = false
        checkBox!!.isFocusableInTouchMode = false
        baseLayout!!.addView(checkBox)
    }

    /**
     * Hidden by default; configureItem shows it only when the bound conversation has a non-null
     * zangiGroup.
     */
    private fun createGroupImageView() {
        groupImageView = ImageView(context)
        groupImageView!!.id = R.id.forward_list_item_group_icon
        groupImageView!!.visibility = GONE
        groupImageView!!.setImageResource(R.drawable.ic_group_icon)

        val params = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )

        params.gravity = Gravity.CENTER_VERTICAL
        val marginEnd: Int =
            context?.resources?.getDimensionPixelOffset(R.dimen.group_icon_right_margin) ?: 0
        params.safeMarginEnd = marginEnd
        groupImageView!!.layoutParams = params

        centerLayout!!.addView(groupImageView)
    }

    /**
     * Single line, ending in an ellipsis when too long; textSize in this form is in scaled pixels.
     */
    private fun createNameTextView() {
        nameTextView = TextView(context)
        nameTextView!!.id = R.id.forward_list_item_name
        nameTextView!!.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.primary_text_color_in_settings_page
            )
        )
        nameTextView!!.textSize = 16f
        nameTextView!!.ellipsize = TextUtils.TruncateAt.END
        nameTextView!!.maxLines = 1

        val nameTextViewParams = RelativeLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        nameTextView!!.layoutParams = nameTextViewParams
        centerLayout!!.addView(nameTextView)
    }

    /**
     * Name view for personal rows; its id is the anchor for the subtitle's BELOW rule, so it is
     * added to relative first.
     */
    private fun createNameTextViewReleative() {
        nameTextView = TextView(context)
        nameTextView!!.id = R.id.forward_list_item_name
        nameTextView!!.setSingleLine(true)
        nameTextView!!.setTextColor(ContextCompat.getColor(context, R.color.app_gray_1))
        nameTextView!!.textSize = 16f
        // Keeps the current typeface but forces the normal style.
        nameTextView!!.setTypeface(nameTextView!!.getTypeface(), Typeface.NORMAL)

        val nameTextViewParams = RelativeLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        nameTextView!!.layoutParams = nameTextViewParams
        relative!!.addView(nameTextView)
    }

    /**
     * Fixed subtitle shown under the name; both the legacy left and right margins and, from API
     * 17, the start and end margins are set.
     */
    private fun createPersonalTextView() {
        personalTextView = TextView(context)
        personalTextView!!.id = R.id.forward_list_item_personal
        personalTextView!!.setSingleLine(true)
        personalTextView!!.text = context.getString(R.string.personal_messages)
        personalTextView!!.setTextColor(ContextCompat.getColor(context, R.color.app_gray_2))
        personalTextView!!.textSize = 14f

        val params = RelativeLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )


        params.addRule(RelativeLayout.BELOW, R.id.forward_list_item_name)
        params.rightMargin = getDp(5)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginEnd = getDp(5)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = getDp(1)
        }
        params.leftMargin = getDp(1)

        personalTextView!!.layoutParams = params
        relative!!.addView(personalTextView)
    }

    /**
     * Wraps the name and subtitle stacked vertically and is placed inside the center block after
     * the group icon.
     */
    private fun createRelative() {
        relative = RelativeLayout(context)

        val paramsLayout: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )

        paramsLayout.addRule(RelativeLayout.RIGHT_OF, R.id.forward_list_item_avatar_icon)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            paramsLayout.addRule(RelativeLayout.END_OF, R.id.forward_list_item_avatar_icon)
        }
        paramsLayout.addRule(RelativeLayout.CENTER_VERTICAL)
        relative!!.setLayoutParams(paramsLayout)

        createNameTextViewReleative()
        createPersonalTextView()

        centerLayout!!.addView(relative)
    }

    /**
     * Header row: bold 13sp text padded on both sides, followed by a 1dp separator.
     */
    private fun createTitleLayout() {
        titleLayout = LinearLayout(context)
        titleLayout!!.id = R.id.forward_list_item_layout_title
        titleLayout!!.orientation = HORIZONTAL
        val paramsLayout: LayoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        paramsLayout.topMargin = getDp(9)
        paramsLayout.bottomMargin = getDp(7)
        titleLayout!!.setLayoutParams(paramsLayout)

        titleTextView = TextView(context)
        titleTextView!!.id = R.id.forward_list_item_text_view_title
        titleTextView!!.setTextColor(
            ContextCompat.getColor(
                context,
                R.color.contact_tab_title_color
            )
        )
        titleTextView!!.textSize = 13f
        titleTextView!!.setTypeface(titleTextView!!.getTypeface(), Typeface.BOLD)

        titleTextView!!.setPadding(
            context?.resources?.getDimensionPixelOffset(R.dimen.settings_pages_style_7_row_right_margin) ?: 0,
            0,
            context?.resources?.getDimensionPixelOffset(R.dimen.settings_pages_style_7_row_right_margin) ?: 0,
            0
        )

        val titleTextViewParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        titleTextView!!.setLayoutParams(titleTextViewParams)

        titleLayout!!.addView(titleTextView)

        // MATCH_PARENT in a horizontal LinearLayout after the text, so the line fills the
        // remaining width; CENTER gravity centers it vertically against the text.
        val separatorView = View(context)
        separatorView.setBackgroundColor(
            ContextCompat.getColor(
                context,
                R.color.menu_separator_thin_gray
            )
        )

        val separatorLayoutParams =
            LayoutParams(LayoutParams.MATCH_PARENT, getDp(1))
        separatorLayoutParams.gravity = Gravity.CENTER
        separatorView.setLayoutParams(separatorLayoutParams)

        titleLayout!!.addView(separatorView)

        addView(titleLayout)
    }

    /**
     * Fills a row from a conversation. For system-message conversations no avatar is loaded and
     * the view keeps whatever image it already has; the name is set in every case.
     */
    private fun fillChatContact(conversation: Conversation) {
        var contact: Contact? = null
        if (!conversation.isSystemMessage) {
            contact =
                ContactList.getContactByFullNumberOrEmail(conversation.conversationJid, conversation.displayEmail)
            // Avatar key priority: a group uses its conversation id with true, a personal
            // conversation uses its E.164 number, a matched contact uses its identifire, and
            // anything else falls back to the E.164 number.
            if (conversation.isGroup) {
                avatarImageView!!.loadAvatar(conversation.conversationJid, true)
            } else if (conversation.isPersonal) {
                val e164Number = conversation.e164number
                avatarImageView!!.loadAvatar(e164Number, false)
            } else if (contact != null) {
                avatarImageView!!.loadAvatar(contact.identifire)
            } else {
                avatarImageView!!.loadAvatar(conversation.e164number, false)
            }
        }
        nameTextView!!.text = conversation.name
    }

    /**
     * Entry point for binding. Title, create-contact and personal rows return early from their own
     * configure methods; the remaining types use the conversation when there is one and otherwise
     * the contact.
     */
    fun configureItem(item: ForwardItemInfo, position: Int) {
        this.position = position
        if (type === ForwardItemInfo.ViewType.TITLE_TYPE) {
            configureTitleItem(item)
            return
        }

        if (type === ForwardItemInfo.ViewType.CREATE_CONTACT_TYPE) {
            configureCreateContactItem()
            return
        }
        if (type === ForwardItemInfo.ViewType.PERSONAL_TYPE) {
            configurePersonalItem(item)
            return
        }


        // The group icon reflects zangiGroup; a recycled row would otherwise keep the previous
        // item's icon.
        if (item.conversation != null) {
            if (item.conversation!!.zangiGroup != null) {
                groupImageView!!.visibility = VISIBLE
            } else {
                groupImageView!!.visibility = GONE
            }
        }

        // When both conversation and contact are null, the name and avatar are left as they were.
        if (item.conversation == null) {
            groupImageView!!.visibility = GONE
            if (item.contact != null) {
                // A null contact name is shown as empty text.
                var name: String? = ""
                if (item.contact != null && item.contact!!.name != null) {
                    name = item.contact!!.name
                }
                nameTextView!!.text = name

                // jid order: ppUriSuffix when not empty, else the first number's fullNumber, else
                // its plain number normalized with the current zip code.
                var jid: String? = null
                if (!TextUtils.isEmpty(item.contact?.ppUriSuffix )) {
                    jid = item.contact!!.ppUriSuffix
                } else if (item.contact?.contactNumbers!!.size > 0) {
                    if (!TextUtils.isEmpty(item.contact?.firstContactNumber!!.fullNumber)) {
                        jid = item.contact?.firstContactNumber!!.fullNumber
                    } else if (!TextUtils.isEmpty(item.contact?.firstContactNumber!!.number)) {
                        jid = ZangiEngineUtils.getE164WithoutPlus(
                            item.contact?.firstContactNumber!!.number,
                            ZangiEngineUtils.getZipCode(),
                            true
                        )
                    }
                }

                if (item.contact != null) {
                    avatarImageView!!.loadAvatar(item.contact!!.identifire)
                } else {
                    avatarImageView!!.loadAvatar(jid, false)
                }
            }
        } else {
            val conversation = item.conversation!!
            fillChatContact(conversation)

        }

        // The listener is reinstalled on each bind; it toggles first and then notifies, so the
        // delegate sees the new state.
        baseLayout!!.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                checkBox!!.isCheked = !checkBox!!.isCheked
                delegate?.get()?.onItemClicked(position, this@ForwardListItem)
            }
        })

        if (type !== ForwardItemInfo.ViewType.CREATE_CONTACT_TYPE) {
            checkBox!!.isCheked = item.checkBoxFlag
        }
    }

    /**
     * Requires a checkbox, so this is only for types other than title and create-contact.
     */
    fun setChecked(isChecked: Boolean) {
        checkBox!!.isCheked = isChecked
    }

    fun isChecked(): Boolean {
        return checkBox!!.isCheked
    }

    /**
     * The row itself is passed along so the receiver can read its state through isChecked() after
     * the toggle.
     */
    interface ForwardListItemDelegate {
        fun onItemClicked(position: Int, item: ForwardListItem)
    }

    companion object {
        /**
         * Falls back to an empty string when the class has no canonical name.
         */
        val TAG: String = ForwardListItem::class.java.getCanonicalName() ?: ""
    }
}
