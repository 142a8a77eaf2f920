package com.zalrebex.project.core.model

/** A view that shows a message status and redraws it when told. */
interface MessageStatusModel {
    fun updateStatus()
}
