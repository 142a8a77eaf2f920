package com.zalrebex.project.screens.sms.smile.interfaces;

import java.util.List;

/**
 * A screen that shows the smiles panel tabs and lets them be added, updated and removed.
 */
public interface SmileScreenManager<T> {
    void addItem(T item);

    void addItems(List<ISmileItem> items, boolean changeSelected);

    void removeItem(int pagerPosition);

    void updateItem(T item);
}
