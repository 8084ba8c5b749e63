// Stand-in for Google Play services Maps' BitmapDescriptor (com.google.android.gms.maps.model): an icon image,
// which no renderer draws here.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
