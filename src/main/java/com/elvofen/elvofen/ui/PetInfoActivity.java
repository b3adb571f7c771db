/*
 * Shows a pet's text details from the "pet" JSON extra: name, distance, age, title-cased gender
 * and description, and sets the action bar title to the pet's name. The contact row opens
 * BreederDetailsActivity with the breeder and pet JSON. A recommended contact section and a video
 * row appear only when their data is present. Calls to the recommended phone are confirmed through
 * a dialog first. A screen view is sent to the analytics tracker.
 */
package com.elvofen.elvofen.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elvofen.elvofen.ElvoFen;
import com.elvofen.elvofen.ElvoFenApplication;
import com.elvofen.elvofen.R;
import com.elvofen.elvofen.TextUtils;
import com.elvofen.elvofen.UiUtils;
import com.elvofen.elvofen.objects.Pet;

public class PetInfoActivity extends ActionBarActivity {

    private Pet pet;

    private TextView petNameView;
    private TextView distanceTextView;
    private TextView ageTextView;
    private TextView genderTextView;
    private TextView descriptionTextView;
    private TextView adoptTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pet_info);

        Intent intent = getIntent();

        JsonParser parser = new JsonParser();
        // The "pet" extra must parse as a JSON object, or the cast throws and the screen fails to
        // open.
        JsonObject petObject = (JsonObject)parser.parse(intent.getStringExtra("pet"));

        pet = new Pet(petObject);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(pet.getName());

        petNameView = (TextView)findViewById(R.id.petNameView);
        petNameView.setText(pet.getName());

        distanceTextView = (TextView)findViewById(R.id.distanceTextView);

        double distance = ElvoFen.instance().getDistance(pet.getBreeder().getLatitude(), pet.getBreeder().getLongitude());

        // A distance above zero is shown to two decimals, e.g. 1.5 becomes "1.50 miles"; zero or
        // below shows "Unknown".
        if(distance > 0) {
            distanceTextView.setText(String.format("%.2f miles", distance));
        } else {
            distanceTextView.setText("Unknown");
        }

        ageTextView = (TextView)findViewById(R.id.ageTextView);
        ageTextView.setText(String.format("%d years", pet.getAge()));

        genderTextView = (TextView)findViewById(R.id.genderTextView);
        // The raw gender string from the pet is shown in title case via TextUtils.
        genderTextView.setText(TextUtils.toTitleCase(pet.getGender()));

        descriptionTextView = (TextView)findViewById(R.id.descriptionTextView);
        descriptionTextView.setText(pet.getDescription());

        adoptTextView = (TextView)findViewById(R.id.adoptTextView);
        adoptTextView.setText(String.format("Contact %s", pet.getBreeder().getName()));

        LinearLayout adoptLayout = (LinearLayout)findViewById(R.id.adoptLayout);
        adoptLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PetInfoActivity.this, BreederDetailsActivity.class);
                intent.putExtra("breeder", pet.getBreeder().asJsonObject().toString());
                intent.putExtra("pet", pet.asJsonObject().toString());
                startActivity(intent);
            }
        });

        LinearLayout recommendedLayout = (LinearLayout)findViewById(R.id.recommendedLayout);

        // Shows the section only if the recommended name is non-empty and at least one of phone or
        // URL is non-empty. For example, a name with an empty phone and a non-empty URL still
        // shows it. The three getters are called without null checks, so each must return a
        // non-null string.
        if(pet.getBreeder().getRecommendedName().length() > 0 && (pet.getBreeder().getRecommendedPhone().length() > 0 || pet.getBreeder().getRecommendedUrl().length() > 0)) {
            recommendedLayout.setVisibility(View.VISIBLE);

            final TextView recommendedPhoneTextView = (TextView)findViewById(R.id.recommendedPhoneTextView);
            final TextView recommendedEmailTextView = (TextView)findViewById(R.id.recommendedEmailTextView);

            recommendedPhoneTextView.setText(pet.getBreeder().getRecommendedPhone());
            recommendedPhoneTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PetInfoActivity.this);

                    alertDialogBuilder
                            .setMessage(String.format("Call %s?", pet.getBreeder().getRecommendedName()))
                            .setCancelable(true)
                            .setNegativeButton("No",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {}
                            })
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    // callRecommended runs only after "Yes"; "No" just closes the
                                    // dialog.
                                    callRecommended();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();

                    alertDialog.show();
                }
            });

            // The view named for email shows the recommended URL and opens it with ACTION_VIEW,
            // trimmed and given a scheme when it has none, as the service screen does.
            recommendedEmailTextView.setText(pet.getBreeder().getRecommendedUrl());
            recommendedEmailTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UiUtils.openWebAddress(PetInfoActivity.this, pet.getBreeder().getRecommendedUrl());
                }
            });
        } else {
            recommendedLayout.setVisibility(View.GONE);
        }

        LinearLayout youtubeLayout = (LinearLayout)findViewById(R.id.youtubeLayout);

        // Null or empty hides the row. Otherwise a tap hands the link to ACTION_VIEW, and the app
        // that handles that Uri opens it.
        if(pet.getYoutubeLink() != null && pet.getYoutubeLink().length() > 0) {
            youtubeLayout.setVisibility(View.VISIBLE);

            youtubeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(pet.getYoutubeLink()));
                    startActivity(i);
                }
            });
        } else {
            youtubeLayout.setVisibility(View.GONE);
        }

        // Google Analytics
        Tracker tracker = ((ElvoFenApplication)getApplication()).getDefaultTracker();
        tracker.setScreenName("Pet Info");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Dials the recommended phone with spaces removed, e.g. "12 34" becomes "tel:1234". Any
     * exception from starting the call is caught and reported in a dialog that can be dismissed
     * only with its Ok button.
     */
    private void callRecommended() {
        try {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + pet.getBreeder().getRecommendedPhone().replace(" ", "")));
            startActivity(intent);
        } catch (Exception e) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder
                    .setTitle("Phone unavailable")
                    .setMessage("Unable to start telephone.")
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();

            alertDialog.show();
        }
    }
}
