/*
 * Builds, entirely in code, a full-screen contact picker shown during a group call. It has a top
 * bar with back, title, search and confirm controls, a thin divider, and a body that stacks a
 * horizontal list, a second divider, a not-found row and the main contact list. A progress overlay
 * sits on top of the body. Clicks and search text are forwarded to an IConferenceCallService held
 * through a weak reference. The public view fields let the owner fill the lists and toggle
 * visibility after construction.
 */
package com.zalrebex.project.screens.groupcall

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.SearchView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.items.ContactTabAdapterItem
import com.zalrebex.project.screens.contacts.ScreenTabContacts

import java.lang.ref.WeakReference

/**
 * Each child is created once in init. The view fields are lateinit and must not be read before the
 * constructor returns.
 */
class ContactScreenInCall(context: Context) : FrameLayout(context) {
    lateinit var recyclersViewLayout: RelativeLayout
    lateinit var contactsRecyclerView: RecyclerView
    lateinit var horizontalRecyclerView: RecyclerView
    lateinit var progressLayout: FrameLayout
    lateinit var searchView: SearchView
    /**
     * Held weakly so this view does not keep the service alive. Every forwarded event silently
     * does nothing while this is null or already cleared.
     */
    var delegate: WeakReference<IConferenceCallService>? = null
    lateinit var tvSubTitle: TextView
    lateinit var horizontalRecyclerDivider: View
    lateinit var notFoundContactItem: ContactTabAdapterItem
    lateinit var tvTitle: TextView

    private lateinit var progressBar: ProgressBar
    private lateinit var backButton: ImageView
    private lateinit var titleLayout: FrameLayout
    private lateinit var topLayout: FrameLayout
    private lateinit var topDivider: View
    private lateinit var confirmButton: ImageView

    private val titleSize: Float = 17f
    private val subTitleSize: Float = 13f
    /**
     * Set first in init, because every create method sizes or offsets its views from it.
     */
    private var actionBarHeight: Int = 0

    init {
        val typedValue = TypedValue()

        // Uses the theme's action bar height when the attribute resolves, and falls back to 56dp
        // otherwise.
        actionBarHeight = if (context.theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            TypedValue.complexToDimensionPixelSize(typedValue.data, resources.displayMetrics)
        } else {
            getDp(56)
        }

        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // Order matters: the top layout must exist before its children are added. Views added
        // later to this FrameLayout draw above earlier ones, so the progress layout, added last,
        // covers the lists when shown.
        createTopLayout()
        createTopDivider()
        // Added to the top layout after the search view, so the confirm button draws above the
        // expanded search field at the end edge.
        createConfirmButton()
        createRecyclersViewLayout()
        createProgressLayout()
    }
    private fun createBackButton() {
        backButton = ImageView(context)
        val backButtonLayoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        backButtonLayoutParams.gravity = Gravity.CENTER_VERTICAL
        backButtonLayoutParams.leftMargin = getDp(18)
        backButton.layoutParams = backButtonLayoutParams
        backButton.setImageResource(R.drawable.ic_arrow_back_blue)
        // Back is consumed by the search first: if the search field is expanded, it only
        // collapses. The delegate is told only when the search is already iconified.
        backButton.setOnClickListener() {
            if (!searchView.isIconified) {
                searchView.isIconified = true
            } else {
                delegate?.get()?.backButtonClickInContactScreen()
            }
        }
        topLayout.addView(backButton)
    }

