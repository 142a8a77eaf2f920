/*
 * Builds a full-screen tab panel entirely in code: a thin divider along the top, a vertically
 * scrolling column below it, and a hidden progress overlay stacked above both. Each create method
 * builds one view, stores it in a field and attaches it to a container made by an earlier call, so
 * the call order inside each builder matters. The column holds a share card only when
 * Constants.IS_CONTACTS_SEND_TO_SERVER is false, then an account card, a divider and a
 * RecyclerView whose layout manager is set here but whose adapter is not. Tapping the share card's
 * button builds a text message from a string resource plus the card's number text and passes it to
 * ShareManger.share.
 */
package com.zalrebex.project.items

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.R
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.model.sms.MessageType
import com.zalrebex.project.core.model.sms.ZangiMessage
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.getDp
import com.zalrebex.project.getTextWithoutDividerIfNeeded
import com.zalrebex.project.setTextWithDividerIfNeeded
import com.zalrebex.project.screens.safeMarginEnd
import com.zalrebex.project.utils.ShareManger

/**
 * The panel fills its parent, and its whole view tree is built during construction.
 */
class ScreenTabMoreItem(context: Context) : RelativeLayout(context) {

    /**
     * shareAvatarImageView stays null when IS_CONTACTS_SEND_TO_SERVER is true, because the share
     * card is then never built; the other two public views are always created in init.
     */
    var userAvatarImageView: ImageView? = null
    var shareAvatarImageView: ImageView? = null
    var screenRecycler: RecyclerView? = null

    /**
     * Holds the SystemClock.elapsedRealtime value of the last accepted share tap. It starts at 0,
     * so the first tap is accepted unless the device has been up for less than 1.5 seconds.
     */
    private var mLastClickTime: Long = 0
    private var lineView: View? = null
    private var progressBar: ProgressBar? = null
    /**
     * Despite its name, this is a RelativeLayout covering the whole panel; it starts out GONE.
     */
    private var progressLinerLayout: RelativeLayout? = null
    private var scrollView: NestedScrollView? = null
    private var rootLinearLayoutItems: LinearLayout? = null
    private var myAccountRelativeLayout: RelativeLayout? = null
    private var userInfoLinerLayout: LinearLayout? = null
    private var userPhoneNumberTextView: TextView? = null
    private var descriptionTextView: TextView? = null
    private var userNameTextView:TextView? = null
    private var userInfoRelativeLayout: RelativeLayout? = null
    /**
     * Holds the divider that createLinesView returns right after the account card; within this
     * class it is only assigned.
     */
    private var userDataBottomLine: View? = null
    private var sharePhoneNumberTextView:TextView? = null
    private var shareNameTextView:TextView? = null
    private var shareInfoLinerLayout: LinearLayout? = null
    private var shareInfoRelativeLayout: RelativeLayout? = null
    private var shareNumberRelativeLayout: RelativeLayout? = null
    private var shareImageButton: ImageView? = null

    /**
     * Children are added in this order, and a RelativeLayout draws later children on top. The
     * progress overlay is therefore added last so it covers the divider and the scroll view.
     */
    init {
        this.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        createView()
        createScrollView()
        createProgressLinerLayout()
    }

    /**
     * The view is always created, but it is attached only when AppUserManager.userEmail is neither
     * null nor empty; otherwise the field holds a detached view. The !! on shareInfoRelativeLayout
     * requires createShareInfoRelativeLayout to have run first, which
     * createShareNumberRelativeLayout ensures.
     */
    private fun createDescriptionTextView() {
        descriptionTextView = TextView(context)
        descriptionTextView?.id = R.id.share_description_id
        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.BELOW, shareInfoRelativeLayout!!.id)
        // The params are new, so topMargin starts at 0 and ends up at exactly 16dp.
        layoutParams.topMargin += getDp(16)
        descriptionTextView?.layoutParams = layoutParams
        descriptionTextView?.text = context.resources.getString(R.string.share_in_profile_desctiption_text)
        descriptionTextView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        descriptionTextView?.setTextColor(ContextCompat.getColor(context, R.color.profie_sub_text_color))
        descriptionTextView?.isSingleLine = false
        // setEms(26) fixes the width at 26 ems, so the description wraps onto several lines
        // instead of stretching.
        descriptionTextView?.setEms(26)

