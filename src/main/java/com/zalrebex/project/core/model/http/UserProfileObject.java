/*
 * Holds a profile's first name, last name and image string as Jackson maps them from JSON,
 * skipping unknown keys.
 */
package com.zalrebex.project.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A user's profile as the server keeps it. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfileObject {
    private String firstName;
    private String lastName;
    /**
     * The JSON key here is img, not imageHash as in ProfileInfo.
     */
    private String img;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }
}
