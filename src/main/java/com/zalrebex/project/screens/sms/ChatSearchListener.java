package com.zalrebex.project.screens.sms;

import com.zalrebex.project.core.model.sms.ZangiMessage;

import java.util.List;

/**
 * Told by a ChatSearchHolder what a search found and which result to show.
 */
interface ChatSearchListener {
    void goToMessage(long messageId, int index, int count);

    void notFounded();

    void onFound(int count);

    void setSearchKey(String searchKey);

    void setholderItems(List<ZangiMessage> list);
}
