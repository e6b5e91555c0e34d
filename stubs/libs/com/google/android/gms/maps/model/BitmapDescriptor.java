package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' BitmapDescriptor: names the drawable resource a marker
 * shows; the map view loads it when it draws the marker.
 */
public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** The drawable resource (stand-in accessor, used by the map view). */
    public int getResourceId() {
        return resourceId;
    }
}
