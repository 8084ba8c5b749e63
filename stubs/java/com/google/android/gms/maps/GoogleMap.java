// Stand-in for Google Play services Maps' GoogleMap (com.google.android.gms.maps): no rendering; it keeps the
// markers, circles, polylines, camera and listeners, and lets tests read them and click markers.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class GoogleMap {

    private static final int TILE_SIZE = 256;
    private static final float MAX_ZOOM = 21f;
    private static final double MAX_LATITUDE = 85.05112878;

    private final SupportMapFragment mOwner;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Circle> mCircles = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private OnMarkerClickListener mOnMarkerClickListener;
    private OnMapClickListener mOnMapClickListener;
    private boolean mMyLocationEnabled;
    private LatLng mCameraTarget = new LatLng(0, 0);
    private float mCameraZoom = 2f;

    GoogleMap(SupportMapFragment owner) {
        mOwner = owner;
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        mMarkers.add(marker);
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        mCircles.add(circle);
        return circle;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        mPolylines.add(polyline);
        return polyline;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mOnMapClickListener = listener;
    }

    /**
     * Like the real map, throws SecurityException when neither location permission is granted.
     */
    public void setMyLocationEnabled(boolean enabled) {
        Context context = mOwner.getContext();
        if (enabled && context != null
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        mMyLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return mMyLocationEnabled;
    }

    public void moveCamera(CameraUpdate update) {
        apply(update);
    }

    /**
     * Applies the move at once, where the real map animates it over time.
     */
    public void animateCamera(CameraUpdate update) {
        apply(update);
    }

    /** The move is applied at once; the callback, if any, hears onFinish on the main thread. */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        // The duration is ignored and onCancel is never called, whereas on the real map the move
        // runs for durationMs and a later camera move interrupts it with onCancel.
        apply(update);
        if (callback != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    /** Hands a picture of the (blank) map view to the callback on the main thread. */
    public void snapshot(final SnapshotReadyCallback callback) {
        View view = mOwner.getView();
        int width = view != null ? Math.max(1, view.getWidth()) : 1;
        int height = view != null ? Math.max(1, view.getHeight()) : 1;
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
            view.draw(new Canvas(bitmap));
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    private void apply(CameraUpdate update) {
        switch (update.mKind) {
            case CameraUpdate.TARGET:
                mCameraTarget = update.mTarget;
                break;
            case CameraUpdate.BOUNDS:
                fitBounds(update.mBounds, update.mPadding);
                break;
            default:
                scroll(update.mScrollX, update.mScrollY);
                break;
        }
    }

    private void fitBounds(LatLngBounds bounds, int padding) {
        mCameraTarget = bounds.getCenter();
        View view = mOwner.getView();
        // The real map throws IllegalStateException for a bounds update before the map view has
        // been laid out; here the centre still moves and only the zoom is skipped.
        if (view == null || view.getWidth() <= 2 * padding || view.getHeight() <= 2 * padding) {
            // not laid out yet: the zoom stays as it is
            return;
        }
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360;
        }
        double xFraction = lngSpan / 360;
        double yFraction = worldY(bounds.southwest.latitude) - worldY(bounds.northeast.latitude);
        double zoom = MAX_ZOOM;
        if (xFraction > 0) {
            zoom = Math.min(zoom, log2((view.getWidth() - 2 * padding) / (TILE_SIZE * xFraction)));
        }
        if (yFraction > 0) {
            zoom = Math.min(zoom, log2((view.getHeight() - 2 * padding) / (TILE_SIZE * yFraction)));
        }
        mCameraZoom = (float) Math.max(0, zoom);
    }

    private void scroll(float xPixel, float yPixel) {
        double worldSize = TILE_SIZE * Math.pow(2, mCameraZoom);
        double x = (mCameraTarget.longitude + 180) / 360 + xPixel / worldSize;
        double y = worldY(mCameraTarget.latitude) + yPixel / worldSize;
        y = Math.max(0, Math.min(1, y));
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        mCameraTarget = new LatLng(latitude, x * 360 - 180);
    }

    /** Web Mercator y of a latitude, 0 at the top of the world and 1 at the bottom. */
    private static double worldY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (1 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / Math.PI) / 2;
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    // ---- stand-in members for tests ----

    /** The markers on the map (added and not removed). */
    public List<Marker> getMarkers() {
        for (Iterator<Marker> it = mMarkers.iterator(); it.hasNext(); ) {
            if (it.next().isRemoved()) {
                it.remove();
            }
        }
        return new ArrayList<>(mMarkers);
    }

    /** The circles on the map (added and not removed). */
    public List<Circle> getCircles() {
        for (Iterator<Circle> it = mCircles.iterator(); it.hasNext(); ) {
            if (it.next().isRemoved()) {
                it.remove();
            }
        }
        return new ArrayList<>(mCircles);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(mPolylines);
    }

    public LatLng getCameraTarget() {
        return mCameraTarget;
    }

    /**
     * A tap on the marker: the click listener hears it, and when it does not consume the click
     * the camera centres on the marker, as the real map does. Returns what the listener returned.
     */
    public boolean performMarkerClick(Marker marker) {
        boolean consumed = mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(marker);
        // No info window opens here, whereas the real map also shows the marker's info window when
        // the click is not consumed.
        if (!consumed) {
            mCameraTarget = marker.getPosition();
        }
        return consumed;
    }

    /** A tap on the map away from any marker. */
    public void performMapClick(LatLng point) {
        if (mOnMapClickListener != null) {
            mOnMapClickListener.onMapClick(point);
        }
    }
}
