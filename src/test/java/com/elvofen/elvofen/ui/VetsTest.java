/*
 * Robolectric tests of VetsActivity, which lists vets ordered by distance from a point and pins
 * them on a map. Before each test a London position is stored and FakeGeocoder, registered as a
 * shadow, is told to forget; tests then tell it places by name with know. The list helpers ask the
 * list's adapter for each row view, and the map helpers read markers, titles and info-window flags
 * by reflection. The tests cover reloading after a long press, a submitted search and a first GPS
 * position, and the dialog shown when ApiServer is set unavailable.
 */
package com.elvofen.elvofen.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.elvofen.apistub.ApiServer;
import com.elvofen.elvofen.ElvoFen;
import com.elvofen.elvofen.FakeGeocoder;
import com.elvofen.elvofen.R;
import com.elvofen.elvofen.Screens;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FakeGeocoder.class)
public class VetsTest {
    /**
     * Built inside each test, after that test's own setup, and read by every helper.
     */
    private VetsActivity activity;

    /**
     * Runs before each test, so every test starts from London (51.5, -0.12) unless it stores
     * another location, as the no-location test does.
     */
    @Before
    public void start() throws Exception {
        Screens.install();
        FakeGeocoder.forget();
        Location london = new Location("");
        london.setLatitude(51.5);
        london.setLongitude(-0.12);
        ElvoFen.instance().setLocation(london, "London");
    }

    private ListView list() {
        return (ListView) activity.findViewById(R.id.listView);
    }

    /** The list's rows, as the app's adapter builds them. */
    private View row(int i) {
        // With a null convertView the adapter has no old row to reuse, and each helper call asks
        // for the row again.
        return list().getAdapter().getView(i, null, list());
    }

    private String name(int i) {
        return ((TextView) row(i).findViewById(R.id.textViewName)).getText().toString();
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        // Re-checks the adapter on each pass, so the result is empty while no adapter is set, as
        // after a failed load.
        for (int i = 0; list().getAdapter() != null && i < list().getAdapter().getCount(); i++)
            names.add(name(i));
        return names;
    }

    private MapFragment map() {
        return (MapFragment) activity.getFragmentManager().findFragmentById(R.id.map);
    }

    private List<Marker> pins() {
        // Reads the map's field named markers by reflection, so this depends on that field's name
        // and type.
        return ReflectionHelpers.getField(map().getMap(), "markers");
    }

    private List<String> pinTitles() {
        List<String> titles = new ArrayList<>();
        for (Marker m : pins())
            titles.add(ReflectionHelpers.getField(m, "title"));
        return titles;
    }

    /**
     * call and web are View visibility constants expected for row i's call and web buttons.
     */
    private void assertButtons(int i, int call, int web) {
        assertEquals(call, row(i).findViewById(R.id.buttonCall).getVisibility());
        assertEquals(web, row(i).findViewById(R.id.buttonWeb).getVisibility());
    }

