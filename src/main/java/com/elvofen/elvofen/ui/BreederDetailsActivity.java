/*
 * Shows one breeder's details for a chosen pet, taking both as JSON strings from the launching
 * intent under "breeder" and "pet". onCreate fills the views and wires the call, email and
 * recommended-contact actions, hiding each action whose value is empty. Calling and emailing
 * require the "registered" flag in the app's private preferences. Without the flag, LoginActivity
 * opens with a request code, and onActivityResult resumes the same action on RESULT_OK. Emailing
 * goes through ContactActivity, and its success comes back as a toast.
 */
package com.elvofen.elvofen.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elvofen.elvofen.ElvoFen;
import com.elvofen.elvofen.ElvoFenApplication;
import com.elvofen.elvofen.R;
import com.elvofen.elvofen.UiUtils;
import com.elvofen.elvofen.objects.Breeder;
import com.elvofen.elvofen.objects.Pet;

public class BreederDetailsActivity extends ActionBarActivity {

    /**
     * These request codes let onActivityResult tell which screen returned and which action to
     * replay; their values only need to differ.
     */
    private static final int REQUEST_LOGIN_CALL = 1;
    private static final int REQUEST_LOGIN_EMAIL = 2;
    private static final int REQUEST_CONTACT = 3;

    /**
     * Both objects are built once in onCreate and are then read by every click handler and helper
     * method.
     */
    private Breeder breeder;
    private Pet pet;
    private TextView distanceTextView;
    private TextView descriptionTextView;
    private TextView contactPhoneTextView;
    private TextView contactEmailTextView;
    private TextView centerNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_breeder_details);

        // Get the selected breeder object from the incoming intent
        Intent intent = getIntent();
        JsonParser parser = new JsonParser();

        // The cast assumes the extra holds a JSON object. A missing extra or non-object text fails
        // here, before any view is set.
        JsonObject breederObject =
                (JsonObject) parser.parse(intent.getStringExtra("breeder"));
        breeder = new Breeder(breederObject);

        JsonObject petObject =
                (JsonObject) parser.parse(intent.getStringExtra("pet"));
        pet = new Pet(petObject);

        // Update action bar title to show breeder
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(breeder.getName());

        // Set the centre name text view
        centerNameView = (TextView) findViewById(R.id.centerNameView);
        centerNameView.setText(breeder.getName());

        // Set the distance to breeder text view
        distanceTextView = (TextView) findViewById(R.id.distanceTextView);
        double distance = ElvoFen.instance().getDistance(
                breeder.getLatitude(),
                breeder.getLongitude());
        if (distance > 0) {
            // Formats to two decimals, so 3.14159 is shown as "3.14 miles".
            distanceTextView.setText(String.format("%.2f miles", distance));
        } else {
            distanceTextView.setText("Unknown");
        }

        // Set the breeder description text view
        descriptionTextView = (TextView) findViewById(R.id.descriptionTextView);
        descriptionTextView.setText(breeder.getDescription());

        // Setup the call breeder button
        contactPhoneTextView = (TextView) findViewById(R.id.contactPhoneTextView);
        // An empty telephone hides the button entirely; no handler is attached, so callBreeder
        // cannot be reached from this screen.
        if (breeder.getTelephone().length() > 0) {
            contactPhoneTextView.setText("Call Now");
            contactPhoneTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag is re-read on every tap rather than cached, so a registration
                    // completed earlier in this screen's life is seen on the next tap.
                    SharedPreferences prefs = getSharedPreferences(
                            getApplication().getPackageName(), Context.MODE_PRIVATE);
                    boolean registered = prefs.getBoolean("registered", false);
                    if (registered) {
                        callBreeder();
                    } else {
                        Intent intent = new Intent(BreederDetailsActivity.this, LoginActivity.class);
                        intent.putExtra("name", breeder.getName());
                        // The request code decides which action onActivityResult replays once
                        // login returns RESULT_OK.
                        startActivityForResult(intent, REQUEST_LOGIN_CALL);
                    }
                }
            });
        } else {
            contactPhoneTextView.setVisibility(View.GONE);
        }

        // Setup the email breeder button
        contactEmailTextView = (TextView) findViewById(R.id.contactEmailTextView);
        // Mirrors the phone button, except that emailBreeder is replayed after login through
        // REQUEST_LOGIN_EMAIL.
        if (breeder.getEmail().length() > 0) {
            contactEmailTextView.setText("Send Email");
            contactEmailTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SharedPreferences prefs = getSharedPreferences(
                            getApplication().getPackageName(), Context.MODE_PRIVATE);
                    boolean registered = prefs.getBoolean("registered", false);
                    if (registered) {
                        emailBreeder();
                    } else {
                        Intent intent = new Intent(BreederDetailsActivity.this, LoginActivity.class);
                        intent.putExtra("name", breeder.getName());
                        startActivityForResult(intent, REQUEST_LOGIN_EMAIL);
                    }
                }
            });
        } else {
            contactEmailTextView.setVisibility(View.GONE);
        }

        // Configure the recommended breeder
        LinearLayout recommendedLayout = (LinearLayout) findViewById(R.id.recommendedLayout);
        // The recommendation section appears only when there is a name and at least one way to
        // reach it. A name with neither a phone number nor a URL hides the whole layout.
        if (breeder.getRecommendedName().length() > 0 &&
                (breeder.getRecommendedPhone().length() > 0
                        || breeder.getRecommendedUrl().length() > 0)) {

            recommendedLayout.setVisibility(View.VISIBLE);
            TextView phoneTextView = (TextView) findViewById(R.id.recommendedPhoneTextView);
            TextView urlTextView = (TextView) findViewById(R.id.recommendedEmailTextView);

            phoneTextView.setText(breeder.getRecommendedPhone());
            phoneTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Asks for confirmation first. "No" simply closes the dialog because its
                    // listener does nothing, and only "Yes" reaches callRecommended.
                    AlertDialog dialog = new AlertDialog.Builder(BreederDetailsActivity.this)
                            .setMessage(String.format("Call %s?", breeder.getRecommendedName()))
                            .setCancelable(true)
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callRecommended();
                                }
                            })
                            .create();

                    dialog.show();
                }
            });

            // The URL is trimmed, and given a scheme when it has none, as the service screen does.
            urlTextView.setText(breeder.getRecommendedUrl().trim());
            urlTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    UiUtils.openWebAddress(BreederDetailsActivity.this, breeder.getRecommendedUrl());
                }
            });
        } else {
            recommendedLayout.setVisibility(View.GONE);
        }

        // Track with Google Analytics
        ElvoFenApplication app = (ElvoFenApplication) getApplication();
        Tracker tracker = app.getDefaultTracker();
        tracker.setScreenName(String.format("Breeder [%s]", breeder.getName()));
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Confirms before dialling. Spaces are stripped from the number, so "01234 567 890" becomes
     * "tel:01234567890". ACTION_CALL places the call directly. Any exception thrown while starting
     * it is caught and shown as a notice that cannot be cancelled and must be dismissed with "Ok".
     */
    private void callBreeder() {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(String.format("Call %s?", breeder.getName()))
                .setCancelable(true)
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        try {
                            Intent intent = new Intent(Intent.ACTION_CALL,
                                    Uri.parse("tel:" + breeder.getTelephone().replace(" ", "")));
                            startActivity(intent);
                        } catch (Exception e) {
                            new AlertDialog.Builder(BreederDetailsActivity.this)
                                    .setTitle("Phone unavailable")
                                    .setMessage("Unable to start telephone.")
                                    .setCancelable(false)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .create()
                                    .show();
                        }
                    }
                })
                .create();

        dialog.show();
    }

    /**
     * Passes the breeder's name for display and the pet and breeder ids as long extras.
     * REQUEST_CONTACT routes the result to the success toast in onActivityResult.
     */
    private void emailBreeder() {
        Intent intent = new Intent(BreederDetailsActivity.this, ContactActivity.class);
        intent.putExtra("name", breeder.getName());
        intent.putExtra("pet", pet.getId());
        intent.putExtra("breeder", breeder.getId());
        startActivityForResult(intent, REQUEST_CONTACT);
    }

    /**
     * Follows the same dialling and error path as callBreeder, but asks nothing itself because the
     * recommended-phone click handler has already asked for confirmation.
     */
    private void callRecommended() {
        try {
            Intent intent = new Intent(Intent.ACTION_CALL,
                    Uri.parse("tel:" + breeder.getRecommendedPhone().replace(" ", "")));
            startActivity(intent);
        } catch (Exception e) {
            new AlertDialog.Builder(this)
                    .setTitle("Phone unavailable")
                    .setMessage("Unable to start telephone.")
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Any result other than RESULT_OK, such as a cancelled login, does nothing, and the user must
     * tap again. After a login result the helpers run without re-checking the registered flag.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_LOGIN_EMAIL) {
                emailBreeder();
            } else if (requestCode == REQUEST_LOGIN_CALL) {
                callBreeder();
            } else if (requestCode == REQUEST_CONTACT) {
                Toast.makeText(this, "Your message has been sent!", Toast.LENGTH_LONG).show();
            }
        }
    }
}
