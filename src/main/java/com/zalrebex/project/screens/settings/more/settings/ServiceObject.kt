package com.zalrebex.project.screens.settings.more.settings

import java.io.Serializable

/** A service the user can join: its id, name, description and the user's nickname in it. */
class ServiceObject : Serializable {
    var serviceId: String? = null
    var name: String? = null
    var description: String? = null
    var nickname: String? = null
}
