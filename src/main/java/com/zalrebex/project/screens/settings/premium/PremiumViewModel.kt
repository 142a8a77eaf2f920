/*
 * Runs the premium settings screen: it turns the screen's clicks into browser launches or a
 * subscription purchase, and it reports a completed purchase back to the screen. loadModel stores
 * the host activity. The activity is later used to open links and to launch the billing flow.
 * Tapping subscribe builds a fresh billing client and connects it. Once setup returns OK, it
 * queries the single subscription SKU and launches the purchase on the main handler. Results come
 * back through onPurchasesUpdated into handlePurchase, which marks the user premium, tells the
 * delegate, drops the client and starts an upload of the purchase data.
 */
package com.zalrebex.project.screens.settings.premium

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModel
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.zalrebex.project.MainApplication
import com.zalrebex.project.R
import com.zalrebex.project.core.configfile.UrlConfigType
import com.zalrebex.project.core.managers.PremiumManager
import com.zalrebex.project.core.utils.Log
import com.zalrebex.project.core.wrapper.ProjectWrapper
import java.lang.ref.WeakReference

class PremiumViewModel : ViewModel(), PremiumFragmentViewDelegate, PurchasesUpdatedListener {

    private var billingClient: BillingClient? = null
    /**
     * Held weakly so the view model does not keep the activity alive. Every use calls get() again
     * and skips its step when the activity is gone.
     */
    private var activity: WeakReference<Activity>? = null
    var delegate: PremiumViewModelDelegate? = null

    fun loadModel(activity: Activity) {
        this.activity = WeakReference(activity)
    }

    override fun clickSubscribe() {
        // Each tap replaces any earlier client with a new one. The purchase only starts after this
        // client's setup reports OK.
        initBillingClient()
    }

    override fun clickLearnMore() {
        val link = ProjectWrapper.getUrlByType(UrlConfigType.APP_PREMIUM.ordinal)
        openBrowser(link)
    }

    override fun clickPrivacyPolicy() {
        val link = MainApplication.mainContext.getString(R.string.privacy_policy_link)
        openBrowser(link)
    }

    override fun clickThermsOfUse() {
        val link = MainApplication.mainContext.getString(R.string.terms_of_use_link)
        openBrowser(link)
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        Log.i("PremiumViewModel", "onPurchasesUpdated")
        // Other response codes and a null list are ignored. The delegate is notified only through
        // handlePurchase.
        if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase);
            }
        }
    }

    /**
     * Called from the setup callback once the client is connected. Only the first returned detail
     * is used, so a null or empty list launches nothing.
     */
    fun querySkuDetails() {

        val skuList: MutableList<String> = ArrayList()
        skuList.add("file.transfer.subscription")
        val params = SkuDetailsParams.newBuilder()
        params.setSkusList(skuList)
            .setType(BillingClient.SkuType.SUBS)
        billingClient?.querySkuDetailsAsync(
            params.build()
        ) { billingResult, skuDetailsList ->
            var skuDetail: SkuDetails? = null
            if (skuDetailsList != null && skuDetailsList.size > 0) {
                skuDetail = skuDetailsList[0];
            }

            if (skuDetail != null) {
                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetail)
                    .build()

                // The billing flow has to be launched on the main thread
                MainApplication.mainHandler.post {
                    // If the activity was collected before this posted block runs, no billing flow
                    // is launched and nothing is reported.
                    var activity: Activity? = null
                    if (this.activity != null) {
                        activity = this.activity?.get()
                        if (activity != null) {
                            billingClient?.launchBillingFlow(activity, billingFlowParams)
                        }
                    }
                }

            }
        };
    }

    private fun initBillingClient() {
        var currentActivity: Activity? = null
        // Uses the live activity as the builder context when there is one. It falls back to the
        // application context when loadModel was never called or the activity is gone.
        billingClient = if (activity != null) {
            currentActivity = activity?.get()
            if (currentActivity != null) {
                BillingClient.newBuilder(currentActivity).enablePendingPurchases()
                    .setListener(this).build()
            } else {
                BillingClient.newBuilder(MainApplication.mainContext).enablePendingPurchases()
                    .setListener(this).build()
            }
        } else {
            BillingClient.newBuilder(MainApplication.mainContext).enablePendingPurchases()
                .setListener(this).build()
        }
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    querySkuDetails()
                }
            }

            // A disconnect is only logged and nothing reconnects, so a later purchase needs
            // another subscribe tap.
            override fun onBillingServiceDisconnected() {
                Log.i("PremiumViewModel", "onBillingServiceDisconnected")
            }
        })
    }

    private fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // Only purchases in the PURCHASED state that are still unacknowledged count. Pending
            // purchases and already acknowledged ones change nothing.
            if (!purchase.isAcknowledged) {
                PremiumManager.isPremium = true
                delegate?.subscriptionSuccess()
                // The next subscribe tap builds a new client from scratch.
                billingClient = null
                // Only the first product id of the purchase is sent. The task runs in the
                // background and saves the data for a later retry if the upload fails.
                UploadSubscriptionData(purchase.packageName, purchase.purchaseToken, purchase.products[0]).execute()
            }
        }
    }

    private fun openBrowser(link: String) {
        val browserIntent = Intent(Intent.ACTION_VIEW)
        browserIntent.data = Uri.parse(link)
        // The link opens only if an activity is present and some app can handle the URL. Otherwise
        // the click does nothing.
        if (activity?.get()?.packageManager?.let { browserIntent.resolveActivity(it) } != null) {
            browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity?.get()?.startActivity(browserIntent)
        }
    }
}
