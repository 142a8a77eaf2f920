/*
 * Shared UIColor constants for placeholders, toolbars, voice recording and playback.
 */
package com.zalrebex.project.core.ZFramework

object UIManagerSW {
    val whiteColor = UIColor.white
    val textViewPlaceholderColor = UIColor(0.78039217f, 0.78039217f, 0.79607844f, 1.0f)
    val toolBarViewColor = UIColor(0.96862745f, 0.96862745f, 0.96862745f, 1.0f)
    val voiceMicBackground = UIColor(0.28627452f, 0.4745098f, 0.91764706f, 1.0f)
    /**
     * Same first three components as voiceMicBackground; only the fourth differs (0.2 instead of
     * 1.0).
     */
    val transparencyVoiceMicBackground = UIColor(0.28627452f, 0.4745098f, 0.91764706f, 0.2f)
    val slideLabelGradientFirst = UIColor(0.5882353f, 0.5882353f, 0.5882353f, 1.0f)
    val slideLabelGradientSecond = UIColor(0.5882353f, 0.5882353f, 0.5882353f, 0.2f)
    val playerInactiveVoiceColor = UIColor(0.78431374f, 0.84313726f, 0.9764706f, 0.2f)
    val voicePlayColor = UIColor(0.16078432f, 0.5294118f, 0.91764706f, 1.0f)
    val voiceNoPlayColor = UIColor(0.58431375f, 0.7647059f, 0.9607843f, 1.0f)
}
