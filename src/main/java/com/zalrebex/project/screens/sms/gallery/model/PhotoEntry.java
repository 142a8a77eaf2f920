/*
 * Holds one gallery image's MediaStore-style ids, date, path, orientation and user edits.
 * writeToParcel and the Parcel constructor move only bucketId, imageId, dateTaken, path,
 * orientation, editedPath and description. getType lets lists of ObjectType items tell photos
 * apart.
 */
package com.zalrebex.project.screens.sms.gallery.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.project.core.enums.ObjTypesEnum;
import com.zalrebex.project.core.utils.ObjectType;

/**
 * A gallery image that can be passed through a Parcel and is tagged as PHOTO_ENTRY. editedPath is
 * set once the image has been edited and is then sent instead of path.
 */
public class PhotoEntry implements Parcelable, ObjectType {

    public int bucketId;
    public int imageId;
    public long dateTaken;
    public String path;
    public int orientation;
    public String editedPath;
    public String description = "";
    /**
     * positionX, selectedItemsCount and isFileExist are not written to the Parcel, so a copy
     * rebuilt from one starts again with -1, -1 and true.
     */
    public float positionX = -1;
    public int selectedItemsCount = -1;
    private boolean isFileExist = true;

    public PhotoEntry() {
    }

    public PhotoEntry(int bucketId, int imageId, long dateTaken, String path, int orientation) {
        this.bucketId = bucketId;
        this.imageId = imageId;
        this.dateTaken = dateTaken;
        this.path = path;
        this.orientation = orientation;
    }

    public boolean isFileExist() {
        return isFileExist;
    }

    public void setFileExist(boolean fileExist) {
        isFileExist = fileExist;
    }

    @Override
    public ObjTypesEnum getType() {
        return ObjTypesEnum.PHOTO_ENTRY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // PhotoEntry(Parcel) reads these in the same order.
        dest.writeInt(this.bucketId);
        dest.writeInt(this.imageId);
        dest.writeLong(this.dateTaken);
        dest.writeString(this.path);
        dest.writeInt(this.orientation);
        dest.writeString(this.editedPath);
        dest.writeString(this.description);
    }

    /**
     * Must read the same types in the same order that writeToParcel writes them; otherwise the
     * following fields read the wrong bytes.
     */
    protected PhotoEntry(Parcel in) {
        this.bucketId = in.readInt();
        this.imageId = in.readInt();
        this.dateTaken = in.readLong();
        this.path = in.readString();
        this.orientation = in.readInt();
        this.editedPath = in.readString();
        this.description = in.readString();
    }

    public static final Parcelable.Creator<PhotoEntry> CREATOR = new Parcelable.Creator<PhotoEntry>() {
        @Override
        public PhotoEntry createFromParcel(Parcel source) {
            return new PhotoEntry(source);
        }

        @Override
        public PhotoEntry[] newArray(int size) {
            return new PhotoEntry[size];
        }
    };
}
