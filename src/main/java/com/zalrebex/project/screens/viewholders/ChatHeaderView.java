package com.zalrebex.project.screens.viewholders;

import android.view.View;

import com.zalrebex.project.core.enums.ObjTypesEnum;
import com.zalrebex.project.core.utils.ObjectType;

/**
 * The list item for the chat list header: what a tap on "all chats" and on "group chats" does.
 */
public class ChatHeaderView implements ObjectType {
    private final View.OnClickListener allChatsListener;
    private final View.OnClickListener groupChatsListener;

    public ChatHeaderView(View.OnClickListener allChatsListener, View.OnClickListener groupChatsListener) {
        this.allChatsListener = allChatsListener;
        this.groupChatsListener = groupChatsListener;
    }

    public View.OnClickListener getAllChatsListener() {
        return allChatsListener;
    }

    public View.OnClickListener getGroupChatsListener() {
        return groupChatsListener;
    }

    @Override
    public ObjTypesEnum getType() {
        return ObjTypesEnum.LIST_HEADER;
    }
}
