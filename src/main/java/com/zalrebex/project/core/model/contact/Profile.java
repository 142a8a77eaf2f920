/*
 * Profile holds a contact's first name, last name and image value, which Jackson reads and writes,
 * alongside local-only data that Jackson skips because of @JsonIgnore: remote and storage image
 * paths, a state number, an external id, a path and a key. getDisplayName builds one readable name
 * from the two name parts. The class implements Serializable, so whole instances, ignored fields
 * included, can also go through Java serialization.
 */
package com.zalrebex.project.core.model.contact;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class Profile implements Serializable {
    private String firstName;
    private String img;
    private String lastName;
    @JsonIgnore
    private String mSmallImageAwsRemotePath = null;
    @JsonIgnore
    private String mOriginalImageAwsRemotePath = null;

    @JsonIgnore
    private String mSmallFilePathInStorage = null;
    @JsonIgnore
    private String mOriginalFilePathInStorage = null;
    @JsonIgnore
    private int state = 0;

    @JsonIgnore
    private Long contExtId = 0l;

    @JsonIgnore
    private String path = "";

    @JsonIgnore
    private String key;

    public Profile() {

    }

    @JsonIgnore
    public Long getContExtId() {
        return contExtId;
    }

    @JsonIgnore
    public String getDisplayName() {
        String displayName = null;
        if (firstName != null && !TextUtils.isEmpty(firstName)) {
            displayName = firstName;
        }
        if (lastName != null && !TextUtils.isEmpty(lastName)) {
            if (displayName != null) {
                displayName += (" " + lastName);
            } else {
                displayName = lastName;
            }
        }
        return displayName == null ? "" : displayName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getImg() {
        return img;
    }

    @JsonIgnore
    public String getKey() {
        return key;
    }

    public String getLastName() {
        return lastName;
    }

    @JsonIgnore
    public String getOriginalFilePathInStorage() {
        return mOriginalFilePathInStorage;
    }

    @JsonIgnore
    public String getOriginalImageAwsRemotePath() {
        return mOriginalImageAwsRemotePath;
    }

    @JsonIgnore
    public String getPath() {
        return path;
    }

    @JsonIgnore
    public String getSmallFilePathInStorage() {
        return mSmallFilePathInStorage;
    }

    @JsonIgnore
    public String getSmallImageAwsRemotePath() {
        return mSmallImageAwsRemotePath;
    }

    @JsonIgnore
    public int getState() {
        return state;
    }

    @JsonIgnore
    public void setContExtId(Long contExtId) {
        this.contExtId = contExtId;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setImg(String img) {
        this.img = img;
    }

    @JsonIgnore
    public void setKey(String key) {
        this.key = key;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    @JsonIgnore
    public void setOriginalFilePathInStorage(String _originalFilePathInStorage) {
        this.mOriginalFilePathInStorage = _originalFilePathInStorage;
    }

    @JsonIgnore
    public void setOriginalImageAwsRemotePath(String _originalImageAwsRemotePath) {
        this.mOriginalImageAwsRemotePath = _originalImageAwsRemotePath;
    }

    @JsonIgnore
    public void setPath(String path) {
        this.path = path;
    }

    @JsonIgnore
    public void setSmallFilePathInStorage(String _smallFilePathInStorage) {
        this.mSmallFilePathInStorage = _smallFilePathInStorage;
    }

    @JsonIgnore
    public void setSmallImageAwsRemotePath(String _smallImageAwsRemotePath) {
        this.mSmallImageAwsRemotePath = _smallImageAwsRemotePath;
    }

    @JsonIgnore
    public void setState(int state) {
        this.state = state;
    }

    /**
     * Sets only key; every other field keeps its initial value, so state is 0, contExtId is 0 and
     * path is "".
     */
    @JsonIgnore
    public Profile(String key) {
        this.key = key;
    }
}
