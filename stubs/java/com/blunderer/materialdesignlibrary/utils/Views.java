// Stand-in for the material design library (com.blunderer.materialdesignlibrary): view helpers
// shared by the library's code-built layouts.
package com.blunderer.materialdesignlibrary.utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

public final class Views {

    private Views() {
    }

    /**
     * The id the app declares under this name (its layouts and fragments look the library's
     * views up by it), or a fresh id when the app declares none.
     */
    public static int appId(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        return id != 0 ? id : View.generateViewId();
    }

    public static int dp(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
