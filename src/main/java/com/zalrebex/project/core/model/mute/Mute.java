/*
 * Models how long a chat item stays muted and moves that state to and from a database row. The
 * factories build a Mute from a conversation, a contact number or a plain string id, stamp the
 * given start time and derive the interval from the MuteType. muteToCV writes the same column
 * names that the Cursor constructor reads back. MuteType is stored as its numeric value and
 * restored through fromOrdinal, so both sides must keep column names and enum values in step.
 */
package com.zalrebex.project.core.model.mute;

import android.content.ContentValues;
import android.database.Cursor;

import com.zalrebex.project.core.model.contact.ContactNumber;
import com.zalrebex.project.core.model.sms.Conversation;
import com.zalrebex.project.core.utils.ZangiEngineUtils;
import com.zalrebex.project.core.utils.ZangiStringUtils;

import java.io.Serializable;

public class Mute implements Serializable {

    public static final String TAG = Mute.class.getSimpleName();

    /**
     * Row id, filled only by the Cursor constructor or setId; muteToCV does not write it.
     */
    private long id;

    /**
     * The factories set at most one of convId and zNumId; the other keeps its default of 0.
     */
    private long convId;
    private long zNumId;

    private String itemStrId;

    private MuteType muteType = MuteType.NOT_MUTED;

    private long mutedTime;
    private long mutedInterval;

    public Mute() {

    }

    /**
     * Returns null when conv is null, its jid is null or empty, or the number taken from the jid
     * is null; otherwise builds through createMuteByStrId and records the conversation's field id.
     */
    public static Mute createMuteByConversation(Conversation conv, MuteType _type, long nowTime) {
        if (conv == null)
            return null;

        if (ZangiStringUtils.isNullOrEmpty(conv.getConversationJid()))
            return null;

        String jid = ZangiEngineUtils.getNumberFromJidWithoutPlus(conv.getConversationJid());
        if (jid == null)
            return null;

        Mute mute = Mute.createMuteByStrId(jid, _type, nowTime);
        mute.convId = conv.getConversationFildId();
        return mute;
    }

    /**
     * Same flow as createMuteByConversation, but keyed on the contact's full number, with the
     * contact number's id recorded in zNumId.
     */
    public static Mute createMuteByZangiNumber(ContactNumber num, MuteType _type, long nowTime) {
        if (num == null)
            return null;

        if (ZangiStringUtils.isNullOrEmpty(num.getFullNumber()))
            return null;

        String jid = ZangiEngineUtils.getNumberFromJidWithoutPlus(num.getFullNumber());
        if (jid == null)
            return null;

        Mute mute = Mute.createMuteByStrId(jid, _type, nowTime);
        mute.zNumId = num.getId();
        return mute;
    }

    public static Mute createMuteByStrId(String mStrId, MuteType _type, long nowTime) {
        Mute mute = new Mute();
        mute.muteType = _type;
        mute.itemStrId = mStrId;
        mute.mutedTime = nowTime;
        // The interval is fixed here; a later setMuteType does not recompute it.
        mute.mutedInterval = Mute.getMuteIntervalByType(_type);

        return mute;
    }

    /**
     * Mute duration in milliseconds; -1 means forever, 0 means not muted.
     */
    public static long getMuteIntervalByType(MuteType _type) {
        // A null _type throws NullPointerException at the switch. Example: MUTED_8_HRS gives
        // 8*60*60*1000 = 28,800,000 ms, and the largest finite value, 86,400,000, still fits in
        // int before widening to long.
        switch (_type) {
            case MUTED_15_MIN:
                return 15 * 60 * 1000;
            case MUTED_60_MIN:
                return 60 * 60 * 1000;
            case MUTED_8_HRS:
                return 8 * 60 * 60 * 1000;
            case MUTED_24_HRS:
                return 24 * 60 * 60 * 1000;
            case MUTED_FOREVER:
                return -1;
            case NOT_MUTED:
                return 0;
            default:
                return 0;
        }
    }

