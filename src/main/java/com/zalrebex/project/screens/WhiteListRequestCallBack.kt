package com.zalrebex.project.screens

/** The call-out white list popup was answered. */
interface WhiteListRequestCallBack {
    fun requestDone()
}
