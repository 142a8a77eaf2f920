/*
 * Builds a contact editing screen entirely in code as a RelativeLayout wrapping a ScrollView,
 * whose inner RelativeLayout stacks the avatar, the two name fields, the phone list with its add
 * row, an optional email list with its add row, a delete row and an optional hint text. The init
 * block reads the layout direction and then calls createScrollView, which runs the create
 * functions in a fixed order. Many later views anchor to the ids of earlier ones and read them
 * with !!, so that order must hold. A progress bar is added on top only while startAnimating is
 * active and is discarded by stopAnimating.
 */
package com.zalrebex.project.addcontact

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.util.Log
import android.util.TypedValue
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.getDp

/**
 * The constructor takes the extra hasEmail flag, which decides once, at construction, whether the
 * email list, the add-email row and possibly the info text are built; it cannot be changed later.
 */
@SuppressLint("ViewConstructor")
class AddContactUI(context: Context, private val hasEmail: Boolean) : RelativeLayout(context) {
    /**
     * Read in init before any view is built, because createFirstName and createLastName choose
     * their side margin from it.
     */
    private var isRTL = false

    private var addEmailButton: ImageView? = null
    private var addPhoneButton: ImageView? = null
    private var emailDivider: View? = null
    private var phoneDivider: View? = null

    private var tvPhone: TextView? = null
    private var tvEmail: TextView? = null
    private var deleteContactDivider: View? = null

    private var scrollView: ScrollView? = null
    private var viewForScroll: RelativeLayout? = null
    /**
     * Public views stay null until init has run and are exposed so code outside the class can fill
     * them, attach listeners or toggle them.
     */
    var avatarContainer: FrameLayout? = null
    var avatarText: TextView? = null
    var avatar: ImageView? = null
    var firstName: EditText? = null
    var lastName: EditText? = null
    var numbersRecyclerView: RecyclerView? = null
    var emailsRecyclerView: RecyclerView? = null
    var addPhoneLayout: RelativeLayout? = null
    var addEmailLayout: RelativeLayout? = null
    /**
     * Built only when hasEmail is true and IS_DISPLAY_EMAIL_TURN_ON compares equal to false;
     * otherwise it stays null, so users must null-check it.
     */
    var infoTextView: TextView? = null

    var deleteContactLayout: RelativeLayout? = null
    var deleteContactTextView: TextView? = null
    /**
     * Null except between startAnimating and stopAnimating.
     */
    var progressBar: ProgressBar? = null

    /**
     * The 18 side padding applies to the whole screen, including the ScrollView, so every row is
     * inset equally on both sides.
     */
    init {
        isRTL = OrientationManager.isRtl()
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        setLayoutParams(layoutParams)
        setPadding(getDp(18), getDp(0), getDp(18), 0)
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        createScrollView()
    }

