/*
 * Builds a full-screen panel, entirely in code, that lists the members of a conference call. It
 * has a top bar with a back button, a title and subtitle, and an expanding search field; a
 * vertically scrolling RecyclerView; a floating add button; and a bottom bar with unmute-all and
 * mute-all labels. Every tap and search edit is forwarded to the IConferenceCallService held
 * weakly in delegate, and is dropped when that reference is unset or cleared. The pixel sizes are
 * resolved first in init because every child's height and margins derive from them. Setting
 * isHostChanged later switches the panel between members mode and host-selection mode.
 */
package com.zalrebex.project.screens.groupcall

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.ConferenceManager
import com.zalrebex.project.core.model.sms.MemberRole
import com.zalrebex.project.getDp
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.lang.ref.WeakReference

/**
 * The view has only a Context constructor, so it is meant to be built in code rather than inflated
 * from XML.
 */
@SuppressLint("ViewConstructor")
class MembersViewInConferenceCall(context: Context) : FrameLayout(context) {

    /**
     * Each listener reads this through get() at event time, so a null or collected service
     * silently swallows the event; changeItemsVisiable also queries it, so it should be assigned
     * before isHostChanged is set.
     */
    var delegate: WeakReference<IConferenceCallService>? = null

    private lateinit var topLayout: FrameLayout
    private lateinit var backButton: ImageView
    private lateinit var searchView: SearchView
    private lateinit var titleLayout: FrameLayout
    private lateinit var tvTitle: TextView
    /**
     * Exposed so callers can change the subtitle text; it is hidden whenever host-selection mode
     * is on.
     */
    lateinit var tvSubTitle: TextView
    private lateinit var topDivider: View
    private lateinit var bottomDivider: View
    /**
     * Exposed without an adapter; callers must attach one, while the vertical LinearLayoutManager
     * is already set in createRecyclerView.
     */
    lateinit var membersRecycler: RecyclerView
    private lateinit var addButton: FloatingActionButton
    private lateinit var bottomLayout: FrameLayout
    private lateinit var tvUnmuteAll: TextView
    private lateinit var tvMuteAll: TextView

    /**
     * Text sizes in sp, applied with COMPLEX_UNIT_SP in createTvTitle and createTvSubTitle.
     */
    private var titleSize = 17f
    private var subTitleSize = 13f

    /**
     * Both stay 0 until init resolves them, so every create method must run after that point or
     * its sizes and margins collapse to zero.
     */
    private var actionBarHeight = 0
    private var actionButtonMargin = 0

    init {
        // Use the theme's action bar height, falling back to 56dp
        val tv = TypedValue()
        // resolveAttribute with resolveRefs true yields a dimension, which
        // complexToDimensionPixelSize turns into pixels; for example, 56dp at density 3.0 gives
        // 168px.
        actionBarHeight = if (context.theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            TypedValue.complexToDimensionPixelSize(tv.data, resources.displayMetrics)
        } else {
            getDp(56)
        }
        // Truncated to whole pixels; it is shared by the add button's margins and the side margins
        // of both mute labels.
        actionButtonMargin = context.resources.getDimension(R.dimen.padding).toInt()
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        // FrameLayout draws children in the order they are added, so the add button lands above
        // the list; searchView, titleLayout and tvTitle exist only once createTopLayout has run.
        createTopLayout()
        createTopDivider()
        createRecyclerView()
        createAddButton()
        createBottomLayout()
        createBottomDivider()
    }

    /**
     * The initializer writes the backing field directly, so changeItemsVisiable does not run
     * during construction, and the add button and bottom bar stay visible until this is first
     * assigned; true means host-selection mode.
     */
    var isHostChanged: Boolean = false
        set(value) {
            field = value
            changeItemsVisiable(value)
        }

