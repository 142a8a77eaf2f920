/*
 * Drives one step of a registration flow that asks for contacts or storage access, or shows a
 * success page, and then moves the user to the next screen. onCreateView builds the view, reads a
 * StackEnum from the arguments and uses changeUI to set the title, image, text and optional link
 * for that step. The continue button then runs continueBtnClickListener: contacts leads to
 * storage, storage leads to the battery-optimization request on API 23 and up, and all paths end
 * at the add-profile screen. The settings screen's return comes back through onActivityResult
 * using WHITE_LIST_REQUEST_CODE, so the two must stay in step.
 */
package com.zalrebex.project.screens.register

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.services.impl.ContactsManager
import com.zalrebex.project.core.utils.ZangiPermissionUtils
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.register.LoginActivity.ScreenEnum
import com.zalrebex.project.screens.register.RegistrationActivity.StackEnum
import com.zalrebex.project.screens.ui.RegistrationPermissionFragmentUI
import com.zalrebex.project.utils.UIUtils

class RegistrationPermissionsFragment : BaseScreen() {
    private var continueBtn: TextView? = null
    private var createView: RegistrationPermissionFragmentUI? = null
    private var headerText: TextView? = null
    private var permissionDescText: TextView? = null
    private var permissionImage: ImageView? = null

    var loginPagesListener: LoginPagesListener? = null
    var stackEnum: StackEnum? = null
    var screenEnum: ScreenEnum? = null

    /**
     * Request code that ties the startActivityForResult call in whiteListRequest to the check in
     * onActivityResult.
     */
    private val WHITE_LIST_REQUEST_CODE = 9417

    /**
     * Null while the fragment is detached, so every screenManager?.show call then does nothing. An
     * attached activity of any type other than RegistrationActivity makes the cast throw.
     */
    val screenManager: RegistrationManager?
        get() = activity as RegistrationActivity?


