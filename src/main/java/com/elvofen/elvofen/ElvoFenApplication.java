package com.elvofen.elvofen;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * Holds the one analytics tracker that every screen reports to.
 */
public class ElvoFenApplication extends Application {
    private Tracker mTracker;

    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null)
            mTracker = new Tracker();

        return mTracker;
    }
}
