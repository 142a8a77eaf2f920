package com.zalrebex.project.screens;

import android.view.Menu;

/**
 * A screen of the app: its id, and the options menu it may bring.
 */
public interface IBaseScreen {
    String getStringId();

    boolean hasMenu();

    boolean createOptionsMenu(Menu menu);
}
