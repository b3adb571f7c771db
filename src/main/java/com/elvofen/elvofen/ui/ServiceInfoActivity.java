/*
 * Shows the name, distance and description of a service passed as a JSON string under the
 * "service" extra, which the details screen's info button supplies. The private call helper dials
 * the service's phone number with spaces stripped and shows a dialog if the call cannot start.
 */
package com.elvofen.elvofen.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elvofen.elvofen.ElvoFen;
import com.elvofen.elvofen.ElvoFenApplication;
import com.elvofen.elvofen.R;
import com.elvofen.elvofen.objects.Service;

public class ServiceInfoActivity extends ActionBarActivity {

    private TextView petNameView;
    private TextView descriptionTextView;
    private TextView distanceTextView;
    private Service service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_service_info);

        Intent intent = getIntent();
        JsonParser parser = new JsonParser();
        // The extra must be a JSON object string. Parsing comes before every view update because
        // each one reads the Service.
        JsonObject serviceObject = (JsonObject) parser.parse(intent.getStringExtra("service"));
        service = new Service(serviceObject);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(service.getName());

        petNameView = (TextView) findViewById(R.id.petNameView);
        petNameView.setText(service.getName());

        distanceTextView = (TextView) findViewById(R.id.distanceTextView);
        double distance = ElvoFen.instance().getDistance(service.getLatitude(), service.getLongitude());
        // Non-positive distances read "Unknown" here, while positive ones use two decimals, so
        // 12.3 shows "12.30 miles".
        if (distance > 0) {
            distanceTextView.setText(String.format("%.2f miles", distance));
        } else {
            distanceTextView.setText("Unknown");
        }

        descriptionTextView = (TextView) findViewById(R.id.descriptionTextView);
        descriptionTextView.setText(service.getServiceDescription());

        // One screen view is recorded each time this activity is created.
        ElvoFenApplication application = (ElvoFenApplication) getApplication();
        Tracker tracker = application.getDefaultTracker();
        tracker.setScreenName("Service Info");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Starts ACTION_CALL directly with no confirmation step, after removing spaces from the stored
     * number.
     */
    private void callService() {
        try {
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + service.getPhone().replace(" ", "")));

            startActivity(callIntent);
        } catch (Exception e) {
            // Any exception from building or starting the call becomes a non-cancelable notice
            // with a single Ok button.
            AlertDialog.Builder alert = new AlertDialog.Builder(ServiceInfoActivity.this)
                    .setTitle("Phone unavailable")
                    .setMessage("Unable to start telephone.")
                    .setCancelable(false)
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    });

            alert.create().show();
        }
    }
}