    public static ContentValues muteToCV(Mute _obj) {
        ContentValues cv = new ContentValues();

        cv.put("mute_item_strid", _obj.getItemStrId());
        cv.put("mute_item_convid", _obj.getConvId());
        cv.put("mute_item_znumid", _obj.getzNumId());

        // Stores the declared value, not the name, so renumbering MuteType changes what existing
        // rows decode to.
        cv.put("mute_type", _obj.getMuteType().getOrdinal());

        cv.put("mute_time", _obj.getMutedTime());
        cv.put("mute_delta", _obj.getMutedInterval());

        return cv;
    }

    public long getConvId() {
        return convId;
    }

    public long getId() {
        return id;
    }

    public String getItemStrId() {
        return itemStrId;
    }

    public MuteType getMuteType() {
        return muteType;
    }

    public long getMutedInterval() {
        return mutedInterval;
    }

    public long getMutedTime() {
        return mutedTime;
    }

    /**
     * Start plus interval: muted at 1,000 with MUTED_15_MIN ends at 1,000 + 900,000 = 901,000. For
     * MUTED_FOREVER the sum is mutedTime - 1 and for NOT_MUTED it is mutedTime, so callers must
     * check the type first.
     */
    public long getWhenMuteEnding() {
        return getMutedTime() + getMutedInterval();
    }

    public long getzNumId() {
        return zNumId;
    }

    public Boolean isMuted() {
        // Uses Java's built-in ordinal, which matches getOrdinal because the constants are
        // declared in value order; any type except NOT_MUTED counts as muted, whatever time has
        // passed.
        return getMuteType().ordinal() > 0;
    }

    public void setConvId(long convId) {
        this.convId = convId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setItemStrId(String itemStrId) {
        this.itemStrId = itemStrId;
    }

    public void setMuteType(MuteType muteType) {
        this.muteType = muteType;
    }

    public void setMutedInterval(long mutedInterval) {
        this.mutedInterval = mutedInterval;
    }

    public void setMutedTime(long mutedTime) {
        this.mutedTime = mutedTime;
    }

    public void setzNumId(long zNumId) {
        this.zNumId = zNumId;
    }

    /**
     * The cursor must sit on a row that has all seven columns; mute_delta feeds mutedInterval.
     */
    public Mute(Cursor cursor) {
        int mute_id_column = cursor.getColumnIndex("mute_id");
        int mute_item_strid_column = cursor.getColumnIndex("mute_item_strid");
        int mute_item_convid_column = cursor.getColumnIndex("mute_item_convid");
        int mute_item_znumid_column = cursor.getColumnIndex("mute_item_znumid");
        int mute_type_column = cursor.getColumnIndex("mute_type");
        int mute_time_column = cursor.getColumnIndex("mute_time");
        int mute_interval_column = cursor.getColumnIndex("mute_delta");

        this.setId(cursor.getLong(mute_id_column));
        this.setItemStrId(cursor.getString(mute_item_strid_column));
        this.setConvId(cursor.getLong(mute_item_convid_column));
        this.setzNumId(cursor.getLong(mute_item_znumid_column));
        this.setMuteType(MuteType.fromOrdinal(cursor.getInt(mute_type_column)));
        this.setMutedTime(cursor.getLong(mute_time_column));
        this.setMutedInterval(cursor.getLong(mute_interval_column));
    }

    public enum MuteType implements Serializable {
        NOT_MUTED(0),
        MUTED_15_MIN(1),
        MUTED_60_MIN(2),
        MUTED_8_HRS(3),
        MUTED_24_HRS(4),
        MUTED_FOREVER(5);

        private final int value;

        MuteType(final int newValue) {
            value = newValue;
        }

        public int getOrdinal() {
            return value;
        }

        /**
         * Cached because values() returns a new array on each call.
         */
        private static MuteType[] allValues = values();

        /**
         * n must be 0 to 5, or the lookup throws ArrayIndexOutOfBoundsException; position equals
         * value only while declaration order matches the numbers.
         */
        public static MuteType fromOrdinal(int n) {
            return allValues[n];
        }
    }
}
