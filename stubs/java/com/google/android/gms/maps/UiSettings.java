// Stand-in for Google Play services Maps' UiSettings (com.google.android.gms.maps): the map's UI switches,
// which no renderer shows here.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
