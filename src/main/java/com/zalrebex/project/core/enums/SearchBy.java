package com.zalrebex.project.core.enums;

/** What a chat search looks in. */
public enum SearchBy {
    NONE, MESSAGE, DATE, CONTACT, CONTACTS
}
