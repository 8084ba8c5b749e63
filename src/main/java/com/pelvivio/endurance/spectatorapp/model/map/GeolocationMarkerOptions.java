/*
 * Builds matching marker and accuracy-circle options from one location, so both can be added to a
 * map and then wrapped together in a GeolocationMarker. Each public setter returns this for
 * chaining. The map reads the two option objects through their getters to create the shapes.
 */
package com.pelvivio.endurance.spectatorapp.model.map;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class GeolocationMarkerOptions {

    private static final String ACCURACY_CIRCLE_COLOR = "#2540b0dc";

    private MarkerOptions mMarkerOptions;
    private CircleOptions mCircleOptions;

    public GeolocationMarkerOptions() {
        mMarkerOptions = new MarkerOptions();
        // Anchor 0.5, 0.5 centres the icon on the location, not its bottom edge, so it sits at the
        // circle's centre.
        mMarkerOptions.anchor(0.5f, 0.5f);

        mCircleOptions = new CircleOptions();
        // With a transparent stroke, the 2-pixel stroke width has no visible effect; only the fill
        // shows.
        mCircleOptions.strokeColor(Color.TRANSPARENT);
        mCircleOptions.strokeWidth(2f);
        mCircleOptions.fillColor(Color.parseColor(ACCURACY_CIRCLE_COLOR));
        mCircleOptions.zIndex(1f);
    }

    /**
     * A null location leaves the position and radius unset.
     */
    public GeolocationMarkerOptions(Location location) {
        this();
        location(location);
    }

    public GeolocationMarkerOptions location(Location location) {
        if (location != null) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            setPosition(latLng);
            setAccuracy(location.getAccuracy());
        }
        return this;
    }

    private void setPosition(LatLng position) {
        mMarkerOptions.position(position);
        mCircleOptions.center(position);
    }

    private void setAccuracy(double radius) {
        // The radius and visibility are set together, so a zero accuracy yields a hidden circle,
        // the same rule GeolocationMarker applies on updates.
        mCircleOptions.radius(radius).visible(radius > 0);
    }

    public GeolocationMarkerOptions anchor(float u, float v){
        mMarkerOptions.anchor(u, v);
        return this;
    }

    public GeolocationMarkerOptions icon(BitmapDescriptor descriptor) {
        mMarkerOptions.icon(descriptor);
        return this;
    }

    public GeolocationMarkerOptions icon(Bitmap bitmap){
        return icon(BitmapDescriptorFactory.fromBitmap(bitmap));
    }

    public GeolocationMarkerOptions title(String title) {
        mMarkerOptions.title(title);
        return this;
    }

    public GeolocationMarkerOptions snippet(String snippet) {
        mMarkerOptions.snippet(snippet);
        return this;
    }

    public MarkerOptions getMarkerOptions() {
        return mMarkerOptions;
    }

    public CircleOptions getCircleOptions(){
        return mCircleOptions;
    }

    /**
     * Reads the accuracy back from the circle radius; if location was never given, this is the
     * CircleOptions default.
     */
    public double getAccuracy() {
        return mCircleOptions.getRadius();
    }
}
