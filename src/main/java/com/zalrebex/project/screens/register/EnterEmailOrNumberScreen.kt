/*
 * A login fragment where the user types either an email address or a phone number, picked by an
 * integer argument. It passes input to a view model and serves as that view model's delegate for
 * dialogs, country data and navigation. onCreateView builds the view and onActivityCreated
 * attaches the view model, so rootView must exist before the view model is wired to it. Results
 * and screen changes go out through loginPagesListener; while it is null those calls are skipped.
 * While the fragment is resumed, a keyboard-height provider reports keyboard changes, and each
 * height slides the confirm button above the keyboard.
 */
package com.zalrebex.project.screens.register

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders

import com.zalrebex.project.R
import com.zalrebex.project.MainApplication
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.model.country.Country
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.core.wrapper.ProjectWrapper
import com.zalrebex.project.getDp
import com.zalrebex.project.keypadUtils.ZKeyboardHeightObserver
import com.zalrebex.project.keypadUtils.ZKeyboardHeightProvider
import com.zalrebex.project.screens.BaseFragmentActivity
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.register.LoginActivity.ScreenEnum
import com.zalrebex.project.screens.register.LoginActivity.ScreenEnum.Email
import com.zalrebex.project.screens.register.LoginActivity.ScreenEnum.Phone
import com.zalrebex.project.screens.utils.ScreenCountryList
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ProgressDialogUtils

class EnterEmailOrNumberScreen : BaseScreen(), EnterEmailScreenViewModelDelegate, ZKeyboardHeightObserver {

    private lateinit var viewModel: EnterEmailScreenViewModel
    private lateinit var rootView: EnterEmailScreenView
    /**
     * Any non-null assignment is also reported to loginPagesListener, so the host learns the mode
     * both at creation and when invalidateScreen switches it.
     */
    private var screenEnum: LoginActivity.ScreenEnum? = null
        set(value) {
            field = value
            if (value != null) {
                loginPagesListener?.setEnum(value)
            }
        }

    private val screenEnumKey = "SCREENENUM"
    /**
     * Created in onCreateView, started once the view is posted, and closed in both onDestroyView
     * and onDestroy.
     */
    private var keyboardHeightProvider: ZKeyboardHeightProvider? = null
    private var keypadMaxHeight = 0

    /**
     * Remembers the last negative height that arrived while the button sat at or below its 16dp
     * margin; later positive heights are offset by it.
     */
    private var negativeHeight: Int? = null
    var loginPagesListener: LoginPagesListener? = null

    /**
     * Read from the input field and trimmed, so leading and trailing spaces never reach the view
     * model.
     */
    override val userId: String
        get() = rootView.etText.text.toString().trim()

