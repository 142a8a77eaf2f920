/*
 * An immutable data class that pairs a conversation with a size value.
 */
package com.zalrebex.project.items

import com.zalrebex.project.core.model.sms.Conversation

data class cache(
    val conversation: Conversation,
    val cacheSize: Double
)
