/*
 * Stand-in for Google Play services' maps (a map renderer, not rebuilt here): keeps the polylines
 * it is given and where its camera looks, and tells its camera listener of the first position
 * once its view is laid out, and of each move afterwards.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private final List<PolylineOptions> polylines = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0));
    private OnCameraChangeListener onCameraChangeListener;
    private boolean laidOut;

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.onCameraChangeListener = listener;
    }

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public void clear() {
        polylines.clear();
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position();
        cameraChanged();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** The lines drawn on the map, in the order they were added. */
    public List<PolylineOptions> getPolylines() {
        return polylines;
    }

    void onLaidOut() {
        if (!laidOut) {
            laidOut = true;
            cameraChanged();
        }
    }

    /** Listeners hear of a camera change after the call that made it, as on the renderer. */
    private void cameraChanged() {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(cameraPosition);
                }
            }
        });
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }
}
