// Stand-in for simpleKML's HotSpot model (com.ekito.simpleKML.model): the <hotSpot> of a KML IconStyle.
package com.ekito.simpleKML.model;

public class HotSpot {

    private final Float mX;
    private final Float mY;
    private final String mXunits;
    private final String mYunits;

    public HotSpot(Float x, Float y, String xunits, String yunits) {
        mX = x;
        mY = y;
        mXunits = xunits;
        mYunits = yunits;
    }

    public Float getX() {
        return mX;
    }

    public Float getY() {
        return mY;
    }

    public String getXunits() {
        return mXunits;
    }

    public String getYunits() {
        return mYunits;
    }
}
