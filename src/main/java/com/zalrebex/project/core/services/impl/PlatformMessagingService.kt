package com.zalrebex.project.core.services.impl

import java.util.UUID

/**
 * Gives out the ids under which message views keep their generated files, such as thumbnails.
 */
object PlatformMessagingService {
    fun getMessageViewId(): String = UUID.randomUUID().toString()
}
