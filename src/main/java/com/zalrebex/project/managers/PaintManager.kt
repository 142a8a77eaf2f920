/*
 * Keeps one shared Paint or TextPaint for each drawing use in the app. Each one is built on first
 * request and reused after that. Each public property reads a private nullable backing field. When
 * that field is null, the getter calls the matching private create function, which assigns a new
 * paint set up with colors, sizes and typefaces taken from MainApplication.mainContext resources.
 * The getter then returns the stored instance. All callers of a property get the same mutable
 * object, so a setting one caller changes is seen by every other caller, and reset() nulls a set
 * of backing fields so their next read builds fresh paints.
 */
package com.zalrebex.project.managers

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.getSp

object PaintManager {
    /**
     * Resolved once, when the object is first touched, so mainContext must already be set by then.
     * As a val it is not cleared by reset(), so every paint that uses it keeps this first-resolved
     * color even after it is rebuilt.
     */
    private val colorBlack = ContextCompat.getColor(MainApplication.mainContext, R.color.conversation_messages_text_color)
    
    /**
     * Backing field for the getter below; null means the paint is not built yet or was cleared by
     * reset(). Every other field-and-getter pair in this object follows this same pattern.
     */
    private var _callStatusPaintInMemberItem: TextPaint? = null
    val callStatusPaintInMemberItem: TextPaint
        get() = run {
            // The create function always assigns the backing field before it returns, so on a
            // single thread the !! on the next line cannot fail. Trace: the first read finds null
            // and builds paint A, and later reads return A. After reset(), the next read builds a
            // new paint B, while any caller still holding A keeps drawing with A.
            if (_callStatusPaintInMemberItem == null) { createCallStatusPaintInMemberItem() }
            _callStatusPaintInMemberItem!!
        }
    
    /**
     * The top, center and close paints of the call error screen are all white anti-aliased text,
     * sized through getDp at 18, 19 and 14, and only the top one is bold.
     */
    private var _centerPaintInCallErrorScreen: TextPaint? = null
    val centerPaintInCallErrorScreen: TextPaint
        get() = run {
            if (_centerPaintInCallErrorScreen == null) { createCenterPaintInCallErrorScreen() }
            _centerPaintInCallErrorScreen!!
        }
    
    private var _closePaintInCallErrorScreen: TextPaint? = null
    val closePaintInCallErrorScreen: TextPaint
        get() = run {
            if (_closePaintInCallErrorScreen == null) { createClosePaintInCallErrorScreen() }
            _closePaintInCallErrorScreen!!
        }
    
    private var _descriptionPaintInLinkItem: TextPaint? = null
    val descriptionPaintInLinkItem: TextPaint
        get() = run {
            if (_descriptionPaintInLinkItem == null) { createDescriptionPaintInLinkItem() }
            _descriptionPaintInLinkItem!!
        }
    
    private var _descriptionPaintInVideoItem: TextPaint? = null
    val descriptionPaintInVideoItem: TextPaint
        get() = run {
            if (_descriptionPaintInVideoItem == null) { createDescriptionPaintInVideoItem() }
            _descriptionPaintInVideoItem!!
        }
    
    private var _descriptionPaintItem: TextPaint? = null
    val descriptionPaintItem: TextPaint
        get() = run {
            if (_descriptionPaintItem == null) { createDescriptionPaintItem() }
            _descriptionPaintItem!!
        }
    
    private var _dividerPaint: Paint? = null
    val dividerPaint: Paint
        get() = run {
            if (_dividerPaint == null) { createDividerPaint() }
            _dividerPaint!!
        }
    
    /**
     * This description paint takes its size from a separate dimen resource, while the black and
     * blue paints below share contact_info_functional_button_text_size.
     */
    private var _infoAdditionalItemDescPaint: TextPaint? = null
    val infoAdditionalItemDescPaint: TextPaint
        get() = run {
            if (_infoAdditionalItemDescPaint == null) { createInfoAdditionalItemDescPaint() }
            _infoAdditionalItemDescPaint!!
        }
    
