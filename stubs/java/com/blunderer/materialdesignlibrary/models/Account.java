// Stand-in for the material design library (com.blunderer.materialdesignlibrary): an account shown
// in the navigation drawer's header.
package com.blunderer.materialdesignlibrary.models;

public class Account {

    private final String mTitle;
    private final String mDescription;
    private final int mPictureResource;
    private final int mBackgroundResource;

    public Account(String title, String description, int pictureResource, int backgroundResource) {
        mTitle = title;
        mDescription = description;
        mPictureResource = pictureResource;
        mBackgroundResource = backgroundResource;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public int getPictureResource() {
        return mPictureResource;
    }

    public int getBackgroundResource() {
        return mBackgroundResource;
    }
}
