// Stand-in for Google Play services Maps' SupportMapFragment (com.google.android.gms.maps): a support Fragment
// with a plain map-coloured view (nothing is drawn on it) that hands out one stand-in GoogleMap.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout mapArea = new FrameLayout(inflater.getContext());
        mapArea.setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
        return mapArea;
    }

    /**
     * The callback hears onMapReady later on the main thread, as with the real fragment, and not at
     * all once the fragment has gone.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        if (mMap == null) {
            mMap = new GoogleMap(this);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    callback.onMapReady(mMap);
                }
            }
        });
    }
}
