package com.zalrebex.project.screens.sms;

import com.zalrebex.project.core.enums.SearchBy;

/**
 * Searches a chat's messages by a key and steps through the results.
 */
interface IChatSearchHolder {
    void cancelAll();

    void goToNext();

    void goToPrev();

    void setCurrentSearchKey(String currentSearchKey, boolean withQuery, SearchBy searchBy);
}
