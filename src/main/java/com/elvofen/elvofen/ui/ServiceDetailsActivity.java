/*
 * Shows one service that arrives as a JSON string in the launching intent. onCreate parses it into
 * the service field, then fills in the title, distance, first image and extra image strip, and
 * wires each action button to a handler that reads that same field. Call, email and share go
 * through the private helpers below, while the web and info buttons build their intents inline,
 * with the info screen receiving the service re-serialised as JSON. Images load from web-service
 * media endpoints by media id, and tapping any of them opens the image viewer with a different
 * media path for the same id.
 */
package com.elvofen.elvofen.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.elvofen.elvofen.ElvoFen;
import com.elvofen.elvofen.ElvoFenApplication;
import com.elvofen.elvofen.ImageUtils;
import com.elvofen.elvofen.R;
import com.elvofen.elvofen.communication.WebServiceClient;
import com.elvofen.elvofen.objects.Media;
import com.elvofen.elvofen.objects.Service;
import com.squareup.picasso.Picasso;

public class ServiceDetailsActivity extends ActionBarActivity {

    private RelativeLayout topLayout;
    private TextView textTitleView;
    private ImageView mainImageView;
    private TextView distanceTextView;
    private ImageButton emailButton;
    private ImageButton phoneButton;
    private ImageButton webButton;
    private ImageButton infoButton;
    private ImageButton shareButton;
    /**
     * Parsed once in onCreate from the "service" extra. Every click handler and helper reads it,
     * so it must be set before any listener can fire.
     */
    private Service service;
    private LinearLayout mediaLayout;
    private HorizontalScrollView horizontalScrollView;
    /**
     * Category passed by the caller. It is used only to pick the placeholder image when the
     * service has no media.
     */
    private String category;

