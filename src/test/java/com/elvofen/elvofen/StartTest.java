/*
 * Starts MainActivity with a faked GPS fix and a geocoder that knows that point. It then checks
 * that the fix reaches ElvoFen and gets a place name, that the menu shows its five entries, and
 * that the right-hand drawer is locked shut.
 */
package com.elvofen.elvofen;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * FakeGeocoder replaces Geocoder, so the reverse lookup of the fix finds the registered place.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeGeocoder.class)
public class StartTest {

    @Test
    public void startShowsTheMenuWithTheDrawerLockedAndNamesTheDevicesLocation() throws Exception {
        // This resets the shared ElvoFen filters and sets the location name to "Unknown", so the
        // wait below can succeed only once a new name comes in.
        Application app = Screens.install();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(53.48);
        here.setLongitude(-2.24);
        // A last known GPS fix is present, so MainActivity takes it directly and asks for no
        // location updates.
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        // The fix and this place are the same point, well within FakeGeocoder's 0.1-degree match.
        FakeGeocoder.know("Manchester", 53.48, -2.24);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The test waits until the place name arrives, and fails after 15 seconds if it never
        // does.
        Screens.settle(activity, () -> "Manchester".equals(ElvoFen.instance().getLocationName()));

        assertEquals(53.48, ElvoFen.instance().getLocation().getLatitude(), 1e-9);
        List<String> texts = new ArrayList<>();
        Screens.texts(activity.findViewById(R.id.container), texts);
        // Only the container's visible texts are collected, so this checks the menu entries and
        // their order.
        assertEquals(List.of("Cats", "Dogs", "Vets", "Other services", "Favourites"), texts);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.RIGHT));
        assertFalse(drawer.isDrawerOpen(Gravity.RIGHT));
    }
}
