/*
 * Holds a touch count and which voice touch object was hit.
 */
package com.zalrebex.project.voice

import com.zalrebex.project.voice.enums.VoiceTouchObject

class VoiceTouch {
    var touchCount = 0
    var touchObject = VoiceTouchObject.none
}
