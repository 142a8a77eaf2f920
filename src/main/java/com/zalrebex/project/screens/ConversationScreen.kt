/*
 * Builds a chat screen in code as a RelativeLayout. A vertical column holds a weighted
 * conversation area containing a wallpaper, a dimming layer, a bottom-anchored message list, a
 * date label and a bottom border. Most overlays (empty-chat hints, search popup, progress
 * overlays, scroll button, lock animation, GIF strip, removed-from-group bar) are built lazily by
 * property getters on first read and cached in nullable backing fields; clear() detaches them and
 * nulls the fields so the next read rebuilds them. onMeasure and onLayout place the scroll button,
 * tag chooser and voice view by hand, and user actions leave through ConversationScreenDelegate.
 */
package com.zalrebex.project.screens

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.hide
import com.zalrebex.project.show
import com.zalrebex.project.bottomPanel.BottomSheet
import com.zalrebex.project.bottomPanel.GroupMemberTagChooseView
import com.zalrebex.project.bottomPanel.GroupMemberTagChooseViewController
import com.zalrebex.project.core.ZFramework.ZAnimationView
import com.zalrebex.project.core.gifs.CGRect
import com.zalrebex.project.core.gifs.GiphyResult
import com.zalrebex.project.core.managers.OrientationManager
import com.zalrebex.project.core.model.sms.Conversation
import com.zalrebex.project.managers.DrawableManager
import com.zalrebex.project.screens.gifs.GifLinearLayout
import com.zalrebex.project.screens.widget.AudioWaveView.AmplitudeView
import com.zalrebex.project.utils.ConversationBackgroundImageView
import com.zalrebex.project.utils.ProjectUtils
import com.zalrebex.project.utils.UIUtils
import com.zalrebex.project.voice.managers.VoiceManager

/**
 * Lint's ViewConstructor check is suppressed because the only constructor takes (Context, Boolean,
 * Boolean) rather than the framework's (Context, AttributeSet), so this view can only be created
 * from code, not inflated from XML. The class also implements the GIF strip's long-press callback
 * and the tag chooser's data-change callback, both handled near the end.
 */