    /**
     * Places the 24 by 24 plus icon at the start edge of addPhoneLayout; it must exist before
     * createTvPhone, which anchors to its id with !!.
     */
    private fun crateAddPhoneButton() {
        addPhoneButton = ImageView(context)
        addPhoneButton?.id = R.id.add_contact_add_phone_button
        val layoutParams = LayoutParams(getDp(24), getDp(24))
        // On API 17 and later the start rule follows the layout direction; older versions fall
        // back to a fixed left edge. The same split appears in the other create functions below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(ALIGN_PARENT_START)
        } else {
            layoutParams.addRule(ALIGN_PARENT_LEFT)
        }
        layoutParams.addRule(CENTER_IN_PARENT)
        addPhoneButton?.layoutParams = layoutParams
        addPhoneButton?.setImageResource(R.drawable.ic_add_contact_item)
        addPhoneLayout?.addView(addPhoneButton)
    }

    /**
     * Same as the phone button, but only vertically centred, because addEmailLayout has a fixed 44
     * height rather than wrap_content.
     */
    private fun createAddEmailButton() {
        addEmailButton = ImageView(context)
        addEmailButton?.id = R.id.add_contact_add_email_button
        val layoutParams = LayoutParams(getDp(24), getDp(24))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(ALIGN_PARENT_START)
        } else {
            layoutParams.addRule(ALIGN_PARENT_LEFT)
        }
        layoutParams.addRule(CENTER_VERTICAL)
        addEmailButton?.layoutParams = layoutParams
        addEmailButton?.setImageResource(R.drawable.ic_add_contact_item)
        addEmailLayout?.addView(addEmailButton)
    }

    /**
     * Pinned to the bottom of the fixed-height add-email row, so it sits along the row's lower
     * edge.
     */
    private fun createEmailDivider() {
        emailDivider = View(context)
        emailDivider?.id = R.id.email_divider_id
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, getDp(1))
        layoutParams.addRule(ALIGN_PARENT_BOTTOM)
        emailDivider?.layoutParams = layoutParams
        emailDivider?.setBackgroundColor(ContextCompat.getColor(MainApplication.mainContext, R.color.divider_color))
        addEmailLayout?.addView(emailDivider)
    }

    /**
     * Placed below tvPhone rather than at the parent bottom, because addPhoneLayout wraps its
     * content; it therefore depends on createTvPhone having run first.
     */
    private fun createPhoneDivider() {
        phoneDivider = View(context)
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, getDp(1))
        layoutParams.addRule(BELOW, tvPhone!!.id)
        phoneDivider?.layoutParams = layoutParams
        phoneDivider?.setBackgroundColor(ContextCompat.getColor(MainApplication.mainContext, R.color.divider_color))
        addPhoneLayout?.addView(phoneDivider)
    }

    /**
     * A 1-high line at the bottom of the 34-high delete row.
     */
    private fun createDeleteContactDivider() {
        deleteContactDivider = View(context)
        deleteContactDivider?.id = R.id.delete_contact_divider_id
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, getDp(1))
        layoutParams.addRule(ALIGN_PARENT_BOTTOM)
        deleteContactDivider?.layoutParams = layoutParams
        deleteContactDivider?.setBackgroundColor(ContextCompat.getColor(MainApplication.mainContext, R.color.divider_color))
        deleteContactLayout?.addView(deleteContactDivider)
    }

    /**
     * Anchored below the add-phone row by id, so it lines up only if addPhoneLayout has already
     * been given that id in the same parent.
     */
    private fun createEmailsRecyclerView() {
        emailsRecyclerView = RecyclerView(context)
        emailsRecyclerView?.id = R.id.add_contact_email_recycler_view
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(BELOW, R.id.add_contact_add_phone_layout_id)
        layoutParams.topMargin = getDp(44)
        emailsRecyclerView?.layoutParams = layoutParams
        emailsRecyclerView?.layoutManager = LinearLayoutManager(context)
        emailsRecyclerView?.itemAnimator = DefaultItemAnimator()
        // Nested scrolling is off so that the outer ScrollView alone drives scrolling; the list
        // sits at wrap_content height inside it.
        emailsRecyclerView?.isNestedScrollingEnabled = false
        viewForScroll?.addView(emailsRecyclerView)
    }

    private fun createNumbersRecyclerView() {
        numbersRecyclerView = RecyclerView(context)
        numbersRecyclerView?.id = R.id.add_contact_numbers_recycler_view
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // Anchored by id below the 70-high avatar container, with a 30 gap.
        layoutParams.addRule(BELOW, R.id.add_contact_avatar_layout)
        layoutParams.topMargin = getDp(30)
        numbersRecyclerView?.layoutParams = layoutParams
        numbersRecyclerView?.layoutManager = LinearLayoutManager(context)
        numbersRecyclerView?.itemAnimator = DefaultItemAnimator()
        numbersRecyclerView?.isNestedScrollingEnabled = false
        viewForScroll?.addView(numbersRecyclerView)
    }

    /**
     * The row wraps its content: the button, the text with its 20 bottom margin and the divider
     * below the text. The three child builders must run in this order, since each later one reads
     * an id from the one before.
     */
    private fun createAddPhoneLayout() {
        addPhoneLayout = RelativeLayout(context)
        addPhoneLayout?.id = R.id.add_contact_add_phone_layout_id
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // Requires createNumbersRecyclerView to have run; otherwise numbersRecyclerView is null
        // and this !! throws.
        layoutParams.addRule(BELOW, numbersRecyclerView!!.id)
        addPhoneLayout?.layoutParams = layoutParams
        crateAddPhoneButton()
        createTvPhone()
        createPhoneDivider()
        viewForScroll?.addView(addPhoneLayout)
    }

    /**
     * Fixed at 44 high, unlike the add-phone row; it is built only when hasEmail is true and needs
     * emailsRecyclerView to exist first.
     */
    private fun createAddEmailLayout() {
        addEmailLayout = RelativeLayout(context)
        addEmailLayout?.id = R.id.add_contact_add_email_layout_id
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, getDp(44))
        layoutParams.addRule(BELOW, emailsRecyclerView!!.id)
        addEmailLayout?.layoutParams = layoutParams
        createAddEmailButton()
        createTvEmail()
        createEmailDivider()
        viewForScroll?.addView(addEmailLayout)
    }

    /**
     * Label beside the add-email icon, with a 6 gap at the start side, vertically centred in the
     * row.
     */
    private fun createTvEmail() {
        tvEmail = TextView(context)
        tvEmail?.id = R.id.add_contact_email_text_button
        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(END_OF, addEmailButton!!.id)
        } else {
            layoutParams.addRule(RIGHT_OF, addEmailButton!!.id)
        }
        layoutParams.addRule(CENTER_VERTICAL)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // marginStart mirrors automatically under RTL; the leftMargin fallback covers only
            // pre-17 devices.
            layoutParams.marginStart = getDp(6)
        } else {
            layoutParams.leftMargin = getDp(6)
        }
        tvEmail?.layoutParams = layoutParams
        tvEmail?.text = context.getString(R.string.add_contact_email)
        tvEmail?.setTextColor(ContextCompat.getColor(MainApplication.mainContext, R.color.conversation_screen_contact_name_color))
        // The single-argument setTextSize treats the value as sp, so this matches the explicit sp
        // size used for the delete text.
        tvEmail?.textSize = 16f
        addEmailLayout?.addView(tvEmail)
    }

    /**
     * Label beside the add-phone icon; its 20 bottom margin makes the space between the text and
     * the divider that sits below it.
     */
    private fun createTvPhone() {
        tvPhone = TextView(context)
        tvPhone?.id = R.id.add_contact_phone_text_button
        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(END_OF, addPhoneButton!!.id)
        } else {
            layoutParams.addRule(RIGHT_OF, addPhoneButton!!.id)
        }
        layoutParams.addRule(CENTER_IN_PARENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.marginStart = getDp(6)
        } else {
            layoutParams.leftMargin = getDp(6)
        }
        layoutParams.bottomMargin = getDp(20)
        tvPhone?.layoutParams = layoutParams
        // The label resource depends on Constants.IS_CONTACTS_SEND_TO_SERVER: false selects
        // add_zangi_number_text and true selects add_contact_phone.
        tvPhone?.text =
            if (!Constants.IS_CONTACTS_SEND_TO_SERVER) context.getString(R.string.add_zangi_number_text) else context.getString(
                R.string.add_contact_phone
            )
        tvPhone?.setTextColor(ContextCompat.getColor(MainApplication.mainContext, R.color.conversation_screen_contact_name_color))
        tvPhone?.textSize = 16f
        addPhoneLayout?.addView(tvPhone)
    }

    /**
     * Builds the scroll content top to bottom. Every child is a sibling in this one
     * RelativeLayout, so the BELOW rules by id resolve among them. For example, with hasEmail
     * false the chain is avatar, then numbers list below it, then add-phone row, then delete row
     * 13 below that.
     */
    private fun createViewForScroll() {
        viewForScroll = RelativeLayout(context)
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        viewForScroll?.layoutParams = layoutParams
        viewForScroll?.setPadding(0, getDp(30), 0, 0)
        createAvatarContainer()
        createFirstName()
        createLastName()
        createNumbersRecyclerView()
        createAddPhoneLayout()
        // The two email views are built together, because createAddEmailLayout reads
        // emailsRecyclerView with !!.
        if (hasEmail) {
            createEmailsRecyclerView()
            createAddEmailLayout()
        }
        // Must come after the add rows, because it anchors below addEmailLayout or addPhoneLayout
        // depending on hasEmail.
        createDeleteContactLayout()
        // The info text needs hasEmail and also IS_DISPLAY_EMAIL_TURN_ON equal to false, and it is
        // created after the delete row, which it anchors below.
        if (hasEmail) {
            if (Constants.IS_DISPLAY_EMAIL_TURN_ON == false)
                createInfoTextView()
        }
        scrollView?.addView(viewForScroll)
    }

    /**
     * Fills the avatar container, shows a placeholder image over a background drawable, and is
     * cropped to fill the square.
     */
    private fun createAvatar() {
        avatar = ImageView(context)
        avatar?.id = R.id.add_contact_avatar_id
        val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        avatar?.layoutParams = layoutParams
        avatar?.background = ContextCompat.getDrawable(context, R.drawable.add_contact_background)
        avatar?.setImageResource(R.drawable.ic_group_avatar_2)
        avatar?.scaleType = ImageView.ScaleType.CENTER_CROP
        avatarContainer?.addView(avatar)
    }

    /**
     * Added after the avatar, so it draws on top of the image and centred in it, in bold white; it
     * starts with no text.
     */
    private fun createAvatarText() {
        avatarText = TextView(context)
        avatarText?.id = R.id.add_contact_avatar_text_id
        val layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        layoutParams.gravity = Gravity.CENTER
        avatarText?.layoutParams = layoutParams
        avatarText?.setTextColor(ContextCompat.getColor(MainApplication.mainContext, R.color.color_white))
        avatarText?.typeface = Typeface.DEFAULT_BOLD
        avatarContainer?.addView(avatarText)
    }

    /**
     * A clickable 70 by 70 square at the top start of the scroll content; the avatar image and its
     * text overlay are built into it before it is attached.
     */
    private fun createAvatarContainer() {
        avatarContainer = FrameLayout(context)
        avatarContainer?.id = R.id.add_contact_avatar_layout
        val layoutParams = LayoutParams(getDp(70), getDp(70))
        avatarContainer?.layoutParams = layoutParams
        avatarContainer?.isClickable = true
        createAvatar()
        createAvatarText()
        viewForScroll?.addView(avatarContainer)
    }

    /**
     * The start-side rule puts the field beside the avatar. The 20 gap is applied as left or right
     * margin according to isRTL rather than as marginStart.
     */
    private fun createFirstName() {
        firstName = EditText(context)
        firstName?.id = R.id.add_contact_first_name_id
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(END_OF, R.id.add_contact_avatar_layout)
        } else {
            layoutParams.addRule(RIGHT_OF, R.id.add_contact_avatar_layout)
        }
        if (!isRTL) {
            layoutParams.leftMargin = getDp(20)
        } else {
            layoutParams.rightMargin = getDp(20)
        }
        firstName?.layoutParams = layoutParams
        firstName?.hint = resources.getString(R.string.first_name)
        firstName?.setHintTextColor(ContextCompat.getColor(MainApplication.mainContext, R.color.color_add_contact_hint_text))
        firstName?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        // Text input that capitalises each word as it is typed.
        firstName?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        firstName?.setBackgroundResource(R.drawable.edit_text_bg)
        viewForScroll?.addView(firstName)
    }

    /**
     * Same setup as firstName, stacked below it, so createFirstName must run first for
     * firstName!!.id.
     */
    private fun createLastName() {
        lastName = EditText(context)
        lastName?.id = R.id.add_contact_last_name_id
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            layoutParams.addRule(END_OF, R.id.add_contact_avatar_layout)
        } else {
            layoutParams.addRule(RIGHT_OF, R.id.add_contact_avatar_layout)
        }
        layoutParams.addRule(BELOW, firstName!!.id)
        if (!isRTL) {
            layoutParams.leftMargin = getDp(20)
        } else {
            layoutParams.rightMargin = getDp(20)

        }
        lastName?.layoutParams = layoutParams
        lastName?.hint = resources.getString(R.string.last_name)
        lastName?.setHintTextColor(ContextCompat.getColor(MainApplication.mainContext, R.color.color_add_contact_hint_text))
        lastName?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        lastName?.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        lastName?.setBackgroundResource(R.drawable.edit_text_bg)
        viewForScroll?.addView(lastName)
    }


    /**
     * A 34-high tappable row with a ripple background. With hasEmail true it sits 44 below the
     * add-email row; otherwise it sits 13 below the add-phone row.
     */
    private fun createDeleteContactLayout() {
        deleteContactLayout = RelativeLayout(context)
        deleteContactLayout?.id = R.id.delete_contact_layout_id
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, getDp(34))
        if (hasEmail) {
            layoutParams.addRule(BELOW, addEmailLayout!!.id)
            layoutParams.topMargin = getDp(44)
        } else {
            layoutParams.addRule(BELOW, addPhoneLayout!!.id)
            layoutParams.topMargin = getDp(13)
        }
        deleteContactLayout?.layoutParams = layoutParams
        deleteContactLayout?.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        // Explicitly visible; createInfoTextView checks this visibility when it chooses its
        // anchor.
        deleteContactLayout?.visibility = View.VISIBLE
        createDeleteContactTextView()
        createDeleteContactDivider()
        viewForScroll?.addView(deleteContactLayout)
    }

    /**
     * Centred red label for the delete action.
     */
    private fun createDeleteContactTextView() {
        deleteContactTextView = TextView(context)
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(CENTER_IN_PARENT)
        deleteContactTextView?.layoutParams = layoutParams
        deleteContactTextView?.text = context?.getString(R.string.delete_contact)
        deleteContactTextView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        deleteContactTextView?.setTextColor(ContextCompat.getColor(MainApplication.mainContext, R.color.app_red_1))
        // Keeps the existing padding and adds 4 to the bottom only, which shifts the centred text
        // slightly upward in the row.
        deleteContactTextView?.setPadding(deleteContactTextView!!.paddingLeft, deleteContactTextView!!.paddingTop, deleteContactTextView!!.paddingRight, deleteContactTextView!!.paddingBottom + getDp(4))
        deleteContactLayout?.addView(deleteContactTextView)
    }

    /**
     * Hint text placed 72 below its anchor: the delete row when it exists and is visible,
     * otherwise the email list. It starts GONE, so something else has to show it.
     */
    private fun createInfoTextView() {
        infoTextView = TextView(context)
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        if (deleteContactLayout != null && deleteContactLayout?.visibility == View.VISIBLE) {
            layoutParams.addRule(BELOW, deleteContactLayout!!.id)
        } else {
            layoutParams.addRule(BELOW, emailsRecyclerView!!.id)
        }
        layoutParams.topMargin = getDp(72)
        infoTextView?.layoutParams = layoutParams
        infoTextView?.visibility = View.GONE
        infoTextView?.text = context?.getString(R.string.enter_internal_number_desc)
        infoTextView?.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        infoTextView?.setTextColor(ContextCompat.getColor(MainApplication.mainContext, R.color.color_add_contact_hint_text))
        // Adds 16 to the bottom padding so the end of the scroll content keeps a margin under the
        // text.
        infoTextView?.setPadding(infoTextView!!.paddingLeft, infoTextView!!.paddingTop, infoTextView!!.paddingRight, infoTextView!!.paddingBottom + getDp(16))
        viewForScroll?.addView(infoTextView)
    }

    /**
     * isFillViewport stretches the inner layout to at least the viewport height when the content
     * is shorter. All content is built before the ScrollView is added to this layout.
     */
    private fun createScrollView() {
        scrollView = ScrollView(context)
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        scrollView?.layoutParams = layoutParams
        scrollView?.isFillViewport = true
        createViewForScroll()
        addView(scrollView)
    }

    /**
     * A 55 by 55 spinner centred over the whole screen. It is added as a sibling of the
     * ScrollView, not inside it, so it stays fixed while the content scrolls.
     */
    private fun createProgressBar() {
        progressBar = ProgressBar(context)
        val layoutParams = LayoutParams(getDp(55), getDp(55))
        layoutParams.addRule(CENTER_IN_PARENT)
        progressBar?.layoutParams = layoutParams
        progressBar?.visibility = View.GONE
        addView(progressBar)
    }

    /**
     * Builds the spinner only when none exists, so repeated calls reuse it and only change its
     * visibility. bringToFront keeps it above the ScrollView.
     */
    fun startAnimating() {
        if (progressBar == null) {
            createProgressBar()
            progressBar?.bringToFront()
        }
        progressBar?.visibility = View.VISIBLE
    }

    /**
     * Hides the spinner, detaches it and clears the reference, so the next startAnimating builds a
     * new one. Calling this without a spinner present does nothing.
     */
    fun stopAnimating() {
        progressBar?.visibility = View.GONE
        if (progressBar != null) {
            try {
                removeView(progressBar)
            } catch (e: Exception) {
                // A failed removal is only logged; progressBar is still set to null after it.
                Log.e("TAG", e.message.toString())
            }
            progressBar = null
        }
    }

    /**
     * Enables or disables only the avatar container and the two name fields; the lists, add rows
     * and delete row keep their current state.
     */
    fun changeEnabling(enabled: Boolean) {
        avatarContainer?.isEnabled = enabled
        firstName?.isEnabled = enabled
        lastName?.isEnabled = enabled
    }
}
