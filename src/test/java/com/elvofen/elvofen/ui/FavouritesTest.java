/*
 * Tests the favourites screen, which reads pet ids stored as text such as "[1,3]" under
 * "favourites" in the default SharedPreferences. open() writes the ids before the main menu starts
 * FavouritesActivity through its own intent, so the screen finds them when it is created. The
 * tests cover the listed rows and their stars, and star toggles rewriting the stored list through
 * ElvoFen. They also cover opening a pet without media, the empty state when nothing is stored,
 * the error dialog when the stub server is down, and the progress dialog closing with a destroyed
 * screen.
 */
package com.elvofen.elvofen.ui;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elvofen.apistub.ApiServer;
import com.elvofen.elvofen.ElvoFen;
import com.elvofen.elvofen.MainActivity;
import com.elvofen.elvofen.R;
import com.elvofen.elvofen.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    private Application app;

    @Before
    public void start() throws Exception {
        app = Screens.install();
    }

    /** Stores the ids as the app writes them, then opens Favourites from the main menu. */
    private FavouritesActivity open(String ids) {
        // null leaves the preference unset, for the no-favourites case.
        if (ids != null)
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("favourites", ids).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.favouritesLayout).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FavouritesActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FavouritesActivity.class, intent).setup().get();
    }

    private static int star(View row) {
        // Identifies the star icon by the drawable resource it was created from, as recorded by
        // Robolectric's shadow.
        return shadowOf(((ImageView) row.findViewById(R.id.buttonFavourite)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void storedFavouritesAreListedWithStarsThatPersistAndOpenTheirDetails() throws Exception {
        FavouritesActivity activity = open("[1,3]");
        ListView list = (ListView) activity.findViewById(R.id.favouritesListView);
        // Waits for both rows and for Bella's image. Luna has no media, so her image stays null
        // and cannot be waited on.
        Screens.settle(activity, () -> list.getChildCount() == 2
                && ((ImageView) list.getChildAt(0).findViewById(R.id.imageView)).getDrawable() != null);
        View bella = list.getChildAt(0), luna = list.getChildAt(1);
        assertEquals("Bella", ((TextView) bella.findViewById(R.id.nameTextView)).getText().toString());
        assertEquals("Luna", ((TextView) luna.findViewById(R.id.nameTextView)).getText().toString());
        assertNull(((ImageView) luna.findViewById(R.id.imageView)).getDrawable());
        assertEquals(View.GONE, activity.findViewById(R.id.noPetsLayout).getVisibility());
        assertEquals(R.drawable.button_favourite_small_selected, star(bella));

        bella.findViewById(R.id.buttonFavourite).performClick();
        // Unstarring removes 1 and leaves [3]. Starring again appends it, so the stored order
        // becomes [3, 1] rather than the original [1, 3].
        assertEquals(List.of(3L), ElvoFen.instance().getFavouritesIds(app));
        assertEquals(R.drawable.button_favourite_small_unselected, star(bella));
        bella.findViewById(R.id.buttonFavourite).performClick();
        assertEquals(List.of(3L, 1L), ElvoFen.instance().getFavouritesIds(app));
        assertEquals(R.drawable.button_favourite_small_selected, star(bella));

        // Luna has no media, and the list passes no "category": the details fall back to no image.
        luna.performClick();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(PetDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertNull(details.getStringExtra("category"));
        PetDetailsActivity pet = Robolectric.buildActivity(PetDetailsActivity.class, details).setup().get();
        assertEquals("Luna", pet.getSupportActionBar().getTitle());
        // With no image loaded, the details screen has nothing to share, and the button reports
        // that with a toast.
        assertNull(((ImageView) pet.findViewById(R.id.mainImageView)).getDrawable());
        pet.findViewById(R.id.buttonShare).performClick();
        assertEquals("Unable to share the image.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noIdsShowTheEmptyStateWithoutARequestAndAFailedLoadShowsTheError() throws Exception {
        // The server is down from the start, yet the empty case must still show its layout and no
        // dialog. That shows no request was made for an empty id list.
        ApiServer.setAvailable(false);
        FavouritesActivity empty = open(null);
        Screens.settle(empty, () -> true);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.noPetsLayout).getVisibility());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        FavouritesActivity failed = open("[2]");
        // A ProgressDialog is also an AlertDialog, so the wait skips it until the error dialog
        // becomes the latest one.
        Screens.settle(failed, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Failed to load favourites. Please check your connection and try again.",
                shadowOf(dialog).getMessage().toString());
        // On failure neither the empty layout nor any row appears.
        assertEquals(View.GONE, failed.findViewById(R.id.noPetsLayout).getVisibility());
        assertEquals(0, ((ListView) failed.findViewById(R.id.favouritesListView)).getChildCount());

        // Leaving while the favourites load takes the dialog away with the screen.
        ApiServer.setAvailable(true);
        // Built without an intent, with [2] still stored by open() above, so a load starts and its
        // progress dialog is the latest.
        ActivityController<FavouritesActivity> left = Robolectric.buildActivity(FavouritesActivity.class).setup();
        ProgressDialog loading = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Destroying the screen before the load returns must dismiss that dialog.
        left.pause().stop().destroy();
        assertFalse(loading.isShowing());
    }
}
