package com.elvofen.elvofen;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvofen.apistub.ApiServer;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: start the app as the system would, and let its screens settle. */
public class Screens {

    /**
     * Starts the API stand-in (which points the app at it), grants the manifest's permissions and
     * puts the app's filters back to their defaults.
     */
    public static Application install() throws Exception {
        ApiServer.start();
        ApiServer.setAvailable(true);
        ElvoFen elvoFen = ElvoFen.instance();
        elvoFen.setAgeMin(0);
        elvoFen.setAgeMax(4);
        elvoFen.setSizeMin(0);
        elvoFen.setSizeMax(4);
        elvoFen.setGender("");
        elvoFen.setDistance(200);
        elvoFen.setLocation(null, "Unknown");
        Application app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(permissions);
        return app;
    }

    /** Runs the main looper and draws the screen until the condition holds, for 15 s at most. */
    public static void settle(Activity activity, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        Bitmap scratch = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (activity != null && activity.getWindow() != null)
                activity.getWindow().getDecorView().draw(new Canvas(scratch));
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("screen did not settle");
            Thread.sleep(20);
        }
    }

    /** Collects the texts of the shown TextViews, depth first. */
    public static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }
}
