/*
 * Builds the right-hand filter drawer: two 0..4 range bars for age and size, a 0..400 mile
 * distance bar, a gender segmented control and a location button, each initialised from the
 * ElvoFen singleton. Edits stay in the views until the bottom bar is tapped, which copies them
 * into ElvoFen, broadcasts a search update and asks the host MainActivity to close the drawer. The
 * host must call setUp after its layout exists and before openFilterDrawer, closeFilterDrawer,
 * lockDrawer or unlockDrawer, since those use the DrawerLayout it stores. Picking a location
 * launches MapActivity, and onActivityResult applies the returned coordinates and name.
 */
package com.elvofen.elvofen;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvofen.elvofen.ui.MapActivity;
import com.elvofen.elvofen.ui.RangeSeekBar;

import info.hoang8f.android.segmented.SegmentedGroup;

/**
 * Drawer panel that edits the search filters held in ElvoFen and writes them back only when the
 * bottom bar is tapped.
 */
public class FilterDrawerFragment extends Fragment {
    private TextView ageRangeLabel;
    private TextView sizeRangeLabel;
    private SeekBar distanceSeekBar;
    private TextView distanceLabel;
    private RangeSeekBar<Integer> ageSeekBar;
    private RangeSeekBar<Integer> sizeSeekBar;

    private RadioButton buttonGenderAll;
    private RadioButton buttonGenderFemale;
    private RadioButton buttonGenderMale;

    // 0: Baby, 1: Young, 2: Average
    // 3: Older, 4: Senior
    private static final String[] AGES = new String[] {"Baby", "Young", "Average", "Older", "Senior"};

    // 0: Toy, 1: Small, 2: Medium
    // 3: Large, 4: Extra Large
    private static final String[] SIZES = new String[] {"Toy", "Small", "Medium", "Large", "Extra Large"};

    /**
     * The inflated root; the drawer listener compares drawer views against it to tell this drawer
     * from the left one.
     */
    private RelativeLayout mDrawerContent;
    /**
     * The view with the id passed to setUp, used to open this drawer and to test whether it is
     * open.
     */
    private View mFragmentContainerView;
    private DrawerLayout mDrawerLayout;
    private TextView buttonLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mDrawerContent = (RelativeLayout)inflater.inflate(R.layout.fragment_filter_drawer, container, false);

        ageRangeLabel = (TextView)mDrawerContent.findViewById(R.id.ageRangeLabel);
        sizeRangeLabel = (TextView)mDrawerContent.findViewById(R.id.sizeRangeLabel);
        distanceLabel = (TextView)mDrawerContent.findViewById(R.id.distanceLabel);

        // Set the sizes first
        FrameLayout sizeSeekContainerLayout = (FrameLayout)mDrawerContent.findViewById(R.id.sizeSeekContainerLayout);
        // Bar values are used directly as indexes into SIZES, so the bounds must stay within 0..4.
        sizeSeekBar = new RangeSeekBar<Integer>(0, 4, getActivity());
        // Seeds the bar from the stored filter, so reopening shows the last applied values.
        sizeSeekBar.setSelectedMinValue(ElvoFen.instance().getSizeMin());
        sizeSeekBar.setSelectedMaxValue(ElvoFen.instance().getSizeMax());

