// Stand-in for Google Play services Maps' BitmapDescriptor (com.google.android.gms.maps.model): an icon image.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap mBitmap;
    private final int mResourceId;

    BitmapDescriptor(Bitmap bitmap, int resourceId) {
        mBitmap = bitmap;
        mResourceId = resourceId;
    }

    /** The bitmap given to fromBitmap, or null for a resource icon (stand-in getter for tests). */
    public Bitmap getBitmap() {
        return mBitmap;
    }

    /** The resource id given to fromResource, or 0 (stand-in getter for tests). */
    public int getResourceId() {
        return mResourceId;
    }
}
