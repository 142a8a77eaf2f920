package com.zalrebex.project.extended;

import android.media.MediaPlayer;

/**
 * The player of the video pages of the gallery.
 */
public class ZangiMediaPlayer extends MediaPlayer {
}
