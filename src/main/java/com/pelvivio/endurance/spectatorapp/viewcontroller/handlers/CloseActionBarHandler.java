/*
 * Gives the same toolbar as BackActionBarHandler, whose navigation button still finishes the
 * activity, but shows the remove icon instead of the back icon.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.handlers;

import android.content.Context;

import com.pelvivio.endurance.spectatorapp.viewcontroller.fonts.ActivityCloudIcons;

public class CloseActionBarHandler extends BackActionBarHandler {

    public CloseActionBarHandler(Context context) {
        super(context);
    }

    @Override
    protected ActivityCloudIcons getDefaultIcon() {
        return ActivityCloudIcons.ac_icon_remove;
    }
}
