package com.zalrebex.project.screens.interfaces

/** The contacts list found nothing (or something again). */
interface ContactTabAdapterDelegate {
    fun isEmptyContact(isEmpty: Boolean)
}
