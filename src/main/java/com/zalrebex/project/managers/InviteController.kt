/*
 * Sends an app invitation carrying a server-issued deep link by SMS, email or the system share
 * chooser. showInviteShareMessage stores the callback and screen, and fetches the link on a
 * background thread when none is cached. deepLinkResponse then picks a channel on the main thread:
 * either a method-choice dialog, or email first and SMS second. The screen is held weakly in
 * controller and read through getContext, so every channel does nothing once that screen is gone.
 * deepLink stays cached in this object, so after one successful fetch later calls skip the
 * request.
 */
package com.zalrebex.project.managers

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Telephony
import android.view.ViewGroup
import android.view.Window
import android.widget.Toast
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.managers.InviteDeepLinkRequest
import com.zalrebex.project.core.utils.AppUserManager
import com.zalrebex.project.core.utils.Constants
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.mainThread
import com.zalrebex.project.core.utils.onGlobalThread
import com.zalrebex.project.enums.MultySelectType
import com.zalrebex.project.items.ILoadingView
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.screens.contacts.MultiSelectListFragment
import com.zalrebex.project.utils.AlertDialogUtils
import java.lang.ref.WeakReference

object InviteController {
    private val TAG = InviteController::class.java.canonicalName

    /**
     * Weak so this singleton does not keep a closed screen alive; it is only replaced when a
     * non-null screen is passed in.
     */
    var controller: WeakReference<BaseScreen>? = null
    /**
     * Only invoked, then cleared, when the deep-link fetch fails; the success path here never
     * calls it.
     */
    private var completiton: ((Boolean) -> Unit)? = null
    /**
     * Inserted into every invitation body; null or empty makes showInviteShareMessage fetch it
     * first.
     */
    var deepLink: String? = null

