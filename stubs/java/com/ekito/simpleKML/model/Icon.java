// Stand-in for simpleKML's Icon model (com.ekito.simpleKML.model): the <Icon> of a KML IconStyle.
package com.ekito.simpleKML.model;

public class Icon {

    private final String mHref;

    public Icon(String href) {
        mHref = href;
    }

    public String getHref() {
        return mHref;
    }
}
