// Stand-in for simpleKML's StyleMarker (com.ekito.simpleKML.map): a Point placemark as map marker options, with
// its styleUrl ("" when it has none) and details.
package com.ekito.simpleKML.map;

import com.google.android.gms.maps.model.MarkerOptions;

public class StyleMarker {

    private final MarkerOptions mMarkerOptions;
    private final String mStyleUrl;
    private final MarkerDetails mMarkerDetails;

    public StyleMarker(MarkerOptions markerOptions, String styleUrl, MarkerDetails markerDetails) {
        mMarkerOptions = markerOptions;
        mStyleUrl = styleUrl;
        mMarkerDetails = markerDetails;
    }

    public MarkerOptions getMarkerOptions() {
        return mMarkerOptions;
    }

    public String getStyleUrl() {
        return mStyleUrl;
    }

    public MarkerDetails getMarkerDetails() {
        return mMarkerDetails;
    }
}
