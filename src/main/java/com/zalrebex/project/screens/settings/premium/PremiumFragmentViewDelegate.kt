package com.zalrebex.project.screens.settings.premium

/** Taps on the premium offer. */
interface PremiumFragmentViewDelegate {
    fun clickLearnMore()
    fun clickPrivacyPolicy()
    fun clickSubscribe()
    fun clickThermsOfUse()
}
