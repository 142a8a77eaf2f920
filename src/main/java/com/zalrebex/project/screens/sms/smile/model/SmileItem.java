/*
 * Holds one entry for the smile picker: a SmileType, an optional sticker Bucket and a
 * star-visibility flag. No shown method changes these after construction.
 */
package com.zalrebex.project.screens.sms.smile.model;

import com.zalrebex.project.core.model.sticker.Bucket;
import com.zalrebex.project.screens.sms.smile.interfaces.ISmileItem;

public class SmileItem implements ISmileItem {

    private SmileType mType;
    private Bucket mBucket;
    private boolean isStarVisible;

    /**
     * Type-only entry: mBucket stays null and isStarVisible stays false.
     */
    public SmileItem(SmileType type) {
        this.mType = type;
    }

    private SmileType getType() {
        return mType;
    }

    public Bucket getBucket() {
        return mBucket;
    }

    /**
     * Goes through the private getType, so both getters always return the same mType.
     */
    @Override
    public SmileType getSmileType() {
        return getType();
    }

    public boolean getStarVisible() {
        return isStarVisible;
    }

    public SmileItem(SmileType type, Bucket bucket, boolean isVisible) {
        this.mType = type;
        this.mBucket = bucket;
        this.isStarVisible = isVisible;
    }
}
