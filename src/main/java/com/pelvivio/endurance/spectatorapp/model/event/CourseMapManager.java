/*
 * Stores the course map bounds and returns a copy widened by a fixed margin, in degrees, on every
 * side.
 */
package com.pelvivio.endurance.spectatorapp.model.event;

import android.content.Context;

import com.pelvivio.endurance.spectatorapp.utils.StorageUtils;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CourseMapManager {

    public static final String COURSE_MAP_BOUNDS = "CourseMapBounds";

    /**
     * Degrees added to the north-east corner and subtracted from the south-west corner in
     * loadExtensiveBounds.
     */
    private static final double COURSE_MAP_BOUNDS_MARGIN = 0.01;

    public static void saveCourseMapBounds(Context context, LatLngBounds latLngBounds) {
        StorageUtils.save(context, COURSE_MAP_BOUNDS, latLngBounds);
    }

    public static LatLngBounds loadCourseMapBounds(Context context) {
        return StorageUtils.load(context, COURSE_MAP_BOUNDS, LatLngBounds.class);
    }

    /**
     * Null when no bounds were saved. Example: NE (10.00, 20.00) and SW (9.50, 19.50) become NE
     * (10.01, 20.01) and SW (9.49, 19.49). LatLng clamps latitude to ±90 and wraps longitude.
     */
    public static LatLngBounds loadExtensiveBounds(Context context) {
        LatLngBounds bounds = loadCourseMapBounds(context);
        LatLngBounds extensiveBounds = null;
        if (bounds != null) {
            double northeastLatitude = bounds.northeast.latitude + COURSE_MAP_BOUNDS_MARGIN;
            double northeastLongitude = bounds.northeast.longitude + COURSE_MAP_BOUNDS_MARGIN;
            LatLng northeast = new LatLng(northeastLatitude, northeastLongitude);
            double southwestLatitude = bounds.southwest.latitude - COURSE_MAP_BOUNDS_MARGIN;
            double southwestLongitude = bounds.southwest.longitude - COURSE_MAP_BOUNDS_MARGIN;
            LatLng southwest = new LatLng(southwestLatitude, southwestLongitude);
            extensiveBounds = new LatLngBounds(southwest, northeast);
        }
        return extensiveBounds;
    }
}
