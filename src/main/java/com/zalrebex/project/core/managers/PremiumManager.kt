/*
 * Holds a mutable premium flag and a fixed transfer size limit of 50 * 1024 * 1024 = 52,428,800
 * bytes.
 */
package com.zalrebex.project.core.managers

object PremiumManager {

    var isPremium = false
    val noSubscribedTransferMaxSize = 50 * 1024 * 1024L

    fun setPremiumStatus(premiumStatus: Boolean) {
    }

    fun showAlertBecomePremium() {
    }

    fun showAlertError() {
    }

    fun showIosVersionAlert() {
    }
}
