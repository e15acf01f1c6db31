/*
 * Stand-in for Google Play services' maps (see GoogleMap): where the map's camera looks.
 */
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;

    public CameraPosition(LatLng target) {
        this.target = target;
    }
}
