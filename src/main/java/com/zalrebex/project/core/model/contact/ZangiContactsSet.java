/*
 * ZangiContactsSet carries a list of Contact objects and a long sync value, and moves them between
 * processes in two ways. As a Parcelable, writeToParcel writes the long and then the list, and the
 * Parcel constructor reads them back through readFromParcel in the same order. As JSON, serialize
 * and deserialize use a fresh Jackson ObjectMapper per call, log any IOException and return null
 * instead of throwing.
 */
package com.zalrebex.project.core.model.contact;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.project.core.utils.Log;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ZangiContactsSet implements Parcelable {

    private static final String TAG = ZangiContactsSet.class.getSimpleName();
    /**
     * Android calls this creator to rebuild instances from a Parcel and to allocate typed arrays;
     * createFromParcel goes through the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public ZangiContactsSet createFromParcel(Parcel in) {
            return new ZangiContactsSet(in);
        }

        @Override
        public ZangiContactsSet[] newArray(int size) {
            return new ZangiContactsSet[size];
        }
    };

    /**
     * Returns null when Jackson cannot parse or map the string, so callers must check for null.
     */
    public static ZangiContactsSet deserialize(String _obj) {
        ObjectMapper mapper = new ObjectMapper();

        try {
            return mapper.readValue(_obj, ZangiContactsSet.class);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return null;
    }
    List<Contact> contacts;

    long syncTyme;

    public ZangiContactsSet() {
    }

    public ZangiContactsSet(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private void readFromParcel(Parcel in) {
        // The long must be read before the list because writeToParcel writes it first; changing
        // the order on one side only would misread the data.
        syncTyme = in.readLong();
        ArrayList<Contact> contacts = new ArrayList<Contact>();
        in.readList(contacts, null);
        this.contacts = new ArrayList<Contact>(contacts);
    }

    public List<Contact> getContacts() {
        return contacts;
    }

    public long getSyncTyme() {
        return syncTyme;
    }

    public String serialize() {

        ObjectMapper mapper = new ObjectMapper();

        try {
            return mapper.writeValueAsString(this);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return null;
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }

    public void setSyncTyme(long syncTyme) {
        this.syncTyme = syncTyme;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flag) {
        parcel.writeLong(syncTyme);

        // The list is copied into a new ArrayList before writing, so contacts must be non-null
        // here; the ArrayList copy constructor throws on null.
        parcel.writeList(new ArrayList<Contact>(contacts));
    }
}
