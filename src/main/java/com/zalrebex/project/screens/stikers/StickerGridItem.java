/*
 * Holds one sticker's file path together with two position values and two size values, each kept
 * in its own field behind a getter and setter. The setters store whatever they are given, without
 * checks, and nothing here links the fields to one another. Callers read and write them directly.
 */
package com.zalrebex.project.screens.stikers;

/**
 * One sticker placed in the sticker grid: its file and its cell position and size in grid cells.
 */
public class StickerGridItem {

    private String filePath;
    private int posX;
    private int posY;
    /**
     * The width field and its accessors are spelled filewidht, while the height is fileHeight.
     */
    private int filewidht;
    private int fileHeight;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public int getPosX() {
        return posX;
    }

    public void setPosX(int posX) {
        this.posX = posX;
    }

    public int getPosY() {
        return posY;
    }

    public void setPosY(int posY) {
        this.posY = posY;
    }

    public int getFilewidht() {
        return filewidht;
    }

    public void setFilewidht(int filewidht) {
        this.filewidht = filewidht;
    }

    public int getFileHeight() {
        return fileHeight;
    }

    public void setFileHeight(int fileHeight) {
        this.fileHeight = fileHeight;
    }
}
