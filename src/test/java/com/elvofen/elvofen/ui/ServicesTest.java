/*
 * Robolectric tests that open MainActivity on one service category from its menu, then check the
 * paged service cards, the distance filter, the details screen with the intents its buttons start,
 * and the info screen. Each test calls open first, which sets the main field that every other
 * helper reads. names reads each card's service name from the JSON argument the adapter's
 * fragments carry, while page searches only the page views the ViewPager has built so far. details
 * follows a card's image tap into ServiceDetailsActivity, and click and assertInfo capture what
 * each button on that screen starts.
 */
package com.elvofen.elvofen.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvofen.elvofen.ElvoFen;
import com.elvofen.elvofen.MainActivity;
import com.elvofen.elvofen.R;
import com.elvofen.elvofen.Screens;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    /**
     * Set by open and null until then, so every helper below needs open to have run first.
     */
    private MainActivity main;

    /**
     * menu is the id of the view tapped once the activity is up. With inLondon true, a London
     * position (51.5, -0.12) is stored in ElvoFen before the activity is built; with false this
     * helper stores no location at all.
     */
    private void open(int menu, boolean inLondon) throws Exception {
        Screens.install();
        if (inLondon) {
            Location london = new Location("");
            london.setLatitude(51.5);
            london.setLongitude(-0.12);
            ElvoFen.instance().setLocation(london, "London");
        }
        // setup() takes the activity through create, start and resume, so the menu view exists
        // when it is clicked.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(menu).performClick();
    }

    private ViewPager pager() {
        return (ViewPager) main.findViewById(R.id.viewPager);
    }

    /**
     * Names in adapter order, read from the "service" JSON argument of each fragment. The loop
     * re-checks pager() on every pass, so the list is empty while the pager view is absent.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; pager() != null && i < pager().getAdapter().getCount(); i++) {
            // getItem is asked for a fragment at each index; only its arguments are read, never
            // its view.
            String json = ((FragmentStatePagerAdapter) pager().getAdapter()).getItem(i).getArguments().getString("service");
            names.add(JsonParser.parseString(json).getAsJsonObject().get("name").getAsString());
        }
        return names;
    }

    /**
     * Unlike names, this looks only at the pager's child views, so a card whose page is not yet
     * built gives null; the third test pages right before asking for the fifth card.
     */
    private View page(String name) {
        for (int i = 0; pager() != null && i < pager().getChildCount(); i++)
            if (name.equals(text(pager().getChildAt(i).findViewById(R.id.serviceNameView))))
                return pager().getChildAt(i);
        return null;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /**
     * Opens the filter drawer from the action bar item, sets the distance seek bar to miles and
     * applies it by tapping the bottom layout. The first wait on the right drawer's open state
     * comes before the seek bar is touched, and the second waits for it to close.
     */
    private void filterDistance(int miles) throws Exception {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        shadowOf(main).clickMenuItem(R.id.action_filter);
        Screens.settle(main, () -> drawer.isDrawerOpen(Gravity.RIGHT));
        ((SeekBar) main.findViewById(R.id.distanceSeekBar)).setProgress(miles);
        main.findViewById(R.id.bottomLayout).performClick();
        Screens.settle(main, () -> !drawer.isDrawerOpen(Gravity.RIGHT));
    }

    /**
     * Taps the named card's image area, checks that the started intent targets
     * ServiceDetailsActivity, then builds that activity from the same intent so it gets the extras
     * MainActivity put in.
     */
    private ServiceDetailsActivity details(String name) throws Exception {
        Screens.settle(main, () -> page(name) != null);
        page(name).findViewById(R.id.serviceImageLayout).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so a later call sees
        // only newer starts.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ServiceDetailsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ServiceDetailsActivity.class, intent).setup().get();
    }

    /**
     * Returns the intent the click started, or null when it started none, which the missing-data
     * test asserts.
     */
    private static Intent click(ServiceDetailsActivity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * texts are expected in the order name, distance, description, matching the three views read
     * below.
     */
    private static void assertInfo(ServiceDetailsActivity details, String... texts) {
        Intent intent = click(details, R.id.buttonInfo);
        ServiceInfoActivity info = Robolectric.buildActivity(ServiceInfoActivity.class, intent).setup().get();
        assertEquals(List.of(texts), List.of(text(info.findViewById(R.id.petNameView)),
                text(info.findViewById(R.id.distanceTextView)), text(info.findViewById(R.id.descriptionTextView))));
    }

    /**
     * With the London position the vets category gives four cards; a 100-mile filter narrows them
     * to the first two and a 1-mile filter to none, which hides the pager and shows the
     * empty-state view.
     */
    @Test
    public void vetsNearTheLocationArePagedAndTheFilterReloadsThemDownToNone() throws Exception {
        open(R.id.vetsLayout, true);
        // Waits for both the adapter count and Camden's built page, since page() sees only built
        // views.
        Screens.settle(main, () -> names().size() == 4 && page("Camden Vet Clinic") != null);
        assertEquals(List.of("Camden Vet Clinic", "Thames Animal Hospital", "Northern Vets", "Clifton Vets"), names());
        View camden = page("Camden Vet Clinic");
        assertEquals("vets", text(camden.findViewById(R.id.categoryTextView)));
        assertEquals("2.78 miles", text(camden.findViewById(R.id.distanceTextView)));

        // Each filter change reloads the cards, so the wait below matches the reloaded name list
        // rather than a count.
        filterDistance(100);
        Screens.settle(main, () -> names().equals(List.of("Camden Vet Clinic", "Thames Animal Hospital")));

        filterDistance(1);
        View none = main.findViewById(R.id.noServicesLayout);
        Screens.settle(main, () -> none.getVisibility() == View.VISIBLE);
        assertEquals("No vets found. Try adjusting your search and try again.", text(none.findViewById(R.id.noServicesText)));
        // getCreatedFromResId tells which drawable resource the empty-state image was made from.
        assertEquals(R.drawable.nopet_other, shadowOf(((ImageView) none.findViewById(R.id.noServicesImage))
                .getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, pager().getVisibility());
    }

    /**
     * The other category's first card has media, phone, email, site and description, so each
     * details action starts an activity.
     */
    @Test
    public void aServiceWithEverythingShowsItsDetailsActionsAndInfo() throws Exception {
        open(R.id.otherLayout, true);
        Screens.settle(main, () -> names().equals(List.of("Happy Tails Grooming", "Pennine Dog Walkers", "Bristol Pet Taxi")));
        ServiceDetailsActivity details = details("Happy Tails Grooming");
        ImageView image = (ImageView) details.findViewById(R.id.mainImageView);
        // The drawable is polled until it is a BitmapDrawable 800 pixels high; its width is then
        // expected to be 600.
        Screens.settle(details, () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight() == 800);
        assertEquals(600, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals("Happy Tails Grooming", text(details.findViewById(R.id.textTitleView)));
        assertEquals("2.58 miles", text(details.findViewById(R.id.distanceTextView)));

        assertEquals(2, ((LinearLayout) details.findViewById(R.id.mediaLayout)).getChildCount());
        Intent viewer = click(details, R.id.mainImageView);
        assertEquals(ImageViewActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets the image URL as its "image" extra, ending in media id 205 at 800 by
        // 800.
        assertTrue(viewer.getStringExtra("image").endsWith("/media/205/800/800"));

        details.findViewById(R.id.buttonPhone).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Call Happy Tails Grooming?", shadowOf(confirm).getMessage().toString());
        // The call starts only after the confirm dialog's positive button; the wait uses
        // peekNextStartedActivity so the intent stays queued for the next line.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.settle(details, () -> shadowOf(details).peekNextStartedActivity() != null);
        Intent call = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL + " tel:02079460600", call.getAction() + " " + call.getDataString());

        // The email button starts a chooser whose EXTRA_INTENT holds the send intent with the mail
        // type and recipient.
        Intent email = click(details, R.id.buttonEmail), send = email.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER + " message/rfc822", email.getAction() + " " + send.getType());
        assertArrayEquals(new String[]{"book@happytails.example"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));

        Intent web = click(details, R.id.buttonWeb);
        assertEquals(Intent.ACTION_VIEW + " http://www.happytails.example", web.getAction() + " " + web.getDataString());

        // Share also goes through a chooser; its text names the service and ends with the
        // service's site.
        Intent share = click(details, R.id.buttonShare);
        assertEquals("Check out Happy Tails Grooming on ElvoFen! #elvofen www.pets-app.example www.happytails.example",
                ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        assertInfo(details, "Happy Tails Grooming", "2.58 miles", "Grooming for cats and dogs.");
    }

    /**
     * With no stored location five vets are listed, one more than in the first test, and Clifton
     * Vets, the last, lacks distance, media, email and website.
     */
    @Test
    public void aServiceMissingMediaEmailWebAndLocationSaysSo() throws Exception {
        open(R.id.vetsLayout, false);
        Screens.settle(main, () -> names().size() == 5 && names().get(4).equals("Clifton Vets"));
        // Four taps on the right button move the pager from card 0 to card 4, so Clifton's page
        // gets built and page() can find it.
        for (int i = 0; i < 4; i++)
            main.findViewById(R.id.buttonRight).performClick();
        Screens.settle(main, () -> pager().getCurrentItem() == 4 && page("Clifton Vets") != null);
        // A missing distance reads "N/A" on the card and the details screen, but "Unknown" on the
        // info screen below.
        assertEquals("N/A", text(page("Clifton Vets").findViewById(R.id.distanceTextView)));

        ServiceDetailsActivity details = details("Clifton Vets");
        assertEquals("N/A", text(details.findViewById(R.id.distanceTextView)));
        assertEquals(View.GONE, details.findViewById(R.id.horizontalScrollView).getVisibility());
        // null shows the tap started no activity; for email and web a toast gives the reason
        // instead.
        assertNull(click(details, R.id.mainImageView));
        assertNull(click(details, R.id.buttonEmail));
        assertEquals("Email address unavailable.", ShadowToast.getTextOfLatestToast());
        assertNull(click(details, R.id.buttonWeb));
        assertEquals("Website unavailable.", ShadowToast.getTextOfLatestToast());
        assertInfo(details, "Clifton Vets", "Unknown", "Walk-in clinic, no appointment needed.");
    }
}
