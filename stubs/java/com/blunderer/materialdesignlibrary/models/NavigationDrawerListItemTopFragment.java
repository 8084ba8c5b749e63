// Stand-in for the material design library (com.blunderer.materialdesignlibrary): a drawer row
// whose fragment NavigationDrawerActivity shows in the content when the row is chosen.
package com.blunderer.materialdesignlibrary.models;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

public class NavigationDrawerListItemTopFragment extends ListItem {

    private final Fragment mFragment;
    private final String mModuleTitle;
    private final Drawable mUnreadBadge;
    private final int mFontColor;
    private final int mThemeColor;
    private final boolean mHasUnread;

    public NavigationDrawerListItemTopFragment(String icon, String title, Drawable unreadBadge,
            Fragment fragment, String moduleTitle, int fontColor, int themeColor, boolean hasUnread) {
        super(icon, title);
        mFragment = fragment;
        mModuleTitle = moduleTitle;
        mUnreadBadge = unreadBadge;
        mFontColor = fontColor;
        mThemeColor = themeColor;
        mHasUnread = hasUnread;
    }

    public Fragment getFragment() {
        return mFragment;
    }

    /**
     * The action bar title while this row's fragment is shown.
     */
    public String getModuleTitle() {
        return mModuleTitle;
    }

    public Drawable getUnreadBadge() {
        return mUnreadBadge;
    }

    public int getFontColor() {
        return mFontColor;
    }

    public int getThemeColor() {
        return mThemeColor;
    }

    public boolean hasUnread() {
        return mHasUnread;
    }
}
