package com.zalrebex.project.bottomPanel

/** Actions of the bar shown while a sent message is edited. */
interface EditMessageDelegate {
    fun saveEditedMessage()
    fun closeEditMode()
}
