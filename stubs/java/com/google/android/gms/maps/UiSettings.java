// Stand-in for Google Play services Maps' UiSettings (com.google.android.gms.maps): the map's UI switches.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean mMapToolbarEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mMapToolbarEnabled = enabled;
    }

    public boolean isMapToolbarEnabled() {
        return mMapToolbarEnabled;
    }
}
