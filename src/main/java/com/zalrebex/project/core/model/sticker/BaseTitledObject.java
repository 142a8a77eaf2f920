package com.zalrebex.project.core.model.sticker;

/** Row id and title shared by sticker market models (Bucket). */
public class BaseTitledObject {
    private int id;
    private String title;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
