package com.zalrebex.project.interfaces

/** Taps on the items of a contact list shown inside another screen. */
interface ClickCallBacksObj {
    fun onClick(item: Any, data: Any?)
    fun onLongClick(item: Any)
}
