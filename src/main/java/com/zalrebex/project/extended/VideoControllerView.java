/*
 * Builds a translucent bar with a play/pause button and a seek bar, which is added to the anchor
 * view to fill it and kept at the bottom. show makes it visible, starts a loop that moves the seek
 * bar every half second, and arms a timer that hides it after three seconds. Each tap or finished
 * seek calls show again and so restarts that timer. The player is reached only through
 * MediaPlayerControl, and the button and seek bar do nothing while none is set.
 */
package com.zalrebex.project.extended;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * The play/pause button and position bar shown over a playing video, along the bottom of the
 * anchor view; it hides itself after a few seconds.
 */
public class VideoControllerView extends FrameLayout {
    /**
     * Milliseconds the controller stays up after the last show.
     */
    private static final int SHOW_TIMEOUT = 3000;

    /** The player the controller drives. */
    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int position);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isFullScreen();

        void toggleFullScreen();
    }

    private MediaPlayerControl player;
    private ViewGroup anchor;
    private final ImageButton pauseButton;
    private final SeekBar progress;
    /**
     * Hiding also ends the update loop, which reposts only while visible.
     */
    private final Runnable hide = () -> setVisibility(GONE);
    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            if (player != null && player.getDuration() > 0) {
                // Position in thousandths of the duration, computed in long so large values do not
                // overflow; 30 s of 120 s gives 250.
                progress.setProgress((int) (1000L * player.getCurrentPosition() / player.getDuration()));
            }
            if (getVisibility() == VISIBLE) {
                // Reposts itself every 500 ms while visible; once hidden, the loop stops until the
                // next show.
                postDelayed(this, 500);
            }
        }
    };

    public VideoControllerView(Context context) {
        super(context);
        LinearLayout bar = new LinearLayout(context);
        bar.setBackgroundColor(0x80000000);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        pauseButton = new ImageButton(context);
        pauseButton.setBackgroundColor(Color.TRANSPARENT);
        pauseButton.setOnClickListener(v -> {
            if (player == null) {
                return;
            }
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.start();
            }
            // The icon and the timer are refreshed so the controller stays up after the tap.
            updatePausePlay();
            show();
        });
        progress = new SeekBar(context);
        // Progress runs from 0 to 1000, matching the update loop.
        progress.setMax(1000);
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                // Only user drags seek; the update loop's own setProgress calls arrive with
                // fromUser false, so they do not feed back. Seeking in either direction is gated
                // by canSeekForward.
                if (fromUser && player != null && player.canSeekForward()) {
                    player.seekTo((int) ((long) player.getDuration() * value / 1000L));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Restarts the hide timer once the drag ends.
                show();
            }
        });
        bar.addView(pauseButton);
        bar.addView(progress, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setVisibility(GONE);
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        this.player = player;
        updatePausePlay();
    }

    public void setAnchorView(ViewGroup view) {
        // Passing the same view again does nothing, so the bar is not removed and re-added.
        if (anchor == view) {
            return;
        }
        // Leaves the old parent first, since a view can have only one parent; a null view just
        // detaches it.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        anchor = view;
        if (view != null) {
            view.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void show() {
        setVisibility(VISIBLE);
        updatePausePlay();
        // Pending hide and update runs are dropped first, so repeated calls do not stack loops and
        // the timer counts from the latest call.
        removeCallbacks(hide);
        removeCallbacks(update);
        post(update);
        postDelayed(hide, SHOW_TIMEOUT);
    }

    public void updatePausePlay() {
        boolean playing = player != null && player.isPlaying();
        // Shows pause while playing, and play otherwise or with no player.
        pauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }
}
