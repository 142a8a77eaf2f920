/*
 * Tags the kinds of list rows (titles, contacts, messages, media entries, headers). It implements
 * ObjectType by returning itself from getType, so an enum value can stand wherever an ObjectType
 * item is expected.
 */
package com.zalrebex.project.core.enums;

import com.zalrebex.project.core.utils.ObjectType;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public enum ObjTypesEnum implements ObjectType, Serializable {

    TITLE_CHAT_CONTACTS(0), CHAT_CONTACTS(1), TITLE_OTHER_CONTACTS(2), ZANGI_NUMBER(3), ZANGI_CONTACT(
            4), TITLE_MESSAGES(5), ZANGI_MESSAGE(6), LIST_HEADER(7), SECTION_ABC(8), PHOTO_ENTRY(
                    9), VIDEO_ENTRY(10), ALBUM_ENTRY(11), ADD_NEW_ITEM(12);

    /**
     * Explicit code that here equals the declaration position, 0 to 12.
     */
    private final int ordinal;

    ObjTypesEnum(int ordinal) {
        this.ordinal = ordinal;
    }

    public int getOrdinal() {
        return ordinal;
    }

    /**
     * JsonIgnore stops Jackson from writing this self-reference as a JSON property.
     */
    @Override
    @JsonIgnore
    public ObjTypesEnum getType() {
        return this;
    }

}
