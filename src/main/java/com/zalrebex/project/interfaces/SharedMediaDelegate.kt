package com.zalrebex.project.interfaces

/** A tab of the shared media screen. */
interface SharedMediaDelegate {
    fun removeAllSelects()
    fun deleteAllSelectedItems()
}
