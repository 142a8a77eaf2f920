/*
 * Tracks when a message's live-duration timer started and deletes messages whose time has run out
 * under the configured keep setting. checkLiveDurationTimes reads LIVE_DURATION_SETTINGS and stops
 * at once when it is FOREVER. Otherwise it collects the LiveDuration of each stored message that
 * has one and checks each. A record whose remaining interval is zero or less has its message
 * deleted through the storage service. Instances are also built from a database Cursor row.
 */
package com.zalrebex.project.core.model.sms;

import android.database.Cursor;

import com.zalrebex.project.ZangiEngine;
import com.zalrebex.project.core.enums.ObjTypesEnum;
import com.zalrebex.project.core.services.IZangiConfigurationService;
import com.zalrebex.project.core.utils.Constants;
import com.zalrebex.project.core.utils.Log;
import com.zalrebex.project.core.utils.ObjectType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LiveDuration implements Serializable, Comparable<LiveDuration>, ObjectType {

    private final static String TAG = LiveDuration.class.getSimpleName();
    private long startTime;
    private String msgId;
    private long id;

    /**
     * Leaves id at 0; id is filled only by setId or the Cursor constructor.
     */
    public LiveDuration(long startTimeInSecond, String msgId) {
        this.startTime = startTimeInSecond;
        this.msgId = msgId;
    }

    /**
     * Keep periods in seconds: 259200 is 3 × 86400, 604800 is 7 × 86400 and 2592000 is 30 × 86400.
     * FOREVER's -1 turns the cleanup off.
     */
    public enum KeepMediaEnums {
        THREE_DAY(259200L),
        ONE_WEEK(604800L),
        ONE_MONTH(2592000L),
        FOREVER(-1L);

        private KeepMediaEnums(Long value) {
            this.value = value;
        }

        public Long value;
    }

    public static void checkLiveDurationTimes() {
        IZangiConfigurationService configurationService = ZangiEngine.getInstance().getConfigurationService();
        // FOREVER's -1 is passed as the fallback. The comparison unboxes the Long, so it compares
        // numbers, not references.
        long liveDurationValue = configurationService.getLong("LIVE_DURATION_SETTINGS", KeepMediaEnums.FOREVER.value);
        if (liveDurationValue == KeepMediaEnums.FOREVER.value) {
            return;
        }
        List<LiveDuration> liveDurationList = getLiveDurationList();
        Log.w(TAG, "checkLiveDurationTimes /size: " + liveDurationList.size());
        if (liveDurationList.size() == 0) {
            return;
        }

        for (LiveDuration liveDuration : liveDurationList) {
            checkLiveDurationTime(liveDuration);
        }

    }

    private static void checkLiveDurationTime(LiveDuration liveDuration) {
        IZangiConfigurationService configurationService = ZangiEngine.getInstance().getConfigurationService();
        // Re-read here rather than passed in; with FOREVER this method deletes nothing.
        long liveDurationValue = configurationService.getLong("LIVE_DURATION_SETTINGS", KeepMediaEnums.FOREVER.value);
        if (liveDurationValue == KeepMediaEnums.FOREVER.value) {
            return;
        }
        Log.w(TAG, "liveDuration: " + liveDuration.getLiveDurationTime());
        long intervalTime = getLiveDurationEndTimeInterval(liveDuration, liveDurationValue);
        // Zero counts as expired, so a message is deleted as soon as the elapsed time reaches the
        // keep period.
        if (intervalTime <= 0) {
            deleteLiveDuration(liveDuration);
            return;
        }
    }

    private static void deleteLiveDuration(LiveDuration liveDuration) {
        Log.w(TAG, "deleteLiveDuration");
        ZangiEngine.getInstance().getStorageService().deleteMessage(liveDuration.getMsgId());
    }


    /**
     * Returns the keep period minus the absolute gap between now and the start, both in seconds.
     * For example, ONE_WEEK 604800 with start 1000 and now 605800 gives 604800 − 604800 = 0, which
     * triggers deletion.
     */
    private static long getLiveDurationEndTimeInterval(LiveDuration liveDuration, long liveDurationValue) {
        long timeInMillis = System.currentTimeMillis();
        long liveDurationTime = liveDuration.getLiveDurationTime();
        // Now is in seconds. The Date objects only wrap the same longs, so getTime returns them
        // unchanged and the difference stays in seconds.
        long timeNowMin = TimeUnit.MILLISECONDS.toSeconds(timeInMillis);
        Date now = new Date(timeNowMin);
        Date liveDuration_ = new Date(liveDurationTime);
        long maxLiveDurationValue = liveDurationValue;
        // Because of Math.abs, a start time later than now also counts as elapsed time.
        long diff = Math.abs(now.getTime() - liveDuration_.getTime());
        long intervalTime = maxLiveDurationValue - diff;
        if (Constants.IS_DEBUG) {
            // Debug breakdown of the remaining seconds. For example, 90061 gives d:1, h:1, m:1,
            // s:1: 25 hours minus 24, 1501 minutes minus 25×60, and 90061 minus 1501×60.
            int days = (int) TimeUnit.SECONDS.toDays(intervalTime);
            long hours = TimeUnit.SECONDS.toHours(intervalTime) - (days * 24L);
            long minute = TimeUnit.SECONDS.toMinutes(intervalTime) - (TimeUnit.SECONDS.toHours(intervalTime) * 60);
            long second = TimeUnit.SECONDS.toSeconds(intervalTime) - (TimeUnit.SECONDS.toMinutes(intervalTime) * 60);
            Log.w(TAG, "intervalTime: " + "d:" + days + ", h:" + hours + ", m:" + minute + ", s:" + second);
        }
        return intervalTime;
    }

    private static List<LiveDuration> getLiveDurationList() {
        List<ZangiMessage> allFilesConversations = ZangiEngine.getInstance().getStorageService().getMessagesWithLiveDuration();
        Log.w(TAG, "message.getLiveDuration()   allFilesConversations: " + allFilesConversations.size());
        List<LiveDuration> liveDurations = new ArrayList<>();
        for (ZangiMessage message : allFilesConversations) {
            // Messages without a LiveDuration are skipped.
            if (message.getLiveDuration() != null) {
                liveDurations.add(message.getLiveDuration());
            }
        }
        return liveDurations;
    }

    public long getId() {
        return id;
    }

    @Override
    public ObjTypesEnum getType() {
        return null;
    }

    public long getLiveDurationTime() {
        return startTime;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLiveDurationTime(long startTime) {
        this.startTime = startTime;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    @Override
    public String toString() {
        return "LiveDuration {" +
                "  id = \'" + this.id + "\'" +
                "  msgId = \'" + this.msgId + "\'" +
                ", liveDurationTime = \'" + this.startTime + "}";
    }

    /**
     * Reads the current cursor row by the three column names; the cursor must be on a row that
     * contains all three.
     */
    public LiveDuration(Cursor cursor) {
        int columnIndex_id = cursor.getColumnIndex("message_live_duration_id");
        int columnIndex_liveDuration = cursor.getColumnIndex("message_live_duration_time");
        int columnIndex_msgId = cursor.getColumnIndex("message_live_duration_msg_id");

        setId(cursor.getLong(columnIndex_id));
        setLiveDurationTime(cursor.getLong((columnIndex_liveDuration)));
        setMsgId(cursor.getString(columnIndex_msgId));
    }

    @Override
    public int compareTo(LiveDuration liveDuration) {
        return 0;
    }
}
