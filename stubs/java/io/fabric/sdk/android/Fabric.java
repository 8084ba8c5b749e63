// Stand-in for the Fabric SDK's Fabric (io.fabric.sdk.android): starts the given kits and logs it.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {

    private static final String TAG = "Fabric";

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        Fabric fabric = new Fabric();
        for (Kit kit : kits) {
            kit.onStart(context.getApplicationContext());
            Log.i(TAG, "started " + kit.getClass().getSimpleName());
        }
        return fabric;
    }
}