    @Test
    public void nearestVetsFillTheListAndMapAndReloadAroundASearchedPlaceOrALongPress() throws Exception {
        // Two places are registered under the same name, so the search has more than one match to
        // choose from.
        FakeGeocoder.know("Edinburgh", 55.95, -3.19);
        FakeGeocoder.know("Edinburgh", 39.35, -85.97);
        activity = Robolectric.buildActivity(VetsActivity.class).setup().get();
        // Expected order by distance from London; the same five vets reorder at each new centre.
        List<String> fromLondon = List.of("Camden Vet Clinic", "Thames Animal Hospital", "Clifton Vets",
                "Northern Vets", "Forth Veterinary Centre");
        Screens.settle(activity, () -> names().equals(fromLondon));
        assertEquals("1 River Walk,\nGreenwich,\nLondon,\nSE10 9NN",
                ((TextView) row(1).findViewById(R.id.textViewAddress)).getText().toString());
        // Rows 0, 2, 3 and 4 cover each mix of the two buttons: both shown, neither, call only,
        // web only.
        assertButtons(0, View.VISIBLE, View.VISIBLE);
        assertButtons(2, View.GONE, View.GONE);
        assertButtons(3, View.VISIBLE, View.GONE);
        assertButtons(4, View.GONE, View.VISIBLE);
        // Thames Animal Hospital's web address is stored without a scheme, and opens with one.
        row(1).findViewById(R.id.buttonWeb).performClick();
        assertEquals(Uri.parse("http://thamesanimal.example"), shadowOf(activity).getNextStartedActivity().getData());
        // Pins follow the list order, after a first pin titled Current Location.
        List<String> pinned = new ArrayList<>(List.of("Current Location"));
        pinned.addAll(fromLondon);
        assertEquals(pinned, pinTitles());

        // Tapping Northern Vets opens its pin and centres the map on it, where a long press reloads.
        row(3).performClick();
        // pins and pinTitles are read in the same order, so the title's index finds Northern's
        // marker.
        Marker northern = pins().get(pinTitles().indexOf("Northern Vets"));
        assertTrue(ReflectionHelpers.<Boolean>getField(northern, "infoWindowShown"));
        // Exactly one marker shows its info window after the tap.
        assertEquals(1, pins().stream().filter(m -> ReflectionHelpers.<Boolean>getField(m, "infoWindowShown")).count());
        map().getView().performLongClick();
        List<String> fromManchester = List.of("Northern Vets", "Clifton Vets", "Camden Vet Clinic",
                "Thames Animal Hospital", "Forth Veterinary Centre");
        Screens.settle(activity, () -> names().equals(fromManchester));
        // After this reload the pins are the vets alone, with no Current Location pin ahead of
        // them.
        assertEquals(fromManchester, pinTitles());

        ((SearchView) activity.findViewById(R.id.searchView)).setQuery("Edinburgh", true);
        // The query was submitted (true in setQuery), so the list is expected to reorder around
        // the Edinburgh found, Forth first.
        List<String> fromEdinburgh = List.of("Forth Veterinary Centre", "Northern Vets", "Clifton Vets",
                "Camden Vet Clinic", "Thames Animal Hospital");
        Screens.settle(activity, () -> names().equals(fromEdinburgh));
        // One load, around the best match, whose pin stays beside the vets' pins.
        long until = System.currentTimeMillis() + 500;
        // This condition turns true only after 500 ms of wall-clock time, so the pin check below
        // runs no sooner than that after the list matched.
        Screens.settle(activity, () -> System.currentTimeMillis() > until);
        // The first pin, the searched place's, is skipped; the rest must match the list.
        assertEquals(fromEdinburgh, pinTitles().subList(1, pins().size()));
    }

    /**
     * Storing a null location with "Unknown" leads the activity to toast that it is locating; a
     * GPS position simulated through the LocationManager shadow at 53.48, -2.24 then loads the
     * vets in the order the long press near Northern Vets gave.
     */
    @Test
    public void withNoStoredLocationTheFirstFixOnTheMapLoadsTheVets() throws Exception {
        ElvoFen.instance().setLocation(null, "Unknown");
        activity = Robolectric.buildActivity(VetsActivity.class).setup().get();
        assertEquals("Locating you...", ShadowToast.getTextOfLatestToast());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(53.48);
        fix.setLongitude(-2.24);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Screens.settle(activity, () -> names().equals(List.of("Northern Vets", "Clifton Vets",
                "Camden Vet Clinic", "Thames Animal Hospital", "Forth Veterinary Centre")));
    }

    /**
     * ApiServer is set unavailable before the activity is built, so its first load fails and the
     * list is left with no adapter.
     */
    @Test
    public void aFailedLoadShowsTheDialog() throws Exception {
        ApiServer.setAvailable(false);
        activity = Robolectric.buildActivity(VetsActivity.class).setup().get();
        Screens.settle(activity, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Unable to load vets at this time. Please check your internet connection and try again.",
                shadowOf(dialog).getMessage().toString());
        assertEquals(null, list().getAdapter());
    }
}
