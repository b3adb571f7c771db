/*
 * Runs a place search: each query submitted in the SearchView starts a GeocoderTask. The task
 * looks up the name with Geocoder on a background thread, then on the main thread either returns
 * the first match to the caller or shows a toast and stays open.
 */
package com.elvofen.elvofen.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.SearchView;
import android.widget.Toast;

import com.elvofen.elvofen.R;

import java.io.IOException;
import java.util.List;

/**
 * Lets the user search for a place and returns its "latitude", "longitude" and "name" with
 * RESULT_OK.
 */
public class MapActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);

        SearchView searchView = (SearchView) findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A new task starts for each submit, because an AsyncTask can run only once.
                new GeocoderTask().execute(query);
                // Returning false lets the SearchView carry out its own default handling of the
                // submit as well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }

    private class GeocoderTask extends AsyncTask<String, Void, List<Address>> {
        /**
         * This field is set on the background thread and read later in onPostExecute, where it
         * names the place when the address has none.
         */
        private String query;

        @Override
        protected List<Address> doInBackground(String... locationNames) {
            query = locationNames[0];
            List<Address> addresses = null;

            try {
                // Only one result is asked for, so onPostExecute looks at no more than one
                // address.
                addresses = new Geocoder(getBaseContext()).getFromLocationName(query, 1);
            } catch (IOException e) {
                // After a lookup failure, addresses stays null, which onPostExecute reports the
                // same way as no match.
                e.printStackTrace();
            }
            return addresses;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {
            if (addresses == null || addresses.size() == 0) {
                Toast.makeText(getBaseContext(), "No Location found", Toast.LENGTH_SHORT).show();
                return;
            }

            Address address = addresses.get(0);
            Intent data = new Intent();
            data.putExtra("latitude", address.getLatitude());
            data.putExtra("longitude", address.getLongitude());
            // The searched text names the place when the geocoder gives no name.
            data.putExtra("name", address.getFeatureName() != null ? address.getFeatureName() : query);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
