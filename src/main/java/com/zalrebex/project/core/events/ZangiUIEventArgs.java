/*
 * Bundles a session UI event into a Parcelable: session id, event type, media type, a phrase and a
 * ZangiAVSessionUI. writeToParcel and readFromParcel handle these five fields in the same order.
 * Enums travel as their names and the session UI object travels as a nested Parcelable.
 */
package com.zalrebex.project.core.events;

import android.os.Parcel;

import com.zalrebex.project.core.media.ZangiMediaType;
import com.zalrebex.project.core.signal.ZangiAVSessionUI;

public class ZangiUIEventArgs extends EventArgs {
    public static final String EXTRA_SESSION = "session";
    public static final String EXTRA_SIPCODE = "sipCode";
    private static final String TAG = ZangiUIEventArgs.class.getCanonicalName();
    public static final String EXTRA_EMBEDDED = EventArgs.EXTRA_EMBEDDED;

    /**
     * None of these fields has an initializer, so the values that readFromParcel sets during
     * super(in) are kept.
     */
    private String mSessionId;
    private ZangiUIEventTypes mEventType;
    private ZangiMediaType mMediaType;
    private String mPhrase;
    private ZangiAVSessionUI mAvsessionUi;

    public static final Creator<ZangiUIEventArgs> CREATOR = new Creator<ZangiUIEventArgs>() {

        @Override
        public ZangiUIEventArgs createFromParcel(Parcel in) {
            return new ZangiUIEventArgs(in);
        }

        @Override
        public ZangiUIEventArgs[] newArray(int size) {
            return new ZangiUIEventArgs[size];
        }
    };

    public ZangiUIEventArgs(String sessionId, ZangiUIEventTypes eventType, ZangiMediaType mediaType, String phrase,
            ZangiAVSessionUI sessUi) {
        mSessionId = sessionId;
        mEventType = eventType;
        mMediaType = mediaType;
        mPhrase = phrase;
        mAvsessionUi = sessUi;
    }

    public ZangiAVSessionUI getAvsessionUi() {
        return mAvsessionUi;
    }

    public ZangiUIEventTypes getEventType() {
        return mEventType;
    }

    public ZangiMediaType getMediaType() {
        return mMediaType;
    }

    public String getPhrase() {
        return mPhrase;
    }

    public String getSessionId() {
        return mSessionId;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        // Reads must follow the write order exactly; swapping two readString calls would put
        // values in the wrong fields or make Enum.valueOf throw.
        mSessionId = in.readString();
        mEventType = Enum.valueOf(ZangiUIEventTypes.class, in.readString());
        mMediaType = Enum.valueOf(ZangiMediaType.class, in.readString());
        mPhrase = in.readString();
        // Uses the class loader of ZangiAVSessionUI so that the nested Parcelable's class can be
        // found when it is recreated.
        mAvsessionUi = in.readParcelable(ZangiAVSessionUI.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mSessionId);
        // Both enum fields must be non-null here, since toString is called on them; the session id
        // and phrase may be null because writeString accepts null.
        dest.writeString(mEventType.toString());
        dest.writeString(mMediaType.toString());
        dest.writeString(mPhrase);
        // writeParcelable stores the object's class name along with it, so that readParcelable can
        // recreate the object.
        dest.writeParcelable(mAvsessionUi, flags);
    }

    public ZangiUIEventArgs(Parcel in) {
        super(in);

    }

}