    private fun createConfirmButton() {
        confirmButton = ImageView(context)
        confirmButton.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            rightMargin = getDp(18)
            gravity = Gravity.CENTER_VERTICAL or Gravity.END
        }
        confirmButton.setImageResource(R.drawable.ic_confirm_blue)
        confirmButton.setOnClickListener {
            delegate?.get()?.confirmButtonClickInContactScreen()
        }
        topLayout.addView(confirmButton)
    }

    private fun createHorizontalRecyclerDivider() {
        horizontalRecyclerDivider = View(context)
        horizontalRecyclerDivider.id = R.id.horizontal_recycler_divider
        // A 1-pixel line anchored below the horizontal list by id, so that list's id must be set
        // before layout.
        horizontalRecyclerDivider.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1).apply {
            addRule(RelativeLayout.BELOW, R.id.horizontal_recycler_view)
        }
        horizontalRecyclerDivider.setBackgroundResource(R.color.divider_color)
        // Starts hidden together with the horizontal list, leaving the owner to reveal both when
        // there is something to show.
        horizontalRecyclerDivider.visibility = View.GONE
        recyclersViewLayout.addView(horizontalRecyclerDivider)
    }
    private fun createHorizontalRecyclerView() {
        horizontalRecyclerView = RecyclerView(context)
        horizontalRecyclerView.id = R.id.horizontal_recycler_view
        // Fixed at 88dp high and scrolling sideways. It starts GONE until the owner makes it
        // visible.
        horizontalRecyclerView.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDp(88))
        horizontalRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        horizontalRecyclerView.visibility = View.GONE
        recyclersViewLayout.addView(horizontalRecyclerView)
    }

    private fun createNotFoundContactItem() {
        notFoundContactItem = ContactTabAdapterItem(context, ScreenTabContacts.ForWhichScreen.GROUP_CALL)
        notFoundContactItem.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            // Anchored below the divider, the same position as the contact list. The list is added
            // later, so it draws above this row where they overlap.
            addRule(RelativeLayout.BELOW, R.id.horizontal_recycler_divider)
        }
        // The row is configured only if the default avatar drawable loads. Otherwise it keeps
        // whatever state its constructor set.
        ContextCompat.getDrawable(context, R.drawable.ic_default_contact_avatar)?.let {
            notFoundContactItem.configureItem("\ufffd", it, true)
        }
        notFoundContactItem.visibility = View.GONE
        notFoundContactItem.setOnClickListener() {
            delegate?.get()?.notFondItemClickInContactScreen()
        }
        recyclersViewLayout.addView(notFoundContactItem)
    }

    private fun createProgressBar() {
        progressBar = ProgressBar(context)
        progressBar.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        }
        progressLayout.addView(progressBar)
    }

    private fun createProgressLayout() {
        progressLayout = FrameLayout(context)
        progressLayout.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            // Offsets the overlay by the bar height plus the 1dp divider, for example 56dp + 1dp =
            // 57dp, so the top bar stays visible and usable.
            topMargin = actionBarHeight + getDp(1)
        }
        progressLayout.setBackgroundResource(R.color.recent_progress_layout_color)
        // Hidden by default. The owner shows it while loading, and it then covers the whole list
        // area.
        progressLayout.visibility = View.GONE
        createProgressBar()
        addView(progressLayout)
    }
    private fun createRecyclerView() {
        contactsRecyclerView = RecyclerView(context)
        contactsRecyclerView.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            // Fills the rest of the body below the divider. When the divider and horizontal list
            // are GONE, it rises to the top of the body.
            addRule(RelativeLayout.BELOW, R.id.horizontal_recycler_divider)
        }
        contactsRecyclerView.layoutManager = LinearLayoutManager(context)
        recyclersViewLayout.addView(contactsRecyclerView)
    }

    private fun createRecyclersViewLayout() {
        recyclersViewLayout = RelativeLayout(context)
        recyclersViewLayout.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            // Same 57dp-style offset as the progress layout, so the body starts just under the top
            // divider.
            topMargin = actionBarHeight + getDp(1)
        }
        createHorizontalRecyclerView()
        createHorizontalRecyclerDivider()
        createNotFoundContactItem()
        createRecyclerView()
        addView(recyclersViewLayout)
    }

    private fun createSearchView() {
        searchView = SearchView(context)
        searchView.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            // 24 + 18 + 18 = 60dp clears the back button, matching the title's left margin so the
            // search sits where the title was. The 24 + 18 = 42dp right margin keeps it off the
            // confirm button.
            leftMargin = getDp(24) + getDp(18) + getDp(18)
            rightMargin = getDp(24) + getDp(18)
            gravity = Gravity.CENTER_VERTICAL or Gravity.END
        }
        searchView.queryHint = context.getString(R.string.search)
        // Removes the default width cap so the expanded field can stretch across the space between
        // the margins.
        searchView.maxWidth = Int.MAX_VALUE
        val search_mag_icon = searchView.findViewById<LinearLayout>(R.id.search_edit_frame)
        val query_text = searchView.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)
        val params = search_mag_icon.layoutParams as LinearLayout.LayoutParams
        // Clears the horizontal margins and padding of the edit area and query text, keeping the
        // vertical ones, so typed text starts flush with the field's left edge.
        params.setMargins(0, params.topMargin, 0, params.bottomMargin)
        query_text.layoutParams = params
        query_text.setPadding(0, query_text.paddingTop, 0, query_text.paddingBottom)
        val searchBackground = searchView.findViewById<View>(R.id.search_plate)
        // Drops the default underline plate behind the query text.
        searchBackground.background = null

        val searchButton = searchView.findViewById<ImageView>(R.id.search_button)
        searchButton.setImageResource(R.drawable.ic_search)

        query_text.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        query_text.setHintTextColor(ContextCompat.getColor(context, R.color.app_gray_4))

        // When the search closes, the title comes back and the delegate receives an empty query,
        // so any filtered list can reset. Returning false lets SearchView carry on with its own
        // collapse.
        searchView.setOnCloseListener(object : SearchView.OnCloseListener {
            override fun onClose(): Boolean {
                titleLayout.visibility = View.VISIBLE
                delegate?.get()?.searchViewTextChangeInContactScreen("")
                return false
            }
        })
        // Hides the title while the field is expanded, since both occupy the same 60dp-offset
        // slot.
        searchView.setOnSearchClickListener {
            titleLayout.visibility = View.GONE
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            // Forwards every keystroke, not only submits. Returning false leaves the default
            // handling in place.
            override fun onQueryTextChange(newText: String): Boolean {
                delegate?.get()?.searchViewTextChangeInContactScreen(newText)
                return false
            }
        })
        topLayout.addView(searchView)
    }
    private fun createTitleLayout() {
        titleLayout = FrameLayout(context)
        titleLayout.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
            // Shares the 60dp left offset with the search view.
            leftMargin = getDp(24) + getDp(18) + getDp(18)
        }
        createTvTitle()
        createTvSubTitle()
        topLayout.addView(titleLayout)
    }
    private fun createTopDivider() {
        topDivider = View(context)
        topDivider.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getDp(1)).apply {
            // Placed directly under the top layout; its 1dp height is why the body margins add
            // getDp(1).
            topMargin = actionBarHeight
        }
        topDivider.setBackgroundResource(R.color.divider_color)
        addView(topDivider)
    }
    private fun createTopLayout() {
        topLayout = FrameLayout(context)
        // Exactly one bar high, so the title and subtitle can each take half of it.
        topLayout.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, actionBarHeight)

        createBackButton()
        createTitleLayout()
        createSearchView()

        addView(topLayout)
    }

    private fun createTvSubTitle() {
        tvSubTitle = TextView(context)
        tvSubTitle.layoutParams =
            LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, actionBarHeight / 2).apply {
                topMargin = actionBarHeight / 2
            }
        tvSubTitle.textSize = subTitleSize
        tvSubTitle.setTextColor(ContextCompat.getColor(context, R.color.app_gray_3))
        titleLayout.addView(tvSubTitle)
    }

    private fun createTvTitle() {
        tvTitle = TextView(context)
        tvTitle.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, actionBarHeight / 2)
        tvTitle.textSize = titleSize
        // Bottom gravity in the upper half keeps the title snug against the subtitle below it.
        tvTitle.gravity = Gravity.BOTTOM
        tvTitle.setTextColor(ContextCompat.getColor(context, R.color.color_black))
        tvTitle.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        tvTitle.text = context.getString(R.string.add_members_text)
        titleLayout.addView(tvTitle)
    }
}
