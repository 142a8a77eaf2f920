/*
 * Round image view for conversation items that carries a nullable string tag.
 */
package com.zalrebex.project.items.conversationAdapterItems

import android.content.Context
import com.zalrebex.project.mediabrowser.RoundImageView

class ConversationItemImageView(context: Context) : RoundImageView(context) {
    var imageTag: String? = null
}
