/*
 * Voice manager states, each paired with a distinct integer code from 0 to 4.
 */
package com.zalrebex.project.voice.enums

enum class VoiceManagerState(val x: Int) {
    none(0), recording(1), lockRecording(2), player(3), cancelAnimation(4)
}
