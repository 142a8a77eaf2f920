/*
 * Builds the recent-calls list and records new calls. Stored recents are read from the storage
 * service and folded, in storage order, into ZangiRecentGroup rows. Each row holds consecutive
 * entries for one number or group on one calendar day whose missed status fits together. A new
 * recent is stored once per call id with a normalised E.164 number. A stored missed call bumps a
 * persisted per-number counter and the badge, and may raise a missed-call notification. The
 * service is a singleton whose start and stop do no work.
 */
package com.zalrebex.project.core.services.impl;

import android.content.Intent;

import com.zalrebex.project.MainApplication;
import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.model.recent.RecentStatus;
import com.zalrebex.project.core.model.recent.ZangiRecent;
import com.zalrebex.project.core.model.recent.ZangiRecentGroup;
import com.zalrebex.project.core.services.BadgeManager;
import com.zalrebex.project.core.services.IZangiRecentService;
import com.zalrebex.project.core.signal.AVSession;
import com.zalrebex.project.core.utils.ZangiDateTimeUtils;
import com.zalrebex.project.core.utils.ZangiEngineUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ZangiRecentService extends BaseService implements IZangiRecentService {
    private final String TAG = ZangiRecentService.class.getCanonicalName();

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and class
     * initialisation makes that creation thread-safe.
     */
    private static class InstanceHolder {
        private static final ZangiRecentService instance = new ZangiRecentService();
    };

    public static ZangiRecentService getInstance(){
        return InstanceHolder.instance;
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }

    /**
     * Copies the header fields of the group's first recent and formats the date string from its
     * start time with the application context. The recent itself is added afterwards by the caller
     * through addRecent.
     */
    private ZangiRecentGroup createNewGroup(String number, ZangiRecent recInfo) {
        ZangiRecentGroup recInfoGroup = new ZangiRecentGroup();
        recInfoGroup.setDisplayNumber(recInfo.getDisplayNumber());
        recInfoGroup.setDisplayEmail(recInfo.getEmail());
        recInfoGroup.setStatus(recInfo.getStatus());
        recInfoGroup.setDate(recInfo.getStartTime());
        recInfoGroup.setNetworkId(recInfo.getNetworkId());
        recInfoGroup.setNetworkCallName(recInfo.getNetworkCallName());
        recInfoGroup.setDateString(ZangiDateTimeUtils.getRecentInfoTDateAndTime(recInfoGroup.getDate(), MainApplication.Companion.getMainContext()));
        recInfoGroup.setBackTermination(recInfo.isBackTermination());
        return recInfoGroup;
    }

    /**
     * Walks the chosen list once and compares each item only with the last group built. Recents of
     * one number that are separated by another number therefore end up in separate groups.
     */
    public List<ZangiRecentGroup> getRecentGroupList(boolean isMisssedList) {
        List<ZangiRecentGroup> retList = new ArrayList<ZangiRecentGroup>();

        ZangiRecentGroup lastRecGroupInList = null;
        Date lastRecDate = null;
        String lastRecE164 = null;
        RecentStatus status = null;
        List<ZangiRecent> list = null;
        // The flag selects the missed-only history; otherwise the full history is grouped.
        if(isMisssedList) {
            list = getStorageService().getRecentMissedHistory();
        } else {
            list = getRecentHistory();
        }
        ZangiEngineUtils.getZipCode();
        for (ZangiRecent item : list) {

            // Conference calls have no E.164 number to match on, so their display number serves as
            // the grouping key.
            String e164 = item.getE164Number();
            if (item.isConferenceCall()) {
                e164 = item.getDisplayNumber();
            }

            boolean addToList = false;
            int listSize = retList.size();

            // The first item always opens the first group and sets the reference date for the
            // same-day test.
            if (lastRecGroupInList == null) {
                lastRecGroupInList = createNewGroup(e164, item);
                retList.add(lastRecGroupInList);

                lastRecDate = new Date(item.getStartTime());
            } else {
                boolean onSameDay = false;

                // Filled once from the first group, then refreshed whenever a new group is opened.
                if (lastRecE164 == null) {
                    lastRecE164 = lastRecGroupInList.getE164NumberOrConferenceId();
                }

                // Same day means equal day of month, month and year from the deprecated Date
                // getters, so the default time zone applies. The reference is the start time of
                // the group's first item, not of the previous item.
                if (lastRecDate != null) {
                    Date curItemDate = new Date(item.getStartTime());
                    int cuurentDayValue = curItemDate.getDate();
                    int lastDayValue = lastRecDate.getDate();
                    if (cuurentDayValue == lastDayValue && curItemDate.getMonth() == lastRecDate.getMonth() && curItemDate.getYear() == lastRecDate.getYear()) {
                        onSameDay = true;
                    } else {
                        onSameDay = false;
                    }
                }
                // Items with a group uid merge only into a group carrying the same uid and the
                // same status id. Other items merge on an equal number key, and a null key never
                // merges.
                if (item.getGroupFiledUid() != null && !item.getGroupFiledUid().isEmpty()) {
                    if (lastRecGroupInList.getGroup() != null && lastRecGroupInList.getGroup().getFiledUid() != null && lastRecGroupInList.getGroup().getFiledUid().equals(item.getGroupFiledUid()) 
                            && lastRecGroupInList.getStatus().getId() == item.getStatus().getId()) {
                        addToList = true;
                    } else {
                        addToList = false;
                    }

                } else if (e164 != null && e164.equals(lastRecE164)) {
                    addToList = true;
                } else {
                    addToList = false;
                }

                // Within one day, a MISSED item does not join after a non-MISSED item, and the
                // reverse holds too; the previous item's status decides. For example, +100
                // OUTGOING then +100 MISSED on the same day yields two groups. A null status on
                // either side skips the check, and only MISSED is compared, so MISSED_GROUP_CALL
                // counts as non-missed here.
                if (addToList == true) {

                    if (addToList == true && onSameDay == true) {
                        if (item.getStatus() != null && item.getStatus().equals(RecentStatus.MISSED) && status != null && !status.equals(RecentStatus.MISSED)) {
                            addToList = false;
                        }
                    }

                    if (addToList == true && onSameDay == true) {
                        if (item.getStatus() != null && !item.getStatus().equals(RecentStatus.MISSED) && status != null && status.equals(RecentStatus.MISSED)) {
                            addToList = false;
                        }
                    }
                }

                // only recents of the same day are merged into the last group
                if (addToList && onSameDay) {
                    // The last element of retList is always lastRecGroupInList, since listSize was
                    // read before any add in this pass.
                    lastRecGroupInList = retList.get(listSize - 1);
                } else {
                    // A different key, a status switch or a new day opens a group, which becomes
                    // the new reference for date and key.
                    lastRecGroupInList = createNewGroup(e164, item);
                    retList.add(lastRecGroupInList);
                    lastRecDate = new Date(item.getStartTime());
                    lastRecE164 = lastRecGroupInList.getE164NumberOrConferenceId();
                }
            }
            // Remembered per item, not per group, so the next item's missed check compares against
            // its immediate predecessor.
            status = item.getStatus();
            lastRecGroupInList.addRecent(item);
        }

        return retList;
    }

    public List<ZangiRecent> getRecentHistory() {
        return (getStorageService()).getRecentHistory();
    }

    public boolean addRecent(final ZangiRecent recent, boolean isPush, String sessionId) {
        // Duplicates are detected by call id, so delivering the same call again returns false
        // without storing or notifying.
        if (recent == null || getStorageService().isRecentExist(recent.getCallId()) == true) {
            return false;
        }

        // The E.164 form is derived from the display number and current zip code before storage;
        // getRecentGroupList later groups by it.
        String e164 = ZangiEngineUtils.getE164(recent.getDisplayNumber(), ZangiEngineUtils.getZipCode(), true);
        recent.setE164Number(e164);
        Boolean res = getStorageService().addRecent(recent);
        // Notification side effects run only for missed one-to-one or group calls that storage
        // actually accepted.
        if ((recent.getStatus() == RecentStatus.MISSED) || (recent.getStatus() == RecentStatus.MISSED_GROUP_CALL)) {
            if (res) {
                showLocalMissedPush(recent, isPush, sessionId);
            }
        }
        return res;
    }

    /**
     * Resets the missed badge to zero and broadcasts a badge intent before the stored recents are
     * deleted.
     */
    public void removeAll() {
        BadgeManager.INSTANCE.setMissedCallsCount(0);
        Intent intent = new Intent("com.voltamovement.org.voltasecurecommunications.ScreenRecent.badge");
        MainApplication.Companion.getMainContext().sendBroadcast(intent);
        getStorageService().removeAllRecents();
    }
    
    public void removeRecent(String recentId) {
        getStorageService().removeRecent(recentId);
    }

    /**
     * Keeps a persisted map from display number to missed-call count: a matching key is
     * incremented, otherwise the number is added with 1. Example: {+100=2} and a missed call from
     * +100 saves {+100=3}, while one from +200 saves {+100=2, +200=1}.
     */
    public void showLocalMissedPush(ZangiRecent recent, boolean isPush, String sessionId) {
        Map<String, Integer> in = ZangiEngineUtils.loadMap(MainApplication.Companion.getMainContext());
        Map<String, Integer> out = new HashMap<String, Integer>();
        if (in.keySet().size() > 0) {
            boolean inmap = false;
            Iterator<String> iter = in.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                if (key.equals(recent.getDisplayNumber())) {
                    out.putAll(in);
                    int count = in.get(key);
                    count++;
                    out.put(key, count);
                    inmap = true;
                }
            }
            if (!inmap) {
                out.putAll(in);
                out.put(recent.getDisplayNumber(), 1);
            }
            ZangiEngineUtils.saveMap(out, MainApplication.Companion.getMainContext());
        } else {
            in.put(recent.getDisplayNumber(), 1);
            ZangiEngineUtils.saveMap(in, MainApplication.Companion.getMainContext());
        }

        // The global missed-calls badge grows by one for every missed recent passed here, whether
        // or not a notification follows.
        BadgeManager.INSTANCE.setMissedCallsCount(BadgeManager.INSTANCE.getMissedCallsCount() + 1);
        if (isPush) {
            boolean isConference = false;
            String displayName = null;
            // Conference calls are named by their group name; otherwise the display number with
            // one leading + removed is used, so +37499 becomes 37499. The alias follows the same
            // rule and is empty when absent.
            if (recent.isConferenceCall()) {
                isConference = true;
                displayName = recent.getGroup().getFiledName();
            } else {
                displayName = recent.getDisplayNumber().startsWith("+") ? recent.getDisplayNumber().substring(1, recent.getDisplayNumber().length()) : recent.getDisplayNumber();
            }

            String aliasNumber = recent.getAliasNumber() != null ? recent.getAliasNumber().startsWith("+") ? recent.getAliasNumber().substring(1, recent.getAliasNumber().length()) : recent.getAliasNumber() : "";
            // No notification is raised when the call's session still exists and was hung up on
            // the call screen; an unknown session id still notifies.
            AVSession session = AVSession.getSession(sessionId);
            if (session == null || (session != null && !session.hangUpCallInScreen)) {
                ZangiEngine.getInstance().getSignallingService().getSignalingManager().missedPushNotify(displayName, aliasNumber,  recent.getEmail(), isConference);
            }
        }
    }

    public ZangiRecent getRecentInfo() {
        ZangiRecent recInfo = null;

        return recInfo;
    }

    public void checkMissedCalls() {
    }
}
