/*
 * Builds a fixed list of six quick-chat smiley items, pairing each drawable with the text code at
 * the same index in a parallel array.
 */
package com.zalrebex.project.utils;

import com.zalrebex.project.R;
import com.zalrebex.project.items.ChatItem;

import java.util.ArrayList;

public class QuickChatSmileItemsList {
    private ArrayList<ChatItem> chatItems = new ArrayList<ChatItem>();

    public QuickChatSmileItemsList() {
        Integer[] resources = {R.drawable.hand_like_smile, R.drawable.hand_dislike_smile, R.drawable.question_smile, R.drawable.hehe_smile, R.drawable.kiss2_smile, R.drawable.cant_talk_smile};
        // Must match resources in length and order, because the loop is bounded by
        // resources.length and reads descriptions at the same index.
        String[] descriptions = {"(LIKE)", "(DISLIKE)", "<?", "|D", "(LIPS)", ":X"};

        for (int i = 0; i < resources.length; i++) {
            ChatItem newChatItem = new ChatItem();
            newChatItem.setResource(resources[i]);
            newChatItem.setDescription(descriptions[i]);
            chatItems.add(newChatItem);
        }
    }

    public ChatItem getItem(int i) {
        // Throws IndexOutOfBoundsException for any i outside 0 to 5.
        return chatItems.get(i);
    }

    public ArrayList<ChatItem> getItems() {
        // Returns the backing list itself, so changes made by a caller alter this instance's
        // items.
        return chatItems;
    }
}