    override fun onCreate(savedInstanceState: Bundle?) {

        // The mode is set before super.onCreate so onCreateView can rely on it; missing arguments
        // or any value other than 1 give Email.
        screenEnum = if (arguments != null && arguments!!.getInt(screenEnumKey) == 1) {
            Phone
        } else {
            Email
        }
        super.onCreate(savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // When the view model already exists, only checkData runs, so the loaded model is kept
        // instead of being loaded again.
        if (!::viewModel.isInitialized) {
            viewModel = ViewModelProviders.of(this).get(EnterEmailScreenViewModel::class.java)
            viewModel.loadModel(context, this)
        } else {
            viewModel.checkData()
        }

        // rootView is rebuilt by every onCreateView call, so the delegate has to be assigned again
        // each time.
        rootView.delegate = viewModel
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = EnterEmailScreenView(context!!, screenEnum!!)

        val appCompatActivity = activity as AppCompatActivity
        appCompatActivity.setSupportActionBar(rootView.tollBar)
        appCompatActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        appCompatActivity.supportActionBar?.setDisplayShowHomeEnabled(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            appCompatActivity.supportActionBar?.setHomeAsUpIndicator(ContextCompat.getDrawable(MainApplication.getMainContext(), R.drawable.ic_arrow_back))
        } else {
            appCompatActivity.supportActionBar?.setHomeAsUpIndicator(resources.getDrawable(R.drawable.ic_arrow_back))
        }

        keyboardHeightProvider = ZKeyboardHeightProvider(activity, rootView)

        // Posting delays start until the root view has been attached and laid out.
        rootView.post { keyboardHeightProvider?.start() }
        setHasOptionsMenu(true)

        // Opening this screen clears any registration object and stored data the listener still
        // holds.
        loginPagesListener?.setRegistrationObject(null)
        loginPagesListener?.deleteData()

        rootView.floatingActionButton?.setOnClickListener { confirmAndDone() }
        return rootView
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d(TAG, "onActivityResult")
        // Only an OK result for request code 1915, the code showCountryLis uses, is handled; the
        // chosen Country arrives as a serializable extra.
        if (requestCode == 1915 && resultCode == Activity.RESULT_OK) {

            val country = data!!.getSerializableExtra("com.voltamovement.org.voltasecurecommunications.active_country_new") as Country
            viewModel.setCountry(country, false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        keyboardHeightProvider?.close()
    }

    override fun onResume() {
        super.onResume()
        // The observer is attached here and removed in onPause, so keyboard heights move the
        // button only while the screen is visible.
        showKeyPad()
        keyboardHeightProvider?.setKeyboardHeightObserver(this)
    }

    override fun onPause() {
        super.onPause()
        // Passing 0 animates the button back to its resting position before the observer is
        // dropped.
        changeFloatingActionButtonPosition(0)
        keyboardHeightProvider?.setKeyboardHeightObserver(null)
    }

    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        changeFloatingActionButtonPosition(height)
    }

    private fun confirmAndDone() {
        // When offline the view model is never asked to confirm; only the not-connected message is
        // shown.
        if (isOnline()) {
            viewModel.confirmEndDone(screenEnum!!)
        } else {
            showInfoMessage(R.string.not_connected)
        }
    }

    // Moves the confirm button so that it stays above the keyboard
    private fun changeFloatingActionButtonPosition(height: Int) {
        // Example: with the bottom margin at or below 16dp, a height of -48 sets negativeHeight to
        // -48; a later height of 700 then gives keypadMaxHeight 748 and a translation of -748. Any
        // height of 0 or less animates back to 0, and both animations last 310 ms.
        val params = (rootView.floatingActionButton?.layoutParams as? FrameLayout.LayoutParams)!!
        if (params.bottomMargin <= getDp(16) && height < 0) {
            negativeHeight = height
        }
        if (height > 0) {
            keypadMaxHeight = height + Math.abs(negativeHeight ?: 0)
        }
        if (height <= 0) {
            rootView.floatingActionButton?.run {
                animate()
                        .translationY(0f)
                        .setDuration(310)
                        .setStartDelay(0)
                        .start()
            }
        } else {
            rootView.floatingActionButton?.run {
                animate()
                        .translationY((-(height - (negativeHeight ?: 0))).toFloat())
                        .setDuration(310)
                        .setStartDelay(0)
                        .start()
            }
        }

        rootView.floatingActionButton?.layoutParams = params
    }

    override fun removeCountryCodeListener(textWatcher: TextWatcher?) {
        // In Email mode the watcher is ignored, both when adding and when removing.
        if (screenEnum == Phone) {
            rootView.countryCode.removeTextChangedListener(textWatcher)
        }
    }

    override fun setCountryCodeListener(textWatcher: TextWatcher?) {
        if (screenEnum == Phone) {
            rootView.countryCode.addTextChangedListener(textWatcher)
        }
    }

    override fun setCountryName(countryName: String) {
        if (screenEnum === Phone) {
            rootView.tvCountry.text = countryName
        }
    }

    /**
     * The country name is always written, but the code field is only filled in Phone mode.
     */
    override fun setCountryNameAndCountryCode(countryName: String, countryCode: String) {
        rootView.tvCountry.text = countryName
        if (screenEnum === Phone) {
            rootView.countryCode.setText(countryCode)
        }
    }

    override fun showCountryLis() {
        // Opens the country list inside BaseFragmentActivity with request code 1915, which is the
        // code onActivityResult checks for.
        showCountryListFragment(ScreenCountryList::class.java, BaseFragmentActivity::class.java, Intent(Constants.COUNTRY_ITEM_CKICK).putExtra(Constants.AFTER_COUNTRY_ITEM_CKICK, 0), 1915)
    }

    override fun showInvalidEmailPopap() {
        // No alert is shown once the activity is gone or finishing.
        if (activity != null && !activity!!.isFinishing) {
            AlertDialogUtils.showAlertWithMessage(activity, R.string.alert_email_title,
                    R.string.alert_message_when_email_not_valid, false)
        }
    }

    override fun setUserData(regionCode: String, countryCode: String, countryName: String, userNumber: String, userEmail: String) {
        loginPagesListener?.setUserData(regionCode, countryCode, countryName, userNumber, userEmail)
    }

    override fun setRegistrationObject(registrationObj: RegistrationObjact) {
        loginPagesListener?.setRegistrationObject(registrationObj)
    }

    override fun showNumberInvalidMessage(message: Int) {
        showInfoMessage(message)
    }

    fun invalidateEtTex() {
        rootView.etText.setText("")
    }

    override fun invalidateScreen(screenEnum: LoginActivity.ScreenEnum) {
        // Going through the property setter also notifies the listener. The field is then cleared,
        // and this fragment is removed and detached in a single transaction.
        this.screenEnum = screenEnum

        rootView.etText.setText("")
        fragmentManager?.beginTransaction()?.remove(this)?.detach(this)?.commit()
    }

    override fun showInfoDialog(message: Int) {
        if (activity != null && !activity!!.isFinishing) {
            mainThread {
                val infoMessage = MainApplication.getMainContext().getString(message)
                ProgressDialogUtils.showDialog(activity, "", infoMessage, true)
            }
        }
    }

    // Shows a login info dialog; the text around '@' is highlighted
    private inline fun createDialog(infoMessage: String, registrationObj: RegistrationObjact? = null, crossinline okButtonClick: () -> Unit) {
        // The span runs from 7 characters before the first '@' to 10 characters after it. For
        // example, with '@' at index 20, characters 13 to 29 are colored.
        val infoText = SpannableString(infoMessage)
        if (infoText.contains("@")) {
            infoText.setSpan(ForegroundColorSpan(ContextCompat.getColor(MainApplication.getMainContext(), R.color.app_main_blue_color)), infoText.indexOf("@") - 7, infoText.indexOf("@") + 10, 0)
        }
        // Falls back to the application context when the fragment has no context.
        val builder = AlertDialog.Builder(context ?: MainApplication.getMainContext())
        val dialogView = LoginDialogView(context ?: MainApplication.getMainContext())
        dialogView.infoMessage.text = infoText
        builder.setView(dialogView)

        val dialog = builder.create()
        dialog.window?.attributes?.gravity = Gravity.CENTER
        dialog.window?.setBackgroundDrawableResource(R.drawable.login_dialog_bg)

        // The registration object, when given, is handed to the listener before the caller's
        // action runs, so goToPinScreen in showNoLongerDialog sees it already stored.
        dialogView.okButton.setOnClickListener {
            if (registrationObj != null) {
                loginPagesListener?.setRegistrationObject(registrationObj)
            }
            okButtonClick()
            dialog.dismiss()
        }
        dialog.show()
    }

    override fun showNoUserDialog() {
        val infoMessage = MainApplication.getMainContext().getString(R.string.not_previously_been_registered) ?: ""
        createDialog(infoMessage) {}
    }

    override fun showNoLongerDialog(registrationObj: RegistrationObjact) {
        // The message template is filled with the support email URL taken from ProjectWrapper by
        // config type.
        val infoMessage = String.format(MainApplication.getMainContext().getString(R.string.login_dialog_info_messsage) ?: "", ProjectWrapper.getUrlByType(UrlConfigType.SUPPORT_EMAIL.ordinal))
        createDialog(infoMessage, registrationObj) {
            // Confirming this dialog moves on to the PIN screen, while showNoUserDialog's OK only
            // closes it.
            goToPinScreen()
        }
    }

    override fun showKeyPad() {
        showKeyPad(rootView.etText)
    }

    override fun hideKeyPad() {
        hideKeyPad(rootView.etText)
    }

    override fun hideCurrentDialog() {
        // Like the other dialog calls, the dismissal is skipped when the activity is missing or
        // finishing.
        if (activity != null && !activity!!.isFinishing) {
            ProgressDialogUtils.dismissCurrentDialog()
        }
    }

    override fun goToPinScreen() {
        loginPagesListener?.showScreen(ScreenEnum.PIN)
    }

    override fun goToPasswordScreen() {
        loginPagesListener?.showScreen(ScreenEnum.PASSWORD)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow hides the keyboard and notifies the listener; the result from super is
            // still returned.
            android.R.id.home -> {
                hideKeyPad()
                loginPagesListener?.backFromEmailOrNumberScreen()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Setting the provider to null makes the close in onDestroy do nothing, and the next
        // onCreateView creates a fresh provider.
        keyboardHeightProvider?.close()
        keyboardHeightProvider = null
    }

    companion object {

        /**
         * Used as the log tag; it can only be changed inside the companion.
         */
        var TAG = "EnterEmailScreen"
            private set
    }

}
