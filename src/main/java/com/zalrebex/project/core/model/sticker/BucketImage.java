/*
 * A mutable bean for one sticker image: its id, the id of the bucket that holds it, its title and
 * its path. BucketBoxImage refers to it through imageId.
 */
package com.zalrebex.project.core.model.sticker;

/** One sticker image of a market bucket (row of bucket_images). */
public class BucketImage {
    private int id;
    /**
     * This matches BucketBox.bucketId for the boxes of the same bucket.
     */
    private int bucketId;
    private String title;
    private String path;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBucketId() {
        return bucketId;
    }

    public void setBucketId(int bucketId) {
        this.bucketId = bucketId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
