/*
 * Carries a single toast event type as a Parcelable. The type travels as its enum name and comes
 * back through Enum.valueOf, and CREATOR rebuilds instances through the Parcel constructor.
 */
package com.zalrebex.project.core.events;

import android.os.Parcel;

public class ZangiToastEventArgs extends EventArgs {
    private static final String TAG = ZangiToastEventArgs.class.getCanonicalName();

    /**
     * Action string built from this class's canonical name that identifies toast events.
     */
    public static final String ACTION_TOAST_EVENT = TAG + ".ACTION_TOAST_EVENT";

    public static final String EXTRA_EMBEDDED = EventArgs.EXTRA_EMBEDDED;

    public static final Creator<ZangiToastEventArgs> CREATOR = new Creator<ZangiToastEventArgs>() {

        @Override
        public ZangiToastEventArgs createFromParcel(Parcel in) {
            return new ZangiToastEventArgs(in);
        }

        @Override
        public ZangiToastEventArgs[] newArray(int size) {
            return new ZangiToastEventArgs[size];
        }
    };

    /**
     * Has no initializer, so the value read during super(in) is kept.
     */
    private ZangiToastEventTypes mEventType;

    public ZangiToastEventArgs(ZangiToastEventTypes eventType) {
        this.mEventType = eventType;
    }

    public ZangiToastEventTypes getEventType() {
        return mEventType;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        // An unknown name throws IllegalArgumentException.
        mEventType = Enum.valueOf(ZangiToastEventTypes.class, in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Needs a non-null event type, since toString is called on it.
        dest.writeString(mEventType.toString());
    }

    public ZangiToastEventArgs(Parcel in) {
        super(in);
    }

}
