/*
 * Formats the straight-line distance between two coordinates as locale-formatted metres or
 * kilometres. getDistance builds two android Location points and passes Location.distanceTo to
 * formatDist.
 */
package com.zalrebex.project.screens.sms;

import android.location.Location;

import com.zalrebex.project.core.utils.Log;

import java.util.Locale;

class MapHelper {

    private static final String TAG = MapHelper.class.getName();

    private static final double CONV_KM_M = 1000.0;
    private static final double ONE_DEC = 10.0;

    /**
     * A distance that rounds below 1000 is shown in whole metres: 999.4 gives "999 m ". Otherwise
     * it is shown in km with one decimal: 999.6 gives "1.0 km " and 1549 gives "1.5 km ". Once
     * that one-decimal value reaches 10, it is shown in whole km with grouping, so 12345 gives "12
     * km ". The result always ends with a space.
     */
    private static String formatDist(final double distFromTo) {
        String distStr = "0 ";
        String unit = " m ";
        double distance = Math.abs(distFromTo);
        try {
            if (Math.round(distance) >= CONV_KM_M) {
                distance = distance / CONV_KM_M;
                if (((double) Math.round(ONE_DEC * distance)) / ONE_DEC >= ONE_DEC) {
                    distStr = String.format(Locale.getDefault(), "%1$,d%2$s",
                            Math.round(distance), " km ");
                } else {
                    unit = " km ";
                    distStr = String.format(Locale.getDefault(), "%1$,.1f%2$s",
                            distance, " km ");
                }
            } else {
                distStr = String.format(Locale.getDefault(), "%1$d%2$s",
                        Math.round(distance), " m ");
            }
        } catch (ArithmeticException e) {
            Log.e(TAG, e.getMessage());
            return "0 ".concat(unit);
        }
        return distStr;

    }


    static String getDistance(double lat1, double lng1, double lat2, double lng2) {

        Location location1 = new Location("A");
        location1.setLatitude(lat1);
        location1.setLongitude(lng1);

        Location location2 = new Location("B");
        location2.setLatitude(lat2);
        location2.setLongitude(lng2);


        return formatDist(location1.distanceTo(location2));
    }

}
