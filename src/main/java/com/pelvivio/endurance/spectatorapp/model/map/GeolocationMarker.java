/*
 * Keeps a map marker and an optional accuracy circle in step. A location update moves both to the
 * same point and sets the circle's radius from the reported accuracy. Visibility, icon changes and
 * removal apply to whichever of the two exist. An Android Location is first copied into a
 * LocationEntity, so both input types take the same update path.
 */
package com.pelvivio.endurance.spectatorapp.model.map;

import android.graphics.Bitmap;
import android.location.Location;

import com.pelvivio.endurance.spectatorapp.model.pojo.LocationEntity;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class GeolocationMarker {

    private Marker mMarker;
    private Circle mCircle;

    public GeolocationMarker(Marker marker) {
        mMarker = marker;
    }

    public GeolocationMarker(Marker marker, Circle circle) {
        this(marker);
        mCircle = circle;
    }

    /**
     * A null location leaves the marker and circle where they were created.
     */
    public GeolocationMarker(Marker marker, Circle circle, Location location) {
        this(marker, circle);
        setLocation(location);
    }

    public void setLocation(Location location) {
        if (location != null) {
            // Only latitude, longitude, accuracy and time are copied, and the position update
            // below does not use the time.
            LocationEntity entity = new LocationEntity();
            entity.setLatitude(location.getLatitude());
            entity.setLongitude(location.getLongitude());
            entity.setAccuracy(location.getAccuracy());
            entity.setGeoTime(location.getTime());
            setLocation(entity);
        }
    }

    public void setLocation(LocationEntity location) {
        if (location != null) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            setPosition(latLng);
            // The accuracy, in metres, becomes the circle's radius, so the circle shows how
            // uncertain the fix is.
            setAccuracy(location.getAccuracy());
        }
    }

    private void setPosition(LatLng position) {
        if (mMarker != null) {
            mMarker.setPosition(position);
        }
        if (mCircle != null) {
            mCircle.setCenter(position);
        }
    }

    private void setAccuracy(double radius) {
        if (mCircle != null) {
            mCircle.setRadius(radius);
            // Zero accuracy hides the circle. For example, accuracy 0 gives radius 0 and no
            // circle, while 12.5 gives a visible 12.5 m circle.
            mCircle.setVisible(radius > 0);
        }
    }

    public void setIcon(BitmapDescriptor icon) {
        if (mMarker != null) {
            mMarker.setIcon(icon);
        }
    }

    /**
     * Each call builds a new descriptor from the bitmap.
     */
    public void setIcon(Bitmap bitmap) {
        if (mMarker != null) {
            mMarker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
        }
    }

    public Marker getMarker() {
        return mMarker;
    }

    public Circle getCircle() {
        return mCircle;
    }

    public void remove() {
        if (mMarker != null) {
            mMarker.remove();
        }
        if (mCircle != null) {
            mCircle.remove();
        }
    }

    /**
     * setVisible(true) also shows the circle even when its radius is zero, which overrides the
     * rule in setAccuracy.
     */
    public void setVisible(boolean visible) {
        if (mMarker != null) {
            mMarker.setVisible(visible);
        }
        if (mCircle != null) {
            mCircle.setVisible(visible);
        }
    }
}
