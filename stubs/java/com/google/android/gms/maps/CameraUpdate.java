// Stand-in for Google Play services Maps' CameraUpdate (com.google.android.gms.maps): one camera move, applied by the stand-in GoogleMap.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    static final int TARGET = 0;
    static final int BOUNDS = 1;
    static final int SCROLL = 2;

    final int mKind;
    final LatLng mTarget;
    final LatLngBounds mBounds;
    final int mPadding;
    final float mScrollX;
    final float mScrollY;

    CameraUpdate(int kind, LatLng target, LatLngBounds bounds, int padding, float scrollX, float scrollY) {
        mKind = kind;
        mTarget = target;
        mBounds = bounds;
        mPadding = padding;
        mScrollX = scrollX;
        mScrollY = scrollY;
    }
}
