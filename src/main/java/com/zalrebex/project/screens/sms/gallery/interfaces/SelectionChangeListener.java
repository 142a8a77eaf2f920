package com.zalrebex.project.screens.sms.gallery.interfaces;

/**
 * Told when a gallery item (a PhotoEntry or VideoEntry) is selected or unselected.
 */
public interface SelectionChangeListener {
    void onSelectionChange(Object obj, boolean isSelected);
}
