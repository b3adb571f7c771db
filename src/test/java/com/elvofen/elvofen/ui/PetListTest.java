package com.elvofen.elvofen.ui;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.elvofen.elvofen.MainActivity;
import com.elvofen.elvofen.R;
import com.elvofen.elvofen.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PetListTest {
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        Screens.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.viewPager);
    }

    @Test
    public void catsComePageByPageUntilThereAreNoMore() throws Exception {
        activity.findViewById(R.id.catsLayout).performClick();
        Screens.settle(activity, () -> pager() != null && pager().getAdapter().getCount() == 10);
        ViewPager pager = pager();
        TextView name = (TextView) pager.findViewById(R.id.petNameView);
        assertEquals("Bella", name.getText().toString());

        for (int i = 0; i < 5; i++)
            activity.findViewById(R.id.buttonRight).performClick();
        Screens.settle(activity, () -> pager.getAdapter().getCount() == 14 && pager.getCurrentItem() == 5);
    }
}