        val email = AppUserManager.userEmail
        if (!email.isNullOrEmpty()){
            shareNumberRelativeLayout?.addView(descriptionTextView)
        }
    }

    /**
     * Called from createScrollView after scrollView is assigned; if it were null, the final
     * addView would be skipped silently. With the flag false the children are: share card,
     * divider, account card, divider, recycler. With the flag true they are: account card,
     * divider, recycler.
     */
    private fun createItemsRootLinearLayout(){
        rootLinearLayoutItems = LinearLayout(context)
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        rootLinearLayoutItems?.layoutParams = layoutParams
        rootLinearLayoutItems?.setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        rootLinearLayoutItems?.orientation = LinearLayout.VERTICAL
        // Multi-touch is not split among children, and FOCUS_BLOCK_DESCENDANTS keeps every child,
        // including the recycler's rows, from taking focus.
        rootLinearLayoutItems?.isMotionEventSplittingEnabled = false
        rootLinearLayoutItems?.descendantFocusability = LinearLayout.FOCUS_BLOCK_DESCENDANTS

        if (!Constants.IS_CONTACTS_SEND_TO_SERVER) {
            createShareNumberRelativeLayout()
            createLinesView()
        }
        createMyAccountRelativeLayout()
        userDataBottomLine = createLinesView()
        createRecyclerView()
        scrollView?.addView(rootLinearLayoutItems!!)
    }

    private fun createLinesView(): View {
        val lineView = View(context)
        val height = resources.getDimensionPixelOffset(R.dimen.horizontal_line_height)
        val layoutParams1 = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height)
        layoutParams1.leftMargin = resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        lineView.layoutParams = layoutParams1
        lineView.setBackgroundColor(ContextCompat.getColor(context, R.color.divider_color))
        rootLinearLayoutItems?.addView(lineView)

        return lineView
    }

    /**
     * The right padding reuses settings_page_left_margin, so the card is inset equally on both
     * sides.
     */
    private fun createMyAccountRelativeLayout(){
        myAccountRelativeLayout = RelativeLayout(context)
        myAccountRelativeLayout?.id = R.id.my_accaunt
        val relativeLayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        myAccountRelativeLayout?.layoutParams = relativeLayoutParams
        val leftMargin = resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        val topMargin = resources.getDimensionPixelOffset(R.dimen.settings_page_top_margin)
        val rightMargin = resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        val bottomMargin = resources.getDimensionPixelOffset(R.dimen.settings_page_bottom_margin)
        myAccountRelativeLayout?.setPadding(leftMargin, topMargin, rightMargin, bottomMargin)
        createUserAvatarImageView()
        createUserInfoRelativeLayout()
        rootLinearLayoutItems?.addView(myAccountRelativeLayout)
    }

    /**
     * Must run after progressLinerLayout is assigned; otherwise the null-safe addView silently
     * leaves the spinner unattached.
     */
    private fun createProgresBar() {
        progressBar = ProgressBar(context)
        val relativeLayoutParams = RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        relativeLayoutParams.addRule(CENTER_IN_PARENT)
        progressBar?.layoutParams = relativeLayoutParams
        progressLinerLayout?.addView(progressBar)
    }

    /**
     * Nested scrolling is off and the height is WRAP_CONTENT, so the list lays out at full height
     * and the enclosing NestedScrollView does all the scrolling together with the cards above it.
     */
    private fun createRecyclerView() {
        screenRecycler = RecyclerView(context)
        screenRecycler?.id = R.id.screen_tab_recycler
        val layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        screenRecycler?.layoutParams = layoutParams
        screenRecycler?.layoutManager = LinearLayoutManager(context)
        screenRecycler?.itemAnimator = DefaultItemAnimator()
        screenRecycler?.isNestedScrollingEnabled = false
        rootLinearLayoutItems?.addView(screenRecycler)
    }

    /**
     * The BELOW rule places the scroll area under the view with id R.id.divider_line, which
     * createView adds to this panel. OVER_SCROLL_NEVER removes the edge glow when the user scrolls
     * past either end.
     */
    private fun createScrollView(){
        scrollView = NestedScrollView(context)
        val scrollViewLayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        scrollViewLayoutParams.addRule(BELOW, R.id.divider_line)
        scrollView?.layoutParams = scrollViewLayoutParams
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scrollView?.isNestedScrollingEnabled = true
        }
        scrollView?.overScrollMode = OVER_SCROLL_NEVER
        createItemsRootLinearLayout()
        addView(scrollView)
    }

    /**
     * The 45dp square with a 19dp top margin matches the share button's 19dp top margin, so both
     * sit on the same top line.
     */
    private fun createShareAvatarImageView(){
        shareAvatarImageView = ImageView(context)
        shareAvatarImageView?.id = R.id.share_avatar_image_view_id
        val layoutParams = RelativeLayout.LayoutParams(
            getDp(45),
            getDp(45)
        )
        layoutParams.safeMarginEnd = resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        layoutParams.topMargin = getDp(19)
        layoutParams.rightMargin = resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        shareAvatarImageView?.layoutParams = layoutParams
        shareAvatarImageView?.scaleType = ImageView.ScaleType.CENTER_CROP
        shareAvatarImageView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_zangi_number_drawable))
        shareNumberRelativeLayout?.addView(shareAvatarImageView)
    }

    /**
     * In RTL layouts the button aligns to the parent's left edge, otherwise to its right edge, so
     * it always sits at the trailing side, opposite the avatar.
     */
    private fun createShareImageButton(){
        shareImageButton = ImageView(context)
        shareImageButton?.id = R.id.shared_button_in_screen_tab_more_id
        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        if (OrientationManager.isRtl()) layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT) else layoutParams.addRule(
            RelativeLayout.ALIGN_PARENT_RIGHT
        )
        layoutParams.topMargin = getDp(19)
        shareImageButton?.setBackgroundResource(R.drawable.ic_share_button_in_profile)
        shareImageButton?.layoutParams = layoutParams
        shareImageButton?.setOnClickListener {
            // Ignore repeated taps within 1.5 seconds
            if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
                return@setOnClickListener
            }
            // Only accepted taps update the timestamp. For example, after a tap is accepted at
            // 10,000 ms, a tap at 11,000 ms gives a difference of 1,000 and is dropped. A tap at
            // 11,600 ms gives 1,600 and is accepted.
            mLastClickTime = SystemClock.elapsedRealtime()

            val message = ZangiMessage()
            message.messageType = MessageType.text
            // The text is the share_in_profile_text string, a space, and the number shown on the
            // card with its divider removed. If that view is null, only the empty string is
            // appended.
            message.msg = context.resources.getString(R.string.share_in_profile_text) + " " + (sharePhoneNumberTextView?.getTextWithoutDividerIfNeeded() ?: "")
            ShareManger.share(message, context)
        }
        shareNumberRelativeLayout?.addView(shareImageButton)
    }

    /**
     * The 82dp right margin in RTL versus 48dp otherwise reserves different room on the right. The
     * name view is created before the number view, so it appears above it in this vertical layout.
     */
    private fun createShareInfoLinerLayout(){
        shareInfoLinerLayout = LinearLayout(context)
        shareInfoLinerLayout?.id = R.id.share_info_Liner_layout_id
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(CENTER_VERTICAL)
        if (OrientationManager.isRtl()) layoutParams.rightMargin =
            getDp(82) else layoutParams.rightMargin = getDp(48)

        shareInfoLinerLayout?.layoutParams = layoutParams
        shareInfoLinerLayout?.orientation = LinearLayout.VERTICAL

        createShareNameTextView()
        createSharePhoneNumberTextView()
        shareInfoRelativeLayout?.addView(shareInfoLinerLayout)
    }

    /**
     * The rules name the share button and avatar ids, which belong to siblings in
     * shareNumberRelativeLayout. In RTL the block goes right of the button and right-aligns with
     * the avatar, with an 8dp left margin. Otherwise it goes right of the avatar, plus END_OF on
     * API 17 and above.
     */
    private fun createShareInfoRelativeLayout(){
        shareInfoRelativeLayout = RelativeLayout(context)
        shareInfoRelativeLayout!!.id = R.id.share_info_relative_layout_id
        val relativeLayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        if (OrientationManager.isRtl()) {
            relativeLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.shared_button_in_screen_tab_more_id)
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.share_avatar_image_view_id)
            relativeLayoutParams.leftMargin = getDp(8)
        } else {
            relativeLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.share_avatar_image_view_id)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                relativeLayoutParams.addRule(RelativeLayout.END_OF, R.id.share_avatar_image_view_id)
            }
        }
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        // The margin starts at 0 on the new params, so this yields 12dp below the card's top
        // padding.
        relativeLayoutParams.topMargin += getDp(12)
        shareInfoRelativeLayout?.layoutParams = relativeLayoutParams
        createShareInfoLinerLayout()
        shareNumberRelativeLayout?.addView(shareInfoRelativeLayout)
    }

    /**
     * A bold 16sp label whose width is fixed at 16 ems; isSingleLine is false, so longer
     * translations wrap.
     */
    private fun createShareNameTextView(){
        shareNameTextView = TextView(context)
        shareNameTextView?.id = R.id.share_name_text_view_id
        val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.bottomMargin = getDp(4)
        shareNameTextView?.layoutParams = layoutParams
        shareNameTextView?.text = context.resources.getString(R.string.your_zangi_private_text)
        shareNameTextView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        shareNameTextView?.setTextColor(ContextCompat.getColor(context, R.color.profie_sub_text_color))
        shareNameTextView?.isSingleLine = false
        shareNameTextView?.setEms(16)
        shareNameTextView?.typeface = Typeface.DEFAULT_BOLD
        shareInfoLinerLayout?.addView(shareNameTextView)
    }

    /**
     * The avatar, button, info block and description are built in that order. The description must
     * come after the info block because it dereferences shareInfoRelativeLayout with !!. The
     * finished card is then appended to the scrolling column.
     */
    private fun createShareNumberRelativeLayout(){
        shareNumberRelativeLayout = RelativeLayout(context)
        val layoutParams = LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        shareNumberRelativeLayout?.layoutParams = layoutParams
        val leftMargin = resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        val topMargin = resources.getDimensionPixelOffset(R.dimen.settings_page_top_margin)
        val rightMargin = resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        val bottomMargin = resources.getDimensionPixelOffset(R.dimen.settings_page_bottom_margin)
        shareNumberRelativeLayout?.setPadding(leftMargin, topMargin, rightMargin, bottomMargin)
        createShareAvatarImageView()
        createShareImageButton()
        createShareInfoRelativeLayout()
        createDescriptionTextView()
        rootLinearLayoutItems?.addView(shareNumberRelativeLayout)
    }

    @SuppressLint("SetTextI18n")
    private fun createSharePhoneNumberTextView(){
        sharePhoneNumberTextView = TextView(context)
        sharePhoneNumberTextView?.id = R.id.share_phone_number_text_view_id
        sharePhoneNumberTextView?.id = R.id.account

        val linearLP = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        sharePhoneNumberTextView?.layoutParams = linearLP

        // The number is stored through setTextWithDividerIfNeeded, and the share click reads it
        // back through getTextWithoutDividerIfNeeded. Both helpers must agree on the divider
        // format.
        sharePhoneNumberTextView?.setTextWithDividerIfNeeded( "15550100123")
        sharePhoneNumberTextView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24f)
        sharePhoneNumberTextView?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        sharePhoneNumberTextView?.isSingleLine = true
        shareInfoLinerLayout?.addView(sharePhoneNumberTextView)
    }

    /**
     * Width and height both come from profile_icon_size_in_settings, so the avatar is square;
     * CENTER_CROP fills that square without distortion.
     */
    private fun createUserAvatarImageView() {
        userAvatarImageView = ImageView(context)
        userAvatarImageView?.id = R.id.account_icon_id
        val width = resources.getDimensionPixelOffset(R.dimen.profile_icon_size_in_settings)
        val height = resources.getDimensionPixelOffset(R.dimen.profile_icon_size_in_settings)
        val relativeLayoutLP = RelativeLayout.LayoutParams(width, height)
        relativeLayoutLP.safeMarginEnd = resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)
        relativeLayoutLP.rightMargin = resources.getDimensionPixelOffset(R.dimen.settings_page_left_margin)

        userAvatarImageView?.layoutParams = relativeLayoutLP
        userAvatarImageView?.scaleType = ImageView.ScaleType.CENTER_CROP
        userAvatarImageView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_default_contact_avatar))

        myAccountRelativeLayout?.addView(userAvatarImageView)
    }

    /**
     * Mirrors createShareInfoLinerLayout, including the 82dp/48dp right margin, but stacks the
     * user name above the phone line inside userInfoRelativeLayout.
     */
    private fun createUserInfoLinerLayout(){
        userInfoLinerLayout = LinearLayout(context)
        userInfoLinerLayout?.id = R.id.user_info_Liner_layout_id
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(CENTER_VERTICAL)
        if (OrientationManager.isRtl()) layoutParams.rightMargin =
            getDp(82) else layoutParams.rightMargin = getDp(48)

        userInfoLinerLayout?.layoutParams = layoutParams
        userInfoLinerLayout?.orientation = LinearLayout.VERTICAL

        createUserNameTextView()
        createUserPhoneNumberTextView()
        userInfoRelativeLayout?.addView(userInfoLinerLayout)
    }

    /**
     * In RTL this block is placed right of R.id.shared_button_in_screen_tab_more_id and
     * right-aligned with the account icon, with an 8dp left margin. Otherwise it goes right of the
     * icon, plus END_OF on API 17 and above. topMargin becomes 12dp, as in the share card.
     */
    private fun createUserInfoRelativeLayout(){
        userInfoRelativeLayout = RelativeLayout(context)
        userInfoRelativeLayout!!.id = R.id.user_info_relative_layout_id
        val relativeLayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        if (OrientationManager.isRtl()) {
            relativeLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.shared_button_in_screen_tab_more_id)
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.account_icon_id)
            relativeLayoutParams.leftMargin = getDp(8)
        } else {
            relativeLayoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.account_icon_id)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                relativeLayoutParams.addRule(RelativeLayout.END_OF, R.id.account_icon_id)
            }
        }
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        relativeLayoutParams.topMargin += getDp(12)
        userInfoRelativeLayout?.layoutParams = relativeLayoutParams
        createUserInfoLinerLayout()
        myAccountRelativeLayout?.addView(userInfoRelativeLayout)
    }

    /**
     * Kept to one line and ellipsized at the end, so a long name is cut off with an ellipsis
     * instead of pushing the phone line down.
     */
    private fun createUserNameTextView() {
        userNameTextView = TextView(context)
        userNameTextView?.id = R.id.account_id
        val linearLP = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        linearLP.bottomMargin = getDp(4)

        userNameTextView?.layoutParams = linearLP
        userNameTextView?.text = context.resources.getString(R.string.your_name)
        userNameTextView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
        userNameTextView?.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        userNameTextView?.isSingleLine = true
        userNameTextView?.ellipsize = TextUtils.TruncateAt.END
        userInfoLinerLayout?.addView(userNameTextView)
    }

    @SuppressLint("SetTextI18n")
    private fun createUserPhoneNumberTextView(){
        userPhoneNumberTextView = TextView(context)
        val linearLP = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        userPhoneNumberTextView?.layoutParams = linearLP
        if(!Constants.IS_CONTACTS_SEND_TO_SERVER) {
            userPhoneNumberTextView?.text = context.resources.getString(R.string.your_profile)
        } else {
            userPhoneNumberTextView?.id = R.id.account
            userPhoneNumberTextView?.text = "15550100123"
        }
        userPhoneNumberTextView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        userPhoneNumberTextView?.setTextColor(ContextCompat.getColor(context, R.color.profie_sub_text_color))
        userPhoneNumberTextView?.isSingleLine = true
        userInfoLinerLayout?.addView(userPhoneNumberTextView)
    }

    /**
     * A full-size overlay that starts GONE. Because it is clickable, once made visible it consumes
     * taps so they do not reach the list underneath. Each call adds another overlay and replaces
     * the field.
     */
    fun createProgressLinerLayout() {
        progressLinerLayout = RelativeLayout(context)
        progressLinerLayout?.id = R.id.log_upload_progress
        val relativeLayoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        progressLinerLayout?.layoutParams = relativeLayoutParams
        progressLinerLayout?.isClickable = true
        progressLinerLayout?.visibility = View.GONE
        createProgresBar()
        addView(progressLinerLayout)
    }

    /**
     * Creates the top divider whose id the scroll view's BELOW rule points to. It uses
     * tab_stroce_color, while the dividers inside the column use divider_color.
     */
    fun createView() {
        lineView = View(context)
        lineView?.id = R.id.divider_line
        val height = resources.getDimensionPixelOffset(R.dimen.horizontal_line_height)
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, height)
        lineView?.layoutParams = layoutParams
        lineView?.setBackgroundColor(ContextCompat.getColor(context, R.color.tab_stroce_color))
        addView(lineView)
    }
}
