/*
 * Shows the user's joined services. On view creation it paints a list from a JSON copy saved under
 * "SERVISES_OBJECT" in the configuration service, or an empty state when nothing usable is saved.
 * Each onStart then asks the server for the current list, rebuilds ServiceObject entries from the
 * returned string maps, saves them back as JSON and repaints. When the host activity's intent
 * carries an "id" extra, that token is looked up, the named service is offered in a confirmation
 * dialog, and confirming sends a join request whose success triggers another list fetch. Requests
 * go either through registration service callbacks or directly through HTTPServices with Retrofit
 * callbacks; every request first checks the network service and shows a not-connected toast when
 * offline.
 */
package com.zalrebex.project.screens.settings.more.settings

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.services.impl.HTTPServices
import com.zalrebex.project.screens.BaseScreen
import com.zalrebex.project.utils.AlertDialogUtils
import com.zalrebex.project.utils.SimpleTextView
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.reflect.TypeToken
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.ArrayList

/**
 * Acts as the ServiceItemOnClick delegate of every adapter it creates, so row taps come back
 * through itemOnClick.
 */
class ServicesFragment : BaseScreen(), ServiceItemOnClick {

    /**
     * Set in onCreateView from the fragment's context, falling back to the application's main
     * context, and used for toasts and dialogs; it stays null until onCreateView runs.
     */
    var mContext: Context? = null

    private var view: ServiceFragmentView? = null
    private var notJoinedService: TextView? = null
    private var joinedRecyclerView: RecyclerView? = null
    private var joinedDesc: SimpleTextView? = null
    private var servicesAdapter: ServicesAdapter? = null
    /**
     * Receives the rebuilt entries on each successful fetch; it is created empty in onCreateView,
     * and a fetch only fills it once it exists. The list painted from the saved JSON at startup is
     * a separate list, not this one.
     */
    internal var serviceObjectList: ArrayList<ServiceObject>? = null
    /**
     * Raw rows from the last fetch, each a string map read by the keys serviceId, description,
     * label and nickname.
     */
    internal var servicesMapList: ArrayList<LinkedTreeMap<String, String>>? = null
    /**
     * Only when this is true does the home menu item reset it and refetch the list.
     */
    private var isShowJoinedItem = false
    private var progressBar: ProgressBar? = null

    /**
     * Fetches the joined services through the registration service and switches the UI to the list
     * or the empty state. Example: a body of two maps yields two ServiceObject entries, their JSON
     * replaces the saved copy, and the list is repainted with both.
     */
    private fun getJoinedServicesList() {
        if (Engine.getInstance().networkService.isOnline) {
            progressBar?.setVisibility(View.VISIBLE)
            Engine.getInstance().registrationService.requestGetJoinedServiceList(object : IRegistrationRequestsCallBack {
                override fun onPostExecute(result: ServiceResult<*>?): Any? {
                    // The cast is to a non-null type, so a null result throws here rather than
                    // reaching the checks below.
                    result as ServiceResult<ArrayList<LinkedTreeMap<String, String>>>
                    progressBar?.setVisibility(View.GONE)
                    if (result.isOk) {
                        // A null body passes only with the message USER_SERVICES or
                        // SERVICES_NOT_EXIST, which then fall through to the empty state below. A
                        // null body with any other message shows the not-connected toast and
                        // leaves the UI and the saved copy unchanged.
                        if (result.body == null && "USER_SERVICES" != result.message && "SERVICES_NOT_EXIST" != result.message) {
                            if (result.body == null || "UNKNOWN" == result.message) {
                                BaseScreen.showCustomToast(MainApplication.getMainContext(), R.string.not_connected)
                            }
                            return null
                        }
                        servicesMapList = result.body as ArrayList<LinkedTreeMap<String, String>>?
                        // An empty or missing list from the server means nothing is joined. The cached entry
                        // is cleared, so the next launch also opens on the empty state.
                        if (servicesMapList == null || servicesMapList!!.isEmpty()) {
                            val serviceListJson = Gson().toJson(serviceObjectList)
                            Engine.getInstance().configurationService.putString("SERVISES_OBJECT", null, true)
                            showNotJoinedServiceUi()
                            return null
                        }

                        // The field list is cleared and refilled in place, so row order follows
                        // the server's order, and the map key label becomes the name field.
                        if (servicesMapList != null && serviceObjectList != null) {
                            serviceObjectList?.clear()
                            for (i in servicesMapList!!.indices) {
                                val serviceObject = ServiceObject()
                                serviceObject.serviceId = servicesMapList!![i]["serviceId"]
                                serviceObject.description = servicesMapList!![i]["description"]
                                serviceObject.name = servicesMapList!![i]["label"]
                                serviceObject.nickname = servicesMapList!![i]["nickname"]
                                serviceObjectList!!.add(serviceObject)
                            }
                            // The saved JSON is what onCreateView reads on the next launch, so it
                            // is rewritten after every successful rebuild.
                            val serviceListJson = Gson().toJson(serviceObjectList)
                            Engine.getInstance().configurationService.putString("SERVISES_OBJECT", serviceListJson, true)
                            showJoinedServicesList(serviceObjectList!!)
                        }
                    } else {
                        // A result that is not OK shows the toast and keeps whatever list or empty
                        // state is already displayed.
                        BaseScreen.showCustomToast(MainApplication.getMainContext(), R.string.not_connected)
                    }
                    return null
                }

                // Shows the spinner as well, matching the call made just before the request was
                // sent.
                override fun onPreExecute(): Any? {
                    progressBar?.setVisibility(View.VISIBLE)
                    return null
                }
            })

        } else {
            BaseScreen.showCustomToast(MainApplication.getMainContext(), R.string.not_connected)
        }

    }

