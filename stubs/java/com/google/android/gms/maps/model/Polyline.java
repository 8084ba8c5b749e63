// Stand-in for Google Play services Maps' Polyline (com.google.android.gms.maps.model): a line held by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> mPoints;
    private final int mColor;
    private final float mWidth;

    /** Made by the stand-in GoogleMap.addPolyline; later changes to the options do not reach it. */
    public Polyline(PolylineOptions options) {
        mPoints = new ArrayList<>(options.getPoints());
        mColor = options.getColor();
        mWidth = options.getWidth();
    }

    /** Stand-in getters for tests. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public int getColor() {
        return mColor;
    }

    public float getWidth() {
        return mWidth;
    }
}
