// Stand-in for simpleKML's StylePolyline (com.ekito.simpleKML.map): a LineString placemark as map polyline
// options, with its styleUrl ("" when it has none).
package com.ekito.simpleKML.map;

import com.google.android.gms.maps.model.PolylineOptions;

public class StylePolyline {

    private final PolylineOptions mPolylineOptions;
    private final String mStyleUrl;

    public StylePolyline(PolylineOptions polylineOptions, String styleUrl) {
        mPolylineOptions = polylineOptions;
        mStyleUrl = styleUrl;
    }

    public PolylineOptions getPolylineOptions() {
        return mPolylineOptions;
    }

    public String getStyleUrl() {
        return mStyleUrl;
    }
}
