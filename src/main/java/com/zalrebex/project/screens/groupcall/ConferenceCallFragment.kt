/*
 * Runs a conference-call screen. On creation it reads an error code from the arguments and either
 * shows an error message or connects a ConferenceCallViewModel to the call view. The model's
 * adapter feeds the in-call grid, and the model calls back through its delegate to toggle the
 * members page, hide the mute alert, show toasts and hang up. One Timer holds a pending task that,
 * after 7000 ms, hides the system bars and slides the info and controller tabs off screen. Each
 * touch on the grid toggles those controls and re-arms the timer, with isSystemUiVisible carrying
 * the toggle state.
 */
package com.zalrebex.project.screens.groupcall

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.os.Bundle
import android.view.WindowManager
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.events.ZangiUIEventArgs
import com.zalrebex.project.core.managers.ConferenceManager
import com.zalrebex.project.core.model.sms.ZangiGroup
import com.zalrebex.project.screens.CallingFragmentActivity
import com.zalrebex.project.screens.ProximityBaseScreen
import com.zalrebex.project.screens.phone.event.ZangiUIEventProcessor
import com.zalrebex.project.getDp
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

class ConferenceCallFragment : ProximityBaseScreen(), ZangiUIEventProcessor, ConferenceCallViewModel.ConferenceCallViewModelDelegate {

    /**
     * Implemented by the host that actually ends the call; hangupConferenceCall only forwards to
     * it.
     */
    interface ConferenceCallFragmentDelegate {
        fun hangupConferenceCall()
    }

    /**
     * Held weakly, so a hang-up request is silently dropped when this is unset or its target has
     * been collected.
     */
    var delegate: WeakReference<ConferenceCallFragmentDelegate?>? = null
    lateinit var rootView: ConferenceCallFragmentView
    var model: ConferenceCallViewModel? = null
    /**
     * Ordinal of ConferenceManager.ErrorScreenType taken from the arguments; null, -1 or NONE lets
     * the call start normally.
     */
    private var errorType: Int? = null
    /**
     * Set true by hideSystemUI and false by showSystemUI; on the next touch, true makes the toggle
     * reveal the controls and false hides them.
     */
    private var isSystemUiVisible = false
    /**
     * Timer and task that auto-hide the controls; touchInCallRecyclear replaces both on each
     * touch, and onDestroyView cancels the timer.
     */
    private var timer: Timer? = null
    private var timerTask: TimerTask? = null
    var group: ZangiGroup? = null