    /**
     * Does the same fetch as getJoinedServicesList, but through HTTPServices and a Retrofit
     * callback. An HTTP error or an empty response body is ignored once the spinner is hidden, and
     * a transport failure only shows the toast. Only a non-null empty list clears the saved copy
     * and shows the empty state.
     */
    private fun getJoinedServicesListl() {
        if (Engine.getInstance().networkService.isOnline) {
            progressBar?.setVisibility(View.VISIBLE)

            HTTPServices.requestGetJoinedServiceList(object : Callback<ServiceResult<ArrayList<LinkedTreeMap<String, String>>>> {
                override fun onResponse(call: Call<ServiceResult<ArrayList<LinkedTreeMap<String, String>>>>, response: Response<ServiceResult<ArrayList<LinkedTreeMap<String, String>>>>) {
                    progressBar?.setVisibility(View.GONE)
                    if (response.isSuccessful && response.body() != null) {
                        if (response.body()?.body == null &&
                                !response.body()!!.message.equals("USER_SERVICES") &&
                                !response.body()?.message.equals("SERVICES_NOT_EXIST")) {
                            if (response.body()?.body == null || response.body()?.message.equals("UNKNOWN")) {
                                BaseScreen.showCustomToast(mContext, R.string.not_connected)
                            }
                            return
                        }
                        servicesMapList = response.body()!!.body as ArrayList<LinkedTreeMap<String, String>>
                        if (servicesMapList != null && servicesMapList!!.isEmpty()) {
                            val serviceListJson = Gson().toJson(serviceObjectList)
                            Engine.getInstance().configurationService.putString("SERVISES_OBJECT", null, true)
                            showNotJoinedServiceUi()
                            return
                        }

                        // Builds entries with the same key mapping as the registration service
                        // path, then saves and repaints the list.
                        if (servicesMapList != null && serviceObjectList != null) {
                            serviceObjectList?.clear()
                            for (i in servicesMapList!!.indices) {
                                val serviceObject = ServiceObject()
                                serviceObject.serviceId = servicesMapList!![i]["serviceId"]
                                serviceObject.description = servicesMapList!![i]["description"]
                                serviceObject.name = servicesMapList!![i]["label"]
                                serviceObject.nickname = servicesMapList!![i]["nickname"]
                                serviceObjectList!!.add(serviceObject)
                            }
                            val serviceListJson = Gson().toJson(serviceObjectList)
                            Engine.getInstance().configurationService.putString("SERVISES_OBJECT", serviceListJson, true)
                            showJoinedServicesList(serviceObjectList!!)
                        }
                    }
                }

                override fun onFailure(call: Call<ServiceResult<ArrayList<LinkedTreeMap<String, String>>>>, t: Throwable) {
                    BaseScreen.showCustomToast(mContext, R.string.not_connected)
                }
            })
        } else {
            BaseScreen.showCustomToast(mContext, R.string.not_connected)
        }

    }