    private var _infoAdditionalItemPaintBlack: TextPaint? = null
    val infoAdditionalItemPaintBlack: TextPaint
        get() = run {
            if (_infoAdditionalItemPaintBlack == null) { createInfoAdditionalItemPaintBlack() }
            _infoAdditionalItemPaintBlack!!
        }
    
    private var _infoAdditionalItemPaintBlue: TextPaint? = null
    val infoAdditionalItemPaintBlue: TextPaint
        get() = run {
            if (_infoAdditionalItemPaintBlue == null) { createInfoAdditionalItemPaintBlue() }
            _infoAdditionalItemPaintBlue!!
        }
    
    private var _linePaintInLinkItem: Paint? = null
    val linePaintInLinkItem: Paint
        get() = run {
            if (_linePaintInLinkItem == null) { createLinePaintInLinkItem() }
            _linePaintInLinkItem!!
        }
    
    private var _membersSectionPaintInMemberItem: TextPaint? = null
    val membersSectionPaintInMemberItem: TextPaint
        get() = run {
            if (_membersSectionPaintInMemberItem == null) { createMembersSectionPaintInMemberItem() }
            _membersSectionPaintInMemberItem!!
        }
    
    private var _muteUnMutePaintInMemeberItem: TextPaint? = null
    val muteUnMutePaintInMemeberItem: TextPaint
        get() = run {
            if (_muteUnMutePaintInMemeberItem == null) { createMuteUnMutePaintInMemeberItem() }
            _muteUnMutePaintInMemeberItem!!
        }
    
    private var _namePaintInMemberItem: TextPaint? = null
    val namePaintInMemberItem: TextPaint
        get() = run {
            if (_namePaintInMemberItem == null) { createNamePaintInMemberItem() }
            _namePaintInMemberItem!!
        }
    
    private var _painGroupProgressInChat: TextPaint? = null
    val painGroupProgressInChat: TextPaint
        get() = run {
            if (_painGroupProgressInChat == null) { createPaintGroupProgressInChat() }
            _painGroupProgressInChat!!
        }
    
    /**
     * Built with the same color, stroke style and width as the animate paint at 130, but held as a
     * separate instance, so a change a caller makes to one does not reach the other.
     */
    private var _painInInCallItemVoice: Paint? = null
    val painInInCallItemVoice: Paint
        get() = run {
            if (_painInInCallItemVoice == null) { createInCallItemVocePaint() }
            _painInInCallItemVoice!!
        }
    
    private var _painInInCallItemVoiceAnimate: Paint? = null
    val painInInCallItemVoiceAnimate: Paint
        get() = run {
            if (_painInInCallItemVoiceAnimate == null) { createInCallItemVoiceAnimatePaint() }
            _painInInCallItemVoiceAnimate!!
        }
    
    private var _painJoinInChat: TextPaint? = null
    val painJoinInChat: TextPaint
        get() = run {
            if (_painJoinInChat == null) { createPaintJoinInChat() }
            _painJoinInChat!!
        }
    
    /**
     * paint1 to paint4 differ only in text size: 30, 26, 24 and 20 passed to getSp, all in
     * colorBlack.
     */
    private var _paint1InTextItem: TextPaint? = null
    val paint1InTextItem: TextPaint
        get() = run {
            if (_paint1InTextItem == null) { createPaint1InTextItem() }
            _paint1InTextItem!!
        }
    
    private var _paint2InTextItem: TextPaint? = null
    val paint2InTextItem: TextPaint
        get() = run {
            if (_paint2InTextItem == null) { createPaint2InTextItem() }
            _paint2InTextItem!!
        }
    
    private var _paint3InTextItem: TextPaint? = null
    val paint3InTextItem: TextPaint
        get() = run {
            if (_paint3InTextItem == null) { createPaint3InTextItem() }
            _paint3InTextItem!!
        }
    
    private var _paint4InTextItem: TextPaint? = null
    val paint4InTextItem: TextPaint
        get() = run {
            if (_paint4InTextItem == null) { createPaint4InTextItem() }
            _paint4InTextItem!!
        }
    
    private var _paintGroupMessageItem: TextPaint? = null
    val paintGroupMessageItem: TextPaint
        get() = run {
            if (_paintGroupMessageItem == null) { createPaintGroupMessageItem() }
            _paintGroupMessageItem!!
        }
    
