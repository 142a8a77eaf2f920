/*
 * Drives one PIN request for EnterPinFragment and turns its result into screen changes.
 * onPreExecute optionally shows a progress dialog and stops the verify timer. onPostExecute
 * dismisses that dialog and then branches on the result. A body of "INVALID" shows the
 * invalid-number alert, while any other successful result copies the screen manager's user data
 * into registrationObj and starts the timer in the given waiting mode. A failure with a limit
 * message moves to PIN_LIMIT_REACHED, and a null result offers a retry that reuses the same
 * waiting mode.
 */
package com.zalrebex.project.screens.register

import android.content.DialogInterface
import android.content.res.Resources
import android.view.View
import com.zalrebex.project.R
import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.ProgressDialogUtils

/**
 * Callback for the PIN request. showNotifyDialog decides whether a progress dialog is shown and
 * dismissed, and waiting is the waiting mode reused for the timer and for a retry.
 */
class GetPinCallback(private val fragment: EnterPinFragment, private val showNotifyDialog: Boolean,
                     private val waiting: EnterPinFragment.Waiting) : IRegistrationRequestsCallBack {

    override fun onPostExecute(result: ServiceResult<*>?): Any? {
        Log.i(fragment.TAG, "REGISTRATION getVerify() onPostExecute")
        if (showNotifyDialog) {
            // The dialog is dismissed under the same flag that decided whether onPreExecute showed
            // it.
            ProgressDialogUtils.dismissCurrentDialog()
        }
        if (result != null) {
            if (result.isOk()) {
                // A null body skips this test and is handled as a success in the else branch.
                if (result.body != null && result.body == "INVALID") {
                    // The alert is shown only while the fragment still has an activity that is not
                    // finishing.
                    if (fragment.activity != null && !fragment.activity!!.isFinishing)
                        fragment.showNumberNotValidAlert()
                } else {
                    // Each field is read from the screen manager at call time, so every field is
                    // null if getScreenManager() returns null.
                    fragment.registrationObj = RegistrationObjact(
                        fragment.getScreenManager()?.userNumber,
                        fragment.getScreenManager()?.userEmail, fragment.getScreenManager()?.userID,
                        fragment.getScreenManager()?.countryCode, fragment.getScreenManager()?.countryIso,
                        fragment.getScreenManager()?.isNewUser, fragment.getScreenManager()?.countryName
                    )
                    fragment.startTimer(waiting)
                 }
            } else {
                // Both messages are matched ignoring case, and any other failure message leaves
                // the screen unchanged.
                if (result.message.equals("daily limit reached", true) || result.message.equals("Attempt limit reached", true)) {
                    fragment.setPinInfoState(EnterPinFragment.Waiting.PIN_LIMIT_REACHED, 0)
                    fragment.tooManyAttempsTextView!!.visibility = View.VISIBLE
                }
            }
        } else {
            // No response: offer to retry the request
            if (fragment.activity != null) {
                // Tapping the try-again button calls getPin again with the same waiting mode and
                // true.
                AlertDialogUtils.showAlertWithMessage(fragment.activity, R.string.titel_zangi, R.string.not_connected, R.string.button_try_again, DialogInterface.OnClickListener { dialog, i -> fragment.getPin(waiting, true) }, true)
            }
        }
        return null
    }

    override fun onPreExecute(): Any? {

        // doingText stays empty when resources cannot be read, for example because getting them
        // throws IllegalStateException.
        var doingText = ""
        try {
            doingText = fragment.resources.getString(R.string.progress_text_get_verify)
        } catch (e: IllegalStateException) {
            Log.e(fragment.TAG, e.message)
        } catch (e: Resources.NotFoundException) {
            Log.e(fragment.TAG, e.message)
        }

        if (showNotifyDialog && fragment.activity != null && !fragment.activity!!.isFinishing) {
            ProgressDialogUtils.showDialog(fragment.activity, "", doingText, true)
        }
        // This stops a countdown from an earlier request before the new result can start another
        // one.
        fragment.stopVerifyTimer()
        Log.i(fragment.TAG, "REGISTRATION getVerify() onPreExecute")
        return null
    }
}
