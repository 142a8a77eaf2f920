/*
 * Holds one user from a nickname search as Jackson fills it: number, e-mail, nickname, first name,
 * last name and avatar hash. Each field is a string that stays null if the key is absent, and
 * unknown keys are ignored.
 */
package com.zalrebex.project.core.model.http;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A user found by nickname. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchWithNickNameRequestUserModel {
    private String number;
    private String email;
    private String nickname;
    /**
     * Spelled firstname and lastname, unlike firstName in ProfileInfo, so the JSON keys differ
     * between the two types.
     */
    private String firstname;
    private String lastname;
    private String avatarHash;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getAvatarHash() {
        return avatarHash;
    }

    public void setAvatarHash(String avatarHash) {
        this.avatarHash = avatarHash;
    }
}