    private var _paintInAvatarAndNameCallingCancel: Paint? = null
    val paintInAvatarAndNameCallingCancel: Paint
        get() = run {
            if (_paintInAvatarAndNameCallingCancel == null) { createPaintInAvatarAndNameCallingCancel() }
            _paintInAvatarAndNameCallingCancel!!
        }
    
    private var _paintInAvatarAndNameUserName: TextPaint? = null
    val paintInAvatarAndNameUserName: TextPaint
        get() = run {
            if (_paintInAvatarAndNameUserName == null) { createPaintInAvatarAndNameUserName() }
            _paintInAvatarAndNameUserName!!
        }
    
    /**
     * Only the anti-alias flag is set when this is built; color, style and size stay at Paint
     * defaults for the caller to set.
     */
    private var _paintInStatusView: Paint? = null
    val paintInStatusView: Paint
        get() = run {
            if (_paintInStatusView == null) { createPaintInStatusView() }
            _paintInStatusView!!
        }
    
    private var _paintLinkItem: TextPaint? = null
    val paintLinkItem: TextPaint
        get() = run {
            if (_paintLinkItem == null) { createPaintLinkItem() }
            _paintLinkItem!!
        }
    
    private var _paintMyPremiumsItemDescription: TextPaint? = null
    val paintMyPremiumsItemDescription: TextPaint
        get() = run {
            if (_paintMyPremiumsItemDescription == null) { createPaintMyPremiumsItemDescription() }
            _paintMyPremiumsItemDescription!!
        }
    
    private var _paintMyPremiumsItemTitle: TextPaint? = null
    val paintMyPremiumsItemTitle: TextPaint
        get() = run {
            if (_paintMyPremiumsItemTitle == null) { createPaintMyPremiumsItemTitle() }
            _paintMyPremiumsItemTitle!!
        }
    
    private var _paintSignInTitle: TextPaint? = null
    val paintSignInTitle: TextPaint
        get() = run {
            if (_paintSignInTitle == null) { createPaintSignInTitle() }
            _paintSignInTitle!!
        }
    
    /**
     * Same size, link color and text color as descriptionPaintInVideoItem and paintLinkItem, but
     * each of the three is its own instance.
     */
    private var _paintStaticLayoutInTextItem: TextPaint? = null
    val paintStaticLayoutInTextItem: TextPaint
        get() = run {
            if (_paintStaticLayoutInTextItem == null) { createPaintStaticLayoutInTextItem() }
            _paintStaticLayoutInTextItem!!
        }
    
    private var _painterCallTimer: TextPaint? = null
    val painterCallTimer: TextPaint
        get() = run {
            if (_painterCallTimer == null) { createCallTimerPaint() }
            _painterCallTimer!!
        }
    
    /**
     * A plain Paint rather than a TextPaint, yet still given a color and text size, since Paint
     * itself carries text settings.
     */
    private var _recentInfoItemPaint: Paint? = null
    val recentInfoItemPaint: Paint
        get() = run {
            if (_recentInfoItemPaint == null) { createRecentInfoItemPaint() }
            _recentInfoItemPaint!!
        }
    
    private var _titlePaintInLinkItem: TextPaint? = null
    val titlePaintInLinkItem: TextPaint
        get() = run {
            if (_titlePaintInLinkItem == null) { createTitlePaintInLinkItem() }
            _titlePaintInLinkItem!!
        }
    
    private var _topPaintInCallErrorScreen: TextPaint? = null
    val topPaintInCallErrorScreen: TextPaint
        get() = run {
            if (_topPaintInCallErrorScreen == null) { createTopPaintInCallErrorScreen() }
            _topPaintInCallErrorScreen!!
        }
    
    private var _urlPaintInLinkItem: TextPaint? = null
    val urlPaintInLinkItem: TextPaint
        get() = run {
            if (_urlPaintInLinkItem == null) { createUrlPaintInLinkItem() }
            _urlPaintInLinkItem!!
        }
    
