package com.zalrebex.project.items;

/**
 * A chat background thumbnail: the file it is loaded from and its name, which is what a chat
 * stores as its chosen background. An empty path stands for the built-in default.
 */
public class BackgroundItem implements Comparable<BackgroundItem> {
    private final String nameWithExtention;
    private final String path;

    public BackgroundItem(String nameWithExtention, String path) {
        this.nameWithExtention = nameWithExtention;
        this.path = path;
    }

    public String getNameWithExtention() {
        return nameWithExtention;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int compareTo(BackgroundItem other) {
        return path.compareTo(other.path);
    }
}
