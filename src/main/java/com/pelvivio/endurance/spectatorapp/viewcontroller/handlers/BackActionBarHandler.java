/*
 * Builds a themed toolbar whose navigation button closes the hosting activity. build() wraps a
 * ToolbarDefault and styles the support toolbar inside it with the configured theme and font
 * colours. The navigation icon comes from getDefaultIcon(), which subclasses override to swap the
 * glyph.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.handlers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.pelvivio.endurance.spectatorapp.model.Configuration;
import com.pelvivio.endurance.spectatorapp.utils.ColorUtils;
import com.pelvivio.endurance.spectatorapp.utils.IconUtils;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fonts.ActivityCloudIcons;
import com.blunderer.materialdesignlibrary.handlers.ActionBarHandler;
import com.blunderer.materialdesignlibrary.views.Toolbar;
import com.blunderer.materialdesignlibrary.views.ToolbarDefault;

public class BackActionBarHandler extends ActionBarHandler {

    public BackActionBarHandler(Context context) {
        super(context);
    }

    @Override
    public Toolbar build() {
        Toolbar toolbar = new ToolbarDefault(mContext);
        // The wrapper is returned, but all styling is applied to the support toolbar it holds.
        build(toolbar.getToolbar());
        return toolbar;
    }

    private void build(android.support.v7.widget.Toolbar toolbar) {
        toolbar.setNavigationIcon(IconUtils.buildMenuIcon(mContext, getDefaultIcon()));

        int themeColor = Configuration.getThemeColor(mContext);
        toolbar.setBackgroundColor(themeColor);
        int fontColor = Configuration.getFontColor(mContext);
        toolbar.setTitleTextColor(fontColor);

        // Only an Activity context gets the darker status bar and the back behaviour; with any
        // other context the toolbar is coloured but its navigation button does nothing.
        if (mContext != null && mContext instanceof Activity) {
            final Activity activity = (Activity)mContext;
            // Window.setStatusBarColor exists only from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int darkerColor = ColorUtils.convertToDarker(themeColor);
                activity.getWindow().setStatusBarColor(darkerColor);
            }
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        }
    }

    /**
     * Hook for the navigation glyph; CloseActionBarHandler returns a different icon.
     */
    protected ActivityCloudIcons getDefaultIcon() {
        return ActivityCloudIcons.ac_icon_back;
    }
}
