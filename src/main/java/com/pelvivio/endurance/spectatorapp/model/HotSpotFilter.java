/*
 * One map hot-spot filter: an id, a URL and an anchor pair of floats. It also holds a marker list
 * that starts empty and is returned by reference, so callers add and remove markers on it
 * directly.
 */
package com.pelvivio.endurance.spectatorapp.model;

import android.support.v4.util.Pair;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class HotSpotFilter {
    private String mId;
    private String mUrl;
    private Pair<Float, Float> mAnchor;
    private List<Marker> mMarkers;

    public HotSpotFilter (String id, String url, Pair<Float, Float> anchor) {
        this.mId = id;
        this.mUrl = url;
        this.mAnchor = anchor;
        this.mMarkers = new ArrayList<>();
    }

    public String getId() {
        return mId;
    }

    public String getUrl() {
        return mUrl;
    }

    public Pair<Float, Float> getAnchor() {
        return mAnchor;
    }

    public List<Marker> getMarkers() {
        return mMarkers;
    }
}
