/*
 * Builds, entirely in code, the incoming chat bubble for a system invite message and binds one
 * message to it at a time. The constructor adds the child views in a fixed order, and
 * configureView fills them: the text with emoji and search highlighting, link handling, the sender
 * name in group chats, and either an invite button or a thank-you line. The link preview views are
 * created lazily through the linkThumbCardView and linkThumb getters, so they exist only once a
 * link has to be shown. Clicks, long presses and link loading are handed to the delegate, while
 * the ConversationAdapterHelper supplies cached emoji text, the phone pattern, contact names and
 * bubble styling.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.text.Html
import android.text.TextUtils
import android.text.util.Linkify
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.zalrebex.project.AdapterViewsHandler
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.adapter.ConversationAdapter
import com.zalrebex.project.core.model.sms.SmileGetterItem
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.enums.MultySelectType
import com.zalrebex.project.getDp
import com.zalrebex.project.interfaces.LinkMovementMethodClickListener
import com.zalrebex.project.screens.ConversationManager
import com.zalrebex.project.screens.contacts.MultiSelectListFragment
import com.zalrebex.project.utils.ConversationAdapterHelper
import com.zalrebex.project.utils.DateTimeUtils
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.UIUtils
import com.zalrebex.project.utils.ZangiLinkMovementMethod

import java.util.concurrent.TimeUnit

/**
 * Vertical bubble layout; every private view field is assigned once by its create method during
 * init, except the link thumb pair, which is built on first use.
 */
class BuildViewSystemInvite(context: Context, conversationAdapterHelper: ConversationAdapterHelper) : LinearLayout(context) {
    private var incomingMessage: TextView? = null
    /**
     * Backing field for linkThumb; it stays null until either the linkThumb or the
     * linkThumbCardView getter is read, and configureView checks it to avoid creating the preview
     * just to hide it.
     */
    var _linkThumb: ImageView? = null
    private var messageDate: TextView? = null
    private var contactName: TextView? = null
    private var linkDescription: TextView? = null
    /**
     * Padded holder for the lazily created card; it is created in init, before any getter can run,
     * because createLinkThumbCardView adds the card into it through a safe call that would skip
     * the add if it were still null.
     */
    private var RLlinkThumbCardView: RelativeLayout? = null
    private var thankTextView: TextView? = null
    private var btnInvite:TextView? = null

    /**
     * Receives long presses, bubble clicks and link info requests; when it is null those actions
     * are simply skipped.
     */
    var delegate: AdapterViewsHandler? = null
    var _linkThumbCardView: View? = null
    /**
     * Supplies the emoji cache keyed by message id, the optional phone number pattern, group
     * contact names, bubble configuration and alpha.
     */
    var mConversationAdapterHelper: ConversationAdapterHelper? = null

    /**
     * Creates the card and the image together on first read, so both getters always return the
     * same pair afterwards.
     */
    val linkThumbCardView: View
        get() {
            if (_linkThumbCardView == null) {
                createLinkThumbCardView()
            }
            return _linkThumbCardView!!
        }

    /**
     * Reading this also creates the card view and attaches it to RLlinkThumbCardView, because both
     * are built in one call.
     */
    val linkThumb: ImageView
        get() {
            if (_linkThumb == null) {
                createLinkThumbCardView()
            }
            return _linkThumb!!
        }

    init {
        mConversationAdapterHelper = conversationAdapterHelper
        val findViewById = this
        findViewById.orientation = LinearLayout.VERTICAL
        findViewById.id = R.id.system_message_container
        findViewById.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        findViewById.background = ContextCompat.getDrawable(context, R.drawable.conversation_bubble_incoming_shape)
        // Falls back to 0 when resources are unavailable, leaving no minimum height.
        findViewById.minimumHeight = context.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_min_height) ?: 0
        findViewById.minimumWidth = getDp(200)

