/*
 * Holds two permission name strings as constants for code that refers to them.
 */
package com.elvofen.elvofen;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.elvofen.elvofen.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "com.vogella.android.locationapi.maps.permission.MAPS_RECEIVE";
    }
}
