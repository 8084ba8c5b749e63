// Stand-in for simpleKML's LineStyler (com.ekito.simpleKML.map): a KML Style's id with its LineStyle.
package com.ekito.simpleKML.map;

import com.ekito.simpleKML.model.LineStyle;

public class LineStyler {

    private final String mId;
    private final LineStyle mLineStyle;

    public LineStyler(String id, LineStyle lineStyle) {
        mId = id;
        mLineStyle = lineStyle;
    }

    /** The Style id, without "#". */
    public String getId() {
        return mId;
    }

    public LineStyle getLineStyle() {
        return mLineStyle;
    }
}
