// Stand-in for the material design library (com.blunderer.materialdesignlibrary): one page (and
// tab) of ViewPagerWithTabsFragment.
package com.blunderer.materialdesignlibrary.models;

import android.support.v4.app.Fragment;

public class ViewPagerItem {

    private final String mTitle;
    private final Fragment mFragment;

    public ViewPagerItem(String title, Fragment fragment) {
        mTitle = title;
        mFragment = fragment;
    }

    public String getTitle() {
        return mTitle;
    }

    public Fragment getFragment() {
        return mFragment;
    }
}
