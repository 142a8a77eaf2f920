package com.zalrebex.project.screens.interfaces

/** The host of the contact info screen. */
interface ContactInfoViewInt {
    fun openContactInfoFragment()
}
