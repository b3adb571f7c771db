/*
 * Holds one shared set of search filters, a current location with a display name, and the user's
 * favourite pet ids for the whole app. Screens read and write the filter fields through the single
 * instance, then call UpdateSearchResults to broadcast that results should be refreshed. Setting a
 * location without a name starts a background reverse-geocode that fills locationName later on the
 * main thread, so setContext must have been called first. Favourites are not kept in this object
 * but in the default shared preferences, as a JSON array of ids under "favourites".
 */
package com.elvofen.elvofen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.elvofen.elvofen.objects.Pet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ElvoFen {

    /**
     * Created eagerly when the class loads, so instance() never returns null.
     */
    private static ElvoFen instance = new ElvoFen();

    /**
     * Age and size bounds are indexes 0..4 on the filter drawer's range bars; the defaults select
     * the whole range.
     */
    private int ageMin = 0;
    private int ageMax = 4;

    private int sizeMin = 0;
    private int sizeMax = 4;

    /**
     * An empty string means no gender filter.
     */
    private String gender = "";
    private Location location = null;

    /**
     * Search radius in miles, the same unit getDistance returns.
     */
    private int distance = 200;

    /**
     * Shown until a name is supplied or a geocode result arrives.
     */
    private String locationName = "Unknown";
    private Context mContext;

    public int getAgeMin() {
        return ageMin;
    }

    public void setContext(Context context)
    {
        mContext = context;
    }

    public void setAgeMin(int ageMin) {
        this.ageMin = ageMin;
    }

    public int getAgeMax() {
        return ageMax;
    }

    public void setAgeMax(int ageMax) {
        this.ageMax = ageMax;
    }

    public int getSizeMin() {
        return sizeMin;
    }

    public void setSizeMin(int sizeMin) {
        this.sizeMin = sizeMin;
    }

    public int getSizeMax() {
        return sizeMax;
    }

    public void setSizeMax(int sizeMax) {
        this.sizeMax = sizeMax;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public Location getLocation() {
        return location;
    }

    public String getLocationName() { return locationName; }

    /**
     * Takes the name as given with no geocoding; any geocode still running for an earlier location
     * is discarded, because its location no longer matches.
     */
    public void setLocation(Location location, String locationName) {
        this.location = location;
        this.locationName = locationName;
    }

    public void setLocation(Location location)
    {
        this.location = location;

        // Runs off the main thread; until it finishes, getLocationName still returns the previous
        // name.
        new GeocoderTask().execute(this.location);
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public static ElvoFen instance() {
        return instance;
    }

    /**
     * Converts the meters from distanceTo into miles, so 1000 m gives about 0.621. Returns -1
     * while no location is set, so callers must treat a negative value as unknown.
     */
    public double getDistance(Location other) {
        if (location == null) // n/a
            return -1;

        return location.distanceTo(other) * 0.000621371192;
    }

    public double getDistance(double latitude, double longitude) {
        if (location == null) // n/a
            return -1;
        else {
            // The provider name is left empty; only the coordinates matter to distanceTo.
            Location l = new Location("");
            l.setLatitude(latitude);
            l.setLongitude(longitude);

            return location.distanceTo(l) * 0.000621371192;
        }
    }

    public boolean isFavourited(Context context, Pet pet)
    {
        // Get a list of favourites
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String favouritesJSON = prefs.getString("favourites","");


        // An empty string, the preference default, means nothing has been saved yet.
        if (favouritesJSON.equals(""))
            return false;
        else
        {
            Gson gson = new Gson();
            // Parses a stored value such as [12,40] into a mutable list of Long ids.
            ArrayList<Long> list = new ArrayList<Long>(Arrays.asList(gson.fromJson(favouritesJSON, Long[].class)));

            return list.contains(pet.getId());
        }
    }

    public void setFavourited(Context context, Pet pet, boolean favourited)
    {
        // Get a list of favourites
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String favouritesJSON = prefs.getString("favourites","");

        SharedPreferences.Editor keyValuesEditor = prefs.edit();

        ArrayList<Long> list = new ArrayList<Long>();

        Gson gson = new Gson();

        // Starts from the saved list, or from an empty one if nothing has been saved.
        if ( !favouritesJSON.equals(""))
            list = new ArrayList<Long>(Arrays.asList(gson.fromJson(favouritesJSON, Long[].class)));

        if ( favourited )
        {
            // The check keeps each id in the list at most once.
            if ( !list.contains(pet.getId()) )
                list.add(pet.getId());

        }
        else
        {
            // Removing a boxed Long selects remove(Object) rather than remove(int index), which
            // would treat the id as a position.
            if ( list.contains(pet.getId()) )
                list.remove(new Long(pet.getId()));
        }

        keyValuesEditor.putString("favourites", gson.toJson(list));
        // commit writes synchronously, so a following isFavourited or getFavouritesIds call sees
        // the change.
        keyValuesEditor.commit();
    }

    /**
     * Builds a new list on each call, so changing it does not change the stored favourites.
     */
    public List<Long> getFavouritesIds(Context context)
    {
        // Get a list of favourites
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String favouritesJSON = prefs.getString("favourites","");

        ArrayList<Long> list;

        if (favouritesJSON.equals(""))
            list = new ArrayList<Long>();
        else
        {
            Gson gson = new Gson();
            list = new ArrayList<Long>(Arrays.asList(gson.fromJson(favouritesJSON, Long[].class)));
        }

        return list;
    }

    /**
     * Reverse-geocodes one location; doInBackground runs on a worker thread and onPostExecute on
     * the main thread, which is where locationName is written.
     */
    private class GeocoderTask extends AsyncTask<Location, Void, List<Address>> {
        private Location geocodedLocation;

        @Override
        protected List<Address> doInBackground(Location... locations) {
            // Kept so onPostExecute can tell, by reference comparison, whether this result is
            // still for the current location.
            geocodedLocation = locations[0];
            // Creating an instance of Geocoder class
            Geocoder geocoder = new Geocoder(mContext);
            List<Address> addresses = null;

            // An IOException leaves addresses null, which onPostExecute treats as no result.
            try {
                // Getting at most one address for the location
                addresses = geocoder.getFromLocation(locations[0].getLatitude(), locations[0].getLongitude(), 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return addresses;
        }

        @Override
        protected void onPostExecute(List<Address> addresses) {

            // An IOException or empty result leaves locationName unchanged, as does a result for a
            // location that has been replaced since.
            if (addresses != null && addresses.size() >= 1 && geocodedLocation == location) {
                Address a = addresses.get(0);

                // Falls back from feature name to locality to administrative area, and finally to
                // "Unknown".
                locationName = a.getFeatureName();

                if (locationName == null)
                    locationName = a.getLocality();

                if (locationName == null)
                    locationName = a.getAdminArea();

                if (locationName == null)
                    locationName = "Unknown";
            }
        }
    }

    /**
     * Sends the "update-search" action through the local broadcast manager, so only receivers
     * inside this app that registered for that action are told to rerun the search.
     */
    public void UpdateSearchResults(Context context) {
        Intent intent = new Intent("update-search");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
