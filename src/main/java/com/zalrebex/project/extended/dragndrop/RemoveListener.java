package com.zalrebex.project.extended.dragndrop;

/** Told which adapter row the user took out of the list. */
public interface RemoveListener {
    void onRemove(int which);
}
