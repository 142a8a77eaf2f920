/*
 * Shows one service's description, taken from the hosting activity's intent extras, and lets the
 * user leave that service. Tapping the leave button opens a confirm dialog. Confirming checks
 * connectivity and sends the leave request through the registration service. Its callback either
 * shows an error toast or shows a final dialog whose OK button backs out of the screen. The
 * context is captured in onCreateView and read later by the dialog and request methods, so the
 * view must be created before any of them run.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity

import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.services.impl.HTTPServices
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.utils.AlertDialogUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ServicesItemFragment : BaseScreen() {
    /**
     * Set in onCreateView, falling back to the application context when the fragment has none; the
     * dialog helpers do nothing while it is null.
     */
    private var mContext: Context? = null
    private var view: ServiceItemView? = null
    /**
     * Read from the activity's intent extras under "SERVICES_OBJECT"; it stays null when the
     * intent has no extras, and then the leave button does nothing.
     */
    private var serviceObject: ServiceObject? = null

    /**
     * Shown after a successful leave, with the service name substituted into the formatted
     * message; its single button runs the activity's back handling, closing this screen.
     */
    private fun disconnectServicesDialog(name: String?) {
        mContext?.let {
            val msg = String.format(it.getString(R.string.diconnect_service_dialog_descc), name)
            AlertDialogUtils.showAlertWithMessage(
                it,
                0,
                msg,
                R.string.ok,
                object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        activity!!.onBackPressed()
                    }
                },
                false
            )
        }
    }

    /**
     * Asks for confirmation before leaving; only the confirm button starts the request, and cancel
     * just dismisses the dialog.
     */
    private fun leaveServicesDialog(serviceId: String, name: String) {
        if (mContext == null) {
            return
        }
        val msg = String.format(mContext!!.getString(R.string.leave_service_dialog_desc), name)
        AlertDialogUtils.showAlertWithMessage(
            context,
            R.string.leave_service_dialog_tiltle,
            msg,
            R.string.confirm,
            R.string.cancel,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    liveService(serviceId,name)
                }
            },
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    dialog.dismiss()
                }
            },
            false
        )
    }

    /**
     * Skips the request with a not-connected toast when offline; otherwise the registration
     * service runs it and the result is handled in onPostExecute.
     */
    private fun liveService(serviceId: String, name: String) {
        if (!Engine.getInstance().networkService.isOnline) {
            showCustomToast(context, R.string.not_connected)
            return
        }
        Engine.getInstance().registrationService.liveService(serviceId, name, object : IRegistrationRequestsCallBack {
            override fun onPreExecute(): Any? {
                return null
            }

            override fun onPostExecute(result: ServiceResult<*>): Any? {
                // Branch order matters: a failed or empty result toasts first, a non-null message
                // toasts only for the three listed codes and otherwise shows nothing, and only a
                // successful result with no message reaches the disconnect dialog. For example,
                // isOk with a body and message "UNKNOWN" gives the toast, while isOk with a body
                // and a null message gives the dialog.
                when {
                    !(result.isOk && result.body != null) -> showCustomToast(context, R.string.not_connected)
                    result.message != null -> when(result.message) {
                        "BILLING_ERROR", "UNKNOWN", "USER_NOT_JOINED" -> {
                            showCustomToast(mContext, R.string.not_connected)
                        }
                    }
                    else -> disconnectServicesDialog(name)
                }
                return null;
            }
        })
    }

    private fun liveServicel(serviceId: String, name: String) {
        if (!Engine.getInstance().networkService.isOnline) {
            showCustomToast(mContext, R.string.not_connected)
            return
        }
        HTTPServices.requestLiveService(serviceId, object : Callback<ServiceResult<Any>> {
            override fun onResponse(call: Call<ServiceResult<Any>>, response: Response<ServiceResult<Any>>) {
                if (response.isSuccessful && response.body() != null) {
                    when {
                        !(response.body()?.body != null) -> when(response.body()?.message) {
                            "BILLING_ERROR","UNKNOWN","USER_NOT_JOINED" -> {

                                showCustomToast(mContext, R.string.not_connected)
                            }
                        }
                        else -> disconnectServicesDialog(name)
                    }
                }
            }

            override fun onFailure(call: Call<ServiceResult<Any>>, t: Throwable) {

            }

        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The application-context fallback keeps mContext non-null, which the !! on the next line
        // relies on.
        mContext = context ?: MainApplication.mainContext
        view = ServiceItemView(mContext!!)
        setHasOptionsMenu(true)
        val serviceDesctiption = view?.serviceDesctiption
        val leaveService = view?.leaveService

        // Service data comes from the hosting activity's intent rather than from fragment
        // arguments, and the action bar title is set to the service name.
        if (activity?.intent?.extras != null) {
            val intent = activity?.intent
            val bundle = intent?.extras
            serviceObject = bundle?.getSerializable("SERVICES_OBJECT") as ServiceObject
            serviceDesctiption?.text = serviceObject?.description
            (activity as AppCompatActivity).supportActionBar?.title = serviceObject?.name;
        }

        leaveService?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Both id and name must be present before the dialog opens, because the dialog and
                // the request take non-null strings.
                if (serviceObject?.serviceId != null && serviceObject?.name != null) {
                    leaveServicesDialog(serviceObject!!.serviceId!!, serviceObject!!.name!!)
                }
            }
        })

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