    // Disables our own share activity so it does not show up in the share chooser.
    private fun disableMyAppForShare(context: Context?) {
        context ?: return
        val packageManager = context.applicationContext.packageManager
        val componentName = ComponentName(context.packageName, "com.zalrebex.project.screens.ShareActivity")
        // DONT_KILL_APP changes the component state without stopping the running process; nothing
        // here enables the component again.
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)
    }

    private fun getBodyText(): String {
        // Substitutes the cached deepLink into the localized invitation template.
        return String.format(MainApplication.mainContext.getString(R.string.invitation_from_deep_link_2), deepLink)
    }

    /**
     * Reports loading success before any channel opens, then moves to the main thread, where the
     * dialog and activities are started. Without the chooser flag, email wins over SMS: one email
     * plus one number gives an email draft, and two empty lists fall back to the dialog.
     */
    internal fun deepLinkResponse(numbers: List<String>, emails: List<String>, isOpenShareViaAndInviteBy: Boolean, loadingFinished: ((success: Boolean) -> Unit)? = null) {
        loadingFinished?.invoke(true)
        mainThread {
            if (isOpenShareViaAndInviteBy) {
                askInviteMethod(numbers, emails)
            } else {
                if (emails.size > 0) {
                    inviteByEmailDeepLink(emails)
                } else if (numbers.size > 0) {
                    inviteBySMSDeepLink(numbers)
                } else {
                    askInviteMethod(numbers, emails)
                }
            }
        }
    }

    /**
     * Null when the screen was collected or has no context attached.
     */
    internal fun getContext(): Context? {
        if (controller?.get()?.context != null) {
            return controller!!.get()!!.context!!
        }
        return null
    }

    /**
     * Comma-joins the addresses into a mailto URI: [a@x, b@y] gives
     * mailto:a@x,b@y?subject=…&body=…, with only subject and body percent-encoded. Unlike the SMS
     * path, empty entries are not skipped.
     */
    internal fun inviteByEmailDeepLink(emails: List<String>) {
        var addressesString = ""
        for (emailParam in emails) {
            if (addressesString == "") {
                addressesString = emailParam
            } else {
                addressesString = "$addressesString,$emailParam"
            }
        }
        val context = getContext()
        if (context != null) {
            val textStr = context.getString(R.string.send_invitation_by_email_subject).toString()
            val textBod = getBodyText()
            var uriText = "mailto:" + addressesString +
                    "?subject=" + Uri.encode(textStr) +
                    "&body=" + Uri.encode(textBod)


            val emailIntent = Intent(Intent.ACTION_SENDTO)
            emailIntent.putExtra("finishActivityOnSaveCompleted", true)
            emailIntent.data = Uri.parse(uriText)

            // A missing email app is caught and ignored, so the user sees nothing.
            try {
                controller?.get()?.startActivity(emailIntent)
            } catch (e: ActivityNotFoundException) {
            }
        }
    }

    /**
     * Skips empty numbers and comma-joins the rest: ["", "123", "456"] gives "123,456", which is
     * then URI-encoded into smsto:.
     */
    internal fun inviteBySMSDeepLink(numbers: List<String>) {
        var numbersString = ""
        for (numberParam in numbers) {
            if (numberParam == "") {
                continue
            } else if (numbersString == "") {
                numbersString = numberParam
            } else {
                numbersString = "$numbersString,$numberParam"
            }
        }
        val context = getContext()
        if (context != null) {
            val intent: Intent
            val defaultPackage: String?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // A failed lookup only leaves the intent unpinned, so the system picks the
                // handler.
                defaultPackage = try {
                    Telephony.Sms.getDefaultSmsPackage(context)
                } catch (e: Exception) {
                    Log.e(TAG, e.localizedMessage)
                    null
                }
                intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(numbersString)))
                if (defaultPackage != null) {
                    intent.`package` = defaultPackage
                }
            } else {
                intent = Intent(Intent.ACTION_VIEW)
                intent.type = "vnd.android-dir/mms-sms"
                intent.putExtra("address", numbersString)
            }
            // Set after the branch so both SMS intent forms carry the invitation text.
            intent.putExtra("sms_body", getBodyText())
            try {
                controller?.get()?.startActivity(intent)
            } catch (e: Exception) {
                Log.i(TAG, e.message, e)
            }
        }
    }

    /**
     * Opens the generic share chooser with subject and body, after hiding this app's own share
     * target, and starts it from the context rather than the screen.
     */
    internal fun inviteByVia() {
        val context = getContext()
        if (context == null) {
            return
        }
        disableMyAppForShare(context)

        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf<String>())
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.send_invitation_by_email_subject))
        intent.putExtra(Intent.EXTRA_TEXT, getBodyText())
        intent.type = "text/plain"
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.send_invitation_by_email_subject)))
    }

    internal fun openInviteFriendsController() {
        var intent = Intent()
        // Opens the multi-select list in INVITE_FRIENDS mode, used when there is no recipient to
        // invite directly.
        intent.putExtra(Constants.LOAD_ONLY_NOT_ZANGI_CONTACTS, MultySelectType.INVITE_FRIENDS)
        Engine.getInstance().screenService.showFragment(MultiSelectListFragment::class.java, intent, null, false)
    }

    /**
     * Item 0 prefers numbers, then emails, then contact selection when both lists are empty; item
     * 1 goes to the share chooser, not to inviteByEmailDeepLink.
     */
    fun askInviteMethod(numbers: List<String>, emails: List<String>) {
        val context = getContext()
        if (context == null) return

        val alertDialog = AlertDialogUtils.getAlertDialog(context)
        alertDialog.setTitle(R.string.send_invitation_more)
        alertDialog.setCancelable(true)
        alertDialog.setItems(arrayOf(context.getString(R.string.invite_by_SMS), context.getString(R.string.invite_by_mail)))
        { dialog, which ->
            if (which == 0) {
                if (numbers.size > 0) {
                    inviteBySMSDeepLink(numbers)
                } else if (emails.size > 0) {
                    inviteByEmailDeepLink(emails)
                } else {
                    openInviteFriendsController()
                }
            } else if (which == 1) {
                inviteByVia()
            }
        }
        val dialog = alertDialog.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
        val window: Window = dialog.window!!
        // Width comes from AlertDialogUtils, and the height wraps the content.
        window.setLayout(AlertDialogUtils.getAlertSize(), ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Wraps one optional number and email in lists; a null value gives an empty list, so with both
     * null the flow ends in the method-choice dialog.
     */
    fun showInviteShareMessage(
        number: String?,
        email: String?,
        isOpenShareViaAndInviteBy: Boolean,
        screen: BaseScreen?,
        view: ILoadingView?,
        loadingFinished: ((success: Boolean) -> Unit)? = null,
        completiton: ((success: Boolean) -> Unit)? = null
    ) {
        val numbers = ArrayList<String>()
        if (number != null) {
            numbers.add(number)
        }
        val emails = ArrayList<String>()
        if (email != null) {
            emails.add(email)
        }
        showInviteShareMessage(numbers, emails, isOpenShareViaAndInviteBy, screen, view, loadingFinished, completiton)
    }

    fun showInviteShareMessage(
        numbers: List<String>,
        emails: List<String>,
        isOpenShareViaAndInviteBy: Boolean,
        screen: BaseScreen?,
        view: ILoadingView?,
        loadingFinished: ((success: Boolean) -> Unit)? = null,
        completiton: ((success: Boolean) -> Unit)? = null
    ) {
        // Overwrites any callback still pending from an earlier call.
        InviteController.completiton = completiton
        // A null screen keeps the previous controller, so the dialog or toast may target an older
        // screen or be skipped.
        if (screen != null) {
            controller = WeakReference(screen)
        }
        // Fetches only when no link is cached; an unknown user number is sent as an empty string.
        if (deepLink == null || deepLink == "") {
            view?.startAnimation()
            onGlobalThread {
                InviteDeepLinkRequest(AppUserManager.userNumber ?: "")
                    .sendRequestAsync { response, error, _ ->
                    mainThread {
                        view?.stopAnimation()
                        if (response != null) {
                            // A non-String response is handled exactly like a failed request.
                            val deepLinkString = response as? String
                            if (deepLinkString != null) {
                                deepLink = deepLinkString
                                deepLinkResponse(numbers, emails, isOpenShareViaAndInviteBy, loadingFinished)
                            } else {
                                loadingFinished?.invoke(false)
                                // Read from the field when the response arrives, so if a newer
                                // call has replaced it, the newer callback is the one invoked.
                                if (InviteController.completiton != null) {
                                    InviteController.completiton!!.invoke(false)
                                    InviteController.completiton = null
                                }
                                val context = getContext()
                                if (context != null) {
                                    Toast.makeText(context, R.string.not_connected, Toast.LENGTH_LONG).show()
                                }
                            }
                        } else {
                            loadingFinished?.invoke(false)
                            if (InviteController.completiton != null) {
                                InviteController.completiton!!.invoke(false)
                                InviteController.completiton = null
                            }
                            val context = getContext()
                            if (context != null) {
                                Toast.makeText(context, R.string.not_connected, Toast.LENGTH_LONG).show()
                            }
                        }
                    }
                }
            }
        } else {
            // With a cached link, dispatches at once without starting or stopping the loading
            // view.
            deepLinkResponse(numbers, emails, isOpenShareViaAndInviteBy, loadingFinished)
        }
    }
}
