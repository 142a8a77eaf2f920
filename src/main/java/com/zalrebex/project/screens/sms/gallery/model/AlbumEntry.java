/*
 * Models one media album: a bucket id and name, an optional cover photo and its list of PhotoEntry
 * items, tagged ALBUM_ENTRY for ObjectType consumers. It travels between Android components as a
 * Parcelable. The writer and the parcel constructor must keep the same field order, bucketId,
 * bucketName, coverPhoto, photos, or reads fall out of step.
 */
package com.zalrebex.project.screens.sms.gallery.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.project.core.enums.ObjTypesEnum;
import com.zalrebex.project.core.utils.ObjectType;

import java.util.ArrayList;

public class AlbumEntry implements Parcelable, ObjectType {

    public int bucketId;
    public String bucketName;
    public PhotoEntry coverPhoto;
    /**
     * Starts empty, so addPhoto works after either public constructor; the parcel constructor
     * replaces it with the list read back.
     */
    public ArrayList<PhotoEntry> photos = new ArrayList<PhotoEntry>();

    public AlbumEntry() {

    }

    public void addPhoto(PhotoEntry photoEntry) {
        photos.add(photoEntry);
    }

    @Override
    public ObjTypesEnum getType() {
        return ObjTypesEnum.ALBUM_ENTRY;
    }

    @Override
    public String toString() {
        return "AlbumEntry{" +
                "bucketId=" + bucketId +
                ", bucketName='" + bucketName + '\'' +
                ", coverPhoto=" + coverPhoto +
                ", photos=" + photos +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.bucketId);
        dest.writeString(this.bucketName);
        // Written as a nested Parcelable, so a null cover survives; it is matched below by
        // readParcelable with PhotoEntry's class loader.
        dest.writeParcelable(this.coverPhoto, flags);
        dest.writeTypedList(this.photos);
    }

    public AlbumEntry(int bucketId, String bucketName, PhotoEntry coverPhoto) {
        this.bucketId = bucketId;
        this.bucketName = bucketName;
        this.coverPhoto = coverPhoto;
    }

    protected AlbumEntry(Parcel in) {
        this.bucketId = in.readInt();
        this.bucketName = in.readString();
        this.coverPhoto = in.readParcelable(PhotoEntry.class.getClassLoader());
        this.photos = in.createTypedArrayList(PhotoEntry.CREATOR);
    }

    public static final Parcelable.Creator<AlbumEntry> CREATOR = new Parcelable.Creator<AlbumEntry>() {
        @Override
        public AlbumEntry createFromParcel(Parcel source) {
            return new AlbumEntry(source);
        }

        @Override
        public AlbumEntry[] newArray(int size) {
            return new AlbumEntry[size];
        }
    };
}
