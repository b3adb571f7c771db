/*
 * Inflates its layout, then passes the URL from the extra to Picasso, which fetches and decodes
 * the image asynchronously and sets it on the ImageView when it arrives, so the view starts out
 * empty.
 */
package com.elvofen.elvofen.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.elvofen.elvofen.R;
import com.squareup.picasso.Picasso;

/**
 * Shows the image at the URL in the "image" extra.
 */
public class ImageViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);

        Picasso.with(this)
                .load(getIntent().getStringExtra("image"))
                .into((ImageView) findViewById(R.id.imageView));
    }
}