        // The call order sets the child order: contactName, incomingMessage, RLlinkThumbCardView,
        // then linkDescription is inserted at index 1, followed by btnInvite, thankTextView and
        // messageDate, giving name, description, text, preview, button, thanks, date from top to
        // bottom.
        createContactName();
        createIncomingMessage();
        createRLlinkThumbCardView();
        createLinkDescription();
        createBtnInvite();
        createThankTextView()
        createMessageDate();
    }

    private fun createBtnInvite() {
        btnInvite = TextView(context)
        btnInvite?.id = R.id.system_invite_button
        val params = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        params.topMargin = getDp(5)
        params.bottomMargin = getDp(3)
        btnInvite?.layoutParams = params

        btnInvite?.setPadding(getDp(25),0,getDp(25),0)
        btnInvite?.background = ContextCompat.getDrawable(context,R.drawable.system_invite_btn)
        btnInvite?.compoundDrawablePadding = getDp(5)
        // The same invite icon is placed on both sides of the label, with 5dp between each icon
        // and the text.
        btnInvite?.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context,R.drawable.invite_contact),null,ContextCompat.getDrawable(context,R.drawable.invite_contact),null)
        btnInvite?.text = context?.resources?.getString(R.string.invite_btn)
        btnInvite?.setTextColor(ContextCompat.getColor(context, R.color.app_main_color))
        addView(btnInvite)
    }

    private fun createContactName() {
        contactName = TextView(context);
        contactName?.id = R.id.system_contact_name;
        val params = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.NO_GRAVITY
        contactName?.layoutParams = params
        contactName?.setPadding(
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_left_start_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_top_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_right_end_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_contact_name_bottom_padding) ?: 0
        );
        contactName?.ellipsize = TextUtils.TruncateAt.END
        contactName?.isSingleLine = true
        contactName?.setTextColor(ContextCompat.getColor(context, R.color.conversation_screen_contact_name_color))
        contactName?.setLinkTextColor(ContextCompat.getColor(context, R.color.link_color))
        contactName?.setTextSize(TypedValue.COMPLEX_UNIT_PX, (context?.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_contact_name_text_size) ?: 0).toFloat())
        // Hidden by default; only setGroupChatContactName can make it visible, through the helper,
        // for the first message of a group run.
        contactName?.visibility = View.GONE
        addView(contactName)
    }

    private fun createIncomingMessage() {
        incomingMessage = TextView(context)
        incomingMessage?.id = R.id.system_incoming_message
        val params = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.NO_GRAVITY
        incomingMessage?.layoutParams = params
        incomingMessage?.setPadding(
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_left_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_message_top_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_right_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_message_bottom_padding) ?: 0
        )
        // textAlignment exists only from API 17, so older devices keep the default alignment.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            incomingMessage?.textAlignment = View.TEXT_ALIGNMENT_GRAVITY
        }
        incomingMessage?.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_text_color))
        incomingMessage?.setLinkTextColor(ContextCompat.getColor(context, R.color.link_color))
        incomingMessage?.setTextSize(TypedValue.COMPLEX_UNIT_PX, (context?.resources?.getDimensionPixelOffset(R.dimen.incoming_outgoing_text_size) ?: 0).toFloat());
        addView(incomingMessage)
    }

    private fun createLinkDescription() {
        linkDescription = TextView(context)
        linkDescription?.id = R.id.system_link_description
        val params = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.START or Gravity.BOTTOM
        linkDescription?.layoutParams = params
        linkDescription?.maxLines = 2
        linkDescription?.maxWidth = context?.resources?.getDimensionPixelOffset(R.dimen.link_description_max_width) ?: 0
        linkDescription?.setPadding(
                context?.resources?.getDimensionPixelOffset(R.dimen.link_description_left_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.link_description_top_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.link_description_right_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.link_description_bottom_padding) ?: 0
        );
        linkDescription?.setTextColor(ContextCompat.getColor(context, R.color.color_black));
        linkDescription?.setTypeface(null, Typeface.BOLD);
        linkDescription?.visibility = View.GONE
        linkDescription?.setTextSize(TypedValue.COMPLEX_UNIT_PX, (context?.resources?.getDimensionPixelOffset(R.dimen.link_description_text_size) ?: 0).toFloat())
        // Inserted at index 1 rather than appended, so the description sits directly under the
        // contact name and above the message text.
        addView(linkDescription, 1)
    }

    private fun createLinkThumb() {
        _linkThumb = ImageView(context)
        _linkThumb?.id = R.id.system_link_thumb
        val params = LinearLayout.LayoutParams(getDp(200), getDp(200))
        _linkThumb?.layoutParams = params
        _linkThumb?.visibility = View.GONE
        // The cast must match the branch in createLinkThumbCardView: CardView from Lollipop on, a
        // plain RelativeLayout before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            (linkThumbCardView as CardView).addView(_linkThumb)
        } else {
            (linkThumbCardView as RelativeLayout).addView(_linkThumb)
        }
    }

    /**
     * Lollipop and later get a CardView with elevation and rounded corners; earlier versions get a
     * RelativeLayout with the same id and no card styling.
     */
    private fun createLinkThumbCardView() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            _linkThumbCardView = CardView(context)
            _linkThumbCardView?.id = R.id.system_link_thumb_cardView
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            params.bottomMargin = getDp(1)
            _linkThumbCardView?.layoutParams = params
            (_linkThumbCardView as CardView).preventCornerOverlap = false;
            (_linkThumbCardView as CardView).cardElevation = context?.resources?.getDimensionPixelOffset(R.dimen.for_elevation)?.toFloat()?:0f
            (_linkThumbCardView as CardView).radius = context?.resources?.getDimensionPixelOffset(R.dimen.corner_radius)?.toFloat()?:0f
        } else {
            _linkThumbCardView = RelativeLayout(context)
            _linkThumbCardView?.id = R.id.system_link_thumb_cardView
            val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
            _linkThumbCardView?.layoutParams = params
        }
        // Must run after _linkThumbCardView is assigned, because createLinkThumb reads the
        // linkThumbCardView getter; with the field still null that getter would call back into
        // this method.
        createLinkThumb()
        RLlinkThumbCardView?.addView(_linkThumbCardView)
    }

    private fun createMessageDate() {
        messageDate = TextView(context);
        messageDate?.id = R.id.system_message_date
        val params = LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT)
        // Pinned to the bottom end of the bubble, and limited to one line so long time strings do
        // not wrap.
        params.gravity = Gravity.END or Gravity.BOTTOM
        messageDate?.layoutParams = params
        messageDate?.maxLines = 1
        messageDate?.compoundDrawablePadding = context?.resources?.getDimensionPixelOffset(R.dimen.status_left_padding) ?: 0
        messageDate?.setPadding(
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_left_start_padding) ?: 0,
                0,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_bottom_padding) ?: 0
        );
        messageDate?.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_incoming_date_color));
        messageDate?.setTextSize(TypedValue.COMPLEX_UNIT_PX, (context?.resources?.getDimensionPixelOffset(R.dimen.conversation_date_text_size) ?: 0).toFloat())
        messageDate?.setTypeface(null, Typeface.ITALIC);
        messageDate?.setTypeface(null, Typeface.ITALIC);
        addView(messageDate);
    }

    /**
     * Container added in init so the lazily made card has a fixed slot below the message text; its
     * bottom padding is 0, leaving the spacing to the card's 1dp bottom margin.
     */
    private fun createRLlinkThumbCardView() {
        RLlinkThumbCardView = RelativeLayout(context);
        val params = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        RLlinkThumbCardView?.layoutParams = params
        RLlinkThumbCardView?.setPadding(
                context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_left_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_top_padding) ?: 0,
                context?.resources?.getDimensionPixelOffset(R.dimen.image_video_card_view_right_padding) ?: 0,
                0
        );
        addView(RLlinkThumbCardView);
    }
    private fun createThankTextView(){
        thankTextView = TextView(context)
        thankTextView?.id = R.id.system_thank_text_view
        val params = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT)
        params.topMargin = getDp(5)
        params.gravity = Gravity.CENTER
        thankTextView?.layoutParams = params
        thankTextView?.compoundDrawablePadding = getDp(5)
        thankTextView?.text = context?.resources?.getString(R.string.thank_you_for_invite)
        thankTextView?.setTextColor(ContextCompat.getColor(context, R.color.def_text_color));
        // The single-argument setTextSize uses scaled pixels, unlike the other views here, which
        // set sizes in raw pixels from dimens.
        thankTextView?.setTextSize(15f)
        addView(thankTextView)
    }

    /**
     * Shows the sender name only in group chats, and only on the first message of a consecutive
     * run.
     */
    private fun setGroupChatContactName(contactName: TextView, message: ZangiMessage) {
        // When no current conversation is set, the check does not hide the name and the group
        // rules below apply.
        if (ConversationManager.currentConversation != null && !ConversationManager.currentConversation!!.isGroup) {
            contactName.visibility = View.GONE
            return
        }
        if (message.isFirstInGroup) {
            mConversationAdapterHelper!!.setGroupChatContactName(contactName, message)
        } else {
            contactName.visibility = View.GONE
        }
    }
    /**
     * Binds one message: the time, the text, link handling, the contact name and the invite or
     * thanks row, in that order; showInvite chooses between the active button and the thank-you
     * line.
     */
    fun configureView(message: ZangiMessage, highlightText: String?,
                             position: Int, holder: ConversationAdapter.BaseViewHolder, mLinkMovementMethodClickListener: LinkMovementMethodClickListener, showInvite:Boolean) {
        val resources = MainApplication.getMainContext().resources
        messageDate?.text = DateTimeUtils.getTimeForConversation(message.time, MainApplication.getMainContext())
        run {
            // Text is parsed from the raw message only when the message has info and no cached
            // entry exists; otherwise the cached text for the id is shown.
            if (message.zangiMessageInfo != null &&
                    !mConversationAdapterHelper?.mSmileysMap!!.containsKey(message.msgId)) {
                val test = message.msg
                val builder = StringBuilder()
                // When emoji codes are found, the builder holds HTML, and SmileGetterItem resolves
                // its images while Html.fromHtml turns it into spans.
                if (SmileGetterItem.parseEmojisResult(test, builder)) {
                    val img = Html.fromHtml(builder.toString(), SmileGetterItem(resources,
                        false), null)
                    // Centres the emoji image spans over the whole built length so they line up
                    // with the text.
                    UIUtils.setCentredSpan(builder.length, img!!)
                    ProjectUtils.highlightText(incomingMessage, img,
                        highlightText, TextView.BufferType.SPANNABLE)
                    return@run
                } else {
                    ProjectUtils.highlightText(incomingMessage, test,
                        highlightText, TextView.BufferType.SPANNABLE)
                    return@run
                }
            }

            // Reached when the message has no info or its id is already in the emoji cache, so the
            // stored text is highlighted as is.
            ProjectUtils.highlightText(incomingMessage, mConversationAdapterHelper?.mSmileysMap!!.get(message.msgId),
                    highlightText, TextView.BufferType.SPANNABLE)
        }

        // A missing zangiMessageInfo makes this comparison false, so such messages take the link
        // branch; only an explicit hasLink of 0 hides the preview.
        if (message.zangiMessageInfo?.hasLink == 0) {
            // Checks the backing field instead of the getter, so a bubble without links never
            // builds the preview views just to hide them.
            if (_linkThumb != null) {
                linkThumb.visibility = View.GONE
            }
            linkDescription!!.visibility = View.GONE
        } else {
            if (incomingMessage != null) {
                Linkify.addLinks(incomingMessage!!, Linkify.WEB_URLS)
            }
            if (incomingMessage != null && mConversationAdapterHelper?.pattern != null) {
                // Numbers matching the helper's pattern become links with the tel: scheme, added
                // on top of the web links from the previous call.
                Linkify.addLinks(incomingMessage!!, mConversationAdapterHelper!!.pattern!!, "tel:")
            }
            if (incomingMessage != null) {
                // The movement method is given the holder's cloud view, the position and the click
                // listener, so link taps can be reported with this row's context.
                incomingMessage!!.movementMethod = ZangiLinkMovementMethod
                        .getNewInstance(holder.layoutCloudView, position, mLinkMovementMethodClickListener)
            }
            if (incomingMessage != null) {
                // Long presses on the text go to the delegate with the position and holder;
                // returning true consumes the event.
                incomingMessage!!.setOnLongClickListener {
                    delegate?.itemsOnLongClickFunctionality(position, holder)
                    true
                }
            }
            if (incomingMessage != null) {
                incomingMessage!!.linksClickable = true
            }
            if (delegate != null) {
                // Reading linkThumb here creates the preview card and image if they do not exist
                // yet, so the delegate always receives real views to fill.
                delegate!!.callLoadLinkInfo(message, incomingMessage!!, linkThumb, linkDescription!!, this, holder, position)
            }
        }
        // Done after the link setup and before the invite row; contactName is never null once init
        // has run.
        setGroupChatContactName(contactName!!, message)

        // When the message has no system info, neither branch runs, and the button and thank-you
        // line keep whatever state an earlier call left.
        message?.getSystemMessageInfo()?.let {systemMessageInfo->
            if(showInvite){
                // The invite expires a number of days after the message time; for example, with
                // day equal to 3 the cutoff is message.time plus 259,200,000 ms, and any later
                // current time hides and disables the button.
                val expireMessage = System.currentTimeMillis() > (message.time + TimeUnit.DAYS.toMillis(systemMessageInfo.day!!.toLong()))
                btnInvite?.visibility = if(expireMessage) View.GONE else View.VISIBLE
                btnInvite?.isEnabled = !expireMessage
                thankTextView?.visibility = View.GONE
                // An expired invite gets no listener, so the hidden button cannot trigger the
                // invite screen.
                btnInvite?.setOnClickListener(if (expireMessage) null else View.OnClickListener {
                    val intent = Intent()
                    intent.putExtra(Constants.MIN_INVITATION_COUNT, systemMessageInfo.count!!)
                    intent.putExtra(Constants.INVITATION_GIFT_CODE, systemMessageInfo.code)
                    intent.putExtra(Constants.INVITATION_GIFT_MESSAGE_ID, message.msgId)
                    intent.putExtra(Constants.LOAD_ONLY_NOT_ZANGI_CONTACTS, MultySelectType.INVITE_FRIENDS_FOR_GET_GIFT)
                    // Opens the contact picker with the minimum count, gift code, message id and
                    // invite type as extras.
                    Engine.getInstance().screenService.showFragment(MultiSelectListFragment::class.java, intent, null, false);
                })
            }else{
                // Without the invite, the thank-you line replaces the button, and the button is
                // also cleared and disabled.
                thankTextView?.visibility = View.VISIBLE
                btnInvite?.visibility = View.GONE
                btnInvite?.setOnClickListener(null)
                btnInvite?.isEnabled = false
            }
        }
    }

    /**
     * Sets the bubble click handler, resets the invite row when no invite is shown, then applies
     * the helper's bubble look, tail and alpha for this position.
     */
    fun updateItem(message: ZangiMessage, holder: ConversationAdapter.SystemInviteViewHolder, position: Int, showInvite:Boolean, showBubbleTail:Boolean) {
        this.setOnClickListener { delegate?.bubbleClick(position, holder, message) }

       // Resets the invite row the same way as configureView's non-invite branch, which covers
       // messages without system info.
       if(!showInvite){
        thankTextView?.visibility = View.VISIBLE
        btnInvite?.visibility = View.GONE
        btnInvite?.setOnClickListener(null)
        btnInvite?.isEnabled = false
        }

        // The helper handles the incoming bubble layout and whether the tail is drawn; setAlpha
        // then applies the message's transparency to the holder.
        if (mConversationAdapterHelper != null) {
            mConversationAdapterHelper!!.configureIncomingBubblesView(message, holder, position, showBubbleTail)
        }
        mConversationAdapterHelper!!.setAlpha(message, holder)
    }
}
