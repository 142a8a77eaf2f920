/*
 * Holds one edit made on an image, either a drawn path or a text, with its colour, stroke width
 * and the width and height of the surface it was recorded on. It implements Parcelable so a list
 * of actions can be carried in a Bundle or Intent. writeToParcel and the Parcel constructor must
 * read and write the fields in the same order.
 */
package com.zalrebex.project.screens.sms.gallery.imageedit;

import android.os.Parcel;
import android.os.Parcelable;

public class DrawingAction implements Parcelable {

    public PathParcelable path;
    /**
     * Width and height record the size of the view the path was drawn on; drawByCanvasOnBitmap
     * divides the bitmap size by them to rescale the path.
     */
    public int width;
    public int height;
    public int color;
    public float strokeWidth;
    public ActionType actionType;
    public String text = "";

    public enum ActionType {
        DRAW, TEXT
    }

    /**
     * Used for DRAW actions; text keeps its default "".
     */
    public DrawingAction(PathParcelable path, int width, int height, int color, float strokeWidth, ActionType actionType) {
        this.path = path;
        this.width = width;
        this.height = height;
        this.color = color;
        this.strokeWidth = strokeWidth;
        this.actionType = actionType;
    }

    public PathParcelable getPath() {
        return path;
    }

    public void setPath(PathParcelable path) {
        this.path = path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order path, color, width, height, strokeWidth, text, action type, which
        // differs from the constructor argument order; the Parcel constructor reads the same
        // sequence.
        dest.writeParcelable(this.path, flags);
        dest.writeInt(this.color);
        dest.writeInt(this.width);
        dest.writeInt(this.height);
        dest.writeFloat(this.strokeWidth);
        dest.writeString(this.text);
        // The enum is stored by ordinal, with -1 for null, so reordering ActionType constants
        // changes what parcelled data decodes to.
        dest.writeInt(this.actionType == null ? -1 : this.actionType.ordinal());
    }

    /**
     * Used for TEXT actions; path is left null.
     */
    public DrawingAction(String text, int width, int height, int color, float strokeWidth, ActionType actionType) {
        this.text = text;
        this.width = width;
        this.height = height;
        this.color = color;
        this.strokeWidth = strokeWidth;
        this.actionType = actionType;
    }

    protected DrawingAction(Parcel in) {
        this.path = in.readParcelable(PathParcelable.class.getClassLoader());
        this.color = in.readInt();
        this.width = in.readInt();
        this.height = in.readInt();
        this.strokeWidth = in.readFloat();
        this.text = in.readString();
        int tmpActionType = in.readInt();
        this.actionType = tmpActionType == -1 ? null : ActionType.values()[tmpActionType];
    }

    /**
     * The framework uses CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Parcelable.Creator<DrawingAction> CREATOR = new Parcelable.Creator<DrawingAction>() {
        @Override
        public DrawingAction createFromParcel(Parcel source) {
            return new DrawingAction(source);
        }

        @Override
        public DrawingAction[] newArray(int size) {
            return new DrawingAction[size];
        }
    };
}