        // Only the label changes while dragging; for example 0..3 shows "Toy - Large". ElvoFen is
        // updated only on the bottom bar tap.
        sizeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                // handle changed range values
                sizeRangeLabel.setText(String.format("%s - %s", SIZES[minValue], SIZES[maxValue]));
            }
        });

        // The bar is created in code and added to a placeholder container from the layout.
        sizeSeekContainerLayout.addView(sizeSeekBar);

        // Set the ages
        FrameLayout ageSeekContainerLayout = (FrameLayout)mDrawerContent.findViewById(R.id.ageSeekContainerLayout);
        // Same 0..4 range as AGES; a selection of 1..3 shows "Young - Older".
        ageSeekBar = new RangeSeekBar<Integer>(0, 4, getActivity());
        ageSeekBar.setSelectedMinValue(ElvoFen.instance().getAgeMin());
        ageSeekBar.setSelectedMaxValue(ElvoFen.instance().getAgeMax());

        ageSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                // handle changed range values
                ageRangeLabel.setText(String.format("%s - %s", AGES[minValue], AGES[maxValue]));
            }
        });

        ageSeekContainerLayout.addView(ageSeekBar);

        // Distance seekbar
        distanceSeekBar = (SeekBar)mDrawerContent.findViewById(R.id.distanceSeekBar);
        // The range is in miles, 0..400. ElvoFen's default of 200 starts the bar mid-range.
        distanceSeekBar.setMax(400);
        // Progress is the radius in miles, saved unchanged by the bottom bar.
        distanceSeekBar.setProgress(ElvoFen.instance().getDistance());
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs on every change, including drags, so progress 150 shows "150 miles".
                distanceLabel.setText(String.format("%d miles",progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Set gender
        SegmentedGroup segmentedGroup = (SegmentedGroup)mDrawerContent.findViewById(R.id.segmentedControl);

        segmentedGroup.setTintColor(Color.parseColor("#FFB8AfA3"),Color.parseColor("#FFFFFFFF"));

        // An empty gender means no filter, so All is checked; a value matching neither female nor
        // male leaves the group as it is.
        if (ElvoFen.instance().getGender().length() == 0)
            segmentedGroup.check(R.id.buttonGenderAll);
        else if (ElvoFen.instance().getGender().equalsIgnoreCase("female"))
            segmentedGroup.check(R.id.buttonGenderFemale);
        else if (ElvoFen.instance().getGender().equalsIgnoreCase("male"))
            segmentedGroup.check(R.id.buttonGenderMale);

        // Kept so the bottom bar handler can read which button is checked; each takes the textsize
        // dimension in pixels.
        buttonGenderAll = (RadioButton)mDrawerContent.findViewById(R.id.buttonGenderAll);
        buttonGenderAll.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize));

        buttonGenderFemale = (RadioButton)mDrawerContent.findViewById(R.id.buttonGenderFemale);
        buttonGenderFemale.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize));

        buttonGenderMale = (RadioButton)mDrawerContent.findViewById(R.id.buttonGenderMale);
        buttonGenderMale.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.textsize));
        buttonGenderMale.setSelected(ElvoFen.instance().getGender().equalsIgnoreCase("male"));

        // Allow the user to select a location to work from
        buttonLocation = (TextView)mDrawerContent.findViewById(R.id.buttonLocation);
        // The request code lets onActivityResult pick out the map screen's result.
        buttonLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MapActivity.class);
                startActivityForResult(intent, REQUEST_LOCATION);
            }
        });
        // Shows the current name; onDrawerOpened refreshes it, since geocoding can finish later.
        buttonLocation.setText(ElvoFen.instance().getLocationName());

        // Close button
        LinearLayout bottomLayout = (LinearLayout)mDrawerContent.findViewById(R.id.bottomLayout);
        // The only place the drawer's edits are written to ElvoFen; closing the drawer any other
        // way leaves the stored filters unchanged. The cast below requires the host activity to be
        // MainActivity.
        bottomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set the ages and size
                ElvoFen.instance().setAgeMin(ageSeekBar.getSelectedMinValue());
                ElvoFen.instance().setAgeMax(ageSeekBar.getSelectedMaxValue());
                ElvoFen.instance().setSizeMin(sizeSeekBar.getSelectedMinValue());
                ElvoFen.instance().setSizeMax(sizeSeekBar.getSelectedMaxValue());

                // Stays empty, meaning no filter, when All is checked.
                String gender = "";

                if (buttonGenderFemale.isChecked())
                    gender = "female";
                else if (buttonGenderMale.isChecked())
                    gender = "male";

                ElvoFen.instance().setGender(gender);
                // Every setter runs before the broadcast below, so receivers that rerun the search
                // read the new values.
                ElvoFen.instance().setDistance(distanceSeekBar.getProgress());

                // Redo search results
                ElvoFen.instance().UpdateSearchResults(getActivity());

                // Close drawer
                ((MainActivity)getActivity()).closeFilterDrawer();
            }
        });

        return mDrawerContent;
    }

    /**
     * Refreshes only the location label, picking up a name set since the view was built, such as a
     * finished geocode.
     */
    public void updateView()
    {
        buttonLocation.setText(ElvoFen.instance().getLocationName());
    }

    /**
     * Any value works as long as startActivityForResult and onActivityResult use the same one.
     */
    private final int REQUEST_LOCATION = 100;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public FilterDrawerFragment()
    {

    }

    /**
     * Must run after the activity's view hierarchy exists, since it looks up fragmentID there.
     * setDrawerListener replaces any listener already on the layout.
     */
    public void setUp(int fragmentID, DrawerLayout layout) {
        mFragmentContainerView = this.getActivity().findViewById(fragmentID);
        mDrawerLayout = layout;

        // Add a listener for when the drawer opens
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

                // Update the data of the drawer before we display anything
                updateView();

                // If it is our drawer, on the right, lock it open and close the left one
                if (drawerView == mDrawerContent)
                {
                    // Locking it open keeps a swipe from closing the filter drawer while it is
                    // shown.
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, Gravity.RIGHT);
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
                else
                {
                    // It is the left drawer, so close ours on the right, because
                    // left and right drawers can't be open together
                    mDrawerLayout.closeDrawer(Gravity.RIGHT);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {

                // Unlocking with no gravity clears both sides, including a locked-closed state
                // that lockDrawer may have set on the right.
                if ( drawerView == mDrawerContent )
                {
                    // Unlock both
                    mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // Sets the shadow for the start-edge drawer.
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
    }

    public void openFilterDrawer()
    {
        // Opens the drawer on whichever side the container view is laid out.
        mDrawerLayout.openDrawer(mFragmentContainerView);
    }

    public void closeFilterDrawer()
    {
        mDrawerLayout.closeDrawers();
    }

    /**
     * While locked closed, the right drawer can't be swiped open until it is unlocked.
     */
    public void lockDrawer()
    {
        // Lock right drawer
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,  Gravity.RIGHT);
    }

    public void unlockDrawer()
    {
        // Unlock the right
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED,  Gravity.RIGHT);
    }

    public boolean isDrawerOpen() {
        // Returns false before setUp has run rather than failing.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only a successful result from the map screen is applied; cancelling leaves the location
        // unchanged.
        if (requestCode == REQUEST_LOCATION && resultCode == Activity.RESULT_OK)
        {
            // We got our location from the selection screen.
            double latitude = data.getDoubleExtra("latitude", -1);
            double longitude = data.getDoubleExtra("longitude", -1);
            String name = data.getStringExtra("name");

            // -1 stands for a missing extra; a point is rejected only when both coordinates are
            // exactly -1, so 51.5,-1 is still accepted.
            if ( latitude != -1 || longitude != -1 )
            {
                Location l = new Location("");
                l.setLatitude(latitude);
                l.setLongitude(longitude);
                // Uses the returned name directly, so no reverse geocoding runs.
                ElvoFen.instance().setLocation(l, name);

                buttonLocation.setText(ElvoFen.instance().getLocationName());
            }
        }
    }
}
