/*
 * Backs a two-page screen of paid and credit entries: loadModel builds the pager and two list
 * adapters, then requests both lists through the registration service. Each callback stores the
 * full list in listPage1 or listPage2, gives it to that page's adapter and tells the delegate
 * which page finished (0 for paid, 1 for credit). Search text is matched against those stored
 * lists, and the matches go to the adapter for that page. The full lists are kept so they can be
 * shown again when the search text is cleared. loadModel must run before any search, since the
 * adapters are lateinit.
 */
package com.zalrebex.project.screens

import android.content.Context
import androidx.lifecycle.ViewModel
import com.zalrebex.project.Engine
import com.zalrebex.project.MainApplication
import com.zalrebex.project.adapter.CreditListAdapter
import com.zalrebex.project.adapter.PaidAndCreditViewPagerAdapter
import com.zalrebex.project.adapter.PaidListAdapter
import com.zalrebex.project.core.interfaces.IRegistrationRequestsCallBack
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.services.impl.HTTPServices
import com.zalrebex.project.core.utils.CreditListInoItem
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.utils.PaidListInfoItem
import com.zalrebex.project.screens.sms.AppModeNotifierActivity
import java.lang.ref.WeakReference
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PaidAndCreditViewModel : ViewModel()  {
    val TAG = "javaClass"
    lateinit var pagerAdapter: PaidAndCreditViewPagerAdapter
    lateinit var recyclerAdapterPag1: PaidListAdapter
    lateinit var recyclerAdapterPag2: CreditListAdapter
    lateinit var mContext: Context
    lateinit var activity: WeakReference<AppModeNotifierActivity>

    /**
     * Kept here and also copied into both adapters by loadModel, so both pages show the same
     * balance.
     */
    var balanceText: String? = null

    /**
     * Full, unfiltered results from the last successful response. They stay null until a response
     * with a body arrives, and the search methods read them.
     */
    private var listPage1: MutableList<PaidListInfoItem>? = null
    private var listPage2: MutableList<CreditListInoItem>? = null

    /**
     * Optional listener. Every notification is a safe call, so a missing delegate only means no
     * progress-bar updates.
     */
    var delegate:PaidAndCreditViewModelDelegate?=null

    /**
     * A null context falls back to MainApplication.mainContext. The adapters are created before
     * the two requests start because both callbacks write into them. Calling this again replaces
     * the adapters and sends both requests again.
     */
    fun loadModel(mContext: Context?,balanceText: String?) {
        this.mContext = mContext ?: MainApplication.mainContext

        this.balanceText = balanceText

        pagerAdapter = PaidAndCreditViewPagerAdapter(this.mContext)
        recyclerAdapterPag1 = PaidListAdapter(this.mContext)
        recyclerAdapterPag2 = CreditListAdapter(this.mContext)

        recyclerAdapterPag1.balanceText = balanceText
        recyclerAdapterPag2.balanceText = balanceText


        requestPaidData()
        requestCreditData()
    }

    /**
     * The page index follows the pager order, 0 for paid and 1 for credit. Any other index is
     * ignored.
     */
    fun onSearchTextChange(selectedFragment: Int, searchText: String?) {
        if (searchText == null)
            return

        when (selectedFragment) {
            0 -> pagePaidSearch(searchText)
            1 -> pageCreditSearch(searchText)
        }
    }

    /**
     * Case-insensitive search using the default locale. With text that is not empty and a stored
     * list that is not empty, the adapter gets a new list of matches. With empty text, the
     * highlight is cleared and the full list comes back. If nothing is stored yet, the adapter is
     * left unchanged.
     */
    private fun pagePaidSearch(searchText: String) {
        if (listPage1 != null && listPage1!!.size > 0 && searchText.isNotEmpty()) {
            var resultOfSearch: MutableList<PaidListInfoItem> = mutableListOf()

            listPage1?.forEach {
                // Builds the label "country (operator)". For example, countryName "Chile" and
                // operator "Tel" give "Chile (Tel)", so the search text "le (t" matches it.
                val callee = it.countryName + " (" + it.operator + ")"
                if (callee.lowercase(Locale.getDefault()).contains(searchText.lowercase(Locale.getDefault()))) {
                    resultOfSearch.add(it)
                    // Works like continue: an item that already matched on its label is not
                    // checked again against callee, so it is added only once.
                    return@forEach
                }

                if(it.callee?.lowercase(Locale.getDefault())?.contains(searchText.lowercase(Locale.getDefault())) == true&&!resultOfSearch.contains(it))resultOfSearch.add(it)

            }
            // The search text is set before the list so the adapter can highlight matches when the
            // new list arrives.
            recyclerAdapterPag1.searchText = searchText
            recyclerAdapterPag1.listPaid = resultOfSearch
        } else if (searchText.isEmpty()) {
            recyclerAdapterPag1.searchText = ""
            recyclerAdapterPag1.listPaid = listPage1
        }
    }

    /**
     * Same flow as pagePaidSearch, except a credit item matches only when its method field
     * contains the search text, ignoring case. Items with a null method never match.
     */
    private fun pageCreditSearch(searchText: String) {
        if (listPage2 != null && listPage2!!.size > 0 && searchText.isNotEmpty()) {
            var resultOfSearch: MutableList<CreditListInoItem> = mutableListOf()

            listPage2?.forEach {
                if (it.method?.lowercase(Locale.getDefault())?.contains(searchText.lowercase(Locale.getDefault())) == true) {
                    resultOfSearch.add(it)
                    return@forEach
                }
            }

            recyclerAdapterPag2.searchText = searchText
            recyclerAdapterPag2.listCredit = resultOfSearch
        } else if (searchText.isEmpty()) {
            recyclerAdapterPag2.searchText = ""
            recyclerAdapterPag2.listCredit = listPage2
        }
    }

    /**
     * Implemented by the screen. It receives the index of the page whose request has finished, so
     * that page's progress bar can be updated.
     */
    interface PaidAndCreditViewModelDelegate {
        fun progresBarInPagesVisiblaOrGone(currentItem: Int)
    }

    private fun requestPaidData1() {
        HTTPServices.requestPaid(object : Callback<ServiceResult<MutableList<PaidListInfoItem>>> {
            override fun onFailure(call: Call<ServiceResult<MutableList<PaidListInfoItem>>>, t: Throwable) {
                Log.i(TAG, "paid req failure : error message == ${t.message}")
                delegate?.progresBarInPagesVisiblaOrGone(0)
            }

            override fun onResponse(
                call: Call<ServiceResult<MutableList<PaidListInfoItem>>>,
                response: Response<ServiceResult<MutableList<PaidListInfoItem>>>
            ) {
                if (response.isSuccessful) {
                    val serviceResult = response.body()
                    if (serviceResult != null&&serviceResult.body!=null) {
                        listPage1 = serviceResult.body
                        recyclerAdapterPag1.listPaid = listPage1
                        delegate?.progresBarInPagesVisiblaOrGone(0)
                    }
                } else {
                    Log.i(TAG, "response is not successfull")
                    delegate?.progresBarInPagesVisiblaOrGone(0)
                }
            }
        })
    }

    /**
     * Used by loadModel. The result arrives in onPostExecute. A response that is ok replaces
     * listPage1 and the adapter's list only when it has a body. A response that is not ok is
     * logged, and page 0 is reported to the delegate.
     */
    private fun requestPaidData() {
        Engine.getInstance().registrationService.requestPaidData(object : IRegistrationRequestsCallBack {
            override fun onPreExecute(): Any? {
                return null
            }

            override fun onPostExecute(serviceResult: ServiceResult<*>?): Any? {
                // The service gives a wildcard ServiceResult, so the element type is asserted here
                // without a check.
                val response = serviceResult as ServiceResult<MutableList<PaidListInfoItem>>
                if (response.isOk) {
                    if( response.body!=null) {
                        listPage1 = response.body
                        recyclerAdapterPag1.listPaid = listPage1
                        delegate?.progresBarInPagesVisiblaOrGone(0)
                    }
                } else {
                    Log.i(TAG, "response is not successfull")
                    delegate?.progresBarInPagesVisiblaOrGone(0)
                }
                return null
            }
        })
    }

    private fun requestCreditData1() {
        HTTPServices.requestCredit(object : Callback<ServiceResult<MutableList<CreditListInoItem>>> {
            override fun onFailure(
                call: Call<ServiceResult<MutableList<CreditListInoItem>>>,
                t: Throwable
            ) {
                Log.i(TAG, "credit req failure : error message == ${t.message}")
                delegate?.progresBarInPagesVisiblaOrGone(1)
            }

            override fun onResponse(
                call: Call<ServiceResult<MutableList<CreditListInoItem>>>,
                response: Response<ServiceResult<MutableList<CreditListInoItem>>>
            ) {
                if (response.isSuccessful) {
                    val serviceResult = response.body()
                    if (serviceResult != null&&serviceResult.body!=null) {
                        listPage2 = serviceResult.body
                        recyclerAdapterPag2.listCredit = listPage2
                        delegate?.progresBarInPagesVisiblaOrGone(1)
                    }
                } else {
                    Log.i(TAG, "response is not successfull")
                    delegate?.progresBarInPagesVisiblaOrGone(1)
                }
            }
        })
    }

    /**
     * Mirrors requestPaidData for the credit page: it fills listPage2 and the credit adapter, and
     * reports page index 1 to the delegate.
     */
    private fun requestCreditData() {
        Engine.getInstance().registrationService.requestCreditData(object : IRegistrationRequestsCallBack {
            override fun onPreExecute(): Any? {
                return null
            }

            override fun onPostExecute(serviceResult: ServiceResult<*>?): Any? {
                // Unchecked cast to the credit item type, as in the paid callback.
                val response = serviceResult as ServiceResult<MutableList<CreditListInoItem>>
                if (response.isOk) {
                    if( response.body!=null) {
                        listPage2 = response.body
                        recyclerAdapterPag2.listCredit = listPage2
                        delegate?.progresBarInPagesVisiblaOrGone(1)
                    }
                } else {
                    Log.i(TAG, "response is not successfull")
                    delegate?.progresBarInPagesVisiblaOrGone(1)
                }
                return null
            }
        })
    }

    companion object

}
