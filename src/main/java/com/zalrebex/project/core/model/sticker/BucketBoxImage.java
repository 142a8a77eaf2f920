/*
 * A Jackson bean for one sticker placed in a box. boxId ties it to a BucketBox and imageId to a
 * BucketImage, which may also be carried whole in image. The x and y counts and positions give its
 * span and cell in the grid. Unknown JSON keys are ignored when reading.
 */
package com.zalrebex.project.core.model.sticker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A sticker placed in a box of a bucket's layout, with its span and position in the grid (row of box_images). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BucketBoxImage {
    private int boxId;
    private int imageId;
    /**
     * This may be null when only imageId is known.
     */
    private BucketImage image;
    /**
     * xCount and yCount are how many grid cells the sticker spans; xPosition and yPosition give
     * the cell where it sits.
     */
    private int xCount;
    private int yCount;
    private int xPosition;
    private int yPosition;
    private String filePath;

    public int getBoxId() {
        return boxId;
    }

    public void setBoxId(int boxId) {
        this.boxId = boxId;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public BucketImage getImage() {
        return image;
    }

    public void setImage(BucketImage image) {
        this.image = image;
    }

    /**
     * The lower-case letter after get and set is deliberate. Jackson turns getxCount into the
     * property "xCount", whereas getXCount would become "xcount" and no longer match the JSON key.
     */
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

    public int getxPosition() {
        return xPosition;
    }

    public void setxPosition(int xPosition) {
        this.xPosition = xPosition;
    }

    public int getyPosition() {
        return yPosition;
    }

    public void setyPosition(int yPosition) {
        this.yPosition = yPosition;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }
}
