package com.zalrebex.project.screens.phone;

import java.util.List;

/**
 * The drag targets of HeartBeatScreen sorted by their distance to the dragged circle (myPoint):
 * the nearest one and the second nearest one.
 */
public class PointContainer {
    public final HeartBeatPoint myPoint;
    private final List<HeartBeatPoint> sortedPoints;

    public PointContainer(List<HeartBeatPoint> sortedPoints, HeartBeatPoint myPoint) {
        this.sortedPoints = sortedPoints;
        this.myPoint = myPoint;
    }

    public HeartBeatPoint getMinPoint() {
        return sortedPoints.get(0);
    }

    public HeartBeatPoint getSecondMinPoint() {
        return sortedPoints.get(1);
    }
}