    override val view: ConferenceCallFragmentView
        get() = rootView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            // Bundle.getInt returns 0 when the key is missing, so with any arguments present
            // errorType is never null here.
            errorType = args.getInt("error_type")
        }
    }

    override fun onDestroyView() {
        // Cancelled before the view is torn down so a pending auto-hide cannot run against a
        // destroyed view.
        timer?.cancel()
        timer = null
        super.onDestroyView()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        activity?.setTheme(R.style.NoActionBarConferenceCalling)
        val display = activity?.windowManager?.defaultDisplay
        val outMetrics = DisplayMetrics()
        display?.getMetrics(outMetrics)
        val density = resources.displayMetrics.density
        // Screen size converted from pixels to dp, e.g. 1080x2160 px at density 3.0 gives dpHeight
        // 720 and dpWidth 360 plus getDp(1).
        val dpHeight = (outMetrics.heightPixels / density).toInt()
        val dpWidth = (outMetrics.widthPixels / density).toInt() + getDp(1)
        // Group looked up by the current room name; if none is found, the view receives null for
        // filedName and filedUid.
        group = ZangiEngine.getInstance().storageService.getGroup(ConferenceManager.roomName)
        val filedName = group?.filedName
        val filedUid = group?.filedUid
        rootView = ConferenceCallFragmentView(context!!, filedName, dpWidth, dpHeight, filedUid)
        // Any value other than null, -1 or NONE shows only the error text and skips
        // initConference, so model stays null and no timer or touch listener is set.
        if (errorType != null && errorType != -1) {
            if (errorType != ConferenceManager.ErrorScreenType.NONE.ordinal) {
                setErrorScreenText()
            } else {
                initConference(dpWidth, dpHeight)
            }
        } else {
            initConference(dpWidth, dpHeight)
        }
        return rootView
    }

    /**
     * NOT_ALLOWED and CALL_NOT_EXIST share the join_fail text; an unmatched ordinal leaves the
     * message null.
     */
    private fun setErrorScreenText() {
        var message: String? = null
        if (errorType != null && errorType == ConferenceManager.ErrorScreenType.CALL_EXIST.ordinal) {
            message = context?.getString(R.string.call_fail)
        } else if (errorType != null && errorType == ConferenceManager.ErrorScreenType.CALL_INVALID.ordinal) {
            message = context?.getString(R.string.old_version_fail)
        } else if (errorType != null && errorType == ConferenceManager.ErrorScreenType.CALL_NOT_EXIST.ordinal) {
            message = context?.getString(R.string.join_fail)
        } else if (errorType != null && errorType == ConferenceManager.ErrorScreenType.NOT_ALLOWED.ordinal) {
            message = context?.getString(R.string.join_fail)
        }
        rootView.errorLayout?.infoMessage = message
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initConference(dpWidth: Int, dpHeight: Int) {
        // ViewModelProviders scopes the model to this fragment, so the same instance is returned
        // while the fragment lives.
        model = ViewModelProviders.of(this).get(ConferenceCallViewModel::class.java)
        activity?.window?.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        // First auto-hide, scheduled 7000 ms after the call screen starts.
        timerTask = object : TimerTask() {
            override fun run() {
                activity?.runOnUiThread {
                    hideSystemUI()
                    hideShowCallInfoAndControllerTabs(View.GONE)
                }
            }
        }
        timer = Timer()
        timer?.schedule(timerTask, 7000L)
        // loadModel takes height before width, the reverse of this method's parameter order.
        if (context != null) {
            model?.loadModel(context!!, dpHeight, dpWidth)
        } else {
            model?.loadModel(MainApplication.mainContext, dpHeight, dpWidth)
        }
        // Tabs and model point at each other only through weak references.
        rootView.callControllerTab.delegate = WeakReference(model)
        rootView.callInfoTab.delegate = WeakReference(model)
        // Member count is read before the delegate is set, then used to pick the initial grid
        // layout before the adapter is attached.
        val size = model?.mAdapter?.membersList?.size
        model?.delegate = WeakReference(this)
        if (size != null) {
            changeListItems(size)
        }
        rootView.inCallRecyclerView.adapter = model?.mAdapter
        // Returns false so the RecyclerView still scrolls; only the end of a gesture (up or
        // cancel) toggles the controls.
        rootView.inCallRecyclerView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event != null) {
                    when (event.actionMasked) {
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                            touchInCallRecyclear()
                        }
                    }
                }
                return false
            }
        })
        // Model is handed to the activity as the call service only while that activity is not
        // finishing.
        if (activity is CallingFragmentActivity) {
            if (!(activity as CallingFragmentActivity).isFinishing) {
                (activity as CallingFragmentActivity).setConferenceCallService(model)
            }
        }
    }

    /**
     * One or two members get one column and three or four get two; an existing manager is reused
     * with its span changed, which assumes it is a GridLayoutManager. Other counts change nothing
     * and return the current manager, which may be null.
     */
    override fun changeListItems(membersCount: Int): RecyclerView.LayoutManager? {
        var layoutManager = rootView.inCallRecyclerView.layoutManager
        when (membersCount) {
            1, 2 -> {
                if (layoutManager != null) {
                    (layoutManager as GridLayoutManager).spanCount = 1
                } else {
                    // New managers turn off predictive item animations.
                    layoutManager = object : GridLayoutManager(context ?: MainApplication.mainContext, 1) {
                        override fun supportsPredictiveItemAnimations(): Boolean {
                            return false
                        }
                    }
                    rootView.inCallRecyclerView.layoutManager = layoutManager
                }
            }
            3, 4 -> {
                if (layoutManager != null) {
                    (layoutManager as GridLayoutManager).spanCount = 2
                } else {
                    layoutManager = object : GridLayoutManager(context ?: MainApplication.mainContext, 2) {
                        override fun supportsPredictiveItemAnimations(): Boolean {
                            return false
                        }
                    }
                    rootView.inCallRecyclerView.layoutManager = layoutManager
                }
            }
            else -> {}
        }
        return layoutManager
    }

    override fun processUIEvent(args: ZangiUIEventArgs?) {

    }

    override fun touchScreen() {
        touchInCallRecyclear()
    }

    /**
     * Position 0 cancels the pending auto-hide, shows the system UI and attaches the members page
     * with the model's adapter. Any other position sets isSystemUiVisible so the following toggle
     * reveals the controls and re-arms the timer, then detaches the page.
     */
    override fun openCloseMembersPage(position: Int, hostChanged: Boolean) {
        when (position) {
            0 -> {
                timerTask?.cancel()
                showSystemUI()
                val membersView = rootView.membersView
                membersView?.delegate = WeakReference(model)
                membersView?.isHostChanged = hostChanged
                membersView?.membersRecycler?.adapter = model?.mMembersViewRecyclerAdapter
                rootView.addView(membersView)
                membersView?.membersRecycler?.adapter?.notifyDataSetChanged()
            }
            else -> {
                isSystemUiVisible = true
                touchInCallRecyclear()
                val membersView = rootView.membersView
                membersView?.isHostChanged = hostChanged
                rootView.removeView(membersView)
            }
        }
    }

    override fun hideKeyboard() {
        hideKeyPad(rootView)
    }

    override fun processProximityEventChange(value: Boolean) {
        processProximityEvent(value)
    }

    override fun muteSelected(isGroupChat: Boolean) {
        val alertView = rootView.muteUnmuteAlertView
        // Alert is hidden only when it is visible and the event is not for a group chat.
        if (alertView?.visibility == View.VISIBLE && !isGroupChat) {
            rootView.muteUnmuteAlertView?.visibility = View.GONE
        }
    }

    override fun hangupConferenceCall() {
        delegate?.get()?.hangupConferenceCall()
    }

    override fun showToast(id: Int) {
        showCustomAlert(id)
    }

    private fun animateGone(scaleUpView: View, slideUpView: View) {
        // Info tab slides up by its own height and the controller tab drops to the root's bottom
        // edge, both in 300 ms.
        val slideUpAnimation = ObjectAnimator.ofFloat(scaleUpView, "y", -scaleUpView.height.toFloat())
        val callAnimation = ObjectAnimator.ofFloat(slideUpView, "y", rootView.height.toFloat())

        slideUpAnimation.duration = 300
        callAnimation.duration = 300

        slideUpAnimation.start()
        callAnimation.start()
    }

    private fun animateVisiable(scaleUpView: View, slideUpView: View) {
        val slideUpAnimation = ObjectAnimator.ofFloat(scaleUpView, "y", 0f)
        val params = slideUpView.layoutParams as FrameLayout.LayoutParams
        // Controller returns to the root height minus its own height and bottom margin, e.g. 1920
        // - 200 - 40 = 1680; its layout params must be FrameLayout.LayoutParams.
        val callAnimation = ObjectAnimator.ofFloat(slideUpView, "y", (rootView.height - slideUpView.height - params.bottomMargin).toFloat())

        slideUpAnimation.duration = 300
        callAnimation.duration = 300

        slideUpAnimation.start()
        callAnimation.start()
    }

    private fun hideStatusBarCallInfoAndCallController() {
        val flag = activity?.window?.decorView?.systemUiVisibility
        // Flag is only checked for null, meaning a window exists; the branch itself depends on
        // isSystemUiVisible.
        if (flag != null && isSystemUiVisible) {
            showSystemUI()
            hideShowCallInfoAndControllerTabs(View.VISIBLE)
        } else {
            hideShowCallInfoAndControllerTabs(View.GONE)
            hideSystemUI()
        }
    }

    internal fun hideShowCallInfoAndControllerTabs(visibility: Int) {
        if (visibility == View.GONE) {
            animateGone(rootView.callInfoTabLayout, rootView.callControllerTabLayout)
        } else {
            animateVisiable(rootView.callInfoTabLayout, rootView.callControllerTabLayout)
        }
    }

    internal fun hideSystemUI() {
        isSystemUiVisible = true
        // Unlike showSystemUI, this omits SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION.
        activity?.window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    private fun showSystemUI() {
        isSystemUiVisible = false
        activity?.window?.decorView?.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }

    // Toggles the call controls and restarts the timer that hides them again
    private fun touchInCallRecyclear() {
        hideStatusBarCallInfoAndCallController()
        if (timer != null) {
            // Locks on the current timer while task and timer are swapped. A cancelled
            // java.util.Timer rejects new tasks and a TimerTask cannot be scheduled twice, so both
            // are recreated.
            synchronized(timer!!) {
                if (timerTask != null) {
                    timerTask?.cancel()
                    timerTask = null
                }
                timerTask = object : TimerTask() {
                    override fun run() {
                        activity?.runOnUiThread {
                            hideSystemUI()
                            hideShowCallInfoAndControllerTabs(View.GONE)
                        }
                    }
                }
                timer?.cancel()
                timer = Timer()
                timer?.schedule(timerTask, 7000L)
            }
        } else {
            // When no timer exists yet, a fresh timer and task are created with the same 7000 ms
            // delay.
            timerTask = object : TimerTask() {
                override fun run() {
                    activity?.runOnUiThread {
                        hideSystemUI()
                        hideShowCallInfoAndControllerTabs(View.GONE)
                    }
                }
            }
            timer = Timer()
            timer?.schedule(timerTask, 7000L)
        }
    }
}
