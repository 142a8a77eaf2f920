/*
 * A base fragment that builds its own view tree in code: a full-screen RelativeLayout holding an
 * AppBarLayout, which holds a Toolbar installed as the activity's support action bar. Subclasses
 * can turn on a collapsible search action with isSearchEnabled and get the query text through
 * onSearchTextChanged. They can also turn on a swipe-right-to-close gesture with
 * isBackScrollEnabled, which drags mainView and calls back() when released far enough.
 * onCreateView must run first, because mainView, appBar and toolBar are lateinit and are created
 * there; the options menu then builds the search view. The touch fields xStart, yStart and
 * scrollStart are shared between the move handling and followUp.
 */
package com.zalrebex.project.screens

import android.app.SearchManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.animation.Animator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.zalrebex.project.R
import com.zalrebex.project.getDp
import com.zalrebex.project.screens.phone.ScreenVideoCall
import com.zalrebex.project.screens.sms.ConversationView
import com.google.android.material.appbar.AppBarLayout

open class FragmentWithToolBar : BaseScreen() {

    /**
     * Reads appBar, so it may only be set after onCreateView has run createAppBarLayout; setting
     * it earlier throws because appBar is still uninitialized.
     */
    var toolBatMargin: ToolBarMargin = ToolBarMargin.NONE
        set(value) {
            // Fresh params replace any previous ones, so switching back to NONE removes the top
            // margin instead of keeping it.
            val lp = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            )