    @SuppressLint("RestrictedApi")
    private fun changeItemsVisiable(state: Boolean) {
        val addButtonVisibility: Int
        val bottomVisibility: Int
        if (state) {
            addButtonVisibility = View.GONE
            bottomVisibility = View.GONE
        } else {
            // The add button stays GONE unless this user initiated the conference and the delegate
            // returns a non-null member status; a missing delegate also yields GONE.
            addButtonVisibility = if (ConferenceManager.isInitiateByMy) {
                if (delegate?.get()?.getMyChatMemberStatusInGroup() != null) {
                    if (delegate?.get()?.getMyChatMemberStatusInGroup() == MemberRole.MEMBER && delegate?.get()?.getMyChatMemberStatusInGroup() == MemberRole.DELETED) {
                        View.GONE
                    } else {
                        View.VISIBLE
                    }
                } else {
                    View.GONE
                }
            } else {
                View.GONE
            }
            bottomVisibility = if (ConferenceManager.isInitiateByMy) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
        addButton.visibility = addButtonVisibility
        bottomLayout.visibility = bottomVisibility
        bottomDivider.visibility = bottomVisibility
        tvSubTitle.visibility = if (state) View.GONE else View.VISIBLE
        changeTitleParams(state)
    }

    /**
     * In host mode, the title fills the whole bar, centred vertically, because the subtitle is
     * gone. In members mode, it takes the top half with bottom gravity, so it sits just above the
     * subtitle; with a 168px bar that is an 84px-tall title over an 84px subtitle.
     */
    private fun changeTitleParams(state: Boolean) {
        if (state) {
            val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
            tvTitle.layoutParams = lp
            tvTitle.gravity = Gravity.CENTER_VERTICAL
            tvTitle.text = context.getString(R.string.select_new_host)
        } else {
            val lp = LayoutParams(LayoutParams.WRAP_CONTENT, actionBarHeight / 2)
            tvTitle.layoutParams = lp
            tvTitle.gravity = Gravity.BOTTOM
            tvTitle.text = context.getString(R.string.title_members)
        }
    }

    private fun createAddButton() {
        addButton = FloatingActionButton(context)
        val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        lp.gravity = Gravity.BOTTOM or Gravity.END
        lp.rightMargin = actionButtonMargin
        // Raising the button by the bottom bar's height keeps it above that bar; with a 168px bar
        // and a 48px margin, it sits 216px from the bottom edge.
        lp.bottomMargin = actionBarHeight + actionButtonMargin
        addButton.layoutParams = lp
        addButton.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.app_main_blue_color))
        addButton.setImageResource(R.drawable.ic_add_contact)
        addButton.size = FloatingActionButton.SIZE_NORMAL
        addButton.setOnClickListener {
            delegate?.get()?.addButtonClickInMembersView()
        }
        this.addView(addButton)
    }

    private fun createBackButton() {
        backButton = ImageView(context)
        val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        lp.gravity = Gravity.CENTER_VERTICAL
        lp.leftMargin = getDp(18)
        backButton.layoutParams = lp
        backButton.setImageResource(R.drawable.ic_arrow_back_blue)

        // While the search field is expanded, a back tap goes to the SearchView via isIconified =
        // true instead of the delegate; membersViewBackButtonClick is reached only once search is
        // iconified.
        backButton.setOnClickListener {
            if (!searchView.isIconified) {
                searchView.isIconified = true
            } else {
                delegate?.get()?.membersViewBackButtonClick()
            }
        }

        topLayout.addView(backButton)
    }

    private fun createBottomDivider() {
        bottomDivider = View(context)
        val lp = LayoutParams(LayoutParams.MATCH_PARENT, getDp(1))
        lp.gravity = Gravity.BOTTOM or Gravity.END
        // The margin equals the bottom bar's height, so this 1dp line lies along that bar's top
        // edge.
        lp.bottomMargin = actionBarHeight
        bottomDivider.layoutParams = lp
        bottomDivider.setBackgroundResource(R.color.divider_color)
        this.addView(bottomDivider)
    }

    private fun createBottomLayout() {
        bottomLayout = FrameLayout(context)
        // The bar is as tall as the top bar and pinned to the bottom, with unmute-all at the start
        // and mute-all at the end.
        val lp = LayoutParams(LayoutParams.MATCH_PARENT, actionBarHeight)
        lp.gravity = Gravity.BOTTOM
        bottomLayout.layoutParams = lp
        bottomLayout.setBackgroundResource(R.color.app_gray_6)
        createTvAnMuteAll()
        createTvMuteAll()
        this.addView(bottomLayout)
    }

    private fun createRecyclerView() {
        membersRecycler = RecyclerView(context)
        val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // The margins reserve the top bar plus its 1dp divider above and the bottom bar's height
        // below, so no rows are drawn under either bar.
        lp.topMargin = actionBarHeight + getDp(1)
        lp.bottomMargin = actionBarHeight
        membersRecycler.layoutParams = lp
        val layoutManager = LinearLayoutManager(context)
        membersRecycler.layoutManager = layoutManager
        this.addView(membersRecycler)
    }

    private fun createSearchView() {
        searchView = SearchView(context)
        val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        // This is the same 60dp offset used by titleLayout, so both start past the back button.
        lp.leftMargin = getDp(24) + getDp(18) + getDp(18)
        lp.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        searchView.layoutParams = lp
        searchView.queryHint = context.getString(R.string.search)
        // Without this, an expanded SearchView is capped at its default maximum width instead of
        // stretching across the bar.
        searchView.maxWidth = Integer.MAX_VALUE

        // These lookups use appcompat's internal ids, and the casts throw if its layout differs.
        // Zeroing the frame's side margins, then giving the text field that same LayoutParams
        // object, lets the query text start flush.
        val searchEditFrame = searchView.findViewById<View>(R.id.search_edit_frame) as LinearLayout
        val searchEditFrameParams = searchEditFrame.layoutParams as LinearLayout.LayoutParams
        searchEditFrameParams.setMargins(0, searchEditFrameParams.topMargin, 0, searchEditFrameParams.bottomMargin)
        val searchText = searchView.findViewById<View>(R.id.search_src_text) as SearchView.SearchAutoComplete
        searchText.layoutParams = searchEditFrameParams
        searchText.setPadding(0, searchText.paddingTop, 0, searchText.paddingBottom)
        searchText.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        searchText.setHintTextColor(ContextCompat.getColor(context, R.color.app_gray_4))
        val searchPlate = searchView.findViewById<View>(R.id.search_plate)
        // Clearing the plate background removes the default underline under the query field.
        searchPlate.background = null

        val searchImage = searchView.findViewById<View>(R.id.search_button) as ImageView
        searchImage.setImageResource(R.drawable.ic_search)

        searchView.setOnCloseListener(object : SearchView.OnCloseListener {
            // Returning false lets SearchView still perform its own collapse after the title is
            // shown again.
            override fun onClose(): Boolean {
                titleLayout.visibility = View.VISIBLE
                return false
            }
        })

        searchView.setOnSearchClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                // The title is hidden while search is expanded, so the field can use the bar's
                // width.
                titleLayout.visibility = View.GONE
            }
        })

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Every change is forwarded, including the empty string produced when the query is
                // cleared; submit returns false, so the default handling still applies.
                delegate?.get()?.searchTextChangeInMembersView(newText)
                return false
            }
        })
        topLayout.addView(searchView)
    }

    private fun createTitleLayout() {
        titleLayout = FrameLayout(context)
        val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
        lp.leftMargin = getDp(24) + getDp(18) + getDp(18)
        titleLayout.layoutParams = lp
        createTvTitle()
        createTvSubTitle()
        topLayout.addView(titleLayout)
    }

    private fun createTopDivider() {
        topDivider = View(context)
        val lp = LayoutParams(LayoutParams.MATCH_PARENT, getDp(1))
        // The divider sits directly under the top bar, which is why the recycler's top margin adds
        // 1dp.
        lp.topMargin = actionBarHeight
        topDivider.layoutParams = lp
        topDivider.setBackgroundResource(R.color.divider_color)
        this.addView(topDivider)
    }

    private fun createTopLayout() {
        topLayout = FrameLayout(context)
        // With no gravity set, the bar sits at the top. The search view is added last, so it draws
        // above the title layout it overlaps.
        val lp = LayoutParams(LayoutParams.MATCH_PARENT, actionBarHeight)
        topLayout.layoutParams = lp
        createBackButton()
        createTitleLayout()
        createSearchView()
        this.addView(topLayout)
    }

    private fun createTvAnMuteAll() {
        tvUnmuteAll = TextView(context)
        val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        lp.gravity = Gravity.CENTER_VERTICAL
        // The unmute label sits at the start edge; setTextSize(14f) without a unit is interpreted
        // as sp.
        lp.rightMargin = actionButtonMargin
        lp.leftMargin = actionButtonMargin
        tvUnmuteAll.layoutParams = lp
        tvUnmuteAll.setTextColor(ContextCompat.getColor(context, R.color.tab_icon_active_color))
        tvUnmuteAll.setTextSize(14f)
        tvUnmuteAll.text = context.getString(R.string.unmute_all)
        tvUnmuteAll.setOnClickListener {
            delegate?.get()?.unMuteAllButtonClickInMembersView()
        }
        bottomLayout.addView(tvUnmuteAll)
    }

    private fun createTvMuteAll() {
        tvMuteAll = TextView(context)
        val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        // END gravity puts mute-all at the opposite side from unmute-all.
        lp.gravity = Gravity.CENTER_VERTICAL or Gravity.END
        lp.rightMargin = actionButtonMargin
        lp.leftMargin = actionButtonMargin
        tvMuteAll.layoutParams = lp
        tvMuteAll.setTextColor(ContextCompat.getColor(context, R.color.tab_icon_active_color))
        tvMuteAll.setTextSize(14f)
        tvMuteAll.text = context.getString(R.string.mute_all)
        tvMuteAll.setOnClickListener {
            delegate?.get()?.muteAllButtonClickInMembersView()
        }
        bottomLayout.addView(tvMuteAll)
    }

    private fun createTvSubTitle() {
        tvSubTitle = TextView(context)
        // Height and top margin are both half the bar, so the subtitle fills the lower half; for
        // an odd 147px bar each half is 73px, leaving 1px unused.
        val lp = LayoutParams(LayoutParams.WRAP_CONTENT, actionBarHeight / 2)
        lp.topMargin = actionBarHeight / 2
        tvSubTitle.layoutParams = lp
        tvSubTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, subTitleSize)
        tvSubTitle.setTextColor(ContextCompat.getColor(context, R.color.app_gray_3))
        tvSubTitle.text = "2 / 4"
        titleLayout.addView(tvSubTitle)
    }

    private fun createTvTitle() {
        tvTitle = TextView(context)
        // These defaults match the members-mode branch of changeTitleParams, which replaces these
        // params whenever isHostChanged is set.
        val lp = LayoutParams(LayoutParams.WRAP_CONTENT, actionBarHeight / 2)
        tvTitle.layoutParams = lp
        tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize)
        tvTitle.gravity = Gravity.BOTTOM
        tvTitle.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        tvTitle.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        tvTitle.text = context.getString(R.string.title_members)
        titleLayout.addView(tvTitle)
    }
}
