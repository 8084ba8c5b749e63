/*
 * Picasso transformation that rescales a loaded bitmap through ImageUtils, either by a rate or to
 * fit a given maximum width and height. A non-zero rate picks rate scaling; the two-argument
 * constructor leaves the rate at 0, so that instance picks size scaling.
 */
package com.pelvivio.endurance.spectatorapp.utils;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

public class ZoomTransform implements Transformation {

    private float mRate;
    private float mMaxWidth;
    private float mMaxHeight;

    public ZoomTransform(float rate) {
        mRate = rate;
    }

    public ZoomTransform(float maxWidth, float maxHeight) {
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
    }

    @Override
    public String key() {
        return "zoom";
    }

    @Override
    public Bitmap transform(Bitmap source) {
        return  mRate != 0 ? ImageUtils.scaleByRate(source, mRate)
                : ImageUtils.scaleToSize(source, mMaxWidth, mMaxHeight);
    }
}
