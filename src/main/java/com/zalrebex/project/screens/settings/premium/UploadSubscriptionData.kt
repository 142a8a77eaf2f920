/*
 * Sends one subscription's package name, purchase token and product id to the server on a
 * background task. When the upload fails, it keeps them in a private preference file so they can
 * be retried. The three-argument constructor only sets the fields, and the caller runs execute.
 * The Boolean constructor with true reloads the saved values and calls execute itself, but only if
 * all three are present and still recent. Otherwise it clears them along with the reload flag.
 * onPostExecute clears the saved data on success and rewrites it on failure.
 */
package com.zalrebex.project.screens.settings.premium

import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import com.zalrebex.project.MainApplication
import com.zalrebex.project.ZangiEngine
import com.zalrebex.project.core.model.http.ServiceResult
import com.zalrebex.project.core.services.impl.ZangiHTTPServices

class UploadSubscriptionData : AsyncTask<Void, Void, Boolean> {
    private lateinit var packageName: String
    private lateinit var purchaseToken: String
    private lateinit var productId: String

    constructor() : super()

    /**
     * With false nothing happens and the fields stay unset.
     */
    constructor(reload: Boolean) : this() {
        if (reload) {
            val subscriptionDataSharedPreference = MainApplication.mainContext
                .getSharedPreferences("subscriptionDataSharedPreference", Context.MODE_PRIVATE)
            // Missing keys read as empty strings, which fails the check below, so the saved data
            // is discarded.
            this.packageName = subscriptionDataSharedPreference.getString("packageName", "") ?: ""
            this.purchaseToken = subscriptionDataSharedPreference.getString("purchaseToken", "") ?: ""
            this.productId = subscriptionDataSharedPreference.getString("productId", "") ?: ""
            val subscriptionTime = subscriptionDataSharedPreference.getLong("subscriptionTime", 0)
            val currTime = System.currentTimeMillis()
            // Saved data is retried only within 72 hours of the subscription
            if (packageName.isNotEmpty() && purchaseToken.isNotEmpty() && productId.isNotEmpty() && (currTime - subscriptionTime) < 259200000) {
                execute()
            } else {
                ZangiEngine.getInstance().configurationService.putBoolean("RELOAD_SUBSCRIPTION_DATA", false, false)
                subscriptionDataSharedPreference.edit().clear().apply()
            }
        }
    }

    constructor(packageName: String, purchaseToken: String, productId: String) : this() {
        this.packageName = packageName
        this.purchaseToken = purchaseToken
        this.productId = productId
    }

    override fun doInBackground(vararg voids: Void): Boolean {
        val serviceResult: ServiceResult<Boolean>? = ZangiHTTPServices.getInstance()
            .uploadSubscriptionData(packageName, productId, purchaseToken, null, null)
        // A null result, a failed call or an OK body of false all count as failure and lead to the
        // save branch in onPostExecute.
        if (serviceResult != null && serviceResult.isOk) {
            return serviceResult.body
        }
        return false
    }

    override fun onPostExecute(isSuccess: Boolean?) {
        val subscriptionDataSharedPreference = MainApplication.mainContext.getSharedPreferences("subscriptionDataSharedPreference", Context.MODE_PRIVATE)
        // The flag is set first and reset only on success, so after a failed upload it stays true.
        ZangiEngine.getInstance().configurationService.putBoolean("RELOAD_SUBSCRIPTION_DATA", true, true)
        if (isSuccess != null && isSuccess) {
            ZangiEngine.getInstance().configurationService.putBoolean("RELOAD_SUBSCRIPTION_DATA", false, false)
            subscriptionDataSharedPreference.edit().clear().apply()
        } else {
            subscriptionDataSharedPreference.edit().putString("packageName", packageName).apply()
            subscriptionDataSharedPreference.edit().putString("purchaseToken", purchaseToken).apply()
            subscriptionDataSharedPreference.edit().putString("productId", productId).apply()
            // Keeps the earliest save time. The first failure stores the current time and later
            // failures reuse it, so the retry window is counted from the first failed upload.
            val time = if (subscriptionDataSharedPreference.getLong("subscriptionTime", 0) != 0L) subscriptionDataSharedPreference.getLong("subscriptionTime", 0) else System.currentTimeMillis()
            subscriptionDataSharedPreference.edit().putLong("subscriptionTime", time).apply()
        }
    }
}
