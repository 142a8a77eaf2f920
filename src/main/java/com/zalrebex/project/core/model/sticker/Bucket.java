/*
 * Holds one record's BucketImage and BucketBox lists, a path, a nullable sort id, an int key and
 * five boolean flags, each exposed through a getter and setter that store or return the field
 * without checks.
 */
package com.zalrebex.project.core.model.sticker;

import java.util.Collections;
import java.util.List;

public class Bucket extends BaseTitledObject {

    /**
     * Both lists start as Collections.emptyList(), so the getters return a non-null list before
     * any setter runs, but that list is immutable and adding to it throws
     * UnsupportedOperationException; the setters may also store null.
     */
    private List<BucketImage> images = Collections.emptyList();
    private List<BucketBox> boxes = Collections.emptyList();
    private String path;
    /**
     * Boxed Long, so it stays null until setSortId is called, and unboxing it to long before then
     * would throw.
     */
    private Long sortId;
    private int key;
    private boolean isForInfoOnly = false;
    private boolean fake;
    private boolean downloaded;
    private boolean show;
    /**
     * Unlike the other four flags, which start false, this one starts true.
     */
    private boolean stickerSeen = true;

    public List<BucketBox> getBoxes() {
        return boxes;
    }

    public List<BucketImage> getImages() {
        return images;
    }

    public int getKey() {
        return key;
    }

    public String getPath() {
        return path;
    }

    public Long getSortId() {
        return sortId;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public boolean isFake() {
        return fake;
    }

    public boolean isForInfoOnly() {
        return isForInfoOnly;
    }

    public boolean isShow() {
        return show;
    }

    public boolean isStickerSeen() {
        return stickerSeen;
    }

    public void setBoxes(List<BucketBox> boxes) {
        this.boxes = boxes;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public void setFake(boolean fake) {
        this.fake = fake;
    }

    public void setForInfoOnly(boolean forInfoOnly) {
        isForInfoOnly = forInfoOnly;
    }

    public void setImages(List<BucketImage> images) {
        this.images = images;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setShow(boolean show) {
        this.show = show;
    }

    public void setSortId(Long sortId) {
        this.sortId = sortId;
    }

    public void setStickerSeen(boolean stickerSeen) {
        this.stickerSeen = stickerSeen;
    }

}
