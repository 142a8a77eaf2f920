package com.zalrebex.project.utils;

import com.zalrebex.project.screens.phone.HeartBeatPoint;

/**
 * Geometry of the incoming call screen, where a circle is dragged towards answer, decline or
 * message.
 */
public class ZangiMathUtils {

    /** value/max (clamped to 0..1) mapped onto scaleFrom..scaleTo. */
    public static float scaleThisValues(float value, float max, float scaleFrom, float scaleTo) {
        float fraction = max == 0f ? 0f : Math.max(0f, Math.min(1f, value / max));
        return scaleFrom + fraction * (scaleTo - scaleFrom);
    }

    public static Double getDistance(HeartBeatPoint a, HeartBeatPoint b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    /**
     * Where the point falls on the segment from the nearest target to the second nearest one:
     * {distance along the segment from the nearest (0 to its length), the segment's length}.
     */
    public static Double[] getFloatPointProjectionDistance(HeartBeatPoint point, HeartBeatPoint nearest, HeartBeatPoint second, double minDistance) {
        double dx = second.x - nearest.x;
        double dy = second.y - nearest.y;
        double length = Math.hypot(dx, dy);
        if (length == 0) {
            return new Double[]{0d, 0d};
        }
        double along = ((point.x - nearest.x) * dx + (point.y - nearest.y) * dy) / length;
        return new Double[]{Math.max(0d, Math.min(length, along)), length};
    }

    /** The position kept inside the container, so that the whole view stays visible. */
    public static float getTranslation(float position, float viewSize, float containerSize) {
        return Math.max(0f, Math.min(containerSize - viewSize, position));
    }
}
