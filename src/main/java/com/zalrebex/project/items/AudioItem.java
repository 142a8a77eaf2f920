/*
 * Mutable holder of seven string fields for one audio entry. Every field is null until its setter
 * is called, and nothing checks or converts the values. Duration and file size are kept as text as
 * well, so any sorting or arithmetic on them must parse them first.
 */
package com.zalrebex.project.items;

/**
 * An audio file of the device's media store, as the audio picker lists it.
 */
public class AudioItem {
    private String id;
    private String artist;
    private String title;
    private String data;
    private String displayName;
    private String duration;
    private String fileSize;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getArtist() { return artist; }
    public void setArtist(String artist) { this.artist = artist; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    /** The file path. */
    public String getData() { return data; }
    public void setData(String data) { this.data = data; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public String getDuration() { return duration; }
    public void setDuration(String duration) { this.duration = duration; }
    public String getFileSize() { return fileSize; }
    public void setFileSize(String fileSize) { this.fileSize = fileSize; }
}
