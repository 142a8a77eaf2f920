/*
 * Listener that clears the conversation view's youtubeVideoPlayingMode flag when the player
 * fragment calls disMiss().
 */
package com.zalrebex.project.screens.sms

import com.zalrebex.project.screens.YoutubePlayerFragment

class ConversationYoutubeDismissListener(private val conversationView: ConversationView) : YoutubePlayerFragment.YoutubePlayerDismissListener {

    override fun disMiss() {
        conversationView.youtubeVideoPlayingMode = false
    }
}
