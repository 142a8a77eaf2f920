/*
 * Identifies which voice control, if any, a touch is currently acting on.
 */
package com.zalrebex.project.voice.enums

enum class VoiceTouchObject {
    none, sendButton, cancelButton, stopButton, trashButton
}
