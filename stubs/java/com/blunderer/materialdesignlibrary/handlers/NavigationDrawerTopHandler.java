// Stand-in for the material design library (com.blunderer.materialdesignlibrary): collects the
// rows of the navigation drawer's list.
package com.blunderer.materialdesignlibrary.handlers;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

import com.blunderer.materialdesignlibrary.models.ListItem;
import com.blunderer.materialdesignlibrary.models.NavigationDrawerListItemTopFragment;
import com.blunderer.materialdesignlibrary.models.NavigationDrawerListItemTopIntent;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerTopHandler {

    private final List<ListItem> mItems = new ArrayList<>();

    public NavigationDrawerTopHandler(Context context) {
    }

    /**
     * A row that starts the intent, drawn with the given text styles and row background.
     */
    public NavigationDrawerTopHandler addItem(String icon, String title, Intent intent,
            int iconTextStyle, int titleTextStyle, int rowSelector) {
        mItems.add(new NavigationDrawerListItemTopIntent(icon, title, intent, iconTextStyle,
                titleTextStyle, rowSelector));
        return this;
    }

    /**
     * A row that shows the fragment with moduleTitle as the action bar title; hasUnread adds a dot.
     */
    public NavigationDrawerTopHandler addItem(String icon, String title, Fragment fragment,
            String moduleTitle, int fontColor, int themeColor, boolean hasUnread) {
        return addItem(icon, title, null, fragment, moduleTitle, fontColor, themeColor, hasUnread);
    }

    /**
     * As above, with a badge (such as an unread count) at the end of the row.
     */
    public NavigationDrawerTopHandler addItem(String icon, String title, Drawable unreadBadge,
            Fragment fragment, String moduleTitle, int fontColor, int themeColor, boolean hasUnread) {
        mItems.add(new NavigationDrawerListItemTopFragment(icon, title, unreadBadge, fragment,
                moduleTitle, fontColor, themeColor, hasUnread));
        return this;
    }

    public List<ListItem> getNavigationDrawerTopItems() {
        return mItems;
    }
}
