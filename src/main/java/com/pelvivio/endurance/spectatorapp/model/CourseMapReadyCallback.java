/*
 * Forwards the map-ready call to a weakly held listener, so waiting for the map does not keep that
 * listener reachable; if the listener has been collected, the call is dropped.
 */
package com.pelvivio.endurance.spectatorapp.model;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.lang.ref.WeakReference;

public class CourseMapReadyCallback implements OnMapReadyCallback {
  private WeakReference<OnMapReadyCallback> mListener;

  public CourseMapReadyCallback(OnMapReadyCallback listener) {
    mListener = new WeakReference<>(listener);
  }

  @Override
  public void onMapReady(GoogleMap googleMap) {
    OnMapReadyCallback listener = mListener.get();
    if (listener != null) {
      listener.onMapReady(googleMap);
    }
  }
}
