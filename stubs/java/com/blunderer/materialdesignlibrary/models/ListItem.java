// Stand-in for the material design library (com.blunderer.materialdesignlibrary): a row of the
// navigation drawer.
package com.blunderer.materialdesignlibrary.models;

public abstract class ListItem {

    private final String mIcon;
    private final String mTitle;

    protected ListItem(String icon, String title) {
        mIcon = icon;
        mTitle = title;
    }

    /**
     * Icon markup shown by an Iconify IconTextView, such as "{ac-icon-home}".
     */
    public String getIcon() {
        return mIcon;
    }

    public String getTitle() {
        return mTitle;
    }
}
