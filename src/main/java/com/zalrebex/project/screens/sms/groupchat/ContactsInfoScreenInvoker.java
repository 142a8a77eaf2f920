/*
 * Wraps a GroupChatContactsInfoScreen as a Kotlin Function0 whose invoke runs that screen's
 * _addGroupMemberClick and returns null.
 */
package com.zalrebex.project.screens.sms.groupchat;

import kotlin.jvm.functions.Function0;

public final class ContactsInfoScreenInvoker implements Function0 {
    public final GroupChatContactsInfoScreen screen;

    public ContactsInfoScreenInvoker(GroupChatContactsInfoScreen screen) {
        this.screen = screen;
    }

    @Override
    public final Object invoke() {
        this.screen._addGroupMemberClick();
        return null;
    }
}
