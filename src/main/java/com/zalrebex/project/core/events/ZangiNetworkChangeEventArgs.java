/*
 * Carries a single network-change type as a Parcelable event. The type is written as its enum name
 * and restored with Enum.valueOf, and CREATOR rebuilds instances through the Parcel constructor.
 */
package com.zalrebex.project.core.events;

import android.os.Parcel;

public class ZangiNetworkChangeEventArgs extends EventArgs {
    private static final String TAG = InviteEventArgs.class.getCanonicalName();

    /**
     * Action string built from TAG that identifies this event.
     */
    public static final String ACTION_NETWORK_CHANGE_EVENT = TAG + ".ACTION_NETWORK_CHANGE_EVENT";

    public static final String EXTRA_EMBEDDED = EventArgs.EXTRA_EMBEDDED;

    public static final Creator<ZangiNetworkChangeEventArgs> CREATOR = new Creator<ZangiNetworkChangeEventArgs>() {
        @Override
        public ZangiNetworkChangeEventArgs createFromParcel(Parcel in) {
            return new ZangiNetworkChangeEventArgs(in);
        }

        @Override
        public ZangiNetworkChangeEventArgs[] newArray(int size) {
            return new ZangiNetworkChangeEventArgs[size];
        }
    };

    /**
     * Has no initializer, so the value set by readFromParcel during super(in) survives.
     */
    private ZangiNetworkChangeTypes mEventType;

    public ZangiNetworkChangeEventArgs(ZangiNetworkChangeTypes eventType) {
        this.mEventType = eventType;
    }

    public ZangiNetworkChangeTypes getEventType() {
        return mEventType;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        // Throws IllegalArgumentException if the string names no ZangiNetworkChangeTypes constant.
        mEventType = Enum.valueOf(ZangiNetworkChangeTypes.class, in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null event type makes this throw NullPointerException, so an instance must have a
        // non-null type before it is parceled.
        dest.writeString(mEventType.toString());
    }

    /**
     * Delegates to EventArgs, which calls readFromParcel to fill mEventType.
     */
    public ZangiNetworkChangeEventArgs(Parcel in) {
        super(in);
    }

}
