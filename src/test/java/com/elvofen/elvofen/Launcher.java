package com.elvofen.elvofen;

import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the system would (run with `mvn test -Dtest=Launcher`; the default test run
 * skips it): the API stand-in, the manifest's permissions, then the launcher activity. Saves the
 * screen as target/launcher.png and prints its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        Screens.install();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final long shown = System.currentTimeMillis();
        Screens.settle(activity, () -> System.currentTimeMillis() - shown > 1000);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        List<String> texts = new ArrayList<>();
        Screens.texts(screen, texts);
        System.out.println("Screen saved as target/launcher.png; its texts:");
        for (String text : texts)
            System.out.println("  " + text);
    }
}