    private fun createCallStatusPaintInMemberItem() {
        // TextPaint(Paint.ANTI_ALIAS_FLAG) smooths glyph edges. Every TextPaint here uses this
        // flag, while the divider, line, voice and calling-cancel paints are built with Paint()
        // and draw without it.
        _callStatusPaintInMemberItem = TextPaint(Paint.ANTI_ALIAS_FLAG)
        _callStatusPaintInMemberItem?.apply {
            // The getDp result is converted with toFloat() before it is used as the text size. The
            // call-status and members-section paints share this size and sub-text color and differ
            // only in that members-section is bold.
            textSize = getDp(14f).toFloat()
            color = ContextCompat.getColor(MainApplication.mainContext, R.color.color_black_sub_text_color)
        }
    }
    
    private fun createCallTimerPaint() {
        _painterCallTimer = TextPaint(Paint.ANTI_ALIAS_FLAG)
        _painterCallTimer?.apply {
            color = ContextCompat.getColor(MainApplication.mainContext, R.color.call_tame_txt)
            textSize = getDp(14f).toFloat()
            typeface = Typeface.DEFAULT_BOLD
        }
    }
    
    private fun createCenterPaintInCallErrorScreen() {
        _centerPaintInCallErrorScreen = TextPaint(Paint.ANTI_ALIAS_FLAG)
        _centerPaintInCallErrorScreen?.apply {
            textSize = getDp(19f).toFloat()
            color = ContextCompat.getColor(MainApplication.mainContext, R.color.color_white)
        }
    }
    
    private fun createClosePaintInCallErrorScreen() {
        _closePaintInCallErrorScreen = TextPaint(Paint.ANTI_ALIAS_FLAG)
        _closePaintInCallErrorScreen?.apply {
            textSize = getDp(14f).toFloat()
            color = ContextCompat.getColor(MainApplication.mainContext, R.color.color_white)
        }
    }
    
    private fun createDescriptionPaintInLinkItem() {
        _descriptionPaintInLinkItem = TextPaint(Paint.ANTI_ALIAS_FLAG)
        _descriptionPaintInLinkItem?.apply {
            // Sized through getSp rather than getDp, as are the other link-item, video-item and
            // text-item paints, while the call-error, member-item and chat paints use getDp.
            textSize = getSp(14f).toFloat()
            color = ContextCompat.getColor(MainApplication.mainContext, R.color.color_black_universal)
        }
    }
    
    private fun createDescriptionPaintInVideoItem() {
        _descriptionPaintInVideoItem = TextPaint(Paint.ANTI_ALIAS_FLAG)
        _descriptionPaintInVideoItem?.apply {
            textSize = getSp(16f).toFloat()
            // linkColor is the color a ClickableSpan applies when it is drawn with this paint,
            // while color stays the color of plain text.
            linkColor = ContextCompat.getColor(MainApplication.mainContext, R.color.link_color)
            color = colorBlack
        }
    }
    
    private fun createDescriptionPaintItem() {
        _descriptionPaintItem = TextPaint(Paint.ANTI_ALIAS_FLAG)
        _descriptionPaintItem?.apply {
            textSize = getDp(14f).toFloat()
            color = colorBlack
        }
    }
    
    private fun createDividerPaint() {
        // Paint() with no flags, and only the color is set. Style stays FILL and stroke width
        // stays 0, which Android draws as a one-pixel hairline.
        _dividerPaint = Paint()
        _dividerPaint?.apply {
            color = ContextCompat.getColor(MainApplication.mainContext, R.color.divider_color)
        }
    }
    
    /**
     * Returns the paint it stores, but the getter ignores that return value and reads the backing
     * field instead.
     */
    private fun createInCallItemVocePaint(): Paint {
        _painInInCallItemVoice = Paint()
        _painInInCallItemVoice?.apply {
            color = ContextCompat.getColor(MainApplication.mainContext, R.color.contact_info_call_button_color)
            // STROKE makes shapes drawn with this paint outline only, at a width of getDp(2f)
            // converted to float.
            style = Paint.Style.STROKE
            strokeWidth = getDp(2f).toFloat()
        }
        return _painInInCallItemVoice!!
    }
    
