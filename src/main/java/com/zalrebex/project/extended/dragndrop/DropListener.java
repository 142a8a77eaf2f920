package com.zalrebex.project.extended.dragndrop;

/** Told which row was dropped where: positions in the adapter, "to" may be past its end. */
public interface DropListener {
    void onDrop(int from, int to);
}
