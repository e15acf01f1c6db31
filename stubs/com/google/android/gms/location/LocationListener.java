/*
 * Stand-in for Google Play services' location (see LocationClient): hears new fixes.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