    private val continueButtonClickListenerFromSingleSignOn = View.OnClickListener {
        when (screenEnum) {
            ScreenEnum.STORAGE_PERMISSION -> {
                // The next step runs in two places: from the result callback, and directly when
                // the call returns true.
                if (ZangiPermissionUtils.hasPermissionForRegistration(context, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE,
                        object : ZangiPermissionUtils.OnPermissionResult {
                            override fun onResult(permissionList: ArrayList<Pair<String, Boolean>>?, permissionGranted: Boolean) {
                                // The battery-whitelist step needs API 23, because the
                                // PowerManager lookup by class and isIgnoringBatteryOptimizations
                                // were added there. Older devices go straight to the profile
                                // screen.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    whiteListRequest()
                                } else {
                                    loginPagesListener?.showScreen(ScreenEnum.ADD_PROFILE)
                                }
                            }
                        })
                ) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        whiteListRequest()
                    } else {
                        loginPagesListener?.showScreen(ScreenEnum.ADD_PROFILE)
                    }
                }
            }
            ScreenEnum.CONTACTS_PERMISSION -> {
                if (ZangiPermissionUtils.hasPermissionForRegistration(context, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_CONTACTS_IN_REGISTRATION,
                        object : ZangiPermissionUtils.OnPermissionResult {
                            override fun onResult(permissionList: ArrayList<Pair<String, Boolean>>?, permissionGranted: Boolean) {
                                // Contacts are loaded only when access was granted. A denial still
                                // moves on to the storage step.
                                if (permissionGranted) {
                                    ContactsManager.loadOrInportContacts()
                                }
                                loginPagesListener?.showScreen(ScreenEnum.STORAGE_PERMISSION)
                            }
                        })
                ) {
                    loginPagesListener?.showScreen(ScreenEnum.STORAGE_PERMISSION)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Skips the settings screen when the app is already exempt from battery optimization, and also
     * when no activity can handle the request intent. Either way the user lands on
     * ADD_PROFILE_SCREEN at once. Otherwise the result arrives in onActivityResult.
     */
    @SuppressLint("BatteryLife")
    internal fun whiteListRequest() {
        val intent = Intent().apply {
            action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            // The package URI names this app, so the system prompt targets it. context is null
            // when detached, which would leave a "package:null" URI.
            data = Uri.parse("package:${context?.packageName}")
        }

        val pm = MainApplication.mainContext.packageManager

        val pmm = MainApplication.mainContext.getSystemService(PowerManager::class.java)

        if (pmm.isIgnoringBatteryOptimizations(context?.packageName)) {
            screenManager?.show(StackEnum.ADD_PROFILE_SCREEN)
            return
        }


        // resolveActivity guards devices that have no handler for this settings action. Without
        // it, startActivityForResult would throw ActivityNotFoundException.
        if (intent.resolveActivity(pm) != null) {
            startActivityForResult(intent, WHITE_LIST_REQUEST_CODE)
        } else {
            screenManager?.show(StackEnum.ADD_PROFILE_SCREEN)
        }
    }


    /**
     * Updates the widgets captured in onCreateView, so it must run after them. Only the contacts
     * screen passes linkIsVisible as true. The link listener is set again on each call with the
     * link visible.
     */
    fun changeUI(title: String, imageId: Int, description: String, linkIsVisible: Boolean) {
        headerText?.text = title
        permissionImage?.setImageResource(imageId)
        if (linkIsVisible) {
            createView?.permissionDesclink?.visibility = View.VISIBLE
            createView?.permissionDesclink?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onLinkClick("https://www.chatapp.example/privacy_policy.php")
                }
            })
        } else {
            createView?.permissionDesclink?.visibility = View.GONE
        }
        permissionDescText?.text = description
    }

    private val continueBtnClickListener = View.OnClickListener {
        // stackEnum comes from the fragment arguments. A value outside the three handled cases
        // leaves the button doing nothing.
        when (stackEnum) {
            StackEnum.STORAGE_PERMISSION_SCREEN -> {
                if (ZangiPermissionUtils.hasPermissionForRegistration(context, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_STORAGE,
                        object : ZangiPermissionUtils.OnPermissionResult {
                            override fun onResult(permissionList: ArrayList<Pair<String, Boolean>>?, permissionGranted: Boolean) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    whiteListRequest()
                                } else {
                                    screenManager?.show(StackEnum.ADD_PROFILE_SCREEN)
                                }
                            }
                        })
                ) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        whiteListRequest()
                    } else {
                        screenManager?.show(StackEnum.ADD_PROFILE_SCREEN)
                    }
                }
            }
            StackEnum.CONTACTS_PERMISSION_SCREEN -> {
                // On grant the callback loads contacts. On grant or denial it moves to the storage
                // screen using a non-null cast, which throws if the fragment has lost its activity
                // by then.
                var hasPermission = ZangiPermissionUtils.hasPermissionForRegistration(context, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_CONTACTS_IN_REGISTRATION,
                        object : ZangiPermissionUtils.OnPermissionResult {
                            override fun onResult(permissionList: ArrayList<Pair<String, Boolean>>?, permissionGranted: Boolean) {
                                if (permissionGranted) {
                                    ContactsManager.loadOrInportContacts()
                                }
                                (activity as RegistrationActivity).show(StackEnum.STORAGE_PERMISSION_SCREEN)
                            }
                        })
                if (hasPermission) {
                    screenManager?.show(StackEnum.STORAGE_PERMISSION_SCREEN)
                }
            }
            StackEnum.AUTO_PIN_SUCCESS_SCREEN -> {
                // On the success page, a user who already allowed contacts skips both permission
                // screens, so the flow is success, then ADD_PROFILE_SCREEN. Without the permission
                // the flow is success, contacts, storage, profile.
                if (ZangiPermissionUtils.hasPermission(activity, ZangiPermissionUtils.Z_PERMISSIONS_REQUEST_CONTACTS, false, null)) {
                    ContactsManager.loadOrInportContacts()
                    screenManager?.show(StackEnum.ADD_PROFILE_SCREEN)
                } else {
                    screenManager?.show(StackEnum.CONTACTS_PERMISSION_SCREEN)
                }
            }
            else -> {
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The user moves on whatever resultCode the settings screen returns, so refusing the
        // exemption does not block registration.
        if (requestCode == WHITE_LIST_REQUEST_CODE) {
            screenManager?.show(StackEnum.ADD_PROFILE_SCREEN)
            return
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Falls back to the application context when the fragment context is null, so the view is
        // always built.
        createView = this.context?.let { RegistrationPermissionFragmentUI(it) } ?: RegistrationPermissionFragmentUI(MainApplication.mainContext)
        screenManager?.setToolbarVisibility(false)
        screenManager?.setBackIconVisibility(false)
        continueBtn = createView?.continueBtn
        headerText = createView?.titleTextView
        permissionDescText = createView?.permissionDesc
        permissionImage = createView?.imageView
        continueBtn?.setOnClickListener(continueBtnClickListener)
        // Colors the continue button's text with the dark main color and the half-transparent main
        // color.
        UIUtils.setTextViewTint(continueBtn, activity, R.color.app_main_color_dark, R.color.app_main_color_transparent_50)

        arguments?.let {
            // When arguments exist, the key must hold a StackEnum, because a missing or different
            // value makes the non-null cast throw. Without arguments, stackEnum stays null and the
            // button does nothing.
            stackEnum = it.getSerializable("reg_permisison_id") as StackEnum
            when (stackEnum) {
                StackEnum.CONTACTS_PERMISSION_SCREEN -> changeUI(resources.getString(R.string.permission_contact_title), R.drawable.ic_contacts_permission, resources.getString(R.string.permission_contact), true)
                StackEnum.STORAGE_PERMISSION_SCREEN -> changeUI(resources.getString(R.string.permission_storage_title), R.drawable.ic_storage_permission, resources.getString(R.string.permission_storage), false)
                StackEnum.AUTO_PIN_SUCCESS_SCREEN -> changeUI(resources.getString(R.string.reg_congratulations_title), R.drawable.congratulations, resources.getString(R.string.reg_congratulations_text), false)
                else -> {
                }
            }
        }

        return createView
    }

    fun onLinkClick(url: String) {
        try {
            // Opens the page only when the network service reports online. When offline it shows a
            // toast, and only while attached. Any exception, such as no app to view the URL, is
            // logged and swallowed.
            val isOnline = Engine.getInstance().networkService.isOnline
            if (isOnline) {
                val uri = Uri.parse(url)
                val openUrlIntent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(openUrlIntent)
            } else if (activity != null) {
                showCustomToast(activity, R.string.not_connected)
            }
        } catch (e: Exception) {
            Log.i("TAG", "openWebPage error = " + e.message)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Keeps the view shifted down by the height reported by the UI on every layout pass
        createView?.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(
                v: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int,
            ) {
                if (createView != null) {
                    // heightView is forced non-null, so a null height throws here during layout.
                    // setY then moves the view's top edge to that many pixels.
                    val totalHeight = createView?.heightView!!
                    createView!!.setY(totalHeight.toFloat())
                }
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Log tag constant. onLinkClick logs under the literal "TAG" instead.
         */
        val TAG = "RegistrationPermissionsFragment"
    }
}
