/*
 * Builds the whole group-call screen in code as layers stacked in one FrameLayout, adding a
 * full-screen RecyclerView first, then a bottom controller strip, then a top info strip, then a
 * hidden centered mute alert, so each later view draws above the earlier ones. The init block
 * reads the system status and navigation bar heights before any of this, because the builders use
 * them as margins. The contact, members and error screens are built lazily on first read. Only the
 * error screen is added to this view when it is built, so the caller must attach the contact and
 * members screens itself.
 */
package com.zalrebex.project.screens.groupcall

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.zalrebex.project.R
import com.zalrebex.project.getDp

/**
 * The suppression is needed because the only constructor takes extra arguments, so this view
 * cannot be inflated from XML.
 */
@SuppressLint("ViewConstructor")
class ConferenceCallFragmentView(
    context: Context,
    private var groupName: String?,
    private val screenWith: Int,
    private val screenHeight: Int,
    private val groupFiledUid: String?
) : FrameLayout(context) {

    /**
     * Stays 0 when the platform has no status_bar_height dimen.
     */
    private var statusBarHeight = 0
    /**
     * Stays null when the dimen is missing, and the builders then fall back to getDp(30) if
     * hasNavBar reports a navigation bar.
     */
    private var navigationBarHeight: Int? = null

    lateinit var inCallRecyclerView: RecyclerView
    lateinit var callControllerTabLayout: FrameLayout
    lateinit var callControllerTab: CallControllerTabView
    var muteUnmuteAlertView: FrameLayout? = null
    lateinit var callInfoTabLayout: FrameLayout
    lateinit var callInfoTab: CallInfoTabView

    init {
        // Makes this view consume touches, so taps on empty areas do not fall through to views
        // beneath the call screen.
        isClickable = true

        val resources = context.resources
        // getIdentifier returns 0 for an unknown name, which is why both ids are checked with > 0
        // before use.
        val nav = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        val status = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (status > 0) {
            statusBarHeight = resources.getDimensionPixelSize(status)
        }

        if (nav > 0) {
            navigationBarHeight = resources.getDimensionPixelSize(nav)
        }

        layoutParams = ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        // The order of these calls sets the z-order, and the mute alert is added last so it
        // appears above both strips.
        createInCallRecyclerView()
        createCallControllerTabLayout()
        createCallInfoTabLayout()
        createMuteUnmuteAlertView()
    }

    private fun createCallControllerTab() {
        callControllerTab = CallControllerTabView(context, false, false)
        val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        layoutParams.bottomMargin = getDp(10)
        layoutParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        callControllerTab.layoutParams = layoutParams
        callControllerTabLayout.addView(callControllerTab)
    }

    private fun createCallControllerTabLayout() {
        val resources = context.resources
        var navigationBarHeight = 0
        // If a navigation bar is shown and its dimen is 126 px, the strip's bottom margin is 126
        // px. If the bar is shown but the dimen is missing, it uses getDp(30). If no bar is shown,
        // the margin is 0.
        if (hasNavBar(resources)) {
            navigationBarHeight = this.navigationBarHeight ?: getDp(30)
        }

        callControllerTabLayout = FrameLayout(context)
        var layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, getDp(150))
        layoutParams.bottomMargin = navigationBarHeight
        layoutParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        callControllerTabLayout.layoutParams = layoutParams
        callControllerTabLayout.setBackgroundResource(R.drawable.call_controller_tab_bg)
        // This has to run after callControllerTabLayout is assigned, because
        // createCallControllerTab adds the tab into that layout.
        createCallControllerTab()

        addView(callControllerTabLayout)
    }

    private fun createCallInfoTab() {
        // This overwrites the field itself, so a null or empty name becomes "Group". The error
        // screen built later receives the same replacement.
        if (groupName.isNullOrEmpty()) {
            groupName = "Group"
        }
        callInfoTab = CallInfoTabView(context, groupName, false)
        callInfoTab.setBackgroundResource(R.color.color_black_transparent)
        val callInfoTabHeight = getDp(60)
        var callInfoTabLayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, callInfoTabHeight)
        callInfoTabLayoutParams.topMargin = getDp(36)
        callInfoTab.layoutParams = callInfoTabLayoutParams

        callInfoTabLayout.addView(callInfoTab)
    }

    private fun createCallInfoTabLayout() {
        callInfoTabLayout = FrameLayout(context)
        // With no gravity set, the strip sits at the top-left, so it spans the top 150dp of the
        // screen.
        var layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, getDp(150))
        callInfoTabLayout.layoutParams = layoutParams
        callInfoTabLayout.setBackgroundResource(R.drawable.call_info_tab_bg)

        createCallInfoTab()

        addView(callInfoTabLayout)
    }

    /**
     * The first read of this property calls createContactScreen, which assigns the backing field.
     * The reads inside that method then find it non-null, so they do not recurse.
     */
    private var _contactScreen: ContactScreenInCall? = null
        get() {
            if (field == null) {
                createContactScreen()
            }
            return field
        }

    /**
     * The first public read creates the screen, and later reads return that same instance.
     */
    val contactScreen: ContactScreenInCall?
        get() = _contactScreen

    private fun createContactScreen() {
        val resources = context.resources
        var navigationBarHeight = 0
        if (hasNavBar(resources)) {
            navigationBarHeight = this.navigationBarHeight ?: getDp(30)
        }
        _contactScreen = ContactScreenInCall(context)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        params.topMargin = statusBarHeight
        params.bottomMargin = navigationBarHeight
        _contactScreen?.layoutParams = params
        _contactScreen?.setBackgroundResource(R.color.background_color)
        // The empty listener makes the screen clickable, so touches stop here and do not reach the
        // call views underneath.
        _contactScreen?.setOnClickListener { }
    }

    private var _errorLayout: ErrorScreenInCall? = null

    val errorLayout: ErrorScreenInCall?
        get() {
            // The error screen is created and added only once. It is added after init has
            // finished, so it covers every layer built there.
            if (_errorLayout == null) {
                createErrorLayout()
            }
            return _errorLayout
        }

    private fun createErrorLayout() {
        _errorLayout = ErrorScreenInCall(context, screenWith, screenHeight, groupName, groupFiledUid)
        _errorLayout?.setBackgroundResource(R.color.call_screen_color_item_0)
        // This plain ViewGroup.LayoutParams is converted by FrameLayout when the view is added,
        // and since it sets no gravity the screen fills the whole view.
        val params = ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        _errorLayout?.layoutParams = params
        _errorLayout?.setOnClickListener { }
        addView(_errorLayout)
    }

    private fun createInCallRecyclerView() {
        inCallRecyclerView = RecyclerView(context)
        val layoutParams = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        inCallRecyclerView.layoutParams = layoutParams
        addView(inCallRecyclerView)
    }

    /**
     * This uses the same lazy pattern as the contact screen: the first read calls
     * createMembersView, and the field is non-null from then on.
     */
    private var _membersView: MembersViewInConferenceCall? = null
        get() {
            if (field == null) {
                createMembersView()
            }
            return field
        }

    val membersView: MembersViewInConferenceCall?
        get() = _membersView

    private fun createMembersView() {
        val resources = context.resources
        var navigationBarHeight = 0
        if (hasNavBar(resources)) {
            navigationBarHeight = this.navigationBarHeight ?: getDp(30)
        }
        _membersView = MembersViewInConferenceCall(context)
        val params = FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        params.topMargin = statusBarHeight
        params.bottomMargin = navigationBarHeight
        _membersView?.layoutParams = params
        _membersView?.setBackgroundResource(R.color.background_color)
        // The empty listener swallows touches, so they do not reach the call grid underneath.
        _membersView?.setOnClickListener { }
    }

    private fun createMuteAlertText() {
        val textView = TextView(context)
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER_VERTICAL
        // Within the FrameLayout, only margins place a child horizontally, so the text starts 24dp
        // in, to the right of the icon that starts at 6dp.
        params.leftMargin = getDp(24)
        params.rightMargin = getDp(6)
        textView.layoutParams = params
        textView.text = context.getString(R.string.host_muted_alert_txt2)
        textView.gravity = Gravity.CENTER
        textView.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        textView.textSize = 12f
        muteUnmuteAlertView?.addView(textView)
    }

    private fun createMuteMicrophone() {
        val image = ImageView(context)
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.leftMargin = getDp(6)
        params.gravity = Gravity.CENTER_VERTICAL
        image.layoutParams = params
        image.setImageResource(R.drawable.ic_mic_off)
        muteUnmuteAlertView?.addView(image)
    }

    private fun createMuteUnmuteAlertView() {
        muteUnmuteAlertView = FrameLayout(context)
        // The height is fixed at 28dp, while the width wraps around the icon and the text.
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getDp(28))
        params.gravity = Gravity.CENTER
        val resources = context.resources
        params.bottomMargin = if (hasNavBar(resources)) statusBarHeight else 0
        muteUnmuteAlertView?.layoutParams = params
        muteUnmuteAlertView?.setBackgroundResource(R.drawable.call_cancel_btn_beckground)
        createMuteMicrophone()
        createMuteAlertText()

        // The alert starts hidden and hides itself again when tapped, so it only shows when some
        // other code sets it to VISIBLE.
        muteUnmuteAlertView?.visibility = View.GONE
        muteUnmuteAlertView?.setOnClickListener {
            muteUnmuteAlertView?.visibility = View.GONE
        }
        addView(muteUnmuteAlertView)
    }

    /**
     * Returns false when the platform has no config_showNavigationBar resource. Otherwise it
     * returns that boolean's value.
     */
    private fun hasNavBar(resources: Resources): Boolean {
        val id = resources.getIdentifier("config_showNavigationBar", "bool", "android")
        return id > 0 && this.resources.getBoolean(id)
    }
}
