/*
 * onCreate reads the stored favourite ids and either shows the empty state at once or fetches the
 * pets asynchronously behind a progress dialog. Both callback paths dismiss and clear
 * progressDialog, and onDestroy does the same, so the dialog is dismissed only once. On success,
 * the returned list is stored in favouritedPets and updateInterface builds the list view. On
 * failure, an error is shown and the list stays unset.
 */
package com.elvofen.elvofen.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.elvofen.elvofen.ElvoFen;
import com.elvofen.elvofen.ElvoFenApplication;
import com.elvofen.elvofen.R;
import com.elvofen.elvofen.UiUtils;
import com.elvofen.elvofen.communication.WebServiceClient;
import com.elvofen.elvofen.objects.Pet;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists pets whose ids ElvoFen has stored as favourites, loading them from the web service. Shows
 * noPetsLayout when there are none.
 */
public class FavouritesActivity extends ActionBarActivity {

    private ListView favouritesListView;
    private LinearLayout noPetsLayout;
    private WebServiceClient webServiceClient;
    private ProgressDialog progressDialog;
    /**
     * Set either to the fetched list or to an empty list before updateInterface runs. It stays
     * null after a failed load, and updateInterface is not called in that case.
     */
    private List<Pet> favouritedPets;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favourites);

        webServiceClient = new WebServiceClient(this);

        favouritesListView = (ListView) findViewById(R.id.favouritesListView);
        noPetsLayout = (LinearLayout) findViewById(R.id.noPetsLayout);

        List<Long> favouriteIds = ElvoFen.instance().getFavouritesIds(this);
        // Hidden while loading so the empty message does not flash before results arrive;
        // updateInterface decides its final state.
        noPetsLayout.setVisibility(View.GONE);
        if (favouriteIds.size() > 0) {
            progressDialog = ProgressDialog.show(this, "Please wait", "Loading favourites...", true);
            webServiceClient.LoadPetsByIds(favouriteIds,
                    new WebServiceClient.ArrayLoadCompletionHandler<Pet>() {
                        @Override
                        public void OnSuccess(List<Pet> pets, boolean hasMore) {
                            if (FavouritesActivity.this.progressDialog != null) {
                                FavouritesActivity.this.progressDialog.dismiss();
                                FavouritesActivity.this.progressDialog = null;
                            }
                            FavouritesActivity.this.favouritedPets = pets;
                            FavouritesActivity.this.updateInterface();
                        }

                        @Override
                        public void OnFailure() {
                            if (FavouritesActivity.this.progressDialog != null) {
                                FavouritesActivity.this.progressDialog.dismiss();
                                FavouritesActivity.this.progressDialog = null;
                            }
                            UiUtils.showError(FavouritesActivity.this,
                                    "Error", "Failed to load favourites. Please check your " +
                                            "connection and try again.");
                        }
                    });
        } else {
            // With no ids, no request is made; the empty list leads updateInterface to show
            // noPetsLayout.
            favouritedPets = new ArrayList<Pet>();
            updateInterface();
        }

        // Track with Google Analytics
        ElvoFenApplication app = (ElvoFenApplication) getApplication();
        Tracker tracker = app.getDefaultTracker();
        tracker.setScreenName("Favourites");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog goes with the screen; a later callback finds the field cleared.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Builds a new adapter over the current list each time it is called. Tapping a row serialises
     * the pet to JSON text under "pet", which is the same JSON form that Pet's constructor parses.
     */
    private void updateInterface() {
        if (favouritedPets.size() > 0) {
            PetListAdapter adapter = new PetListAdapter(this, 0,
                    favouritedPets);
            adapter.setOnClickListener(new PetListAdapter.PetClickListener() {
                @Override
                public void OnPetClicked(Pet pet) {
                    Intent intent = new Intent(FavouritesActivity.this, PetDetailsActivity.class);
                    intent.putExtra("pet", pet.asJsonObject().toString());
                    startActivity(intent);
                }
            });

            favouritesListView.setAdapter(adapter);

            noPetsLayout.setVisibility(View.GONE);
        } else {
            noPetsLayout.setVisibility(View.VISIBLE);
        }
    }
}
