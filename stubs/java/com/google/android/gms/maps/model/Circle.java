// Stand-in for Google Play services Maps' Circle (com.google.android.gms.maps.model): a circle held by the stand-in GoogleMap.
package com.google.android.gms.maps.model;

public final class Circle {

    private LatLng mCenter;
    private double mRadius;
    private boolean mVisible;
    private boolean mRemoved;
    private final CircleOptions mOptions;

    /** Made by the stand-in GoogleMap.addCircle. */
    public Circle(CircleOptions options) {
        if (options.getCenter() == null) {
            throw new NullPointerException("center must not be null");
        }
        mOptions = options;
        mCenter = options.getCenter();
        mRadius = options.getRadius();
        mVisible = options.isVisible();
    }

    public void setCenter(LatLng center) {
        if (center == null) {
            throw new NullPointerException("center must not be null");
        }
        mCenter = center;
    }

    public void setRadius(double radius) {
        mRadius = radius;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public void remove() {
        mRemoved = true;
    }

    /** Stand-in getters for tests. */
    public LatLng getCenter() {
        return mCenter;
    }

    public double getRadius() {
        return mRadius;
    }

    public boolean isVisible() {
        return mVisible;
    }

    /**
     * Read live from the options, so a later fillColor on them shows here; the real circle copies
     * its options when added.
     */
    public int getFillColor() {
        return mOptions.getFillColor();
    }

    public boolean isRemoved() {
        return mRemoved;
    }
}
