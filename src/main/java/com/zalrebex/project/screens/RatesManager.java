package com.zalrebex.project.screens;

import android.view.LayoutInflater;
import android.widget.ListView;

import com.zalrebex.project.core.model.http.RatesListItem;

/**
 * The rates activity as its screens see it: the country list, going back, and the country page.
 */
public interface RatesManager {
    boolean canGoBack();

    void setCanGoBack(boolean canGoBack);

    ListView getCountryListView();

    void show(RatesFragmentActivity.StackEnum type, RatesListItem topCountry, double value);

    LayoutInflater getLayoutInflater();
}
