/*
 * Stand-in for Google Maps' CameraUpdate (see MapFragment in this folder): a new target, a new
 * zoom, or both; null or NaN leaves that part of the camera as it is.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
