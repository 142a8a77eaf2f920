/*
 * Callback contract through which the voice code hands off recorded audio parameters and asks for
 * a context to build its views.
 */
package com.zalrebex.project.voice.delegates

import android.content.Context
import com.zalrebex.project.core.FileWorker.VoiceTransferModelParametrs

interface VoiceManagerDelegate {
    fun sendVoice(parameters: VoiceTransferModelParametrs)

    fun getContextForVoiceView(): Context?
}
