/*
 * Stand-in for Google Play services' maps (see GoogleMap): a move of the camera to fit a box.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final LatLngBounds bounds;

    CameraUpdate(LatLngBounds bounds) {
        this.bounds = bounds;
    }

    CameraPosition position() {
        return new CameraPosition(bounds.getCenter());
    }
}
