/*
 * Callback contract between course-map parsing and its user. The completion callbacks deliver the
 * hotspot filters, the map bounds, and each hotspot icon keyed by id. The other methods let the
 * parser hand over markers and details, hotspots, participant locations and filter icons, and look
 * up markers by folder.
 */
package com.pelvivio.endurance.spectatorapp.model.map;

import android.graphics.Bitmap;
import android.location.Location;

import com.pelvivio.endurance.spectatorapp.model.HotSpotFilter;
import com.ekito.simpleKML.map.IconStyler;
import com.ekito.simpleKML.map.MarkerDetails;
import com.ekito.simpleKML.map.StyleMarker;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.util.List;
import java.util.Map;

public interface CourseMapParserListener {
    void onMarkerParsedComplete(Map<String, HotSpotFilter> hotSpotFilterMap);
    /**
     * When HotSpotTarget.load calls this, the bitmap can be null if decoding produced nothing.
     */
    void onMarkerIconLoadComplete(String id, Bitmap bitmap);
    void onBoundsParsedComplete(LatLngBounds latLngBounds);

    void bindDetails(Marker marker, MarkerDetails details);
    void initHotspots(List<StyleMarker> hotSpots);
    void initParticipants(List<Location> participants);
    List<Marker> getMarkerFilter(String folder);
    void initFilters(List<IconStyler> filters);
}
