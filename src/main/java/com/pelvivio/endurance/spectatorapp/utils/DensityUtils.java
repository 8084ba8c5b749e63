package com.pelvivio.endurance.spectatorapp.utils;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels for the current display.
 */
public class DensityUtils {

    public static float dip2px(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