    /**
     * Builds ServiceFragmentView from the context and caches its child views. It then restores the
     * last saved list, so something is on screen before the network answers. setHasOptionsMenu
     * lets onOptionsItemSelected receive the home item.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mContext = context ?: MainApplication.getMainContext()
        view = ServiceFragmentView(mContext!!)
        setHasOptionsMenu(true)
        notJoinedService = view?.notJoinedService
        joinedRecyclerView = view?.joinedServiceRecyclerView
        joinedDesc = view?.joinedDesc
        progressBar = view?.progressBar

        serviceObjectList = ArrayList()
        // Gson returns null for a missing string, so a first launch with nothing saved, or a saved
        // empty array, takes the empty state.
        val json = Engine.getInstance().configurationService.getString("SERVISES_OBJECT", null)
        val type = object : TypeToken<ArrayList<ServiceObject>>() {

        }.getType()
        // This local value shadows the field, which stays the empty list created above until a
        // fetch fills it.
        val serviceObjectList = Gson().fromJson<ArrayList<ServiceObject>>(json, type)
        if (serviceObjectList != null && serviceObjectList.size != 0) {
            showJoinedServicesList(serviceObjectList)
        } else {
            showNotJoinedServiceUi()
        }

        return view
    }

    /**
     * Every item, home or not, is reported as handled by returning true.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            if (isShowJoinedItem) {
                isShowJoinedItem = false
                getJoinedServicesList()
            }
        }
        return true
    }

    /**
     * Refreshes from the server each time the fragment starts, so the saved list painted by
     * onCreateView is replaced once the reply arrives.
     */
    override fun onStart() {
        getJoinedServicesList()
        super.onStart()
    }

    /**
     * Reads the host activity's intent extras. The "id" extra is not removed here, so each new
     * view of this fragment in the same activity repeats the token lookup and the dialog.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (activity != null) {
            val intent = activity!!.intent
            val bundle = intent.extras
            if (bundle != null) {
                val servicesToken = bundle.getString("id")
                if (!TextUtils.isEmpty(servicesToken)) {
                    getServicesByToken(servicesToken ?: "")
                }
            }
        }
    }

    /**
     * Resolves an invite token to a service through the registration service. On success it shows
     * the confirmation dialog for that service; on the listed error messages it shows the join
     * error dialog instead.
     */
    private fun getServicesByToken(servicesToken: String) {
        if (Engine.getInstance().networkService.isOnline) {
            Engine.getInstance().registrationService.requestGetServicesByToken(servicesToken, object : IRegistrationRequestsCallBack {
                override fun onPostExecute(result: ServiceResult<*>?): Any? {
                    result as ServiceResult<Map<String, String>>
                    if (result.isOk) {
                        if (result.body == null) {
                            // When the result is OK but has no body, only VALIDATION_ERROR,
                            // CUSTOMER_NOT_FOUND and UNKNOWN show the join error dialog; any other
                            // message shows nothing.
                            when (result.message) {
                                "VALIDATION_ERROR", "CUSTOMER_NOT_FOUND", "UNKNOWN" -> {
                                    AlertDialogUtils.showAlertWithMessage(mContext, R.string.join_error_dialog_title, R.string.join_error_dialog_desc, true)

                                }
                            }
                            return null
                        } else {
                            if (result.body != null) {
                                val userServiceMap = result.body as Map<String, String>
                                // serviceId becomes the invite id that joinService sends if the
                                // user confirms, and label fills the dialog text.
                                val serviceId = userServiceMap["serviceId"]
                                val service = userServiceMap["label"]
                                showJoinedServiceDialog(serviceId, service)
                            }
                        }
                    } else if (result.message != null) {
                        // When the result is not OK, the three listed messages and a null message
                        // show the error dialog, while any other message shows nothing.
                        when (result.message) {
                            "VALIDATION_ERROR", "CUSTOMER_NOT_FOUND", "UNKNOWN" -> {
                                AlertDialogUtils.showAlertWithMessage(mContext, R.string.join_error_dialog_title, R.string.join_error_dialog_desc, true)
                            }
                        }
                    } else {
                        AlertDialogUtils.showAlertWithMessage(mContext, R.string.join_error_dialog_title, R.string.join_error_dialog_desc, true)
                    }
                    return null
                }

                override fun onPreExecute(): Any? {
                return null
                }
            })

        } else {
            BaseScreen.showCustomToast(mContext, R.string.not_connected)
        }
    }

