/*
 * Lists the multi-select modes, each carrying an explicit integer code from 0 to 7 that getOrdinal
 * returns, independent of the built-in Enum ordinal.
 */
package com.zalrebex.project.enums;

public enum MultySelectType {
    INVITE_FRIENDS(0),
    BLOCK_CONTACTS(1),
    ADD_TO_FAVORITES_All(2),
    ADD_TO_FAVORITES_ZANGI(3),
    INVITE_FRIENDS_FOR_GET_GIFT(4),
    CONVERSTAION_CONTACTS(5),
    SEND_FREE_ZANGI(6),
    SEND_GROUP_CREATE_SMS_ZANGI(7);

    private final int ordinal;

    private MultySelectType(int ordinal) {
        this.ordinal = ordinal;
    }

    public int getOrdinal() {
        return ordinal;
    }
}
