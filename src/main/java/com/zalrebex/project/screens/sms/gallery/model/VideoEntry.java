/*
 * Models one video from a media bucket: ids, capture time, file path, duration, a text description
 * and a flag for whether the file exists. It also has positionX and selectedItemsCount fields. It
 * is tagged VIDEO_ENTRY for ObjectType consumers and can be passed as a Parcelable.
 */
package com.zalrebex.project.screens.sms.gallery.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrebex.project.core.enums.ObjTypesEnum;
import com.zalrebex.project.core.utils.ObjectType;

public class VideoEntry implements Parcelable, ObjectType {

    public int bucketId;
    public int videoId;
    public long dateTaken;
    public String path;
    /**
     * Both start at -1, and because parcelling does not carry them, an entry read back from a
     * parcel also shows -1 here.
     */
    public float positionX = -1;
    public int selectedItemsCount = -1;
    private long mDuration;
    private String description = "";
    private boolean isFileExist;

    /**
     * Leaves bucketId, videoId, dateTaken and duration at 0.
     */
    public VideoEntry(String path) {
        this.path = path;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDuration(long _duration) {
        this.mDuration = _duration;
    }

    public long getDuration() {
        return this.mDuration;
    }

    public boolean isFileExist() {
        return isFileExist;
    }

    public void setFileExist(boolean fileExist) {
        isFileExist = fileExist;
    }

    @Override
    public ObjTypesEnum getType() {
        return ObjTypesEnum.VIDEO_ENTRY;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only bucketId, videoId, dateTaken, path and description are written, in an order the
        // parcel constructor must mirror. Duration, isFileExist, positionX and selectedItemsCount
        // are not written, so a copy read back has duration 0 and isFileExist false.
        dest.writeInt(this.bucketId);
        dest.writeInt(this.videoId);
        dest.writeLong(this.dateTaken);
        dest.writeString(this.path);
        dest.writeString(this.description);
    }

    public VideoEntry(int bucketId, int videoId, long dateTaken, String path) {
        this.bucketId = bucketId;
        this.videoId = videoId;
        this.dateTaken = dateTaken;
        this.path = path;
    }

    public VideoEntry(int bucketId, int videoId, long dateTaken, String path, long _duration) {
        this.bucketId = bucketId;
        this.videoId = videoId;
        this.dateTaken = dateTaken;
        this.path = path;
        this.mDuration = _duration;
    }

    protected VideoEntry(Parcel in) {
        this.bucketId = in.readInt();
        this.videoId = in.readInt();
        this.dateTaken = in.readLong();
        this.path = in.readString();
        this.description = in.readString();
    }

    public static final Parcelable.Creator<VideoEntry> CREATOR = new Parcelable.Creator<VideoEntry>() {
        @Override
        public VideoEntry createFromParcel(Parcel source) {
            return new VideoEntry(source);
        }

        @Override
        public VideoEntry[] newArray(int size) {
            return new VideoEntry[size];
        }
    };
}
