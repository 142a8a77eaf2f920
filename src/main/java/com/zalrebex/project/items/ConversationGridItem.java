package com.zalrebex.project.items;

import android.graphics.Bitmap;

/**
 * A button of the chat attachment grid: its picture, title and background drawable.
 */
public class ConversationGridItem {
    private final Bitmap image;
    private final String title;
    private final int background;

    public ConversationGridItem(Bitmap image, String title, int background) {
        this.image = image;
        this.title = title;
        this.background = background;
    }

    public Bitmap getImage() { return image; }
    public String getTitle() { return title; }
    public int getBackground() { return background; }
}
