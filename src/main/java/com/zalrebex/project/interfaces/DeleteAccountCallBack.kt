package com.zalrebex.project.interfaces

/** Called once the user data has been deleted. */
interface DeleteAccountCallBack {
    fun onDeleteAccount()
}
