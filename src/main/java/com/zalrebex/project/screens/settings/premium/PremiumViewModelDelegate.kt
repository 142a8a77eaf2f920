package com.zalrebex.project.screens.settings.premium

/** The subscription went through. */
interface PremiumViewModelDelegate {
    fun subscriptionSuccess()
}
