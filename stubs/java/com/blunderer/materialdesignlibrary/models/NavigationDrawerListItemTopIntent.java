// Stand-in for the material design library (com.blunderer.materialdesignlibrary): a drawer row that
// starts an activity when chosen.
package com.blunderer.materialdesignlibrary.models;

import android.content.Intent;

public class NavigationDrawerListItemTopIntent extends ListItem {

    private final Intent mIntent;
    private final int mIconTextStyle;
    private final int mTitleTextStyle;
    private final int mRowSelector;

    public NavigationDrawerListItemTopIntent(String icon, String title, Intent intent,
            int iconTextStyle, int titleTextStyle, int rowSelector) {
        super(icon, title);
        mIntent = intent;
        mIconTextStyle = iconTextStyle;
        mTitleTextStyle = titleTextStyle;
        mRowSelector = rowSelector;
    }

    public Intent getIntent() {
        return mIntent;
    }

    public int getIconTextStyle() {
        return mIconTextStyle;
    }

    public int getTitleTextStyle() {
        return mTitleTextStyle;
    }

    public int getRowSelector() {
        return mRowSelector;
    }
}
