package com.elvofen.elvofen;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;

import com.elvofen.elvofen.ui.MainFragment;

import java.util.List;

/**
 * The start: shows the main menu in the container, with the filter drawer on the right, which is
 * locked shut on the menu and opened by the lists. Hands the device's location to ElvoFen.
 */
public class MainActivity extends ActionBarActivity {

    private FilterDrawerFragment filterDrawerFragment;
    private LocationManager locationManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        filterDrawerFragment = (FilterDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.filter_drawer);
        filterDrawerFragment.setUp(R.id.filter_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        filterDrawerFragment.lockDrawer();

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new MainFragment())
                    .commit();
        }

        // Back on the menu, the drawer is locked shut again.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0)
                    filterDrawerFragment.lockDrawer();
            }
        });

        // The context must reach ElvoFen before the location, which it geocodes.
        ElvoFen.instance().setContext(getApplicationContext());

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        for (String provider : providers) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                ElvoFen.instance().setLocation(location);
                return;
            }
        }

        // No fix yet: take the first one that any provider gives.
        for (String provider : providers)
            locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
    }

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            locationManager.removeUpdates(this);
            ElvoFen.instance().setLocation(location);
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

    public void toggleFilterDrawer() {
        if (filterDrawerFragment.isDrawerOpen())
            filterDrawerFragment.closeFilterDrawer();
        else
            filterDrawerFragment.openFilterDrawer();
    }

    public void closeFilterDrawer() {
        filterDrawerFragment.closeFilterDrawer();
    }

    public void unlockFilterDrawer() {
        filterDrawerFragment.unlockDrawer();
    }
}
