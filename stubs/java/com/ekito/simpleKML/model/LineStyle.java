// Stand-in for simpleKML's LineStyle model (com.ekito.simpleKML.model): a KML <LineStyle>; a missing colour or
// width has KML's default value (opaque white, 1).
package com.ekito.simpleKML.model;

public class LineStyle {

    private static final String DEFAULT_COLOR = "ffffffff";
    private static final float DEFAULT_WIDTH = 1f;

    private String mColor = DEFAULT_COLOR;
    private Float mWidth = DEFAULT_WIDTH;

    /** aabbggrr, as written in KML. */
    public String getColor() {
        return mColor;
    }

    public void setColor(String color) {
        mColor = color;
    }

    public Float getWidth() {
        return mWidth;
    }

    public void setWidth(Float width) {
        mWidth = width;
    }
}