    /**
     * Does the same token lookup through HTTPServices with a Retrofit callback. An HTTP error or
     * an empty response body shows the join error dialog, and a transport failure shows nothing.
     */
    private fun getServicesByToken1(servicesToken: String) {
        if (Engine.getInstance().networkService.isOnline) {
            HTTPServices.requestGetServicesByToken(servicesToken, object : Callback<ServiceResult<Map<String, String>>> {
                override fun onResponse(call: Call<ServiceResult<Map<String, String>>>, response: Response<ServiceResult<Map<String, String>>>) {
                    if (response.isSuccessful && response.body() != null) {
                        if ((response.body() as ServiceResult<*>?)?.body == null) {
                            when ((response.body() as ServiceResult<*>?)?.message) {
                                "VALIDATION_ERROR", "CUSTOMER_NOT_FOUND", "UNKNOWN" -> {
                                    AlertDialogUtils.showAlertWithMessage(mContext, R.string.join_error_dialog_title, R.string.join_error_dialog_desc, true)

                                }
                            }
                        } else {
                            if ((response.body() as ServiceResult<*>?)?.body != null) {
                                val userServiceMap = (response.body()!! as ServiceResult<*>).body as Map<String, String>
                                val serviceId = userServiceMap["serviceId"]
                                val service = userServiceMap["label"]
                                showJoinedServiceDialog(serviceId, service)
                            }
                        }
                    } else {
                        AlertDialogUtils.showAlertWithMessage(mContext, R.string.join_error_dialog_title, R.string.join_error_dialog_desc, true)
                    }
                }

                override fun onFailure(call: Call<ServiceResult<Map<String, String>>>, t: Throwable) {

                }
            })
        } else {
            BaseScreen.showCustomToast(mContext, R.string.not_connected)
        }
    }


    /**
     * Sends the join request for a confirmed invite id. On success it refetches the joined list so
     * the new service appears.
     */
    private fun joinService(serviceInviteId: String) {
        if (Engine.getInstance().networkService.isOnline) {
            Engine.getInstance().registrationService.joinService(serviceInviteId, object : IRegistrationRequestsCallBack {
                override fun onPostExecute(result: ServiceResult<*>?): Any? {
                    result as ServiceResult<Map<String, String>>
                    if (result.isOk) {
                        if (result.body == null) {
                            // ALREADY_JOINED gets its own dialog. Messages other than the four
                            // listed show nothing.
                            when (result.message) {
                                "BILLING_ERROR", "UNKNOWN", "INVITATION_NOT_EXIST" -> AlertDialogUtils.showAlertWithMessage(mContext, R.string.unable_connect_service_dialog_title, R.string.unable_connect_service_dialog_desc, true)
                                "ALREADY_JOINED" -> {
                                    AlertDialogUtils.showAlertWithMessage(mContext, R.string.already_connect_dialog_title, R.string.already_connect_dialog_desc, true)
                                    return null
                                }
                                else -> {
                                }
                            }
                            return null
                        } else {
                            if (result.body != null) {
                                // getJoinedServicesList only starts an asynchronous fetch, so
                                // notifyDataSetChanged runs on the current adapter before new data
                                // arrives. The fetch later installs a fresh adapter through
                                // showJoinedServicesList.
                                getJoinedServicesList()
                                if (servicesAdapter != null) {
                                    servicesAdapter!!.notifyDataSetChanged()
                                }
                            } else {
                                AlertDialogUtils.showAlertWithMessage(context, R.string.unable_connect_service_dialog_title, R.string.unable_connect_service_dialog_desc, true)
                            }
                        }
                    } else {
                        AlertDialogUtils.showAlertWithMessage(context, R.string.unable_connect_service_dialog_title, R.string.unable_connect_service_dialog_desc, true)
                    }
                    return null
                }

                override fun onPreExecute(): Any? {
                return null
                }
            })
        } else {
            BaseScreen.showCustomToast(mContext, R.string.not_connected)
        }
    }

