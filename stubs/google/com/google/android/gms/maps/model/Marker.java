/*
 * Stand-in for Google Maps' Marker (see MapFragment in this folder): a pin that the stand-in map
 * keeps, with its position, title and whether its info window is open.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        position = options.position;
        title = options.title;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }
}
