/*
 * Tests the pet list on MainActivity, where pets are fetched ten at a time into a ViewPager. It
 * also covers the filters sent with each request, the empty and error states, and choosing a place
 * on MapActivity. Each test builds a fresh activity after Screens.install and FakeGeocoder.forget,
 * so places known in one test do not carry into the next. The helpers find the shown page by the
 * pager's scroll position and wait with Screens.settle until the pager, drawer or dialogs reach
 * the expected state.
 */
package com.elvofen.elvofen.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvofen.apistub.ApiServer;
import com.elvofen.elvofen.ElvoFen;
import com.elvofen.elvofen.FakeGeocoder;
import com.elvofen.elvofen.MainActivity;
import com.elvofen.elvofen.R;
import com.elvofen.elvofen.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PetListTest {
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        Screens.install();
        FakeGeocoder.forget();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private ViewPager pager() {
        return (ViewPager) view(R.id.viewPager);
    }

    /** The name on the page the pager shows now (the page at its scroll position). */
    private String shownName() {
        ViewPager pager = pager();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // A ViewPager keeps neighbouring pages as children too; only the one whose left edge
            // equals the scroll offset is on screen.
            if (page.getLeft() == pager.getScrollX())
                return ((TextView) page.findViewById(R.id.petNameView)).getText().toString();
        }
        // Returns null while the pager is between positions or empty, so conditions that compare
        // names keep waiting.
        return null;
    }

    private void open(int menuId, int count) throws Exception {
        view(menuId).performClick();
        // The adapter's page count tells how many pets have been loaded so far.
        Screens.settle(activity, () -> pager() != null && pager().getAdapter().getCount() == count);
    }

    private void click(int id, String name) throws Exception {
        view(id).performClick();
        Screens.settle(activity, () -> name.equals(shownName()));
    }

    private DrawerLayout openDrawer() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        DrawerLayout drawer = (DrawerLayout) view(R.id.drawer_layout);
        Screens.settle(activity, () -> drawer.isDrawerOpen(view(R.id.filter_drawer)));
        return drawer;
    }

    private String errorShown() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Progress dialogs and dismissed dialogs are not errors, so null means no error is on
        // screen.
        return dialog == null || dialog instanceof ProgressDialog || !dialog.isShowing() ? null
                : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void catsComePageByPageUntilThereAreNoMore() throws Exception {
        open(R.id.catsLayout, 10);
        Screens.settle(activity, () -> "Bella".equals(shownName()));
        // Tapping left on the first page leaves the pager at item 0.
        click(R.id.buttonLeft, "Bella");
        assertEquals(0, pager().getCurrentItem());

        for (int i = 0; i < 5; i++)
            view(R.id.buttonRight).performClick();
        // Five right taps from item 0 reach Simba at item 5. By then the second page has arrived
        // and the count is 14.
        Screens.settle(activity, () -> pager().getAdapter().getCount() == 14 && "Simba".equals(shownName()));
        // Daisy is the page before Simba, at item 4.
        click(R.id.buttonLeft, "Daisy");

        // All 14 cats are in: "more" was false, so no third page is asked for (it would fail now).
        ApiServer.setAvailable(false);
        // Nine taps from Daisy at item 4 reach item 13, the last of 14, which is Tigger.
        for (int i = 0; i < 9; i++)
            view(R.id.buttonRight).performClick();
        Screens.settle(activity, () -> "Tigger".equals(shownName()));
        // Waits a second of wall time, so a third-page request would already have failed and shown
        // its dialog.
        long until = System.currentTimeMillis() + 1000;
        Screens.settle(activity, () -> System.currentTimeMillis() > until);
        assertNull(errorShown());
        assertEquals(14, pager().getAdapter().getCount());
    }

    @Test
    public void noMatchShowsTheEmptyStateAndAFailedLoadTheErrorDialog() throws Exception {
        // The current filters go with the request: no cat is Senior and Toy.
        ElvoFen.instance().setAgeMin(4);
        ElvoFen.instance().setSizeMax(0);
        view(R.id.catsLayout).performClick();
        Screens.settle(activity, () -> view(R.id.noPetsLayout) != null
                && view(R.id.noPetsLayout).getVisibility() == View.VISIBLE);
        assertEquals("No cats found. Try adjusting your search and try again.",
                ((TextView) view(R.id.noPetsText)).getText().toString());
        // The empty-state image is chosen by category, here the cat drawable.
        assertEquals(R.drawable.nopet_cat,
                shadowOf(((ImageView) view(R.id.noPetsImage)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, pager().getVisibility());

        // Back returns to the category menu; the wait makes sure the dogs entry is there again
        // before it is tapped.
        activity.onBackPressed();
        Screens.settle(activity, () -> view(R.id.dogsLayout) != null);
        ApiServer.setAvailable(false);
        view(R.id.dogsLayout).performClick();
        Screens.settle(activity, () -> errorShown() != null);
        assertEquals("Failed to load pets. Please check your connection and try again.", errorShown());
    }

    /**
     * Simulates dragging a range-bar thumb among five stops, 0 to 4. Stop k sits at x = r +
     * k·step, where r is a third of the height and step = (width − 2r)/4; y is the bar's vertical
     * middle. DOWN lands on stop from, and MOVE and UP land on stop to. For example, a bar 400
     * wide and 60 high gives r = 20 and step = 90, so stop 3 lies at x = 290.
     */
    private static void drag(View bar, int from, int to) {
        float r = bar.getHeight() / 3f, step = (bar.getWidth() - 2 * r) / 4, y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // All three events carry the same time stamp.
        for (int i = 0; i < 3; i++)
            bar.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], r + step * (i == 0 ? from : to), y, 0));
    }

    private String label(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @Test
    public void filtersFromTheDrawerReloadTheListAfterAnotherListWasLeft() throws Exception {
        Location leeds = new Location("");
        leeds.setLatitude(53.80);
        leeds.setLongitude(-1.55);
        // The 165-mile limit below is measured from Leeds.
        ElvoFen.instance().setLocation(leeds, "Leeds");
        // A list that was left must not hear the later "update-search".
        open(R.id.catsLayout, 10);
        activity.onBackPressed();
        Screens.settle(activity, () -> view(R.id.dogsLayout) != null);
        open(R.id.dogsLayout, 10);
        DrawerLayout drawer = openDrawer();

        // The low age thumb moves from stop 0 to 1, then the high one from 4 to 3, giving ages 1
        // to 3.
        drag(((ViewGroup) view(R.id.ageSeekContainerLayout)).getChildAt(0), 0, 1);
        drag(((ViewGroup) view(R.id.ageSeekContainerLayout)).getChildAt(0), 4, 3);
        assertEquals("Young - Older", label(R.id.ageRangeLabel));
        // Only the high size thumb moves, from 4 to 3, leaving sizes 0 to 3.
        drag(((ViewGroup) view(R.id.sizeSeekContainerLayout)).getChildAt(0), 4, 3);
        assertEquals("Toy - Large", label(R.id.sizeRangeLabel));
        view(R.id.buttonGenderFemale).performClick();
        ((SeekBar) view(R.id.distanceSeekBar)).setProgress(165);
        assertEquals("165 miles", label(R.id.distanceLabel));
        // The second page is still being fetched for the old filters when the new ones apply.
        pager().setCurrentItem(5, false);
        // bottomLayout applies the filters, and the wait below expects the drawer to close and the
        // list to reload.
        view(R.id.bottomLayout).performClick();

        ElvoFen f = ElvoFen.instance();
        // The stored filters match the drags and the seek bar: ages 1 to 3, sizes 0 to 3, 165
        // miles.
        assertEquals(List.of(1, 3, 0, 3, 165), List.of(f.getAgeMin(), f.getAgeMax(), f.getSizeMin(),
                f.getSizeMax(), f.getDistance()));
        assertEquals("female", f.getGender());
        // Female dogs, ages 1..3, sizes 0..3, within 165 miles of Leeds (Leeds, Edinburgh breeders).
        Screens.settle(activity, () -> !drawer.isDrawerOpen(view(R.id.filter_drawer))
                && pager().getAdapter().getCount() == 2 && "Molly".equals(shownName()));
        // Only two dogs match, so Bonnie on the second page is the last.
        click(R.id.buttonRight, "Bonnie");
        assertEquals(2, pager().getAdapter().getCount());
    }

    @Test
    @Config(shadows = FakeGeocoder.class)
    public void aPlaceSearchedOnTheMapBecomesTheLocation() throws Exception {
        // The fake geocoder knows only Leeds, so "Atlantis" finds nothing.
        FakeGeocoder.know("Leeds", 53.80, -1.55);
        open(R.id.catsLayout, 10);
        openDrawer();
        view(R.id.buttonLocation).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), started.getComponent().getClassName());

        MapActivity map = Robolectric.buildActivity(MapActivity.class, started).setup().get();
        SearchView search = (SearchView) map.findViewById(R.id.searchView);
        search.setQuery("Atlantis", true);
        // An unknown place gives a toast and leaves the map open for another search.
        Screens.settle(map, () -> "No Location found".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(map.isFinishing());
        search.setQuery("Leeds", true);
        Screens.settle(map, map::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        // The chosen place comes back as name, latitude and longitude extras.
        Intent data = shadowOf(map).getResultIntent();
        assertEquals("Leeds", data.getStringExtra("name"));
        assertEquals(53.80, data.getDoubleExtra("latitude", 0), 1e-9);
        assertEquals(-1.55, data.getDoubleExtra("longitude", 0), 1e-9);

        // Feeding the map's result to MainActivity stores the location on ElvoFen and relabels the
        // location button.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, data);
        Screens.settle(activity, () -> "Leeds".equals(label(R.id.buttonLocation)));
        assertEquals("Leeds", ElvoFen.instance().getLocationName());
        assertEquals(53.80, ElvoFen.instance().getLocation().getLatitude(), 1e-9);
        assertEquals(-1.55, ElvoFen.instance().getLocation().getLongitude(), 1e-9);
    }
}