    private fun createInCallItemVoiceAnimatePaint(): Paint {
        _painInInCallItemVoiceAnimate = Paint()
        _painInInCallItemVoiceAnimate?.apply {
            color = ContextCompat.getColor(MainApplication.mainContext, R.color.contact_info_call_button_color)
            style = Paint.Style.STROKE
            strokeWidth = getDp(2f).toFloat()
        }
        return _painInInCallItemVoiceAnimate!!
    }
    
    private fun createInfoAdditionalItemDescPaint() {
        _infoAdditionalItemDescPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
        _infoAdditionalItemDescPaint?.apply {
            color = ContextCompat.getColor(MainApplication.mainContext, R.color.contact_info_call_button_color)
            // getDimension returns the resource size already converted to pixels as a float, so
            // unlike the getDp and getSp paints no toFloat() is needed.
            textSize = MainApplication.mainContext.resources.getDimension(R.dimen.contact_info_functional_button_property_text_size)
        }
    }
    
    private fun createInfoAdditionalItemPaintBlack() {
        _infoAdditionalItemPaintBlack = TextPaint(Paint.ANTI_ALIAS_FLAG)
        _infoAdditionalItemPaintBlack?.apply {
            color = colorBlack
            textSize = MainApplication.mainContext.resources.getDimension(R.dimen.contact_info_functional_button_text_size)
            style = Paint.Style.FILL
            textAlign = Paint.Align.LEFT
            // Sets LINEAR_TEXT_FLAG, which only this paint sets here. The explicit FILL style and
            // LEFT alignment above are both Paint defaults already.
            isLinearText = true
        }
    }
    
    private fun createInfoAdditionalItemPaintBlue() {
        _infoAdditionalItemPaintBlue = TextPaint(Paint.ANTI_ALIAS_FLAG)
        _infoAdditionalItemPaintBlue?.apply {
            color = ContextCompat.getColor(MainApplication.mainContext, R.color.contact_info_call_button_color)
            textSize = MainApplication.mainContext.resources.getDimension(R.dimen.contact_info_functional_button_text_size)
        }
    }
    
    private fun createLinePaintInLinkItem() {
        _linePaintInLinkItem = Paint()
        _linePaintInLinkItem?.apply {
            color = ContextCompat.getColor(MainApplication.mainContext, R.color.link_item_line_color)
            // 1f is a raw pixel width that does not pass through getDp, so the line stays one
            // pixel thick at every density.
            strokeWidth = 1f
        }
    }
    
    private fun createMembersSectionPaintInMemberItem() {
        _membersSectionPaintInMemberItem = TextPaint(Paint.ANTI_ALIAS_FLAG)
        _membersSectionPaintInMemberItem?.apply {
            color = ContextCompat.getColor(MainApplication.mainContext, R.color.color_black_sub_text_color)
            textSize = getDp(14f).toFloat()
            typeface = Typeface.DEFAULT_BOLD
        }
    }
    
    private fun createMuteUnMutePaintInMemeberItem() {
        _muteUnMutePaintInMemeberItem = TextPaint(Paint.ANTI_ALIAS_FLAG)
        _muteUnMutePaintInMemeberItem?.apply {
            color = ContextCompat.getColor(MainApplication.mainContext, R.color.tab_icon_active_color)
            textSize = getDp(14f).toFloat()
        }
    }
    
    private fun createNamePaintInMemberItem() {
        _namePaintInMemberItem = TextPaint(Paint.ANTI_ALIAS_FLAG)
        _namePaintInMemberItem?.apply {
            // Take size, color and typeface from a TextView styled with the contact name appearance
            val textView = TextView(MainApplication.mainContext)
            TextViewCompat.setTextAppearance(textView, R.style.ContactNameSemiBold)
            textSize = textView.textSize
            color = textView.currentTextColor
            typeface = textView.typeface
        }
    }
    
    private fun createPaint1InTextItem() {
        _paint1InTextItem = TextPaint(Paint.ANTI_ALIAS_FLAG)
        _paint1InTextItem?.apply {
            textSize = getSp(30f).toFloat()
            color = colorBlack
        }
    }
    
