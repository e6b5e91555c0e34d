package com.google.android.gms.maps;

/**
 * Stand-in for Google Play services' UiSettings: the switches the app turns. The stand-in map
 * view has no map toolbar and no rotation, so both settings do nothing.
 */
public final class UiSettings {

    UiSettings() {
    }

    /**
     * Google Maps shows or hides the map toolbar here.
     */
    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
