/*
 * Builds a search toolbar with a back icon and the configured colours. The autocompletion settings
 * and listeners held by the inherited search handler go to SearchToolbar in one setData call. The
 * support toolbar inside it is then coloured, and on API 21 and later an AActivity host gets a
 * darker status bar.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.handlers;

import android.content.Context;
import android.os.Build;

import com.pelvivio.endurance.spectatorapp.model.Configuration;
import com.pelvivio.endurance.spectatorapp.utils.ColorUtils;
import com.pelvivio.endurance.spectatorapp.utils.IconUtils;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fonts.ActivityCloudIcons;
import com.pelvivio.endurance.spectatorapp.viewcontroller.widget.SearchToolbar;
import com.blunderer.materialdesignlibrary.activities.AActivity;
import com.blunderer.materialdesignlibrary.handlers.ActionBarSearchHandler;
import com.blunderer.materialdesignlibrary.listeners.OnSearchListener;
import com.blunderer.materialdesignlibrary.views.Toolbar;

public class BackActionBarSearchHandler extends ActionBarSearchHandler {

    public BackActionBarSearchHandler(Context context, OnSearchListener onTextSearchListener) {
        super(context, onTextSearchListener);
    }

    @Override
    public Toolbar build() {
        SearchToolbar toolbar = new SearchToolbar(mContext);
        // setData receives the values these inherited fields hold at the moment build() runs.
        toolbar.setData(mAutoCompletionEnabled, mAutoCompletionDynamic, mAutoCompletionSuggestions, mAutoCompletionMode, mThreshold, mOnSearchListener, mOnSearchDynamicListener);
        // The icon is fixed here rather than read from a hook, and no navigation click listener is
        // attached.
        toolbar.getToolbar().setNavigationIcon(IconUtils.buildMenuIcon(mContext, ActivityCloudIcons.ac_icon_back));
        int themeColor = Configuration.getThemeColor(mContext);
        toolbar.getToolbar().setBackgroundColor(themeColor);
        int fontColor = Configuration.getFontColor(mContext);
        toolbar.getToolbar().setTitleTextColor(fontColor);

        // Unlike BackActionBarHandler, the status bar is tinted only when the context is an
        // AActivity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mContext instanceof AActivity) {
            int darkerColor = ColorUtils.convertToDarker(themeColor);
            ((AActivity)mContext).getWindow().setStatusBarColor(darkerColor);
        }
        return toolbar;
    }

}
