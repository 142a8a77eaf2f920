/*
 * Touch gesture phases for the voice control, from begin through lock, send or cancel.
 */
package com.zalrebex.project.voice.enums

enum class VoiceTouchManagerStatus {
    none, begin, changed, lock, send, cancel
}