@SuppressLint("ViewConstructor")
class ConversationScreen(context: Context, isLeftHanded: Boolean, isEditMode: Boolean) : RelativeLayout(context),
    GifLinearLayout.GifLinearLayoutDelegate, GroupMemberTagChooseViewControllerDelegate {
    /**
     * Backing field for emptyPersonalConvInfoContainer; null until that getter first runs, and
     * null again after clear().
     */
    private var _emptyPersonalConvInfoContainer: RelativeLayout? = null
    private var _emptyConvInfo: RelativeLayout? = null
    /**
     * Public backing field, so callers can test whether the label exists without creating it; the
     * infoNewMessage getter fills it on first read.
     */
    var mInfoNewMessage: TextView? = null
    var dateFooterView: TextView? = null

    /**
     * Both lateinit properties are assigned only in createRecyclerView, so reading them on an
     * instance built with isEditMode true throws UninitializedPropertyAccessException.
     */
    lateinit var linearLayoutManager: LinearLayoutManager
    lateinit var recyclerView: RecyclerView
    var contentLayout: LinearLayout? = null
    var conversationBackgroundLayout: RelativeLayout? = null
    private var backgroundImageView: ConversationBackgroundImageView? = null
    private var transparentLayer: View? = null

    private var _lottieAnimationView: ZAnimationView? = null
    var mScrollButton: ImageView? = null

    private var _gifsLinearLayout: GifLinearLayout? = null

    private var _searchLayout: LinearLayout? = null
    private var _searchByContactLayout: LinearLayout? = null
    private var searchByDateLayout: LinearLayout? = null

    private var _callBackProgressLayout: RelativeLayout? = null
    private var _callBackProgressBar: ProgressBar? = null

    private var mContactFilterListView: ListView? = null

    private var storedInfoTv: TextView? = null
    private var storedPersonalInfoTv: TextView? = null

    private var mVisualizerBackground: RelativeLayout? = null
    private var mVisualizerView: AmplitudeView? = null
    /**
     * Never assigned in this class. voiceViewFrame, the removed-from-group toggle, the tag chooser
     * layout and visualizerView all read its size, top edge or child views.
     */
    var bottomSheet: BottomSheet? = null

    var mKickBottomLayout: LinearLayout? = null

    /**
     * Copied from the constructor argument only outside edit mode; it decides which side the
     * scroll button and the lock animation are placed on.
     */
    private var isLeftHanded:Boolean = false

    private var mSearchMsgProgressLayout: FrameLayout? = null

    /**
     * lateinit; assigned only when searchMsgProgressLayout is first read.
     */
    private lateinit var serachMsgProgress: ProgressBar

    var delegate: ConversationScreenDelegate? = null

    var screenId: Int = -1

    /**
     * With isEditMode true nothing is built, no id is set and isLeftHanded keeps false, so every
     * getter that dereferences conversationBackgroundLayout with !! throws on such an instance.
     */
    init {
        if (!isEditMode) {
            this.id = R.id.main_layout
            this.isLeftHanded = isLeftHanded
            createScreenConversation()
        }
    }

    /**
     * The root column is a full-size vertical LinearLayout. Its first child is the conversation
     * area, and later rows (the GIF strip inserted at index 1 and the removed-from-group bar
     * appended at the end) go into the same column. clipChildren false lets children draw outside
     * their own bounds.
     */
    private fun createScreenConversation() {
        contentLayout = LinearLayout(context)
        contentLayout?.id = R.id.conversation_background
        contentLayout?.setBackgroundColor(ContextCompat.getColor(context, R.color.conversation_edit_text_input_background_color))
        contentLayout?.clipChildren = false
        contentLayout?.gravity = Gravity.TOP
        contentLayout?.orientation = LinearLayout.VERTICAL
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        contentLayout?.layoutParams = layoutParams

        // Adds the conversation area as contentLayout's first child, the slot that showGifLayout's
        // insert at index 1 is placed after.
        createConversationBackgroundLayout()

        this.addView(contentLayout)
    }

    /**
     * Children are added in z-order: wallpaper at the bottom, then dimming layer, message list,
     * date label and a 1px-high border aligned to the bottom edge. Overlays added lazily later
     * stack above all of these. Weight 1 lets this area take whatever height the vertical column
     * has left after fixed rows such as the 100dp GIF strip.
     */
    private fun createConversationBackgroundLayout() {
        conversationBackgroundLayout = RelativeLayout(context)
        conversationBackgroundLayout?.id = R.id.conv_background_layout
        val layoutParams = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        layoutParams.weight = 1f
        conversationBackgroundLayout?.layoutParams = layoutParams

        createBackgroundImageView()
        createTransparentLayer()
        createRecyclerView()

        createDateFooterView()

        val borderView  = View(context)
        borderView.setBackgroundColor(ContextCompat.getColor(context, R.color.black_transparency_4))

        val border: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ProjectUtils.dpToPx(1))
        border.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        borderView.layoutParams = border

        conversationBackgroundLayout?.addView(borderView)

        // contentLayout was assigned just before this method is called from
        // createScreenConversation, so the !! holds on that path.
        contentLayout!!.addView(conversationBackgroundLayout)
    }

    /**
     * stackFromEnd anchors messages to the bottom, so a short chat sits near the input rather than
     * at the top. The 16dp bottom padding with clipToPadding false leaves a gap under the last
     * message while rows can still scroll through the padded strip. A null item animator makes
     * inserts and updates snap into place without the default change animations.
     */
    private fun createRecyclerView() {
        val mRecyclerView = RecyclerView(context)
        mRecyclerView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        linearLayoutManager = LinearLayoutManager(mRecyclerView.context)
        linearLayoutManager.stackFromEnd = true
        mRecyclerView.layoutManager = linearLayoutManager
        mRecyclerView.clipToPadding = false
        mRecyclerView.setPadding(0, 0, 0, getDp(16))
        mRecyclerView.itemAnimator = null
        recyclerView = mRecyclerView
        conversationBackgroundLayout?.addView(mRecyclerView)
    }

    private fun createBackgroundImageView() {
        backgroundImageView = ConversationBackgroundImageView(context)
        backgroundImageView?.id = R.id.background_image
        backgroundImageView?.contentDescription = resources.getText(R.string.txt_background)

        val relativeParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        relativeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        backgroundImageView?.layoutParams = relativeParams

        conversationBackgroundLayout!!.addView(backgroundImageView)
    }

    /**
     * Covers the whole conversation area above the wallpaper but beneath the message list. It
     * starts hidden through hide() and is toggled only by showTransparentLayerOnBackground.
     */
    private fun createTransparentLayer() {
        transparentLayer = View(context)
        transparentLayer?.id = R.id.chat_background_alpha_layer
        transparentLayer?.setBackgroundColor(ContextCompat.getColor(context, R.color.search_unfocused_items_background_color))

        transparentLayer?.hide()

        val relativeParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        transparentLayer?.layoutParams = relativeParams

        conversationBackgroundLayout!!.addView(transparentLayer)
    }

    fun showTransparentLayerOnBackground(show: Boolean) {
        if (show) transparentLayer?.show() else transparentLayer?.hide()
    }

    /**
     * The label starts GONE and is centered horizontally 7dp below the top of the conversation
     * area. Its text and visibility are left to callers through the public dateFooterView field.
     */
    private fun createDateFooterView() {
        dateFooterView = TextView(context)
        dateFooterView?.id = R.id.group_text
        dateFooterView?.background = DrawableManager.timeLayoutDrawable
        dateFooterView?.isSingleLine = true
        dateFooterView?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        dateFooterView?.textSize = 12f
        dateFooterView?.gravity = Gravity.CENTER
        dateFooterView?.visibility = View.GONE
        dateFooterView?.typeface = Typeface.DEFAULT_BOLD

        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        layoutParams.topMargin = getDp(7)

        dateFooterView?.layoutParams = layoutParams

        conversationBackgroundLayout!!.addView(dateFooterView)
    }

    /**
     * Detaches each lazily built overlay from the parent it was added to and nulls its field, so
     * the matching getter builds a fresh one next time. The contact list, search popup and
     * callback progress overlay hang on this view; the GIF strip and removed-from-group bar hang
     * on contentLayout; the rest hang on the conversation area. The search-message progress layout
     * and the scroll button are not touched, so they survive a clear.
     */
    fun clear() {
        if (mContactFilterListView != null) {
            this.removeView(mContactFilterListView)
            mContactFilterListView = null
        }

        _searchLayout?.let {
            this.removeView(_searchLayout)
            _searchLayout = null
        }

        _emptyPersonalConvInfoContainer?.let {
            conversationBackgroundLayout?.removeView(_emptyPersonalConvInfoContainer)
            _emptyPersonalConvInfoContainer = null
        }

        mInfoNewMessage?.let {
            conversationBackgroundLayout?.removeView(mInfoNewMessage)
            mInfoNewMessage = null
        }


        _emptyConvInfo?.let {
            conversationBackgroundLayout?.removeView(_emptyConvInfo)
            _emptyConvInfo = null
        }

        mVisualizerBackground?.let {
            conversationBackgroundLayout?.removeView(mVisualizerBackground)
            mVisualizerBackground = null
        }

        mVisualizerView?.let {
            mVisualizerView = null
        }

        _gifsLinearLayout?.let {
            contentLayout?.removeView(_gifsLinearLayout)
            _gifsLinearLayout = null
        }

        // Existence is tested on the bar, but both fields are nulled because createProgressBar
        // always builds the bar and its layout as a pair.
        _callBackProgressBar?.let {
            this.removeView(_callBackProgressLayout)
            _callBackProgressBar = null
            _callBackProgressLayout = null
        }

        _lottieAnimationView?.let {
            conversationBackgroundLayout!!.removeView(_lottieAnimationView)
            _lottieAnimationView = null
        }

        mKickBottomLayout?.let {
            contentLayout?.removeView(mKickBottomLayout)
            mKickBottomLayout = null
        }
    }

    /**
     * The ScrollView is 220dp wide and centered. createStoredInfoTv fills it and attaches it to
     * _emptyConvInfo, so _emptyConvInfo must be assigned first, as it is above. Only after that is
     * the finished block added to the conversation area.
     */
    private fun createEmptyConvInfo() {
        _emptyConvInfo = RelativeLayout(context)
        val relativeParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        _emptyConvInfo?.layoutParams = relativeParams

        val scrollView = ScrollView(context)
        scrollView.isScrollbarFadingEnabled = false
        val scrollViewParams = RelativeLayout.LayoutParams(getDp(220), RelativeLayout.LayoutParams.WRAP_CONTENT)
        scrollViewParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        scrollViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        scrollView.layoutParams = scrollViewParams

        createStoredInfoTv(scrollView)
        conversationBackgroundLayout!!.addView(_emptyConvInfo)
    }

    /**
     * Places the empty_chat drawable above the text inside a bubble background. Below API 21
     * (LOLLIPOP) the gap between icon and text is 8dp with 3dp of extra bottom padding; from API
     * 21 on it is 10dp with no extra padding.
     */
    private fun createStoredInfoTv(mScrollView: ScrollView) {
        storedInfoTv = TextView(context)
        val drawableEmptyConv = R.drawable.empty_chat
        storedInfoTv?.setCompoundDrawablesWithIntrinsicBounds(0, drawableEmptyConv, 0, 0)
        storedInfoTv?.setBackgroundResource(R.drawable.empty_screen_info_bubble)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            storedInfoTv?.compoundDrawablePadding = getDp(10)
        } else {
            storedInfoTv?.compoundDrawablePadding = getDp(8)
            storedInfoTv?.setPadding(0, 0, 0, getDp(3))
        }
        // Whether the security_link string is empty chooses both the message and the click
        // behaviour. Empty gives stored_info_not_link and no listener; non-empty gives stored_info
        // and a tap that calls delegate.infoLinkClick().
        val secLink = resources.getString(R.string.security_link)
        storedInfoTv?.gravity = Gravity.CENTER_HORIZONTAL
        val text: String = if (secLink.isEmpty()) {
            resources.getString(R.string.stored_info_not_link)
        } else {
            resources.getString(R.string.stored_info)
        }

        storedInfoTv?.ellipsize = TextUtils.TruncateAt.END
        storedInfoTv?.text = text
        storedInfoTv?.setTextColor(ContextCompat.getColor(context, R.color.conversation_empty_screen_tv_color))
        storedInfoTv?.textSize = 15f
        val lp = RelativeLayout.LayoutParams(getDp(220), ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.addRule(RelativeLayout.CENTER_IN_PARENT)
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL)
        storedInfoTv?.layoutParams = lp
        if (secLink.isNotEmpty()) {
            // delegate is read with !! at tap time, so it must be non-null whenever the bubble can
            // be tapped.
            storedInfoTv?.setOnClickListener {
                delegate!!.infoLinkClick()
            }
        }
        mScrollView.addView(storedInfoTv)
        _emptyConvInfo!!.addView(mScrollView)
    }

    /**
     * Same structure as the regular empty-chat hint, but with the yourself_chat icon, the
     * personal_stored_info text sized in dp units, bottom-centered gravity and no click handler.
     * The block is added directly to the conversation area.
     */
    private fun createEmptyPerosnalConvInfoContainer(context: Context) {
        _emptyPersonalConvInfoContainer = RelativeLayout(context)
        _emptyPersonalConvInfoContainer?.id = R.id.empty_conv_info_container
        val lp = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        _emptyPersonalConvInfoContainer?.layoutParams = lp

        val scrollView = ScrollView(context)
        scrollView.isScrollbarFadingEnabled = false
        val scrollViewParams = RelativeLayout.LayoutParams(getDp(220), RelativeLayout.LayoutParams.WRAP_CONTENT)
        scrollViewParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        scrollViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        scrollView.layoutParams = scrollViewParams

        storedPersonalInfoTv = TextView(context)
        storedPersonalInfoTv?.id = R.id.stored_info_tv
        storedPersonalInfoTv?.compoundDrawablePadding = getDp(10)
        val lpl = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        storedPersonalInfoTv?.layoutParams = lpl

        storedPersonalInfoTv?.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.yourself_chat, 0, 0)
        storedPersonalInfoTv?.setBackgroundResource(R.drawable.empty_screen_info_bubble)
        storedPersonalInfoTv?.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        storedPersonalInfoTv?.text = resources.getString(R.string.personal_stored_info)
        storedPersonalInfoTv?.setTextColor(ContextCompat.getColor(context, R.color.conversation_empty_screen_tv_color))
        storedPersonalInfoTv?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        scrollView.addView(storedPersonalInfoTv)
        _emptyPersonalConvInfoContainer?.addView(scrollView)
        conversationBackgroundLayout!!.addView(_emptyPersonalConvInfoContainer)
    }

    /**
     * Public builder that overwrites both progress fields every time it runs. The
     * callBackProgressBar and callBackProgressLayout getters call it only when the field they
     * check is null, then add the result to this view. The overlay starts GONE with a translucent
     * gray background and holds a centered 200x7dp horizontal bar with range 0 to 100, starting at
     * 0.
     */
    fun createProgressBar(context: Context): RelativeLayout {
        _callBackProgressLayout = RelativeLayout(context)
        _callBackProgressLayout?.id = R.id.progress_layout
        _callBackProgressLayout?.setBackgroundColor(ContextCompat.getColor(context, R.color.color_gray_trans))
        _callBackProgressLayout?.visibility = View.GONE
        val lpPl = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        _callBackProgressLayout?.layoutParams = lpPl

        _callBackProgressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
        _callBackProgressBar?.id = R.id.progressBar1
        val lp = RelativeLayout.LayoutParams(getDp(200), getDp(7))
        lp.addRule(RelativeLayout.CENTER_VERTICAL)
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL)
        _callBackProgressBar?.layoutParams = lp
        _callBackProgressBar?.max = 100
        _callBackProgressBar?.progress = 0
        _callBackProgressLayout?.addView(_callBackProgressBar)
        return _callBackProgressLayout!!
    }

    /**
     * Reading either getter first builds and attaches the overlay. Reading the other one
     * afterwards returns the matching half of the same pair, because both fields were set
     * together.
     */
    val callBackProgressBar: ProgressBar
        get() {
            if (_callBackProgressBar == null) {
                this.addView(createProgressBar(context))
            }
            return _callBackProgressBar!!
        }

    val callBackProgressLayout: RelativeLayout
        get() {
            if (_callBackProgressLayout == null) {
                this.addView(createProgressBar(context))
            }
            return _callBackProgressLayout!!
        }

    /**
     * The list starts hidden, spans the full width, is 120dp tall and is pushed below the toolbar
     * by a top margin equal to the toolbar height. delegate.contactListViewCreated() fires before
     * the list is attached, because the contactFilterListView getter adds the returned view only
     * after this method returns.
     */
    private fun createContactFilterListView(context: Context): ListView {
        mContactFilterListView = ListView(context)
        mContactFilterListView?.id = R.id.contact_filter_list_view
        mContactFilterListView?.setBackgroundColor(ContextCompat.getColor(context, R.color.conversation_edit_text_input_background_color))
        mContactFilterListView?.dividerHeight = 0
        mContactFilterListView?.hide()
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ProjectUtils.dp2px(context.resources, 120f).toInt())
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        layoutParams.topMargin = UIUtils.getToolbarHeight(context)
        mContactFilterListView?.layoutParams = layoutParams
        delegate?.contactListViewCreated()
        return mContactFilterListView!!
    }

    /**
     * Checks the backing fields first, so hint views that were never built are not created merely
     * to be hidden.
     */
    fun hideNotStoredInfo() {
        if (_emptyPersonalConvInfoContainer != null) {
            emptyPersonalConvInfoContainer.visibility = View.GONE
        }
        if (_emptyConvInfo != null) {
            emptyConvInfo.visibility = View.GONE
        }
    }

    //Getters
    val searchMsgProgressLayout: FrameLayout
        get() {
            if (mSearchMsgProgressLayout == null) {
                createSearchMsgProgressLayout()
            }
            return mSearchMsgProgressLayout!!
        }

    private fun createSearchMsgProgressLayout() {
        mSearchMsgProgressLayout = FrameLayout(context)
        mSearchMsgProgressLayout?.setBackgroundResource(R.color.color_gray_trans)
        val lpFr = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        mSearchMsgProgressLayout?.layoutParams = lpFr
        mSearchMsgProgressLayout?.visibility = View.GONE
        createSearchMsgProgress()
        // mSearchMsgProgressLayout is already assigned at this point, so reading the getter
        // returns it without re-entering this method. The overlay covers the conversation area,
        // starts GONE and holds a spinner that FrameLayout gravity centers.
        conversationBackgroundLayout?.addView(searchMsgProgressLayout)
    }

    private fun createSearchMsgProgress() {
        serachMsgProgress = ProgressBar(context)
        val layoutParamsProgressb = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        layoutParamsProgressb.gravity = Gravity.CENTER
        serachMsgProgress.layoutParams = layoutParamsProgressb
        mSearchMsgProgressLayout?.addView(serachMsgProgress)
    }

    val emptyPersonalConvInfoContainer: RelativeLayout
        get() {
            if (_emptyPersonalConvInfoContainer == null) {
                createEmptyPerosnalConvInfoContainer(context)
            }
            return _emptyPersonalConvInfoContainer!!
        }

    val emptyConvInfo: RelativeLayout
        get() {
            if (_emptyConvInfo == null) {
                createEmptyConvInfo()
            }
            return _emptyConvInfo!!
        }

    /**
     * Built once, bottom-centered in the conversation area with margins from dimension resources
     * and the new_unread_messages text. After clear() removes it and nulls the field, the next
     * read builds a new one, so any text a caller changed is reset.
     */
    val infoNewMessage: TextView
        get() {
            if (mInfoNewMessage == null) {
                mInfoNewMessage = TextView(context)
                mInfoNewMessage?.id = R.id.info_new_message
                mInfoNewMessage?.text = context.resources.getString(R.string.new_unread_messages)
                mInfoNewMessage?.setBackgroundResource(R.drawable.unread_message_layout_background)
                mInfoNewMessage?.setTextColor(ContextCompat.getColor(context, R.color.color_white))
                mInfoNewMessage?.gravity = Gravity.CENTER
                mInfoNewMessage?.textSize = 14f
                val relativeParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
                relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
                relativeParams.rightMargin = context.resources.getDimension(R.dimen.conversation_scroll_button_start_end_padding).toInt()
                relativeParams.bottomMargin = context.resources.getDimension(R.dimen.conversation_new_info_bottom_margin).toInt()
                mInfoNewMessage?.layoutParams = relativeParams
                conversationBackgroundLayout!!.addView(mInfoNewMessage)
            }
            return mInfoNewMessage!!
        }

    /**
     * Sized from two dimension resources, bottom-centered in the conversation area and hidden on
     * creation; later reads return the cached instance until clear().
     */
    val visualizerBackground: RelativeLayout
        get() {
            if (mVisualizerBackground == null) {
                mVisualizerBackground = RelativeLayout(context)
                mVisualizerBackground?.setBackgroundResource(R.drawable.voice_bubble)
                mVisualizerBackground?.hide()
                val width = context.resources.getDimension(R.dimen.conversation_visualizer_background_width)
                val height = context.resources.getDimension(R.dimen.conversation_visualizer_background_height)
                val relativeParams = RelativeLayout.LayoutParams(width.toInt(), height.toInt())
                relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
                mVisualizerBackground?.layoutParams = relativeParams
                conversationBackgroundLayout!!.addView(mVisualizerBackground)
            }

            return mVisualizerBackground!!
        }

    /**
     * Not cached: each read goes through bottomSheet and its audioPlayerView, both asserted with
     * !!, so reading it before the bottom sheet and its player exist throws.
     */
    val visualizerView: AmplitudeView
        get() = bottomSheet!!.audioPlayerView!!.getVisualiserView()

    /**
     * The button gets no layout params of its own; onMeasure and onLayout size and place it by
     * hand from scrollButtonRect on every pass. Taps call delegate.scrollButtonClick(), which
     * requires a non-null delegate.
     */
    val scrollButton: ImageView
        get() {
            if (mScrollButton == null) {
                mScrollButton = ImageView(context)
                mScrollButton?.setBackgroundResource(R.drawable.scroll_btn)
                mScrollButton?.hide()
                mScrollButton?.setOnClickListener { delegate!!.scrollButtonClick() }
                conversationBackgroundLayout!!.addView(mScrollButton)
            }

            return mScrollButton!!
        }

    /**
     * Loads the lock animation and hides it. The view is 44dp wide and 4dp above the bottom,
     * pinned to the end edge normally or to the start edge when isLeftHanded, using the same
     * side-margin resource as the new-message label.
     */
    val lottieAnimationView: ZAnimationView
        get() {
            if (_lottieAnimationView == null) {
                _lottieAnimationView = ZAnimationView(this.context)
                _lottieAnimationView?.setAnimation(R.raw.lock)
                _lottieAnimationView?.hide()
                val stopRecordingBtnWidth = getDp(44)
                val layoutParamsLottieAnimationView: LayoutParams = LayoutParams(stopRecordingBtnWidth, LayoutParams.WRAP_CONTENT)
                layoutParamsLottieAnimationView.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                layoutParamsLottieAnimationView.bottomMargin = getDp(4)
                if (!isLeftHanded) {
                    layoutParamsLottieAnimationView.addRule(RelativeLayout.ALIGN_PARENT_END)
                    layoutParamsLottieAnimationView.marginEnd = resources.getDimension(R.dimen.conversation_scroll_button_start_end_padding).toInt()
                }
                else {
                    layoutParamsLottieAnimationView.addRule(RelativeLayout.ALIGN_PARENT_START)
                    layoutParamsLottieAnimationView.marginStart = resources.getDimension(R.dimen.conversation_scroll_button_start_end_padding).toInt()
                }
                _lottieAnimationView?.layoutParams = layoutParamsLottieAnimationView
                conversationBackgroundLayout!!.addView(_lottieAnimationView)
            }
            return _lottieAnimationView!!
        }

    /**
     * Detaches the strip but keeps the cached instance, so a later showGifLayout reattaches the
     * same object with its delegate still set.
     */
    fun removeGifLayout() {
        if (_gifsLinearLayout != null) {
            contentLayout?.removeView(gifsLinearLayout)
        }
    }

    /**
     * Creating the strip does not attach it; only showGifLayout puts it into the column. It is
     * 100dp tall, spans the width, and reports long presses back to this screen as its delegate.
     */
    val gifsLinearLayout: GifLinearLayout
        get() {
            if (_gifsLinearLayout == null) {
                _gifsLinearLayout = GifLinearLayout(context)
                _gifsLinearLayout?.delegate = this
                _gifsLinearLayout?.tag = 0
                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ProjectUtils.dpToPx(100))
                _gifsLinearLayout?.layoutParams = params
            }
            return _gifsLinearLayout!!
        }

    /**
     * Index 1 places the strip right after the conversation area, contentLayout's first child, and
     * before any later row such as the removed-from-group bar. The parent check stops a second
     * add, which would throw because a view can have only one parent.
     */
    fun showGifLayout() {
        if (gifsLinearLayout.parent == null) {
            contentLayout?.addView(gifsLinearLayout, 1)
        }
    }

    val searchLayout: LinearLayout
        get() {
            if (_searchLayout == null) {
                this.addView(createSearchPopup(context))
            }

            return _searchLayout!!
        }

    /**
     * Both getters build the whole popup when _searchLayout is null. Building the popup also fills
     * _searchByContactLayout, which is why this getter can return that field without its own null
     * check.
     */
    val searchByContactLayout: LinearLayout
        get() {
            if (_searchLayout == null) {
                this.addView(createSearchPopup(context))
            }

            return _searchByContactLayout!!
        }

    /**
     * The popup starts INVISIBLE rather than GONE, so it still takes part in layout while hidden.
     * It spans the width at the top of this view and stacks a contact row above a date row, each
     * 38sdp tall with the theme's selectable background. Taps call the delegate's matching search
     * method.
     */
    private fun createSearchPopup(context: Context): LinearLayout {
        _searchLayout = LinearLayout(context)
        _searchLayout?.id = R.id.search_by_layout
        _searchLayout?.orientation = LinearLayout.VERTICAL
        _searchLayout?.visibility = View.INVISIBLE
        val lpl = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        _searchLayout?.layoutParams = lpl
        _searchLayout?.setBackgroundColor(ContextCompat.getColor(context, R.color.conversation_edit_text_input_background_color))

        createSearchContact(context)
        createSearchDate(context)

        return _searchLayout!!
    }

    private fun createSearchContact(context: Context) {
        _searchByContactLayout = LinearLayout(context)
        _searchByContactLayout?.id = R.id.search_by_contact
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, resources.getDimension(R.dimen._38sdp).toInt())
        _searchByContactLayout?.layoutParams = layoutParams
        _searchByContactLayout?.gravity = Gravity.CENTER_VERTICAL
        _searchByContactLayout?.background = selectableItemBackground(context)
        _searchByContactLayout?.setOnClickListener { delegate!!.searchByContactClick() }

        val searchByContactIv = ImageView(context)
        var lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.leftMargin = resources.getDimension(R.dimen._15sdp).toInt()
        searchByContactIv.layoutParams = lp
        searchByContactIv.setImageResource(R.drawable.ic_action_contact)
        _searchByContactLayout?.addView(searchByContactIv)

        val searchByContacTv = TextView(context)
        lp = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        lp.leftMargin = resources.getDimension(R.dimen._13sdp).toInt()
        searchByContacTv.layoutParams = lp
        searchByContacTv.text = resources.getString(R.string.search_by_contact)
        searchByContacTv.setTextColor(ContextCompat.getColor(context, R.color.group_search_gray))
        searchByContacTv.textSize = 16f
        searchByContacTv.includeFontPadding = false
        _searchByContactLayout?.addView(searchByContacTv)

        _searchLayout?.addView(_searchByContactLayout)
    }

    private fun createSearchDate(context: Context) {
        searchByDateLayout = LinearLayout(context)
        searchByDateLayout?.id = R.id.search_by_date
        searchByDateLayout?.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, resources.getDimension(R.dimen._38sdp).toInt())
        searchByDateLayout?.background = selectableItemBackground(context)
        searchByDateLayout?.gravity = Gravity.CENTER_VERTICAL
        searchByDateLayout?.setOnClickListener { delegate!!.searchByDateClick() }

        val searchByDateIv = ImageView(context)
        searchByDateIv.setImageResource(R.drawable.ic_action_date)
        // Left padding is 15sdp and top padding comes from the _minus1sdp dimension; 16dp on the
        // right separates the icon from the label, and the bottom padding keeps its current value.
        searchByDateIv.setPadding(resources.getDimension(R.dimen._15sdp).toInt(), resources.getDimension(R.dimen._minus1sdp).toInt(), getDp(16), searchByDateIv.paddingBottom)
        searchByDateLayout?.addView(searchByDateIv)

        val searchByDateTv = TextView(context)
        searchByDateTv.text = resources.getString(R.string.search_by_date)
        searchByDateTv.setTextColor(ContextCompat.getColor(context, R.color.group_search_gray))
        searchByDateTv.textSize = 16f
        searchByDateTv.includeFontPadding = false
        searchByDateLayout?.addView(searchByDateTv)

        _searchLayout?.addView(searchByDateLayout)
    }

    /**
     * Resolves the theme attribute with reference resolution on. It returns null when the theme
     * lacks the attribute or it resolves to a plain value with no resource id, and that row is
     * then left without a background.
     */
    private fun selectableItemBackground(context: Context): Drawable? {
        val outValue = TypedValue()
        return if (context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true) && outValue.resourceId != 0) {
            ContextCompat.getDrawable(context, outValue.resourceId)
        } else {
            null
        }
    }

    /**
     * The bar is at least 55dp tall, centers its label, is shown on creation and is appended to
     * the end of contentLayout, after the conversation area and any GIF strip. A tap anywhere on
     * it calls delegate.kickBottomonClick().
     */
    private fun createKickBottomLayout() {
        mKickBottomLayout = LinearLayout(context)
        mKickBottomLayout?.minimumHeight = ProjectUtils.dpToPx(55)
        mKickBottomLayout?.setBackgroundColor(ContextCompat.getColor(context, R.color.background_color))
        val layoutParams = RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL)
        mKickBottomLayout?.layoutParams = layoutParams
        mKickBottomLayout?.gravity = Gravity.CENTER
        mKickBottomLayout?.show()
        mKickBottomLayout?.orientation = LinearLayout.HORIZONTAL

        val tv = TextView(context)
        tv.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        val layoutParamsText = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        tv.layoutParams = layoutParamsText
        tv.text = context.getString(R.string.deleted_from_group)

        mKickBottomLayout?.setOnClickListener {
            delegate!!.kickBottomonClick()
        }

        mKickBottomLayout?.addView(tv)
        contentLayout?.addView(mKickBottomLayout!!)
    }

    private val kickBottomLayout: LinearLayout
        get() {
            if (mKickBottomLayout == null) {
                createKickBottomLayout()
            }
            return mKickBottomLayout!!
        }

    /**
     * true builds the bar if needed, shows it and hides bottomSheet. false acts only if the bar
     * already exists: it hides the bar and shows bottomSheet again. A false before any true
     * therefore leaves bottomSheet untouched.
     */
    fun isVisibleKickBottomLayout(isVisible: Boolean) {
        if (isVisible) {
            kickBottomLayout.show()
            bottomSheet?.hide()
        } else if (mKickBottomLayout != null) {
            kickBottomLayout.hide()
            bottomSheet?.show()
        }
    }

    fun checkUserBackground(conversation: Conversation?, isUpdateChatBackground: Boolean) {
        backgroundImageView?.setBitmapByConversation(conversation, isUpdateChatBackground)
    }

    /**
     * Unlike clear(), removes only the contact filter list. The next contactFilterListView read
     * rebuilds it and fires delegate.contactListViewCreated() again.
     */
    fun destroyOldContactFilterListView() {
        mContactFilterListView?.let {
            this.removeView(it)
            mContactFilterListView = null
        }
    }

    val contactFilterListView: ListView
        get() {
            if (mContactFilterListView == null) {
                this.addView(createContactFilterListView(context))
            }
            return mContactFilterListView!!
        }

    /**
     * After RelativeLayout's own pass, the scroll button is placed at scrollButtonRect. If
     * bottomSheet's conversation has a controller in GroupMemberTagChooseViewController.map that
     * is not hidden, the controller is placed from bottomSheet's top edge downward by the height
     * of groupMemberTagChooseViewFrame, between this view's left and right. Then the VoiceManager
     * voice view lays itself out, using the frame stored in onMeasure.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)

        conversationBackgroundLayout?.let {
            val scrollButtonRect: Rect = scrollButtonRect
            mScrollButton?.layout(scrollButtonRect.left, scrollButtonRect.top, scrollButtonRect.right, scrollButtonRect.bottom)

            val groupMemberTagChooseViewController = bottomSheet?.conversation?.let { GroupMemberTagChooseViewController.map[it] }
            if (groupMemberTagChooseViewController != null && (!groupMemberTagChooseViewController.isHidden) && bottomSheet != null) {
                val groupMemberTagChooseViewController = bottomSheet?.conversation?.let { GroupMemberTagChooseViewController.map[it] }
                groupMemberTagChooseViewController?.let {
                    it.layout(left, bottomSheet?.top ?: 0, right, (bottomSheet?.top
                            ?: 0) + groupMemberTagChooseViewFrame.height.toInt())
                }
            }
        }

        VoiceManager.getVoiceView().layout()
    }

    /**
     * Measures the scroll button from scrollButtonRect's size and stores voiceViewFrame on the
     * VoiceManager voice view, so the following onLayout works with the frame from this measure
     * pass.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        conversationBackgroundLayout?.let {
            val scrollButtonRect: Rect = scrollButtonRect
            mScrollButton?.measure(scrollButtonRect.width(), scrollButtonRect.height())
        }

        VoiceManager.getVoiceView().frame = voiceViewFrame

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * The button sits 10dp from the left edge when isLeftHanded or the layout is RTL, otherwise
     * 10dp from the right. For example, at a width of 1080 with getDp(10)=30 and getDp(40)=120,
     * right is 1050 and left is 930. The bottom sits 30dp above the conversation area's bottom
     * when that area is taller than 60dp, else 1px above it; a 1500-high area with getDp(30)=90
     * gives bottom 1410.
     */
    private val scrollButtonRect: Rect
        get() {
            val scrollButtonWidth = getDp(40)
            val scrollButtonHeight = getDp(30)

            val rect = Rect()

            if (isLeftHanded || OrientationManager.isRtl() ) {
                rect.left = getDp(10)
                rect.right = rect.left + scrollButtonWidth
            } else  {
                rect.right = width - getDp(10)
                rect.left = rect.right - scrollButtonWidth
            }

            if (conversationBackgroundLayout?.height!! > getDp(60)) {
                rect.bottom = conversationBackgroundLayout?.height!! - scrollButtonHeight
            } else {
                rect.bottom = conversationBackgroundLayout?.height!! - getDp(1)
            }

            rect.top = rect.bottom - scrollButtonWidth

            return rect
        }

    /**
     * Frame for the voice view, with the width taken from bottomSheet. With the smiley panel
     * visible, height is 52dp and y is measuredHeight minus 52dp minus the panel height; a visible
     * reply view lowers height to 46dp and adds the reply height plus 6dp to y. Without the panel,
     * y is measuredHeight minus 52dp, or with a reply view the height becomes bottomSheet height
     * minus reply height minus 8dp and y sits that far above the bottom. Example: height 2000,
     * neither panel nor reply, getDp(52)=156 gives y 1844.
     */
    private val voiceViewFrame: CGRect
        get() {
            val rect: CGRect
            var x = getDp(52)
            if (bottomSheet?.chatSmilesView != null && bottomSheet?.chatSmilesView!!.visibility == View.VISIBLE) {
                var y: Int
                val mReplyView = bottomSheet?.mReplyView
                if (bottomSheet != null && mReplyView != null && mReplyView.visibility == View.VISIBLE) {
                    x = getDp(52) - getDp(6)
                    y = measuredHeight - x - (bottomSheet?.chatSmilesView?.measuredHeight ?: 0) + (bottomSheet?.mReplyView?.measuredHeight ?: 0) + getDp(6)
                } else {
                    y = measuredHeight - x - (bottomSheet?.chatSmilesView?.measuredHeight ?: 0)
                }
                rect = CGRect(0f, y.toFloat(), (bottomSheet?.measuredWidth ?: 0).toFloat(), x.toFloat())
            } else {
                var y: Int
                val mReplyView = bottomSheet?.mReplyView
                if (bottomSheet != null && mReplyView != null && mReplyView.visibility == View.VISIBLE) {
                    x = (bottomSheet?.measuredHeight ?: 0) - (bottomSheet?.mReplyView?.measuredHeight ?: 0) - getDp(8)
                    y = measuredHeight - x
                } else {
                    y = measuredHeight - getDp(52)
                }
                rect = CGRect(0f, y.toFloat(), (bottomSheet?.measuredWidth ?: 0).toFloat(), x.toFloat())
            }
            return rect
        }

    /**
     * Relays the strip's long press to the screen delegate; nothing happens when delegate is null.
     */
    override fun onGifLongPressFromGifLinearLayout(giphyResult: GiphyResult) {
        delegate?.onGifLongPressFromGifLinearLayout(giphyResult)
    }

    /**
     * Recomputes the frame for the current conversation's tag chooser controller and invalidates
     * bottomSheet so the new size gets drawn; with no conversation or controller only the
     * invalidate happens.
     */
    override fun groupMembersTagChooseViewDataSourceChanged() {
        val groupMemberTagChooseViewController = bottomSheet?.conversation?.let { GroupMemberTagChooseViewController.map[it] }
        groupMemberTagChooseViewController?.frame = groupMemberTagChooseViewFrame
        bottomSheet?.invalidate()
    }

    /**
     * Height is the row count times the cell height, capped at 214dp and at the conversation
     * area's height. With a 48px cell, 5 rows give 240, under min(642, 1500), so 240; 20 rows give
     * 960 and are cut to 642. No controller, no conversation or an unmeasured area gives 0. Width
     * follows the conversation area, and origin.y is set to the same value as the height.
     */
    val groupMemberTagChooseViewFrame: CGRect
        get() {
            val rect = CGRect.RectZero
            val groupMembersTagDataSourceCount: Int = (bottomSheet?.conversation?.let { GroupMemberTagChooseViewController.map[it] }?.groupMembersTagDataSourceCount() ?: 0) * GroupMemberTagChooseView.groupMemberTagChooseViewCellHeight
            val maxHeight: Int = getDp(214)
            val y: Int = groupMembersTagDataSourceCount.coerceAtMost(maxHeight.coerceAtMost(conversationBackgroundLayout?.height ?: 0))
            rect.size.height = y.toFloat()
            rect.size.width = (conversationBackgroundLayout?.width ?: 0).toFloat()
            rect.origin.x = 0f
            rect.origin.y = y.toFloat()
            return rect
        }

    override fun didPickMemberForTag(text: Editable) {}

    enum class BgType {
        NO_BG,
        DEF_BG,
        CUSTOM_BG
    }

    /**
     * Callbacks this screen raises. The click listeners built here read the delegate with !! when
     * tapped, while contactListViewCreated and the GIF long-press relay use ?. and are skipped
     * when no delegate is set.
     */
    interface ConversationScreenDelegate {
        fun scrollButtonClick()
        fun stopButtonClick()
        fun searchByContactClick()
        fun searchByDateClick()
        fun contactListViewCreated()
        fun setSwipingEnabled(enabled: Boolean)
        fun onGifLongPressFromGifLinearLayout(giphyResult: GiphyResult?)
        fun infoLinkClick()
        fun kickBottomonClick()
    }
}
