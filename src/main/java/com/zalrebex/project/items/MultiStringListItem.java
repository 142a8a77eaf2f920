package com.zalrebex.project.items;

/**
 * A row of a single-choice list of texts, and whether it is the chosen one.
 */
public class MultiStringListItem {
    private final String itemName;
    private final boolean activeItem;

    public MultiStringListItem(String itemName, boolean activeItem) {
        this.itemName = itemName;
        this.activeItem = activeItem;
    }

    public String getItemName() { return itemName; }
    public boolean isActiveItem() { return activeItem; }
}
