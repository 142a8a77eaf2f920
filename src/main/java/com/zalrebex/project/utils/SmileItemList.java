package com.zalrebex.project.utils;

import androidx.core.util.Pair;

import com.zalrebex.project.items.ChatItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The smiles of the smile grid as (drawable, code) pairs, taken from the quick chat smiles.
 */
public class SmileItemList {
    private final List<Pair<Integer, String>> items = new ArrayList<>();

    public SmileItemList() {
        for (ChatItem item : new QuickChatSmileItemsList().getItems()) {
            items.add(new Pair<>(item.getResource(), item.getDescription()));
        }
    }

    public Pair<Integer, String> getItem(int i) {
        return items.get(i);
    }

    public int getSize() {
        return items.size();
    }
}
