/*
 * A Jackson bean for one recently used sticker. It records the file name and file, when and how
 * often it was used, whether it came from the market, and its grid span. Unknown JSON keys are
 * ignored when reading.
 */
package com.zalrebex.project.core.model.sticker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** A recently sent sticker, kept as JSON in the preferences: its file, how often and when it was last used. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RecentStickersItem {
    private String fileName;
    /**
     * Jackson writes a java.io.File as its path text and reads it back from that text.
     */
    private java.io.File imageFile;
    private long lastUsedTime;
    /**
     * This is the use count that is kept next to lastUsedTime.
     */
    private int count;
    private boolean isMarketSticker;
    /**
     * xCount and yCount keep the lower-case get and set form, so Jackson uses the keys "xCount"
     * and "yCount".
     */
    private int xCount;
    private int yCount;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public java.io.File getImageFile() {
        return imageFile;
    }

    public void setImageFile(java.io.File imageFile) {
        this.imageFile = imageFile;
    }

    public long getLastUsedTime() {
        return lastUsedTime;
    }

    public void setLastUsedTime(long lastUsedTime) {
        this.lastUsedTime = lastUsedTime;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isMarketSticker() {
        return isMarketSticker;
    }

    /**
     * Jackson already reads the getter isMarketSticker() as the property "marketSticker". Without
     * this annotation, the setter name would map to "isMarketSticker", so reading would miss the
     * written key.
     */
    @JsonProperty("marketSticker")
    public void setIsMarketSticker(boolean isMarketSticker) {
        this.isMarketSticker = isMarketSticker;
    }

    public int getxCount() {
        return xCount;
    }

    public void setxCount(int xCount) {
        this.xCount = xCount;
    }

    public int getyCount() {
        return yCount;
    }

    public void setyCount(int yCount) {
        this.yCount = yCount;
    }
}
