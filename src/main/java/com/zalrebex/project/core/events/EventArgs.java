/*
 * Base for event payloads passed as Parcelables. A subclass writes its fields in writeToParcel and
 * reads them back in the same order in readFromParcel, which the Parcel constructor calls.
 */
package com.zalrebex.project.core.events;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class EventArgs implements Parcelable {

    /**
     * One extra key shared by every subclass, built from this class's canonical name.
     */
    public static final String EXTRA_EMBEDDED = "com.voltamovement.org.voltasecurecommunications.EXTRA_"
            + EventArgs.class.getCanonicalName();

    /**
     * Runs before subclass field initializers, so any subclass field filled here must have no
     * initializer, or that initializer would overwrite the value.
     */
    protected EventArgs(Parcel in) {
        readFromParcel(in);
    }

    public EventArgs() {
    }

    protected abstract void readFromParcel(Parcel in);

    @Override
    public abstract void writeToParcel(Parcel dest, int flags);

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

}
