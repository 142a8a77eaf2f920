/*
 * Holds the fields for one missed call: alias number, contact name, the from_zangi value, message
 * text and whether it was a conference.
 */
package com.zalrebex.project.core.model.recent;

public class MissedCallNotification {

    /**
     * Fields are package-private, so classes in this package can set them without the setters.
     */
    String aliasNumber;
    String contact_name;
    String from_zangi;
    String message;
    boolean isConference;

    public String getAliasNumber() {
        return aliasNumber;
    }

    public String getContact_name() {
        return contact_name;
    }

    public String getFrom_zangi() {
        return from_zangi;
    }

    public String getMessage() {
        return message;
    }

    public boolean isConference() {
        return isConference;
    }

    public void setAliasNumber(String aliasNumber) {
        this.aliasNumber = aliasNumber;
    }

    public void setConference(boolean conference) {
        isConference = conference;
    }

    public void setContact_name(String contact_name) {
        this.contact_name = contact_name;
    }

    public void setFrom_zangi(String from_zangi) {
        this.from_zangi = from_zangi;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
