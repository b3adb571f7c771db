/*
 * Stand-in for Google Maps' GoogleMap (see MapFragment in this folder). It renders nothing: it
 * keeps the markers, the camera and the listeners that the app sets, so the app's code runs.
 */
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private boolean myLocationEnabled;
    private OnMyLocationChangeListener onMyLocationChangeListener;
    private OnMapLongClickListener onMapLongClickListener;

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void clear() {
        markers.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null)
            target = update.target;
        if (!Float.isNaN(update.zoom))
            zoom = update.zoom;
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** A long press on the stand-in's view presses the point at the camera's centre. */
    void longClick() {
        if (onMapLongClickListener != null)
            onMapLongClickListener.onMapLongClick(target);
    }
}
