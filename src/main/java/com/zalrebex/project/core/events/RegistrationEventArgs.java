/*
 * Holds a registration event's type, numeric code and phrase, and writes them to and reads them
 * from a Parcel in the same order: type name, code, phrase.
 */
package com.zalrebex.project.core.events;

import android.os.Parcel;

/**
 * Registration (sign-in to the signalling server) event, carried as a Parcelable.
 */
public class RegistrationEventArgs extends EventArgs {
    private RegistrationEventTypes mEventType;
    private short mSipCode;
    private String mPhrase;

    /**
     * Android rebuilds the object from a Parcel through the Parcel constructor.
     */
    public static final Creator<RegistrationEventArgs> CREATOR = new Creator<RegistrationEventArgs>() {
        @Override
        public RegistrationEventArgs createFromParcel(Parcel in) {
            return new RegistrationEventArgs(in);
        }

        @Override
        public RegistrationEventArgs[] newArray(int size) {
            return new RegistrationEventArgs[size];
        }
    };

    public RegistrationEventArgs(RegistrationEventTypes eventType, short sipCode, String phrase) {
        mEventType = eventType;
        mSipCode = sipCode;
        mPhrase = phrase;
    }

    protected RegistrationEventArgs(Parcel in) {
        super(in);
    }

    public RegistrationEventTypes getEventType() {
        return mEventType;
    }

    public short getSipCode() {
        return mSipCode;
    }

    public String getPhrase() {
        return mPhrase;
    }

    @Override
    protected void readFromParcel(Parcel in) {
        // valueOf needs the name of a RegistrationEventTypes constant; any other text throws
        // IllegalArgumentException.
        mEventType = Enum.valueOf(RegistrationEventTypes.class, in.readString());
        // The short was written widened to an int, so the cast gives the same value back: 403
        // stays 403.
        mSipCode = (short) in.readInt();
        mPhrase = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mEventType.toString());
        dest.writeInt(mSipCode);
        dest.writeString(mPhrase);
    }
}
