/*
 * Parcelable with no fields; writeToParcel writes nothing and describeContents reports no special
 * objects.
 */
package com.zalrebex.project.core.model.recent;

import android.os.Parcel;
import android.os.Parcelable;

public class RecentList implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
