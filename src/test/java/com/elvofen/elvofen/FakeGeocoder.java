/*
 * Stands in for Geocoder in Robolectric tests. Places are registered in a static list with know
 * and cleared with forget. Reverse lookups match places by nearness and forward lookups match them
 * by name.
 */
package com.elvofen.elvofen;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The geocoder service of the device in tests: knows the places that a test names. */
@Implements(Geocoder.class)
public class FakeGeocoder {
    /**
     * The list is static, so it is shared by every test until forget clears it.
     */
    private static final List<Address> places = new ArrayList<>();

    public static void know(String name, double latitude, double longitude) {
        Address address = new Address(Locale.UK);
        address.setFeatureName(name);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        places.add(address);
    }

    public static void forget() {
        places.clear();
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address a : places)
            if (Math.abs(a.getLatitude() - latitude) < 0.1 && Math.abs(a.getLongitude() - longitude) < 0.1)
                found.add(a);
        return found;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int maxResults) {
        List<Address> found = new ArrayList<>();
        for (Address a : places)
            if (a.getFeatureName().equalsIgnoreCase(name) && found.size() < maxResults)
                found.add(a);
        return found;
    }
}
