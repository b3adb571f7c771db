/*
 * Shows vets near a centre point on a map and in a list. The centre comes first from the app-wide
 * stored location, else from the map's first my-location fix, and is later moved by a long press
 * or by a place name geocoded in the background. Each move goes through
 * ZoomToUserLocationAndLoadNearest, which asks the web service for nearby vets only while
 * vetsLoaded is false. The result fills the list adapter and drops one pin per vet, recorded in
 * markerMap by id so that tapping a row can zoom to its pin. Row buttons can dial a vet after
 * confirmation or open its website.
 */
package com.elvofen.elvofen.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.elvofen.elvofen.ElvoFen;
import com.elvofen.elvofen.R;
import com.elvofen.elvofen.UiUtils;
import com.elvofen.elvofen.communication.WebServiceClient;
import com.elvofen.elvofen.objects.Service;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class VetsActivity extends Activity {

    private WebServiceClient webServiceClient;
    private boolean errorShown = false;
    /**
     * Set true when the request answers, whether it succeeds or fails, and set back to false only
     * by a long press or a search before a new centre is loaded.
     */
    private boolean vetsLoaded = false;

    private GoogleMap map;
    private LatLng latLng;
    private MarkerOptions markerOptions;
    private SearchView searchView;
    private String locationName;

    /**
     * Point around which vets are requested; null until a stored location or the first my-location
     * fix arrives.
     */
    private Location centerLocation;
    private List<Service> vets;

    private ListView listView;

    /**
     * Pins of the latest load keyed by vet id; a repeated id keeps only the last marker added for
     * it.
     */
    private HashMap<Long, Marker> markerMap = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vets);

        webServiceClient = new WebServiceClient(this);

        // May be null when the app has no fix yet; the my-location listener below then supplies
        // the centre.
        centerLocation = ElvoFen.instance().getLocation();

        listView = (ListView)findViewById(R.id.listView);

        map=((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
        map.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {
            @Override
            public void onMyLocationChange(Location location) {

                // Only the first fix is used, so later movement of the device neither moves the
                // centre nor reloads.
                if (centerLocation == null)
                {
                    centerLocation = location;
                    map.clear();
                    ZoomToUserLocationAndLoadNearest();
                }
            }
        });

        // Moves the centre to the pressed point and loads the vets around it.
        map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
            @Override
            public void onMapLongClick(LatLng latLng) {
                // Clearing removes the old pins before the new load adds its own, and resetting
                // the flag lets the guard in ZoomToUserLocationAndLoadNearest start that load.
                map.clear();
                vetsLoaded = false;
                Location location = new Location("User Location");
                location.setLatitude(latLng.latitude);
                location.setLongitude(latLng.longitude);
                centerLocation = location;
                ZoomToUserLocationAndLoadNearest();
            }
        });

        map.setMyLocationEnabled(true);

        if (centerLocation != null)
        {
            map.clear();
            ZoomToUserLocationAndLoadNearest();
        }
        else {
            Toast.makeText(this, "Locating you...", Toast.LENGTH_LONG).show();
        }

        // Runs after the load above, so this marker is added after map.clear() and stays alongside
        // the vet pins; its zoom-14 animation is issued after the zoom to 16 started by the load.
        if (ElvoFen.instance().getLocation() != null) {
            latLng = new LatLng(ElvoFen.instance().getLocation().getLatitude(), ElvoFen.instance().getLocation().getLongitude());
            markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            markerOptions.title("Current Location");

            map.addMarker(markerOptions);
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14.0f));
        } else {
            // Without a location only the zoom level is set, and the camera target stays where the
            // map has it.
            map.animateCamera(CameraUpdateFactory.zoomTo(14.0f));
        }

        searchView = (SearchView) findViewById(R.id.searchView);


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Geocoding runs in GeocoderTask off the UI thread; its result sets the new
                // centre.
                new GeocoderTask().execute(query);
                searchView.setFocusable(false);

                // Returning false leaves the SearchView to run its default submit handling as
                // well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

    }

    /**
     * Starts the request and moves the camera at once, while the list and pins are filled later in
     * the callback. Does nothing while vetsLoaded is true, and centerLocation must be non-null
     * here because its coordinates are read.
     */
    private void ZoomToUserLocationAndLoadNearest() {
        if (!vetsLoaded) {
            Toast.makeText(this, "Finding vets...", Toast.LENGTH_SHORT).show();

            webServiceClient.GetNearestVetsWithLocation(centerLocation, new WebServiceClient.ArrayLoadCompletionHandler<Service>() {
                @Override
                public void OnSuccess(List<Service> objects, boolean more) {

                    // Stored before UpdateInterface, which reads this field.
                    vets = objects;
                    UpdateInterface();
                    vetsLoaded = true;
                    errorShown = false;
                }

                @Override
                public void OnFailure() {
                    UiUtils.showError(VetsActivity.this, "Request failed", "Unable to load vets at this time. Please check your internet connection and try again.");
                    errorShown = true;
                    // Set on failure too, so the same centre is not retried until the user picks
                    // another one.
                    vetsLoaded = true;
                }
            });

            // The camera jumps to the centre and then animates to zoom level 16 without waiting
            // for the response.
            CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(centerLocation.getLatitude(), centerLocation.getLongitude()));
            CameraUpdate zoom = CameraUpdateFactory.zoomTo(16);
            map.moveCamera(center);
            map.animateCamera(zoom);

        }

    }

    /**
     * Rebuilds the list from vets and adds one pin per vet. Pins already on the map are not
     * removed here, so each caller clears the map before loading.
     */
    private void UpdateInterface() {

        // The adapter takes an array, so the list is copied into one of the same size.
        Service[] vetsArray = new Service[vets.size()];
        vets.toArray(vetsArray);

        VetArrayAdapter adapter = new VetArrayAdapter(VetsActivity.this, R.layout.vet_list_item, vetsArray);

        listView.setAdapter(adapter);

        // forget the markers of the previous load
        markerMap.clear();

        for(Service vet : vets) {
            AddPinForVet(vet);
        }

    }

    private void AddPinForVet(Service vet) {

        // The vet's name becomes the pin title shown in its info window.
        Marker marker =
                map.addMarker(new MarkerOptions()
                        .position(new LatLng(vet.getLatitude(), vet.getLongitude()))
                        .title(vet.getName()));

        markerMap.put(vet.getId(), marker);
    }

    private void CallVet(final Service vet) {

        AlertDialog.Builder builder = new AlertDialog.Builder(VetsActivity.this);
        builder.setMessage(String.format("Call %s?", vet.getName()))
                .setCancelable(true).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        })
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    // Spaces are stripped before the tel: URI is built, so a phone of "0123 456"
                    // becomes "tel:0123456". ACTION_CALL dials directly rather than only opening
                    // the dialler.
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + vet.getPhone().replace(" ", "")));
                    startActivity(intent);
                }
                catch (Exception e) {
                    new AlertDialog.Builder(VetsActivity.this)
                            .setTitle("Phone unavailable")
                            .setMessage("Unable to start telephone.")
                            .setCancelable(false)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // do nothing
                                }
                            }).create().show();
                }

            }
        }).create().show();

    }

    private void VetWebsite(Service vet) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Only reached from a row whose url is non-null and non-empty. A url without a scheme
        // gets one, as on the service screen.
        i.setData(UiUtils.webAddress(vet.getUrl()));
        startActivity(i);
    }

    /**
     * Centres on the vet and animates to zoom 16, then opens the label of its pin if the latest
     * load made one; a vet missing from markerMap is only zoomed to.
     */
    private void ZoomToVet(Service vet)
    {
        CameraUpdate center = CameraUpdateFactory.newLatLng(new LatLng(vet.getLatitude(), vet.getLongitude()));
        CameraUpdate zoom = CameraUpdateFactory.zoomTo(16);
        map.moveCamera(center);
        map.animateCamera(zoom);

        Marker marker = markerMap.get(vet.getId());
        if (marker != null) {
            marker.showInfoWindow();
        }
    }

    /**
     * Binds each Service in the array to a vet_list_item row showing its name and joined address,
     * with the call and web buttons shown only when there is data for them.
     */
    private class VetArrayAdapter extends ArrayAdapter<Service> {

        Context mContext;
        int layoutResourceId;
        Service data[] = null;

        public VetArrayAdapter(Context context, int layoutResourceId, Service[] data) {

            super(context, layoutResourceId, data);
            this.layoutResourceId = layoutResourceId;
            this.mContext = context;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View listItem = convertView;
            // Rows are reused as the list scrolls, so every text, visibility and listener below is
            // set on each call to replace whatever the previous vet left.
            if(listItem == null) {
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
                listItem = inflater.inflate(layoutResourceId, parent, false);
            }

            final Service vet = data[position];

            TextView textViewName = (TextView)listItem.findViewById(R.id.textViewName);
            textViewName.setText(vet.getName());
            textViewName.setTag(vet.getId());

            StringBuilder address = new StringBuilder();

            // Each non-empty part is followed by ",\n": address1 "1 High St" and town "Leeds" give
            // "1 High St,\nLeeds,\n", which the trim below turns into "1 High St,\nLeeds". With no
            // parts the result is "".
            if (vet.getAddress1() != null && vet.getAddress1().length() > 0) {
                address.append(vet.getAddress1());
                address.append(",\n");
            }
            if (vet.getAddress2() != null && vet.getAddress2().length() > 0) {
                address.append(vet.getAddress2());
                address.append(",\n");
            }
            if (vet.getTown() != null && vet.getTown().length() > 0) {
                address.append(vet.getTown());
                address.append(",\n");
            }
            if (vet.getPostcode() != null && vet.getPostcode().length() > 0) {
                address.append(vet.getPostcode());
                address.append(",\n");
            }

            // drop the trailing ",\n" separator
            String addressString = address.length() >= 2 ? address.substring(0, address.length() - 2) : "";

            TextView textViewAddress = (TextView)listItem.findViewById(R.id.textViewAddress);
            textViewAddress.setText(addressString);
            textViewAddress.setTag(vet.getId());

            ImageButton buttonCall = (ImageButton)listItem.findViewById(R.id.buttonCall);
            // The call button is shown only when there is a phone number, so CallVet never
            // receives a null or empty number from here.
            if (vet.getPhone() != null && vet.getPhone().length() > 0) {
                buttonCall.setVisibility(View.VISIBLE);
                buttonCall.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CallVet(vet);
                    }
                });
            }
            else
            {
                buttonCall.setVisibility(View.GONE);
            }

            ImageButton buttonWeb = (ImageButton)listItem.findViewById(R.id.buttonWeb);
            if (vet.getUrl() != null && vet.getUrl().length() > 0) {
                buttonWeb.setVisibility(View.VISIBLE);
                buttonWeb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        VetWebsite(vet);
                    }
                });
            }
            else
            {
                buttonWeb.setVisibility(View.GONE);
            }

            // Tapping anywhere else on the row zooms the map to this vet.
            listItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ZoomToVet(vet);
                }
            });

            return listItem;
        }
    }



    /**
     * Turns a search string into at most one address; doInBackground runs off the UI thread and
     * onPostExecute runs back on it, where the map is changed.
     */
    private class GeocoderTask extends AsyncTask<String, Void, List<Address>> {

        @Override
        protected List<Address> doInBackground(String... locationNames) {
            // Creating an instance of Geocoder class
            Geocoder geocoder = new Geocoder(getBaseContext());
            List<Address> addresses = null;

            try {
                // Getting the best Address that matches the input text, so one load starts
                addresses = geocoder.getFromLocationName(locationNames[0], 1);
            } catch (IOException e) {
                // On a network or service failure the task yields null, which onPostExecute
                // reports as no location found.
                e.printStackTrace();
            }
            return addresses;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {

            // Null and empty results both show the notice, but the map is cleared in either case,
            // so a failed search also removes the current pins.
            if (addresses == null || addresses.size() == 0) {
                Toast.makeText(getBaseContext(), "No Location found",
                        Toast.LENGTH_SHORT).show();
            }

            map.clear();

            // An empty list passes this check, and the loop below then does nothing.
            if (addresses == null) {
                return;
            }

            // The match is pinned, then the flag is reset and a new load starts around it.
            for (int i = 0; i < addresses.size(); i++) {

                Address address = addresses.get(i);

                latLng = new LatLng(address.getLatitude(), address.getLongitude());

                // The title joins the first address line, or "" when there is none, to the country
                // name with a comma, for example "Main Street,France".
                String addressText = String.format("%s,%s",
                        address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "",
                        address.getCountryName());

                markerOptions = new MarkerOptions();
                markerOptions.position(latLng);
                markerOptions.title(addressText);

                // Falls back from feature name to locality to admin area and then to "Unknown", so
                // locationName is never null after these lines.
                locationName = address.getFeatureName();
                if (locationName == null)
                    locationName = address.getLocality();
                if (locationName == null)
                    locationName = address.getAdminArea();
                if (locationName == null)
                    locationName = "Unknown";

                // Cleared again inside the loop so that only this match's pin remains before the
                // new vets are added.
                map.clear();
                map.addMarker(markerOptions);

                vetsLoaded = false;
                Location location = new Location("Search Location");
                location.setLatitude(latLng.latitude);
                location.setLongitude(latLng.longitude);
                centerLocation = location;
                ZoomToUserLocationAndLoadNearest();
            }
        }
    }
}
