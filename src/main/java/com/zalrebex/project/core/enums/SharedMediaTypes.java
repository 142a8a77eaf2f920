package com.zalrebex.project.core.enums;

/** Which shared files of a conversation to list. */
public enum SharedMediaTypes {
    ALL, MEDIA, FILE, LINK
}
