/*
 * Pixel sizes for the voice button layout, each produced by passing a fixed measurement to getDp
 * once when the object is first accessed.
 */
package com.zalrebex.project.voice

import com.zalrebex.project.getDp

object VoiceButtonConstant {

    val TOOLBAR_HEIGHT = getDp(45f)

    val TEXTVIEW_HEIGHT = getDp(31f)

    val ROUND_SHAPE_MAX_SIZE = getDp(54f)

    val DURATION_LABLE_LEFT_MARGINE = getDp(11.5f)

    val PLAY_PAUSE_LEFT_MARGINE = getDp(32f)

    /**
     * This is the only negative value here, so the lock image is offset left by 3 units rather
     * than inset.
     */
    val LOCK_IMAGE_LEFT_MARGINE = -getDp(3f)

    val LOCK_IMAGE_BOTTOM_MARGINE = getDp(39f)

    val STOP_BUTTON_BOTTOM_MARGINE = getDp(31f)

    val CANCEL_WIDTH = getDp(120f)

    val WAVE_DRAW_DELAY = getDp(0.01f)

    val WAVE_BACKGROUND_WIDTH = getDp(190f)

    val WAVE_BACKGROUND_MARGINE = getDp(20f)

    val PLAYER_DEVICE_MARGINE = getDp(40f)

    val VISUALIZER_VIEW_BACKGROUND_HEIGHT  = getDp(48f)


}
