/*
 * Picasso transformation that crops each loaded bitmap to a circle through ImageUtils, optionally
 * in a disabled style. It holds the Context only weakly, so a pending image request does not keep
 * an Activity alive.
 */
package com.pelvivio.endurance.spectatorapp.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

import java.lang.ref.WeakReference;

public class CircleTransform implements Transformation {
    private WeakReference<Context> mContext;
    private boolean mIsDisabled;

    public CircleTransform(Context context) {
        mContext = new WeakReference<>(context);
    }

    public CircleTransform(Context context, boolean isDisabled) {
        this(context);
        mIsDisabled = isDisabled;
    }

    @Override
    public String key() {
        // Picasso caches by this key, so the disabled style must not share the enabled one's.
        return mIsDisabled ? "circle-disabled" : "circle";
    }

    @Override
    public Bitmap transform(Bitmap source) {
        return buildCircleImage(source);
    }

    private Bitmap buildCircleImage(Bitmap source) {
        // If the context has already been collected, the source bitmap is passed through
        // uncropped.
        Context context = mContext.get();
        return context != null ? ImageUtils.buildCircleImage(context, source, mIsDisabled) : source;
    }
}
