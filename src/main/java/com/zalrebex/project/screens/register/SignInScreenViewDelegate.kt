package com.zalrebex.project.screens.register

/** Taps on the sign-in choices. */
interface SignInScreenViewDelegate {
    fun emailButtonClick()
    fun googleButtonClick()
    fun previousInfoTextClick()
}
