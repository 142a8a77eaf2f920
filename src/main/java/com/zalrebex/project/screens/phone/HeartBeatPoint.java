/*
 * A point with x/y coordinates and a PointEnum tag whose natural order is its distanse value, so
 * collections of points sort by distance.
 */
package com.zalrebex.project.screens.phone;

import com.zalrebex.project.enums.PointEnum;

public class HeartBeatPoint implements Comparable<HeartBeatPoint> {
    /**
     * The constructor leaves distanse null; it must be assigned before compareTo is used, or
     * unboxing throws NullPointerException.
     */
    public Double x, y, distanse;
    public PointEnum manEnum;

    public HeartBeatPoint(Double x, Double y, PointEnum pEnum) {
        this.x = x;
        this.y = y;
        this.manEnum = pEnum;
    }

    @Override
    public String toString() {
        return "P.x = " + (x + "") + " P.y = " + (y + "") + " P.distanse = " + (distanse + "") + " P.manEnum = " + manEnum.name();
    }
    @Override
    public int compareTo(HeartBeatPoint point) {
        // Orders points by ascending distanse through Double.compareTo.
        return this.distanse.compareTo(point.distanse);
    }
}
