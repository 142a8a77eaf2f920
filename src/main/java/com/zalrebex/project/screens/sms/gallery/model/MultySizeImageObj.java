/*
 * Plain mutable holder pairing an image path with a width and a height.
 */
package com.zalrebex.project.screens.sms.gallery.model;

public class MultySizeImageObj {
    private int height;
    private String mImagePath;
    private int width;

    /**
     * Arguments come as path, width, height, the reverse of the field order, so callers must not
     * swap the two sizes.
     */
    public MultySizeImageObj(String _imagePath, int _width, int _height) {
        this.mImagePath = _imagePath;
        this.height = _height;
        this.width = _width;
    }

    public int getHeight() {
        return this.height;
    }

    public String getImagePath() {
        return this.mImagePath;
    }

    public int getWidth() {
        return this.width;
    }

    public void setHeight(int _height) {
        this.height = _height;
    }

    public void setImagePath(String _imagePath) {
        this.mImagePath = _imagePath;
    }

    public void setWidth(int _width) {
        this.width = _width;
    }
}