    private fun createPaint2InTextItem() {
        _paint2InTextItem = TextPaint(Paint.ANTI_ALIAS_FLAG)
        _paint2InTextItem?.apply {
            textSize = getSp(26f).toFloat()
            color = colorBlack
        }
    }
    
    private fun createPaint3InTextItem() {
        _paint3InTextItem = TextPaint(Paint.ANTI_ALIAS_FLAG)
        _paint3InTextItem?.apply {
            textSize = getSp(24f).toFloat()
            color = colorBlack
        }
    }
    
    private fun createPaint4InTextItem() {
        _paint4InTextItem = TextPaint(Paint.ANTI_ALIAS_FLAG)
        _paint4InTextItem?.apply {
            textSize = getSp(20f).toFloat()
            color = colorBlack
        }
    }
    
    private fun createPaintGroupMessageItem() {
        _paintGroupMessageItem = TextPaint(Paint.ANTI_ALIAS_FLAG)
        _paintGroupMessageItem?.apply {
            textSize = getDp(10f).toFloat()
            // White bold text at getDp(10f), the smallest size of any paint in this object.
            color = ContextCompat.getColor(MainApplication.mainContext, R.color.color_white)
            typeface = Typeface.DEFAULT_BOLD
        }
    }
    
    private fun createPaintGroupProgressInChat() {
        _painGroupProgressInChat = TextPaint(Paint.ANTI_ALIAS_FLAG)
        _painGroupProgressInChat?.apply {
            color = ContextCompat.getColor(MainApplication.mainContext, R.color.color_black)
            // The font is looked up by family name with NORMAL style. The join paint uses the same
            // family and size and differs only in color.
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            textSize = getDp(12f).toFloat()
        }
    }
    
    private fun createPaintInAvatarAndNameCallingCancel() {
        // A plain Paint without anti-aliasing, though it carries a text size. The user-name paint
        // next to it is an anti-aliased TextPaint of the same getDp(12f) size.
        _paintInAvatarAndNameCallingCancel = Paint()
        _paintInAvatarAndNameCallingCancel?.apply {
            textSize = getDp(12f).toFloat()
            color = ContextCompat.getColor(MainApplication.mainContext, R.color.color_white_calling_and_cancel)
        }
    }
    
    private fun createPaintInAvatarAndNameUserName() {
        _paintInAvatarAndNameUserName = TextPaint(Paint.ANTI_ALIAS_FLAG)
        _paintInAvatarAndNameUserName?.apply {
            textSize = getDp(12f).toFloat()
            color = ContextCompat.getColor(MainApplication.mainContext, R.color.color_white)
        }
    }
    
    private fun createPaintInStatusView() {
        _paintInStatusView = Paint(Paint.ANTI_ALIAS_FLAG)
    }
    
    private fun createPaintJoinInChat() {
        _painJoinInChat = TextPaint(Paint.ANTI_ALIAS_FLAG)
        _painJoinInChat?.apply {
            color = ContextCompat.getColor(MainApplication.mainContext, R.color.contact_info_call_button_color)
            typeface =  Typeface.create("sans-serif-medium", Typeface.NORMAL)
            textSize = getDp(12f).toFloat()
        }
    }
    
    private fun createPaintLinkItem() {
        _paintLinkItem = TextPaint(Paint.ANTI_ALIAS_FLAG)
        _paintLinkItem?.apply {
            textSize = getSp(16f).toFloat()
            color = colorBlack
            linkColor = ContextCompat.getColor(MainApplication.mainContext, R.color.link_color)
        }
    }
    
    private fun createPaintMyPremiumsItemDescription() {
        _paintMyPremiumsItemDescription = TextPaint(Paint.ANTI_ALIAS_FLAG)
        _paintMyPremiumsItemDescription?.apply {
            // Passes an Int to getDp where every other call passes a Float; the result is still
            // converted with toFloat().
            textSize = getDp(14).toFloat()
            color = ContextCompat.getColor(MainApplication.mainContext, R.color.my_subscription_text_color)
        }
    }
    
