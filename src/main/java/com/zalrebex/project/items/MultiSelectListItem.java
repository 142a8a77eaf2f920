/*
 * Mutable pairing of a Contact with a checked flag and a ContactNumber, set one field at a time
 * through setters.
 */
package com.zalrebex.project.items;

import com.zalrebex.project.core.model.contact.Contact;
import com.zalrebex.project.core.model.contact.ContactNumber;

/**
 * A contact row of a multi-select list, with its checked state.
 */
public class MultiSelectListItem {
    private Contact contact;
    /**
     * Starts false, so a new row is unchecked until setSelected(true).
     */
    private boolean selected;
    /**
     * Stays null until it is set, and nothing here checks that it belongs to the stored contact.
     */
    private ContactNumber zangiNumber;

    public Contact getContact() {
        return contact;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public ContactNumber getZangiNumber() {
        return zangiNumber;
    }

    public void setZangiNumber(ContactNumber zangiNumber) {
        this.zangiNumber = zangiNumber;
    }
}
