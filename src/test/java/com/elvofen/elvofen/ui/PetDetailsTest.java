/*
 * Tests the pet details screen and the image viewer, info and breeder screens it opens, reaching
 * each through the app's own intents. details() fixes a London location before opening a category,
 * because the mile distances asserted here are measured from it. It then steps the pager right
 * index times and taps a page only when it is the current, fully scrolled-in page with the
 * expected name. The first test follows Bella's images, favourite toggle, share and info. The
 * second compares the texts on the info and breeder screens for pets whose data leaves different
 * rows out.
 */
package com.elvofen.elvofen.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvofen.elvofen.ElvoFen;
import com.elvofen.elvofen.MainActivity;
import com.elvofen.elvofen.R;
import com.elvofen.elvofen.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PetDetailsTest {

    @Before
    public void start() throws Exception {
        Screens.install();
    }

    /** Main menu → category → pet page number index → tap: the details screen from the app's own intent. */
    private static PetDetailsActivity details(int category, int index, String name) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Location london = new Location("gps");
        london.setLatitude(51.5);
        london.setLongitude(-0.12);
        // The location must be set before the list loads, since figures such as "2.86 miles" come
        // from it.
        ElvoFen.instance().setLocation(london, "London");
        main.findViewById(category).performClick();
        // Waits until the adapter has more than index pages, so each right tap below has a page to
        // move to.
        Screens.settle(main, () -> pager(main) != null && pager(main).getAdapter().getCount() > index);
        for (int i = 0; i < index; i++)
            main.findViewById(R.id.buttonRight).performClick();
        View[] page = new View[1];
        Screens.settle(main, () -> {
            ViewPager pager = pager(main);
            for (int i = 0; i < pager.getChildCount(); i++) {
                View child = pager.getChildAt(i);
                TextView shown = (TextView) child.findViewById(R.id.petNameView);
                // Only the current item scrolled exactly into place counts. Neighbouring pages
                // kept by the pager carry the same view ids.
                if (pager.getCurrentItem() == index && child.getLeft() == pager.getScrollX()
                        && name.equals(shown.getText().toString()))
                    page[0] = child;
            }
            return page[0] != null;
        });
        page[0].findViewById(R.id.petImageLayout).performClick();
        return started(main, PetDetailsActivity.class);
    }

    /** The screen that the app just started from this one, built from the app's intent. */
    private static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps the view and returns the address of the page that it opened, or null. */
    private static Uri opened(Activity activity, int id) {
        activity.findViewById(id).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // When nothing is started the result is null, which tells a row without an address apart
        // from one with an address.
        return intent == null ? null : intent.getData();
    }

    private static ViewPager pager(Activity main) {
        return (ViewPager) main.findViewById(R.id.viewPager);
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        Screens.texts(activity.findViewById(android.R.id.content), texts);
        return texts;
    }

    private static Bitmap image(ImageView view) {
        Drawable d = view.getDrawable();
        // Any drawable other than a BitmapDrawable, or none at all, counts as no image yet.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    private static int favouriteIcon(Activity details) {
        ImageButton button = (ImageButton) details.findViewById(R.id.buttonFavourite);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void bellasDetailsShowHerImagesAndFavouriteAndShareWork() throws Exception {
        PetDetailsActivity details = details(R.id.catsLayout, 0, "Bella");
        assertEquals("Bella", details.getSupportActionBar().getTitle().toString());
        assertEquals("2.86 miles", ((TextView) details.findViewById(R.id.distanceTextView)).getText().toString());
        ImageView main = (ImageView) details.findViewById(R.id.mainImageView);
        ViewGroup strip = (ViewGroup) details.findViewById(R.id.mediaLayout);
        // Waits until the main image has its 600-pixel width and the third thumbnail has loaded,
        // so the size checks below read the final bitmaps.
        Screens.settle(details, () -> image(main) != null && image(main).getWidth() == 600
                && image((ImageView) strip.getChildAt(2)) != null);
        assertEquals(800, image(main).getHeight());
        assertEquals(3, strip.getChildCount());
        assertEquals(200, image((ImageView) strip.getChildAt(2)).getHeight());

        // The main image and the last thumbnail open the viewer on their own media (1 and 4).
        main.performClick();
        // The viewer gets its address in the "image" extra, asking for 800 by 800 whichever view
        // was tapped.
        String mainUrl = shadowOf(details).getNextStartedActivity().getStringExtra("image");
        assertTrue(mainUrl, mainUrl.endsWith("/media/1/800/800"));
        strip.getChildAt(2).performClick();
        ImageViewActivity shown = started(details, ImageViewActivity.class);
        assertTrue(shown.getIntent().getStringExtra("image").endsWith("/media/4/800/800"));
        ImageView full = (ImageView) shown.findViewById(R.id.imageView);
        // The viewer loads the 800-pixel version itself.
        Screens.settle(shown, () -> image(full) != null && image(full).getWidth() == 800);

        // Favourite: toggles, persists, and a rebuilt screen shows the stored state.
        assertEquals(R.drawable.button_favourite_unselected, favouriteIcon(details));
        details.findViewById(R.id.buttonFavourite).performClick();
        assertEquals(R.drawable.button_favourite_selected, favouriteIcon(details));
        assertEquals(List.of(1L), ElvoFen.instance().getFavouritesIds(details));
        // Rebuilding from the same intent shows that the favourite state comes from storage, not
        // from the first screen's fields.
        PetDetailsActivity again = Robolectric.buildActivity(PetDetailsActivity.class, details.getIntent()).setup().get();
        assertEquals(R.drawable.button_favourite_selected, favouriteIcon(again));
        again.findViewById(R.id.buttonFavourite).performClick();
        assertEquals(R.drawable.button_favourite_unselected, favouriteIcon(again));
        assertEquals(List.of(), ElvoFen.instance().getFavouritesIds(details));

        // Share: the watermarked JPEG of the main image, offered through a chooser.
        details.findViewById(R.id.buttonShare).performClick();
        // Share writes the image to temp/1.jpg under external storage at the main image's 600 by
        // 800 size.
        File file = new File(Environment.getExternalStorageDirectory(), "temp/1.jpg");
        Bitmap written = BitmapFactory.decodeFile(file.getPath());
        assertEquals(600, written.getWidth());
        assertEquals(800, written.getHeight());
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The send intent travels inside the chooser as EXTRA_INTENT and carries the written file
        // as a file Uri.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Bella's breeder recommends a contact with a phone but no web address: its row opens nothing.
        details.findViewById(R.id.buttonInfo).performClick();
        Activity info = started(details, PetInfoActivity.class);
        assertNull(opened(info, R.id.recommendedEmailTextView));
        // Nothing is started; the info screen reports the missing address with a toast instead.
        assertEquals("Website unavailable.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void infoAndBreederScreensShowTheirRowsByTheData() throws Exception {
        // Simba: one media (no strip), a video, breeder 3 with a recommended contact but no phone.
        PetDetailsActivity simba = details(R.id.catsLayout, 5, "Simba");
        // With a single media item, the thumbnail strip is hidden.
        assertEquals(View.GONE, simba.findViewById(R.id.horizontalScrollView).getVisibility());
        simba.findViewById(R.id.buttonInfo).performClick();
        Activity info = started(simba, PetInfoActivity.class);
        // The texts are collected in order from the content view, so a row whose data is missing
        // simply drops out of the expected list.
        assertEquals(List.of("Simba", "159.67 miles", "3 years", "Male", "Big fluffy Maine Coon.",
                "Contact Pennine Paws", "penninecats.example", "YouTube"), texts(info));
        // The recommended web address, stored without a scheme, opens with one.
        assertEquals(Uri.parse("http://penninecats.example"), opened(info, R.id.recommendedEmailTextView));
        // topLayout on the details opens the breeder screen directly.
        simba.findViewById(R.id.topLayout).performClick();
        Activity breeder = started(simba, BreederDetailsActivity.class);
        assertEquals(List.of("Pennine Paws", "159.67 miles", "Cats of all ages looking for a second home.",
                "Send Email", "penninecats.example"), texts(breeder));
        assertEquals(Uri.parse("http://penninecats.example"), opened(breeder, R.id.recommendedEmailTextView));

        // Ruby: no video, breeder 2 with a phone but no email and no recommended contact;
        // her breeder screen is reached through the info screen's contact row.
        PetDetailsActivity ruby = details(R.id.dogsLayout, 1, "Ruby");
        ruby.findViewById(R.id.buttonInfo).performClick();
        info = started(ruby, PetInfoActivity.class);
        assertEquals(List.of("Ruby", "8.89 miles", "2 years", "Female", "Friendly spaniel, great on walks.",
                "Contact Riverside Kennels"), texts(info));
        // adoptLayout is the info screen's contact row, and tapping it opens the breeder screen.
        info.findViewById(R.id.adoptLayout).performClick();
        breeder = started(info, BreederDetailsActivity.class);
        // Of the action rows, only the call option appears here.
        assertEquals(List.of("Riverside Kennels", "8.89 miles", "Kennels by the river with plenty of space to run.",
                "Call Now"), texts(breeder));
    }
}
