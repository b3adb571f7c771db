/*
 * Loads pet images: a bitmap decoded from a file in the app's assets, or a built-in placeholder
 * drawable chosen by category name.
 */
package com.elvofen.elvofen;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    /**
     * Returns null when the asset can't be opened; BitmapFactory also returns null for data it
     * can't decode.
     */
    public static Bitmap getBitmapFromAsset(Context context, String fileName) {
        AssetManager assetManager = context.getAssets();

        Bitmap bitmap = null;

        try
        {
            InputStream stream = assetManager.open(fileName);
            bitmap = BitmapFactory.decodeStream(stream);
            stream.close();
        } catch (IOException e) {
            // An unreadable asset gives no bitmap
        }
        return bitmap;
    }

    /**
     * Matching ignores case. Any other category, or none, returns null.
     */
    public static Drawable getDefaultImage(Context context, String category) {

        // Checked first so equalsIgnoreCase is never called on null.
        if (category == null)
            return null;

        if (category.equalsIgnoreCase("cat"))
            return context.getResources().getDrawable(R.drawable.default_cat);

        if (category.equalsIgnoreCase("dog"))
            return context.getResources().getDrawable(R.drawable.default_dog);

        if (category.equalsIgnoreCase("horse"))
            return context.getResources().getDrawable(R.drawable.default_horse);

        if (category.equalsIgnoreCase("other"))
            return context.getResources().getDrawable(R.drawable.default_other);

        return null;
    }

}
