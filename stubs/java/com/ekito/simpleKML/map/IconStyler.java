// Stand-in for simpleKML's IconStyler (com.ekito.simpleKML.map): a KML Style's id with its IconStyle.
package com.ekito.simpleKML.map;

import com.ekito.simpleKML.model.IconStyle;

public class IconStyler {

    private final String mId;
    private final IconStyle mIconStyle;

    public IconStyler(String id, IconStyle iconStyle) {
        mId = id;
        mIconStyle = iconStyle;
    }

    /** The Style id, without "#". */
    public String getId() {
        return mId;
    }

    public IconStyle getIconStyle() {
        return mIconStyle;
    }
}