            if (value == FragmentWithToolBar.ToolBarMargin.STATUS_BAR_BOTTOM && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val statusBarHeight = STATUS_BAR_HEIGHT
                lp.setMargins(0, statusBarHeight, 0, 0)
            } else {
                lp.setMargins(0, 0, 0, 0)
            }
            appBar.layoutParams = lp
            field = value
        }

    /**
     * Computed once, on first use, from the platform's status_bar_height dimension; gives 0 when
     * the platform has no such resource. First use must happen while the fragment is attached,
     * since it reads resources.
     */
    private val STATUS_BAR_HEIGHT: Int by lazy {
        val resourceId = this.resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) this.resources.getDimensionPixelSize(resourceId) else 0
    }

    lateinit var mainView: RelativeLayout
    lateinit var appBar: AppBarLayout
    lateinit var toolBar: Toolbar
    var menuSearchItem: MenuItem? = null
    private var searchTextView: SearchView.SearchAutoComplete? = null
    private var searchClose: ImageView? = null
    var isSearchEnabled = false
    var isBackScrollEnabled = false
    /**
     * Raw screen coordinates where the current touch or drag began; followUp resets both to 0
     * after each release.
     */
    var xStart = 0f
    var yStart = 0f
    var scrollStart = false
    /**
     * Swipe thresholds, fixed when the fragment object is built: a drag starts after this much
     * rightward movement, and vertical drift beyond the next value cancels it.
     */
    val DELTA_FOR_SCROLL_START = getDp(20)
    val MAX_DELTA_FOR_SCROLL_Y = getDp(30)
    private enum class MenuIds {
        SEARCH_MENU_ID
    }

    enum class ToolBarMargin {
        NONE,
        STATUS_BAR_BOTTOM
    }

    /**
     * Requires mainView to exist already. appBar is assigned before createToolBar runs, because
     * createToolBar adds the toolbar into appBar.
     */
    fun createAppBarLayout() {
        appBar = AppBarLayout(requireContext())
        appBar.id = R.id.appbar_id
        appBar.context.setTheme(R.style.AppTheme_AppBarOverlay)
        appBar.setBackgroundColor(ContextCompat.getColor(context!!, R.color.app_main_color))
        val lp = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        appBar.layoutParams = lp
        createToolBar()
        mainView.addView(appBar)
    }

    /**
     * Runs from onCreateOptionsMenu and does nothing unless isSearchEnabled was set before the
     * menu is created.
     */
    fun createSearchView(menu: Menu?) {
        if(isSearchEnabled) {
            menu?.add(
                Menu.NONE,
                ConversationView.MenuIds.SEARCH_MENU_ID.ordinal,
                Menu.NONE,
                getString(R.string.search)
            )
                ?.setIcon(R.drawable.search_button)
                ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            val searchManager =
                activity?.getSystemService(Context.SEARCH_SERVICE) as SearchManager?
            menuSearchItem = menu?.getItem(MenuIds.SEARCH_MENU_ID.ordinal)
            menuSearchItem?.actionView = SearchView(requireContext())
            val searchView = menuSearchItem?.actionView as SearchView?
            searchView?.maxWidth = Int.MAX_VALUE
            // When the query field loses focus, the item's show-as-action flags are reapplied.
            searchView?.setOnQueryTextFocusChangeListener(object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View?, hasFocus: Boolean) {
                    if (!hasFocus) {
                        menuSearchItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
                    }
                }
            })
            searchTextView = searchView?.findViewById(R.id.search_src_text)
            // Zeroes the edit frame's left and right margins and gives the text view the same
            // params, so the query text lines up with the toolbar edge.
            val frameLayout: LinearLayout? = searchView?.findViewById(R.id.search_edit_frame)
            frameLayout?.let {
                val frameParams: LinearLayout.LayoutParams =
                    it.layoutParams as LinearLayout.LayoutParams
                frameParams.setMargins(0, frameParams.topMargin, 0, frameParams.bottomMargin)
                searchTextView?.layoutParams = frameParams
            }
            searchTextView?.let {
                it.setPadding(0, it.paddingTop, 0, it.paddingBottom)
            }
            searchTextView?.setTextColor(ContextCompat.getColor(context!!, R.color.color_white))
            searchTextView?.setHintTextColor(
                ContextCompat.getColor(
                    context!!,
                    R.color.color_white_trans_9
                )
            )
            searchTextView?.setHint(R.string.search)
            // Both callbacks return false, which leaves the SearchView's own default handling in
            // place; text changes are passed on to onSearchTextChanged.
            searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String): Boolean {
                    return false
                }

                override fun onQueryTextChange(newText: String): Boolean {
                    onSearchTextChanged(newText)
                    return false
                }
            })
            // Searchable info is attached only when the search system service is available.
            if (searchManager != null) {
                searchView?.setSearchableInfo(searchManager.getSearchableInfo(activity?.componentName))
            }
            searchClose = searchView?.findViewById(R.id.search_close_btn)
            searchClose?.setColorFilter(
                ContextCompat.getColor(
                    context!!,
                    R.color.color_white
                )
            )
        }
    }

    /**
     * Hook for subclasses; it is called with each new query text and is empty here.
     */
    open fun onSearchTextChanged(text: String?) {
    }

    /**
     * The host activity must be an AppCompatActivity, or these casts throw. Installing the toolbar
     * as the support action bar and calling setHasOptionsMenu is what routes onCreateOptionsMenu
     * to this fragment.
     */
    fun createToolBar() {
        toolBar = Toolbar(requireContext())
        val lp = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT
        )
        toolBar.layoutParams = lp
        toolBar.popupTheme = R.style.AppTheme_PopupOverlay
        toolBar.setContentInsetsRelative(0,0)
        toolBar.setSubtitleTextAppearance(context, R.style.ToolbarSubtitleAppearance)
        toolBar.setTitleTextAppearance(context, R.style.ToolbarTitleAppearance)
        (activity as AppCompatActivity).setSupportActionBar(toolBar)
        (activity as AppCompatActivity).supportActionBar?.setDisplayHomeAsUpEnabled(true)
        (activity as AppCompatActivity).supportActionBar?.setDisplayShowHomeEnabled(true)
        setHasOptionsMenu(true)
        appBar.addView(toolBar)
    }

    /**
     * Clearing and enabling the text only happens once the search item exists. The visibility
     * changes act on whatever search views were found and are no-ops when search was never built.
     */
    fun menuItemVisibility(isVisible: Boolean) {
        if (menuSearchItem != null) {
            searchTextView?.isEnabled = isVisible
            searchTextView?.setText(null)
        }
        if (isVisible) {
            searchTextView?.visibility = View.VISIBLE
            searchClose?.visibility = View.VISIBLE
        } else {
            searchTextView?.visibility = View.GONE
            searchClose?.visibility = View.GONE
        }
    }

    /**
     * The search item is added before the superclass handles the menu.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        createSearchView(menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        mainView = RelativeLayout(context)
        val mainLp = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        mainView.layoutParams = mainLp

        mainView.setBackgroundColor(
            ContextCompat.getColor(
                context!!,
                R.color.background_color
            )
        )
        // The touch listener always returns false, so the view's own onTouchEvent decides whether
        // the gesture is consumed. Being clickable makes it consume ACTION_DOWN, so the later move
        // and up events keep arriving here.
        mainView.isClickable = true

        createAppBarLayout()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (activity != null) {
                activity?.window?.statusBarColor = ContextCompat.getColor(context!!, R.color.status_bar_color)
            }
        }
        // Swiping the screen to the right closes it
        mainView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                // The gesture is ignored entirely while the video-call chat flag is set or when
                // the subclass has not enabled it.
                if (!ScreenVideoCall.chatFragmentIsVisible && isBackScrollEnabled) {
                    v?.performClick()
                    when (event!!.action) {
                        MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                            xStart = event.rawX
                            yStart = event.rawY
                        }
                        MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_UP -> {
                            followUp()
                        }
                        MotionEvent.ACTION_HOVER_MOVE, MotionEvent.ACTION_MOVE -> {
                            val dX: Float = event.rawX - xStart
                            val dY: Float = event.rawY - yStart
                            // Once dragging, the drag is abandoned when the finger goes more down
                            // than right or drifts vertically past the limit. xStart is then set
                            // to the view width so that dX stays non-positive and no new drag can
                            // start until the next ACTION_DOWN.
                            if (scrollStart) {
                                if (dY > dX || dY > MAX_DELTA_FOR_SCROLL_Y || dY < -MAX_DELTA_FOR_SCROLL_Y) {
                                    scrollStart = false
                                    xStart = mainView.width.toFloat()
                                    mainView.animate().translationXBy(-mainView.x).setDuration(200)
                                        .start()
                                    return false
                                } else {
                                    // xStart was reset to the finger position when the drag
                                    // started, so the view moves by exactly how far the finger has
                                    // travelled since then.
                                    mainView.x = event.rawX - xStart
                                }
                            } else {
                                // A drag only begins after rightward movement past the threshold.
                                // Re-anchoring xStart and yStart there prevents the view from
                                // jumping by the threshold distance.
                                if (dX > DELTA_FOR_SCROLL_START) {
                                    scrollStart = true
                                    xStart = event.rawX
                                    yStart = event.rawY
                                }
                            }
                            // Keeps the screen from sliding left past its resting position.
                            if (mainView.x < 0) mainView.x = 0f
                        }
                    }
                }
                return false
            }

            // Called on release or cancel. Without an active drag it only clears the start
            // coordinates.
            private fun followUp() {
                if (!scrollStart) {
                    xStart = 0f
                    yStart = 0f
                    return
                }
                scrollStart = false

                // Snaps back if the view has moved less than a quarter of the distance still
                // available from the drag's start point. For example, with width 1080 and a drag
                // that started at x 300, the limit is (1080 - 300) / 4 = 195, so x 150 snaps back
                // while x 250 slides off and closes.
                if (mainView.x < (mainView.width - xStart) / 4) {
                    mainView.animate().translationXBy(-mainView.x).setDuration(200).start()
                } else {
                    mainView.animate().setListener(object :
                        Animation.AnimationListener, Animator.AnimatorListener {
                        override fun onAnimationRepeat(
                            animation: Animation?,
                        ) {
                        }

                        override fun onAnimationStart(animation: Animation?) {
                        }

                        override fun onAnimationEnd(animation: Animation?) {
                            back()
                        }

                        override fun onAnimationRepeat(animation: Animator?) {
                        }

                        // ViewPropertyAnimator calls the Animator callbacks, so this end callback
                        // is the one that closes the screen once it has slid fully out of view.
                        override fun onAnimationEnd(animation: Animator?) {
                            back()
                        }

                        override fun onAnimationCancel(animation: Animator?) {
                        }

                        override fun onAnimationStart(animation: Animator?) {
                        }
                    }).translationXBy(mainView.width.toFloat()).setDuration(200).start()
                }
                xStart = 0f
                yStart = 0f
            }
        })
        return mainView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
