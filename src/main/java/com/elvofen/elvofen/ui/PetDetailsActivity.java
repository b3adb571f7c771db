/*
 * Shows one pet's details from a "pet" JSON string in the launching intent, plus a "category"
 * extra used only for the fallback image. onCreate rebuilds the Pet, loads the first media item as
 * the main image and the rest as a tappable thumbnail strip, and wires buttons for pet info,
 * breeder details, favourite, call, email and share. Call and email first read a "registered" flag
 * from the app's private preferences. When it is unset they launch LoginActivity for a result, and
 * onActivityResult resumes the matching action only on RESULT_OK. Sharing reads the bitmap back
 * out of the main image view, so it depends on Picasso having finished loading that image.
 */
package com.elvofen.elvofen.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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
import com.elvofen.elvofen.objects.Pet;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class PetDetailsActivity extends ActionBarActivity {
    /**
     * Request codes tell onActivityResult what to resume: 1 and 2 continue the call or email after
     * a login, and 3 marks the contact screen's result.
     */
    private static final int REQUEST_LOGIN_CALL = 1;
    private static final int REQUEST_LOGIN_EMAIL = 2;
    private static final int REQUEST_CONTACT = 3;

    /**
     * Rebuilt from the intent JSON in onCreate before any listener is attached; every listener and
     * helper reads it.
     */
    private Pet pet;

    /**
     * Read only to choose the default image when the pet has no media.
     */
    private String category;

    private ImageView mainImageView;
    private TextView distanceTextView;

    private ImageButton phoneButton;
    private ImageButton infoButton;
    private ImageButton emailButton;
    private ImageButton shareButton;
    private ImageButton favouriteButton;

    private HorizontalScrollView horizontalScrollView;
    private LinearLayout mediaLayout;

    private RelativeLayout topLayout;

    private final String Social_Facebook = "com.facebook.katana";
    private final String Social_Twitter  = "com.twitter.android";
    private final String Social_Instagram = "com.instagram.android";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pet_details);

        // Load information about the pet
        Intent intent = getIntent();

        JsonParser parser = new JsonParser();
        // The cast requires the "pet" extra to parse as a JSON object; any other JSON value makes
        // it throw ClassCastException and the screen fails to open.
        final JsonObject petObject = (JsonObject)parser.parse(intent.getStringExtra("pet"));

        pet = new Pet(petObject);
        category = intent.getStringExtra("category");

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(pet.getName());

        // Set the image
        mainImageView = (ImageView)findViewById(R.id.mainImageView);

        // Media index 0 is the main image and the thumbnail strip starts at index 1, so it is
        // never shown twice. For example, three media items give main = 0 and strip = 1, 2.
        if(pet.getMedia().size() > 0) {
            final Media media = pet.getMedia().get(0);

            // The main view loads the 600/800 form of the media URL, while a tap opens the 800/800
            // form of the same id in ImageViewActivity.
            Picasso
                    .with(this)
                    .load(WebServiceClient.GetUrlForEndPoint(String.format("media/%d/600/800", media.getId())))
                    .into(mainImageView);

            mainImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(PetDetailsActivity.this, ImageViewActivity.class);
                    intent.putExtra("image", WebServiceClient.GetUrlForEndPoint(String.format("media/%d/800/800", media.getId())));
                    startActivity(intent);
                }
            });
        } else {
            // With no media no click listener is attached, so tapping the default image does
            // nothing.
            mainImageView.setImageDrawable(ImageUtils.getDefaultImage(this, category));
        }

        distanceTextView = (TextView)findViewById(R.id.distanceTextView);

        // A distance above zero is shown to two decimals, e.g. 3.456 becomes "3.46 miles". Zero or
        // below leaves the text empty here, where the other pet screens show "Unknown".
        double distance = ElvoFen.instance().getDistance(pet.getBreeder().getLatitude(),
                                                          pet.getBreeder().getLongitude());

        if(distance > 0) {
            distanceTextView.setText(String.format("%.2f miles", distance));
        } else {
            distanceTextView.setText("");
        }

        phoneButton = (ImageButton)findViewById(R.id.buttonPhone);
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is read on every tap, so a registration made elsewhere applies without
                // recreating the screen.
                SharedPreferences prefs = getSharedPreferences(getApplication().getPackageName(), MODE_PRIVATE);
                // The key defaults to false when absent, so a user who has never registered is
                // always sent through login first.
                boolean registered = prefs.getBoolean("registered", false);

                if(registered) {
                    callBreeder();
                } else {
                    Intent intent = new Intent(PetDetailsActivity.this, LoginActivity.class);
                    intent.putExtra("name", pet.getBreeder().getName());
                    // REQUEST_LOGIN_CALL makes onActivityResult call callBreeder once login
                    // returns RESULT_OK, so the user does not have to tap again.
                    startActivityForResult(intent, REQUEST_LOGIN_CALL);
                }
            }
        });


        emailButton = (ImageButton)findViewById(R.id.buttonEmail);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same registration check as the phone button, but a successful login resumes
                // emailBreeder through REQUEST_LOGIN_EMAIL.
                SharedPreferences prefs = getSharedPreferences(getApplication().getPackageName(), MODE_PRIVATE);
                boolean registered = prefs.getBoolean("registered", false);

                if(registered) {
                    emailBreeder();
                } else {
                    Intent intent = new Intent(PetDetailsActivity.this, LoginActivity.class);
                    intent.putExtra("name", pet.getBreeder().getName());
                    startActivityForResult(intent, REQUEST_LOGIN_EMAIL);
                }
            }
        });

        infoButton = (ImageButton)findViewById(R.id.buttonInfo);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PetDetailsActivity.this, PetInfoActivity.class);
                // The pet is passed on as re-serialized JSON in the same "pet" extra format this
                // screen reads, so PetInfoActivity can parse it the same way.
                intent.putExtra("pet", pet.asJsonObject().toString());
                startActivity(intent);
            }
        });


        topLayout = (RelativeLayout)findViewById(R.id.topLayout);
        topLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PetDetailsActivity.this, BreederDetailsActivity.class);
                // The breeder screen receives both the breeder and the full pet as JSON strings.
                intent.putExtra("breeder", pet.getBreeder().asJsonObject().toString());
                intent.putExtra("pet", pet.asJsonObject().toString());
                startActivity(intent);
            }
        });

        mediaLayout = (LinearLayout)findViewById(R.id.mediaLayout);
        horizontalScrollView = (HorizontalScrollView)findViewById(R.id.horizontalScrollView);

        // The strip appears only with two or more media items; with one or none the whole scroll
        // view is removed from the layout (GONE).
        if(pet.getMedia().size() > 1) {
            for(int i=1; i<pet.getMedia().size(); i++) {
                final Media media = pet.getMedia().get(i);

                final float scale = getResources().getDisplayMetrics().density;
                // Converts 6dp of padding to pixels, rounding to nearest. For example, density 2.0
                // gives 6*2+0.5 = 12.5, cast to 12, and density 1.5 gives 9.5, cast to 9.
                int dpAsPixels = (int) (6*scale + 0.5f);

                ImageView imageView = new ImageView(this);
                imageView.setPadding(dpAsPixels, dpAsPixels, dpAsPixels, dpAsPixels);
                // Views are appended in list order, so the strip follows the order of
                // pet.getMedia().
                mediaLayout.addView(imageView);

                Picasso
                        .with(this)
                        .load(WebServiceClient.GetUrlForEndPoint(String.format("media/%d/300/200", media.getId())))
                        .into(imageView);

                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(PetDetailsActivity.this, ImageViewActivity.class);
                        intent.putExtra("image", WebServiceClient.GetUrlForEndPoint(String.format("media/%d/800/800", media.getId())));
                        startActivity(intent);
                    }
                });
            }

        } else {
            horizontalScrollView.setVisibility(View.GONE);
        }

        favouriteButton = (ImageButton)findViewById(R.id.buttonFavourite);
        favouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the negation of the current stored state, then reads the state back to
                // choose the icon, so the icon reflects whatever ElvoFen actually holds after the
                // write.
                ElvoFen.instance().setFavourited(PetDetailsActivity.this, pet, !ElvoFen.instance().isFavourited(PetDetailsActivity.this, pet));

                if(ElvoFen.instance().isFavourited(PetDetailsActivity.this, pet)) {
                    favouriteButton.setImageDrawable(getResources().getDrawable(R.drawable.button_favourite_selected));
                } else {
                    favouriteButton.setImageDrawable(getResources().getDrawable(R.drawable.button_favourite_unselected));
                }
            }
        });

        // Sets the icon from the stored state when the screen opens, before any tap.
        if(ElvoFen.instance().isFavourited(this, pet)) {
            favouriteButton.setImageDrawable(getResources().getDrawable(R.drawable.button_favourite_selected));
        } else {
            favouriteButton.setImageDrawable(getResources().getDrawable(R.drawable.button_favourite_unselected));
        }

        shareButton = (ImageButton)findViewById(R.id.buttonShare);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSharing();
            }
        });

        // Google Analytics
        Tracker tracker = ((ElvoFenApplication)getApplication()).getDefaultTracker();
        // Records a screen view under the name "Pet Details" through the application's shared
        // tracker.
        tracker.setScreenName("Pet Details");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Copies the main image into a new bitmap of the same size and config and stamps the watermark
     * asset near the bottom-right corner. The result is written as JPEG at quality 90 to temp/<pet
     * id>.jpg on external storage and then offered to a share chooser. The main image's drawable
     * must be a BitmapDrawable for the cast to succeed. Each pet reuses and overwrites its own
     * file. Any exception is printed and the share is dropped with a toast.
     */
    private void doSharing() {
        // Before the main image has loaded there is nothing to share.
        if (mainImageView.getDrawable() == null) {
            Toast.makeText(this, "Unable to share the image.", Toast.LENGTH_SHORT).show();
            return;
        }
        Bitmap bitmap = ((BitmapDrawable)mainImageView.getDrawable()).getBitmap();
        Bitmap logo = ImageUtils.getBitmapFromAsset(this, "Watermark.png");

        // The overlay has the same width, height and config as the source, so drawing with an
        // identity Matrix copies it pixel for pixel.
        Bitmap bmOverlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(bitmap, new Matrix(), null);

        // Places the watermark 20 px in from the right and bottom edges. For example, an 800x600
        // canvas with a 100x40 logo draws it at (680, 540).
        canvas.drawBitmap(logo, canvas.getWidth() - logo.getWidth() - 20, canvas.getHeight() - logo.getHeight() - 20, null);

        // The result of mkdirs is not checked. If the directory cannot be made, opening the stream
        // below throws, and the catch reports it with the toast.
        File dir = new File(Environment.getExternalStorageDirectory() + "/temp/");
        if(!dir.exists()) {
            dir.mkdirs();
        }

        File file = new File(Environment.getExternalStorageDirectory() + "/temp/" + pet.getId() + ".jpg");

        try {
            OutputStream stream = new FileOutputStream(file);
            // The inner finally closes the stream even if compress or flush throws; the exception
            // still reaches the outer catch.
            try {
                bmOverlay.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                stream.flush();
            } finally {
                stream.close();
            }
            // The chooser starts only after the stream is closed, so the receiving app sees the
            // complete JPEG.
            shareToSocialMedia(file);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Unable to share the image.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for confirmation naming the breeder. "Yes" dials with ACTION_CALL after stripping
     * spaces, e.g. "12 34 56" becomes "tel:123456", and any exception from starting the call shows
     * a dialog that can be dismissed only with its Ok button.
     */
    private void callBreeder() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder
                .setMessage(String.format("Call %s?",  pet.getBreeder().getName()))
                .setCancelable(true)
                .setNegativeButton("No",new DialogInterface.OnClickListener() {
                    // "No" has no action beyond the dialog closing itself.
                    public void onClick(DialogInterface dialog,int id) {}
                })
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + pet.getBreeder().getTelephone().replace(" ", "")));
                            startActivity(intent);
                        } catch (Exception e) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PetDetailsActivity.this);

                            alertDialogBuilder
                                    .setTitle("Phone unavailable")
                                    .setMessage("Unable to start telephone.")
                                    .setCancelable(false)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,int id) {}
                                    });

                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.show();
    }

    /**
     * Opens ContactActivity with the breeder's name, the pet id and the breeder id. It is started
     * for a result so that a RESULT_OK under REQUEST_CONTACT triggers the confirmation toast.
     */
    private void emailBreeder() {
        Intent intent = new Intent(this, ContactActivity.class);
        intent.putExtra("name", pet.getBreeder().getName());
        intent.putExtra("pet", pet.getId());
        intent.putExtra("breeder", pet.getBreeder().getId());
        startActivityForResult(intent, REQUEST_CONTACT);
    }

    private void shareToSocialMedia(File file) {
        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        Uri screenshotUri = Uri.fromFile(file);

        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(android.content.Intent.EXTRA_STREAM, screenshotUri);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, String.format("Check out %s on ElvoFen! #elvofen www.pets.example", pet.getName()));

        startActivity(Intent.createChooser(intent, "Share image using"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result other than RESULT_OK, such as a cancelled login or contact, is ignored and
        // nothing resumes.
        if(resultCode == RESULT_OK) {
            if (requestCode == REQUEST_LOGIN_CALL) {
                callBreeder();
            } else if (requestCode == REQUEST_LOGIN_EMAIL) {
                emailBreeder();
            } else if (requestCode == REQUEST_CONTACT) {
                Toast.makeText(this, "Your message has been sent!", Toast.LENGTH_LONG).show();
            }
        }
    }
}
