// Stand-in for simpleKML's MarkerDetails (com.ekito.simpleKML.map): what a Point placemark tells about itself.
// Every value is non-null ("" when the KML has none).
package com.ekito.simpleKML.map;

public class MarkerDetails {

    private final String mCategory;
    private final String mName;
    private final String mDescription;
    private final String mUrl;
    private final String mThumbnail;

    public MarkerDetails(String category, String name, String description, String url, String thumbnail) {
        mCategory = category;
        mName = name;
        mDescription = description;
        mUrl = url;
        mThumbnail = thumbnail;
    }

    public String getCategory() {
        return mCategory;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getThumbnail() {
        return mThumbnail;
    }
}
