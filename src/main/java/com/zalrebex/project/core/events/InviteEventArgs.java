/*
 * Holds one call invitation event (session id, event type, media type and phrase) and writes it
 * to, and reads it back from, a Parcel.
 */
package com.zalrebex.project.core.events;

import android.os.Parcel;

import com.zalrebex.project.core.media.ZangiMediaType;

/**
 * Call (invite) event of one session, carried as a Parcelable.
 */
public class InviteEventArgs extends EventArgs {
    private String mSessionId;
    private InviteEventTypes mEventType;
    private ZangiMediaType mMediaType;
    private String mPhrase;

    /**
     * Android rebuilds the object from a Parcel through the Parcel constructor; newArray only
     * sizes an empty array.
     */
    public static final Creator<InviteEventArgs> CREATOR = new Creator<InviteEventArgs>() {
        @Override
        public InviteEventArgs createFromParcel(Parcel in) {
            return new InviteEventArgs(in);
        }

        @Override
        public InviteEventArgs[] newArray(int size) {
            return new InviteEventArgs[size];
        }
    };

    public InviteEventArgs(String sessionId, InviteEventTypes eventType, ZangiMediaType mediaType, String phrase) {
        mSessionId = sessionId;
        mEventType = eventType;
        mMediaType = mediaType;
        mPhrase = phrase;
    }

    protected InviteEventArgs(Parcel in) {
        super(in);
    }

    public String getSessionId() {
        return mSessionId;
    }

    public InviteEventTypes getEventType() {
        return mEventType;
    }

    public ZangiMediaType getMediaType() {
        return mMediaType;
    }

    public String getPhrase() {
        return mPhrase;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        mSessionId = in.readString();
        // Enum values are written with toString and read back with Enum.valueOf; a string that
        // names no constant throws IllegalArgumentException.
        mEventType = Enum.valueOf(InviteEventTypes.class, in.readString());
        mMediaType = Enum.valueOf(ZangiMediaType.class, in.readString());
        mPhrase = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSessionId);
        // Values are written in the order readFromParcel reads them: session id, event type, media
        // type, phrase. Reordering one side only misreads every later field.
        dest.writeString(mEventType.toString());
        dest.writeString(mMediaType.toString());
        dest.writeString(mPhrase);
    }
}
