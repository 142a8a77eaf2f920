/*
 * Records every moveTo, lineTo and quadTo as a float array (a kind code followed by coordinates)
 * next to the path it builds, so the path can be written to a Parcel. The Parcel constructor reads
 * those arrays back and replays them through the overridden methods. That rebuilds the drawn path
 * and fills steps again with the same arrays. reset clears both. addPath replays another
 * PathParcelable's steps after mapping their points, so the copies are recorded as well.
 */
package com.zalrebex.project.screens.sms.gallery.imageedit;

import android.graphics.Matrix;
import android.graphics.Path;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A drawing path that remembers its moveTo, lineTo and quadTo steps, so it can be written to a
 * Parcel and rebuilt (for example across a configuration change).
 */
public class PathParcelable extends Path implements Parcelable {

    private static final int MOVE = 0;
    private static final int LINE = 1;
    private static final int QUAD = 2;
    /**
     * Each entry is {kind, x, y} for MOVE and LINE, or {kind, x1, y1, x2, y2} for QUAD, in the
     * order the calls were made.
     */
    private final List<float[]> steps = new ArrayList<>();

    public PathParcelable() {
    }

    /**
     * Field initializers run before this body, so steps already exists when replay calls the
     * overridden methods and they add each step back to it.
     */
    protected PathParcelable(Parcel in) {
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            float[] step = in.createFloatArray();
            replay(step);
        }
    }

    private void replay(float[] step) {
        // The kind is stored as a float, so it is cast back to an int. Any kind other than MOVE or
        // LINE is treated as a quad and needs five values.
        switch ((int) step[0]) {
            case MOVE:
                moveTo(step[1], step[2]);
                break;
            case LINE:
                lineTo(step[1], step[2]);
                break;
            default:
                quadTo(step[1], step[2], step[3], step[4]);
                break;
        }
    }

    @Override
    public void moveTo(float x, float y) {
        super.moveTo(x, y);
        steps.add(new float[]{MOVE, x, y});
    }

    @Override
    public void lineTo(float x, float y) {
        super.lineTo(x, y);
        steps.add(new float[]{LINE, x, y});
    }

    @Override
    public void quadTo(float x1, float y1, float x2, float y2) {
        super.quadTo(x1, y1, x2, y2);
        steps.add(new float[]{QUAD, x1, y1, x2, y2});
    }

    @Override
    public void reset() {
        super.reset();
        // Clearing steps with the path keeps a parcel from holding segments that are no longer
        // drawn.
        steps.clear();
    }

    /** Adds the steps of another recorded path, moved by the matrix. */
    @Override
    public void addPath(Path src, Matrix matrix) {
        // A plain Path has no recorded steps, so it is added only to the drawn path.
        if (!(src instanceof PathParcelable)) {
            super.addPath(src, matrix);
            return;
        }
        for (float[] step : ((PathParcelable) src).steps) {
            float[] mapped = step.clone();
            // Takes every value after the kind code as x, y pairs, maps them through the matrix,
            // then writes them back behind the kind code before replaying.
            float[] points = new float[step.length - 1];
            System.arraycopy(step, 1, points, 0, points.length);
            matrix.mapPoints(points);
            System.arraycopy(points, 0, mapped, 1, points.length);
            replay(mapped);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count comes first because the Parcel constructor reads it to know how many arrays
        // follow.
        dest.writeInt(steps.size());
        for (float[] step : steps) {
            dest.writeFloatArray(step);
        }
    }

    public static final Parcelable.Creator<PathParcelable> CREATOR = new Parcelable.Creator<PathParcelable>() {
        @Override
        public PathParcelable createFromParcel(Parcel source) {
            return new PathParcelable(source);
        }

        @Override
        public PathParcelable[] newArray(int size) {
            return new PathParcelable[size];
        }
    };
}
