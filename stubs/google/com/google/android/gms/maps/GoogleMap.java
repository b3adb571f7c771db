/*
 * Stand-in for Google Maps' GoogleMap (see MapFragment in this folder). It renders nothing: it
 * keeps the markers, the camera and the listeners that the app sets, so the app's code runs. Its
 * my-location layer hands on the device's GPS fixes while it is on.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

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
    private OnMyLocationChangeListener onMyLocationChangeListener;
    private OnMapLongClickListener onMapLongClickListener;
    Context context;

    private final LocationListener myLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (onMyLocationChangeListener != null)
                onMyLocationChangeListener.onMyLocationChange(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (enabled)
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLocationListener);
        else
            manager.removeUpdates(myLocationListener);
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
