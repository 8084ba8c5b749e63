// Stand-in for simpleKML's Kml model (com.ekito.simpleKML.model): a parsed KML document, flattened into map
// markers (Point placemarks), polylines (LineString placemarks) and the styles that have an icon or line style.
package com.ekito.simpleKML.model;

import com.ekito.simpleKML.map.IconStyler;
import com.ekito.simpleKML.map.LineStyler;
import com.ekito.simpleKML.map.StyleMarker;
import com.ekito.simpleKML.map.StylePolyline;

import java.util.List;

public class Kml {

    private final List<StyleMarker> mMarkers;
    private final List<StylePolyline> mPolylines;
    private final List<IconStyler> mIconStyleList;
    private final List<LineStyler> mLineStyleList;

    public Kml(List<StyleMarker> markers, List<StylePolyline> polylines, List<IconStyler> iconStyleList, List<LineStyler> lineStyleList) {
        mMarkers = markers;
        mPolylines = polylines;
        mIconStyleList = iconStyleList;
        mLineStyleList = lineStyleList;
    }

    public List<StyleMarker> getMarkers() {
        return mMarkers;
    }

    public List<StylePolyline> getPolylines() {
        return mPolylines;
    }

    public List<IconStyler> getIconStyleList() {
        return mIconStyleList;
    }

    public List<LineStyler> getLineStyleList() {
        return mLineStyleList;
    }
}