    final private String Social_Facebook = "com.facebook.katana";
    final private String Social_Twitter = "com.twitter.android";
    final private String Social_Instagram = "com.instagram.android";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_service_details);

        Intent intent = getIntent();
        JsonParser parser = new JsonParser();
        // The extra must hold a JSON object string, because the cast fails for any other JSON
        // value. The Service built from it drives everything below.
        JsonObject serviceObject = (JsonObject) parser.parse(intent.getStringExtra("service"));
        service = new Service(serviceObject);

        category = intent.getStringExtra("category");

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(service.getName());

        mainImageView = (ImageView) findViewById(R.id.mainImageView);
        // Media index 0 becomes the main image, and the strip further down starts at index 1 so
        // that item is not shown twice.
        if (service.getMedia().size() > 0) {
            // Final, so the anonymous listener below can capture it.
            final Media firstMedia = service.getMedia().get(0);

            Picasso.with(this)
                    .load(WebServiceClient.GetUrlForEndPoint(String.format("media/%d/600/800", firstMedia.getId())))
                    .into(mainImageView);

            // The listener is attached only when there is media, so the placeholder image is not
            // clickable.
            mainImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(ServiceDetailsActivity.this, ImageViewActivity.class);
                    // The viewer receives a full URL built from a different media path than the
                    // one loaded into the main image above.
                    intent.putExtra("image", WebServiceClient.GetUrlForEndPoint(String.format("media/%d/800/800", firstMedia.getId())));
                    startActivity(intent);
                }
            });
        } else {
            mainImageView.setImageDrawable(ImageUtils.getDefaultImage(this, category));
        }

        textTitleView = (TextView) findViewById(R.id.textTitleView);
        textTitleView.setText(service.getName());

        distanceTextView = (TextView) findViewById(R.id.distanceTextView);
        double distance = ElvoFen.instance().getDistance(service.getLatitude(), service.getLongitude());
        // Zero or negative distances are shown as N/A. Otherwise the value gets two decimals, so
        // 3.456 becomes "3.46 miles".
        if (distance > 0) {
            distanceTextView.setText(String.format("%.2f miles", distance));
        } else {
            distanceTextView.setText("N/A");
        }

        phoneButton = (ImageButton) findViewById(R.id.buttonPhone);
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callService();
            }
        });

        emailButton = (ImageButton) findViewById(R.id.buttonEmail);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emailService();
            }
        });

        infoButton = (ImageButton) findViewById(R.id.buttonInfo);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ServiceDetailsActivity.this, ServiceInfoActivity.class);
                intent.putExtra("service", service.asJsonObject().toString());
                startActivity(intent);
            }
        });

        webButton = (ImageButton) findViewById(R.id.buttonWeb);
        webButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = service.getUrl();
                // An empty URL shows a toast and returns, so no intent is fired with nothing to
                // open.
                if (url.length() == 0) {
                    Toast.makeText(ServiceDetailsActivity.this,
                            "Website unavailable.",
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                    url = "http://" + url;
                }

                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);

            }
        });

        mediaLayout = (LinearLayout) findViewById(R.id.mediaLayout);
        horizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontalScrollView);
        // The strip is filled only when there is a second media item. With zero or one item it is
        // hidden.
        if (service.getMedia().size() > 1) {

            for (int i = 1; i < service.getMedia().size(); i++) {
                // Declared final per iteration so each click listener keeps its own media item.
                final Media media = service.getMedia().get(i);

                float scale = getResources().getDisplayMetrics().density;
                // Converts 6 dp of padding to pixels, with the +0.5 rounding to the nearest pixel.
                // Density 1.5 gives 9.5, cast to 9, and density 2.0 gives 12.5, cast to 12.
                int dpAsPixels = (int) (6 * scale + 0.5f);

                ImageView imageView = new ImageView(this);
                imageView.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
                // Thumbnails are appended in media order, so the strip follows the list order from
                // index 1 onward.
                mediaLayout.addView(imageView);

                Picasso.with(this)
                        .load(WebServiceClient.GetUrlForEndPoint(String.format("media/%d/300/200", media.getId())))
                        .into(imageView);

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(ServiceDetailsActivity.this, ImageViewActivity.class);
                        intent.putExtra("image", WebServiceClient.GetUrlForEndPoint(String.format("media/%d/800/800", media.getId())));
                        startActivity(intent);
                    }
                });
            }
        } else {
            horizontalScrollView.setVisibility(View.GONE);
        }

        shareButton = (ImageButton) findViewById(R.id.buttonShare);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSharing();
            }
        });

        // Records one screen view each time this activity is created.
        ElvoFenApplication application = (ElvoFenApplication) getApplication();
        Tracker tracker = application.getDefaultTracker();
        tracker.setScreenName("Service Details");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Sends plain text naming the service and its URL through the system chooser. The
     * clear-when-task-reset flag keeps the chosen share target out of this app's task once that
     * task is reset.
     */
    private void doSharing() {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, String.format("Check out %s on ElvoFen! #elvofen www.pets-app.example %s", service.getName(), service.getUrl()));

        startActivity(Intent.createChooser(sharingIntent, "Share service using"));
    }

    /**
     * Asks for confirmation first. Only Yes places the call, and No does nothing beyond closing
     * the dialog.
     */
    private void callService() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this)
                .setMessage(String.format("Call %s?", service.getName()))
                .setCancelable(true)
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        try {
                            // Spaces are removed from the stored number, so "12 34" dials
                            // tel:1234.
                            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + service.getPhone().replace(" ", "")));

                            startActivity(callIntent);
                        } catch (Exception e) {
                            // Any exception from building or starting the call is shown as a
                            // non-cancelable notice instead of crashing, for example when no app
                            // handles ACTION_CALL.
                            AlertDialog.Builder alert = new AlertDialog.Builder(ServiceDetailsActivity.this)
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
                });

        alert.create().show();
    }

    /**
     * Returns early with a toast on an empty address. Otherwise it offers a chooser for a mail
     * intent addressed to the service.
     */
    private void emailService() {
        if (service.getEmail().length() == 0) {
            Toast.makeText(this,
                    "Email address unavailable.",
                    Toast.LENGTH_SHORT).show();
            return;

        }

        Intent i = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email messages.
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{service.getEmail()});
        i.putExtra(Intent.EXTRA_SUBJECT, "Contact via Homey Pet Android app");

        // If no app accepts the intent, the ActivityNotFoundException is caught and reported as a
        // toast.
        try {
            startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this,
                    "There are no email clients installed.",
                    Toast.LENGTH_SHORT).show();
        }
    }
}
