/*
 * Mutable GPS fix with a getter and setter per field; a new instance holds 0.0 degrees, 0.0
 * accuracy and geoTime 0 until each setter is called.
 */
package com.pelvivio.endurance.spectatorapp.model.pojo;

/**
 * A GPS fix: degrees, accuracy in metres and geoTime in epoch milliseconds.
 */
public class LocationEntity {
    private double latitude;
    private double longitude;
    private double accuracy;
    /**
     * A long, since epoch milliseconds pass the int limit of 2147483647 after under 25 days.
     */
    private long geoTime;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public long getGeoTime() {
        return geoTime;
    }

    public void setGeoTime(long geoTime) {
        this.geoTime = geoTime;
    }
}
