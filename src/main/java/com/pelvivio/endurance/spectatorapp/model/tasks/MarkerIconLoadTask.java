/*
 * Loads one image with Picasso on a background thread and hands it, with the id given at
 * construction, to a listener on the UI thread. params[0] names the image source. The int-size
 * constructor resizes the image to a square and applies CircleTransform, and the float constructor
 * skips resizing and applies ZoomTransform. A failure or a released context delivers a null
 * bitmap.
 */
package com.pelvivio.endurance.spectatorapp.model.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.pelvivio.endurance.spectatorapp.utils.CircleTransform;
import com.pelvivio.endurance.spectatorapp.utils.ZoomTransform;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.lang.ref.WeakReference;

public class MarkerIconLoadTask extends AsyncTask<String, String, Bitmap> {
    private WeakReference<Context> mContext;
    private int mSize;
    private String mId;
    private Transformation mTransformation;
    private MarkerIconLoadListener mListener;

    public MarkerIconLoadTask(Context context, String id, int size, MarkerIconLoadListener listener) {
        this(context, id, size, new CircleTransform(context), listener);
    }

    public MarkerIconLoadTask(Context context, String id, float zoomRate, MarkerIconLoadListener listener) {
        this(context, id, 0, new ZoomTransform(zoomRate), listener);
    }

    public MarkerIconLoadTask(Context context, String id, int size, Transformation transformation, MarkerIconLoadListener listener) {
        this.mContext = new WeakReference<>(context);
        this.mId = id;
        this.mSize = size;
        this.mTransformation = transformation;
        this.mListener = listener;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap image = null;
        try {
            Context context = mContext.get();
            if (context == null) {
                return null;
            }

            // get() loads synchronously, which Picasso allows only off the main thread, so it runs
            // in doInBackground.
            RequestCreator requestCreator = Picasso.with(context).load(params[0]);
            // Size 0, as set by the zoom constructor, keeps the image's own size; a size of 48
            // gives a 48×48 bitmap before the transformation.
            if (mSize != 0) {
                requestCreator.resize(mSize, mSize);
            }
            if (mTransformation != null) {
                requestCreator.transform(mTransformation);
            }
            image = requestCreator.get();
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (mListener != null) {
            mListener.onLoadCompleted(mId, bitmap);
        }
    }

    public interface MarkerIconLoadListener {
        void onLoadCompleted(String iconId, Bitmap bitmap);
    }
}
