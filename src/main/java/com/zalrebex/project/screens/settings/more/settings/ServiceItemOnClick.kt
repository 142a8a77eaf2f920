package com.zalrebex.project.screens.settings.more.settings

/** A service of the services list was tapped. */
interface ServiceItemOnClick {
    fun itemOnClick(obj: ServiceObject?)
}
