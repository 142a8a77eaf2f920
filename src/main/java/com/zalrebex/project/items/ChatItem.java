package com.zalrebex.project.items;

/**
 * A quick smile: its picture and the text it stands for.
 */
public class ChatItem {
    private int resource;
    private String description;

    public int getResource() { return resource; }
    public void setResource(int resource) { this.resource = resource; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
}