    /**
     * Does the same join through HTTPServices with a Retrofit callback. Here an HTTP error, an
     * empty response body or a transport failure all show the unable-to-connect dialog.
     */
    private fun joinService1(serviceInviteId: String) {
        if (Engine.getInstance().networkService.isOnline) {
            HTTPServices.requestJoinedService(serviceInviteId, object : Callback<ServiceResult<Map<String, String>>> {
                override fun onResponse(call: Call<ServiceResult<Map<String, String>>>, response: Response<ServiceResult<Map<String, String>>>) {
                    if (response.isSuccessful && response.body() != null) {
                        if ((response.body() as ServiceResult<*>?)?.body == null) {
                            when ((response.body() as ServiceResult<*>?)?.message) {
                                "BILLING_ERROR", "UNKNOWN", "INVITATION_NOT_EXIST" -> AlertDialogUtils.showAlertWithMessage(mContext, R.string.unable_connect_service_dialog_title, R.string.unable_connect_service_dialog_desc, true)
                                "ALREADY_JOINED" -> {
                                    AlertDialogUtils.showAlertWithMessage(mContext, R.string.already_connect_dialog_title, R.string.already_connect_dialog_desc, true)
                                    return
                                }
                            }
                        } else {
                            if ((response.body() as ServiceResult<*>?)?.body != null) {
                                getJoinedServicesList()
                                if (servicesAdapter != null) {
                                    servicesAdapter!!.notifyDataSetChanged()
                                }
                            } else {
                                AlertDialogUtils.showAlertWithMessage(context, R.string.unable_connect_service_dialog_title, R.string.unable_connect_service_dialog_desc, true)
                            }
                        }
                    } else {
                        AlertDialogUtils.showAlertWithMessage(context, R.string.unable_connect_service_dialog_title, R.string.unable_connect_service_dialog_desc, true)
                    }
                }

                override fun onFailure(call: Call<ServiceResult<Map<String, String>>>, t: Throwable) {
                    AlertDialogUtils.showAlertWithMessage(context, R.string.unable_connect_service_dialog_title, R.string.unable_connect_service_dialog_desc, true)
                }
            })
        } else {
            BaseScreen.showCustomToast(mContext, R.string.not_connected)
        }
    }

    /**
     * The object travels as a Serializable under SERVICES_OBJECT, so ServiceObject must stay
     * serializable for this bundle to be built.
     */
    private fun showJoinServiceView(obj: ServiceObject) {
        val bundle = Bundle()
        bundle.putSerializable("SERVICES_OBJECT", obj)
        BaseScreen.getScreenService().showFragment(ServicesItemFragment::class.java, bundle)
    }


    /**
     * Asks the user to confirm joining the named service and sends the join request only on
     * confirmation.
     */
    private fun showJoinedServiceDialog(serviceInviteId: String?, service: String?) {
        // Returns before building a dialog when there is no context or the host activity is
        // finishing.
        if (mContext == null || activity?.isFinishing == true) {
            return
        }
        // The service label fills the format argument of connect_service_dialog_desc.
        val message = String.format(mContext!!.getString(R.string.connect_service_dialog_desc), service)
        AlertDialogUtils.showAlertWithMessage(mContext, R.string.connect_service_dialog_title, message, R.string.confirm, R.string.cancel, DialogInterface.OnClickListener { dialog, which ->
            if (!TextUtils.isEmpty(serviceInviteId)) {
                joinService(serviceInviteId!!)
            }
        }, DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() }, false)
    }

    /**
     * Shows the list views and hides the empty-state text and the spinner.
     */
    private fun showJoinedServicesList(serviceObjectList: ArrayList<ServiceObject>) {
        progressBar?.setVisibility(View.GONE)
        joinedRecyclerView?.visibility = View.VISIBLE
        joinedDesc?.visibility = View.VISIBLE
        notJoinedService?.visibility = View.GONE
        progressBar?.setVisibility(View.GONE)
        // A new adapter is made on every call, with this fragment as its delegate, and it replaces
        // the previous adapter on the RecyclerView.
        servicesAdapter = ServicesAdapter(serviceObjectList)
        servicesAdapter!!.delegate = this
        joinedRecyclerView?.adapter = servicesAdapter
    }

    /**
     * Shows the empty-state text and hides the list, its description and the spinner.
     */
    private fun showNotJoinedServiceUi() {
        notJoinedService?.visibility = View.VISIBLE
        progressBar?.setVisibility(View.GONE)
        joinedRecyclerView?.visibility = View.GONE
        joinedDesc?.visibility = View.GONE
        progressBar?.setVisibility(View.GONE)
    }

    /**
     * Null rows are ignored; any other row opens its detail screen.
     */
    override fun itemOnClick(obj: ServiceObject?) {
        if (obj != null) showJoinServiceView(obj)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
