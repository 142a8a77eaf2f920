package com.zalrebex.project.screens.register

/** Taps on the e-mail-or-number view. */
interface EnterEmailScreenViewDelegate {
    fun clickCountryName()
    fun clickUseEmail()
}
