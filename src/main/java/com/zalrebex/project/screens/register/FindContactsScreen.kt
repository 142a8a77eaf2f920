/*
 * Shows a registration step where the user can invite contacts with a shared link or skip it.
 * Button clicks in the view come back through the delegate methods here. findContactsClick fetches
 * the link on a background thread, stores it in deepLink, and posts UI updates through the handler
 * made in onCreateView, so the view must be created before any click arrives. noThanksClick goes
 * either to the getting-started screen or to finishing the login activity, depending on a feature
 * constant and a stored setting.
 */
package com.zalrebex.project.screens.register

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.services.impl.ZangiHTTPServices
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.screens.BaseScreen

class FindContactsScreen : BaseScreen(), FindContactScreenView.FindContactScreenViewDelegate {
    private lateinit var rootView: FindContactScreenView
    lateinit var handler: Handler
    var loginPagesListener: LoginPagesListener? = null

    /**
     * Holds the fetched invite link; while it is null or empty, each findContactsClick makes a new
     * network request.
     */
    var deepLink: String? = null

    fun showHideProgress(show: Boolean) {
        if (show) {
            rootView.progressLayout.visibility = View.VISIBLE
        } else {
            rootView.progressLayout.visibility = View.GONE
        }
    }

    fun enableButtons(isEnable: Boolean) {
        rootView!!.enableButtons(isEnable)
    }

    override fun findContactsClick() {
        // A stored link skips the request and goes straight to the invite.
        if (deepLink == null || deepLink!!.isEmpty()) {
            showHideProgress(true)
            // The buttons stay disabled until the request returns, so repeated taps cannot start a
            // second request at the same time.
            enableButtons(false)
            // Fetch the invite link off the main thread, then handle it on the handler's thread
            Thread(Runnable {
                val result: ServiceResult<String>? =
                    ZangiHTTPServices.getInstance().getDeepLink(false)
                // Views may only be changed on the thread that owns them, so the result is handled
                // through the handler and not on the worker thread.
                handler.post(Runnable {
                    showHideProgress(false)
                    enableButtons(true)
                    // A null result, null body or empty body all count as a server error; deepLink
                    // stays unset, so the next click tries again.
                    if (result == null || result.getBody() == null || result.getBody()!!
                            .isEmpty()
                    ) {
                        showInfoMessage(R.string.not_connected_server_error)
                        return@Runnable
                    }
                    deepLink = result.getBody()!!
                    // The activity may have finished while the request ran; the invite is then
                    // skipped, but the link is still kept for later.
                    if (getActivity() != null && !getActivity()!!
                            .isFinishing
                    ) {
                        BaseScreen.inviteFriendsByRegistration(
                            getActivity(),
                            loginPagesListener,
                            result.getBody()
                        )
                    }
                })
            }).start()
        } else {
            if (getActivity() != null && !getActivity()!!
                    .isFinishing
            ) {
                inviteFriendsByRegistration(getActivity(), loginPagesListener, deepLink)
            }
        }
    }

    override fun noThanksClick() {
        // The getting-started screen appears only when the feature is on and the stored flag is
        // still false, which is also its default.
        if (Constants.IS_GETTING_STARTED_ENABLED
            && !Engine.getInstance()
                .getConfigurationService().getBoolean("GETTING_STARTED_IS_ENDED", false)
        ) {
            loginPagesListener?.showScreen(LoginActivity.ScreenEnum.GETTING_STARTED)
        } else {
            (getActivity() as LoginActivity).showScreen(LoginActivity.ScreenEnum.FINISH_ACTIVITY_WITH_RESULT)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A Handler made without a looper uses the looper of the calling thread, here the UI
        // thread, so posted work runs there.
        handler = Handler()

        // When the fragment has no context, the application context is used instead.
        rootView = if (getContext() != null) FindContactScreenView(getContext()!!, this) else FindContactScreenView(MainApplication.getMainContext(), this)
        val toolbar: AppCompatActivity? = getActivity() as AppCompatActivity
        toolbar?.setSupportActionBar(rootView.toolBar)
        toolbar?.supportActionBar?.setDisplayShowHomeEnabled(true)
        toolbar?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            toolbar?.supportActionBar?.setHomeAsUpIndicator(
                ContextCompat.getDrawable(
                    MainApplication.getMainContext(),
                    R.drawable.ic_arrow_back_blue
                )
            )
        } else {
            toolbar?.supportActionBar?.setHomeAsUpIndicator(resources.getDrawable(R.drawable.ic_arrow_back_blue))
        }

        // Without this call, onOptionsItemSelected would not receive the toolbar's home item.
        setHasOptionsMenu(true)
        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow behaves the same as the back button.
            android.R.id.home -> {
                getActivity()?.onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
