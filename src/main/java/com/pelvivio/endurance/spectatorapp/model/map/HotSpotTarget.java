/*
 * Delivers a hotspot's icon bitmap to a course-map listener under the hotspot's id. It works
 * either as a Picasso target or by decoding a base64 string directly in load. The listener is held
 * weakly, so once it is collected both paths drop the result without notice.
 */
package com.pelvivio.endurance.spectatorapp.model.map;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.pelvivio.endurance.spectatorapp.utils.ImageUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;

public class HotSpotTarget implements Target {

    /**
     * Weak, so a pending image load does not keep the listener alive.
     */
    private WeakReference<CourseMapParserListener> mListener;
    private String mId;
    /**
     * Stays zero until resize is called, and then load keeps the decoded size.
     */
    private float mTargetSize;

    public HotSpotTarget(String hotSpotId, CourseMapParserListener listener) {
        mId = hotSpotId;
        mListener = new WeakReference<>(listener);
    }
    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        CourseMapParserListener listener = mListener.get();
        if (listener != null) {
            listener.onMarkerIconLoadComplete(mId, bitmap);
        }
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        // do nothing
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        // do nothing
    }

    /**
     * Runs on the calling thread; the string goes to base64 decoding, and no Picasso request is
     * made.
     */
    public void load(String url) {
        CourseMapParserListener listener = mListener.get();
        if (listener != null) {
            Bitmap bitmap = ImageUtils.convertBase64Image(url);
            // Scales only when resize gave a positive size, but a null bitmap is still reported to
            // the listener.
            if (mTargetSize > 0 && bitmap != null) {
                bitmap = ImageUtils.scaleToSize(bitmap, mTargetSize);
            }
            listener.onMarkerIconLoadComplete(mId, bitmap);
        }

    }

    public HotSpotTarget resize(float targetSize) {
        mTargetSize = targetSize;
        return this;
    }
}
