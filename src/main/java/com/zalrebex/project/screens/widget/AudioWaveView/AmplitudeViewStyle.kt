package com.zalrebex.project.screens.widget.AudioWaveView

/** The long wave of the record panel, or the short one of a voice message in a chat. */
enum class AmplitudeViewStyle {
    long, short
}
