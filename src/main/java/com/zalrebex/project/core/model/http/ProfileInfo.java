/*
 * Holds the first name, last name and image hash of a found user as Jackson reads them from JSON,
 * through the no-argument constructor and the setters; unknown keys are skipped, and any field
 * missing from the answer stays null.
 */
package com.zalrebex.project.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The public profile of a found user. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileInfo {
    private String firstName;
    private String lastName;
    /**
     * Kept as the string the server sends; nothing in this class resolves it to an image.
     */
    private String imageHash;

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

    public String getImageHash() {
        return imageHash;
    }

    public void setImageHash(String imageHash) {
        this.imageHash = imageHash;
    }
}
