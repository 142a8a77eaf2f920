package com.zalrebex.project.core.services;

import com.zalrebex.project.core.model.recent.ZangiRecent;
import com.zalrebex.project.core.model.recent.ZangiRecentGroup;
import java.util.List;

/**
 * The call history: grouped recents, adding and removing entries, and missed-call notices.
 */
public interface IZangiRecentService extends IBaseService {

    List<ZangiRecentGroup> getRecentGroupList(boolean isMisssedList);

    boolean addRecent(ZangiRecent recent, boolean isPush, String sessionId);

    void removeAll();

    void removeRecent(String recentId);

    void showLocalMissedPush(ZangiRecent recent, boolean isPush, String sessionId);
}
