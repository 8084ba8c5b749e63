// Stand-in for the material design library (com.blunderer.materialdesignlibrary): collects the
// pages of a ViewPagerWithTabsFragment.
package com.blunderer.materialdesignlibrary.handlers;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.blunderer.materialdesignlibrary.models.ViewPagerItem;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerHandler {

    private final List<ViewPagerItem> mViewPagerItems = new ArrayList<>();

    public ViewPagerHandler(Context context) {
    }

    public ViewPagerHandler addPage(String title, Fragment fragment) {
        mViewPagerItems.add(new ViewPagerItem(title, fragment));
        return this;
    }

    public List<ViewPagerItem> getViewPagerItems() {
        return mViewPagerItems;
    }
}
