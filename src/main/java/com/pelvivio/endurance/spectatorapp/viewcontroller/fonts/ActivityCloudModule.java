/*
 * Describes the icon font to Iconify: the TTF path to load and the full set of ActivityCloudIcons
 * constants that font provides.
 */
package com.pelvivio.endurance.spectatorapp.viewcontroller.fonts;

import com.joanzapata.iconify.Icon;
import com.joanzapata.iconify.IconFontDescriptor;

public class ActivityCloudModule implements IconFontDescriptor {

    @Override
    public String ttfFileName() {
        return "fonts/endurance-app.ttf";
    }

    @Override
    public Icon[] characters() {
        return ActivityCloudIcons.values();
    }
}