    private fun createPaintMyPremiumsItemTitle() {
        _paintMyPremiumsItemTitle = TextPaint(Paint.ANTI_ALIAS_FLAG)
        _paintMyPremiumsItemTitle?.apply {
            textSize = getDp(16f).toFloat()
            color = colorBlack
        }
    }
    
    private fun createPaintSignInTitle() {
        _paintSignInTitle = TextPaint(Paint.ANTI_ALIAS_FLAG)
        _paintSignInTitle?.apply {
            textSize = getDp(28f).toFloat()
            color = colorBlack
        }
    }
    
    private fun createPaintStaticLayoutInTextItem() {
        _paintStaticLayoutInTextItem = TextPaint(Paint.ANTI_ALIAS_FLAG)
        _paintStaticLayoutInTextItem?.apply {
            textSize = getSp(16f).toFloat()
            linkColor = ContextCompat.getColor(MainApplication.mainContext, R.color.link_color)
            color = colorBlack
        }
    }
    
    private fun createRecentInfoItemPaint() {
        _recentInfoItemPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        _recentInfoItemPaint?.apply {
            color = colorBlack
            textSize = (getDp(13f)).toFloat()
        }
    }
    
    private fun createTitlePaintInLinkItem() {
        _titlePaintInLinkItem = TextPaint(Paint.ANTI_ALIAS_FLAG)
        _titlePaintInLinkItem?.apply {
            textSize = getSp(14f).toFloat()
            color = ContextCompat.getColor(MainApplication.mainContext, R.color.color_black_universal)
            // Typeface.create(DEFAULT, BOLD) derives a bold style from the default family. This is
            // the only difference from the link item's description paint, which has the same
            // getSp(14f) size and color.
            typeface =  Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
    }
    
    private fun createTopPaintInCallErrorScreen() {
        _topPaintInCallErrorScreen = TextPaint(Paint.ANTI_ALIAS_FLAG)
        _topPaintInCallErrorScreen?.apply {
            textSize = getDp(18f).toFloat()
            color = ContextCompat.getColor(MainApplication.mainContext, R.color.color_white)
            typeface = Typeface.DEFAULT_BOLD
        }
    }
    
    /**
     * The smallest of the link-item paints, at getSp(12f), in its own url text color.
     */
    private fun createUrlPaintInLinkItem() {
        _urlPaintInLinkItem = TextPaint(Paint.ANTI_ALIAS_FLAG)
        _urlPaintInLinkItem?.apply {
            textSize = (getSp(12f)).toFloat()
            color = ContextCompat.getColor(MainApplication.mainContext, R.color.link_url_text_color)
        }
    }
    
    /**
     * Clears the backing fields listed below so each is rebuilt from current resources on its next
     * read; paints already handed to callers are left as they are. descriptionPaintItem, the three
     * infoAdditionalItem paints and recentInfoItemPaint are not cleared here, so they keep their
     * first instance. colorBlack is never re-read, so rebuilt paints that use it get the same
     * color as before.
     */
    fun reset() {
        _paintMyPremiumsItemDescription = null
        _paintMyPremiumsItemTitle = null
        _paintInAvatarAndNameUserName = null
        _paintInAvatarAndNameCallingCancel = null
        _topPaintInCallErrorScreen=null
        _centerPaintInCallErrorScreen=null
        _closePaintInCallErrorScreen=null
        _namePaintInMemberItem=null
        _callStatusPaintInMemberItem=null
        _dividerPaint=null
        _muteUnMutePaintInMemeberItem=null
        _membersSectionPaintInMemberItem=null
        _painterCallTimer=null
        _painJoinInChat=null
        _painGroupProgressInChat=null
        _painInInCallItemVoice=null
        _painInInCallItemVoiceAnimate=null
        _paintStaticLayoutInTextItem=null
        _paint1InTextItem=null
        _paint2InTextItem=null
        _paint3InTextItem=null
        _paint4InTextItem=null
        _descriptionPaintInVideoItem=null
        _paintGroupMessageItem=null
        _paintLinkItem=null
        _urlPaintInLinkItem=null
        _titlePaintInLinkItem=null
        _descriptionPaintInLinkItem=null
        _linePaintInLinkItem=null
        _paintInStatusView=null
        _paintSignInTitle=null
    }
}
