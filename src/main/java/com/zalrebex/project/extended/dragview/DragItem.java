package com.zalrebex.project.extended.dragview;

import android.graphics.Bitmap;

/**
 * A row of the sticker order list: the bucket's picture, its key as text, its bucket id and
 * whether the bucket is shown in chats.
 */
public class DragItem {
    private final Bitmap itemBitmap;
    private final String itemString;
    private long bucketId;
    private boolean shown = true;

    public DragItem(Bitmap itemBitmap, String itemString) {
        this.itemBitmap = itemBitmap;
        this.itemString = itemString;
    }

    public Bitmap getItemBitmap() {
        return itemBitmap;
    }

    public String getItemString() {
        return itemString;
    }

    public long getBucketId() {
        return bucketId;
    }

    public void setBucketId(long bucketId) {
        this.bucketId = bucketId;
    }

    public boolean isShown() {
        return shown;
    }

    public void setIsShown(boolean shown) {
        this.shown = shown;
    }
}
