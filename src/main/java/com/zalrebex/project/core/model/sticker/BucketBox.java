/*
 * A mutable bean for one grid box of a bucket. It holds the box id, the id of the bucket it
 * belongs to, its size in rows and columns, and the sticker placements inside it. Each
 * BucketBoxImage in images refers back to the box through its boxId.
 */
package com.zalrebex.project.core.model.sticker;

import java.util.List;

/** A grid box of a sticker bucket's preview layout (row of bucket_box). */
public class BucketBox {
    private int id;
    private int bucketId;
    private int rowCount;
    private int columnCount;
    /**
     * This may be null until it is set, and nothing here checks it against rowCount or
     * columnCount.
     */
    private List<BucketBoxImage> images;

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

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public List<BucketBoxImage> getImages() {
        return images;
    }

    public void setImages(List<BucketBoxImage> images) {
        this.images = images;
    }
}
