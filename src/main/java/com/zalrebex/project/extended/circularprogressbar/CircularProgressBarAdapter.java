package com.zalrebex.project.extended.circularprogressbar;

/**
 * Listener of a CircularProgressBar; override only what is needed.
 */
public abstract class CircularProgressBarAdapter {

    /** The bar has finished moving to the progress last set. */
    public void onProgressUpdateEnd(float progress) {
    }
}
