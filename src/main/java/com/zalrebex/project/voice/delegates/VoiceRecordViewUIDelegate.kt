/*
 * Hands the voice animations the record panel's views as properties. The container, time label,
 * slide view, cancel and delete buttons, lock view and microphone button are declared non-null.
 * The slider label, main view, audio player and trash toggle are nullable, so callers must check
 * those before animating them.
 */
package com.zalrebex.project.voice.delegates

import com.zalrebex.project.core.ZFramework.ZButton
import com.zalrebex.project.core.ZFramework.ZLabel
import com.zalrebex.project.core.ZFramework.ZView
import com.zalrebex.project.voice.ui.ConversationToolbarLeftButton
import com.zalrebex.project.voice.ui.VoiceAnimationLabel
import com.zalrebex.project.voice.ui.VoiceAudioPlayerView
import com.zalrebex.project.voice.ui.VoiceLockView
import com.zalrebex.project.voice.ui.VoiceRecButton

/** The views of the record panel that the voice animations move. */
interface VoiceRecordViewUIDelegate {
    val containerView: ZView
    val timeLabel: ZLabel
    val slideView: ZView
    val sliderLabel: VoiceAnimationLabel?
    val cancelRecordButton: ZButton
    val mainView: ZView?
    val audioPlayer: VoiceAudioPlayerView?
    val toggleTrashView: ConversationToolbarLeftButton?
    val deleteAudioButton: ZButton
    val lockView: VoiceLockView
    val microphoneImageView: VoiceRecButton
}
