package com.google.android.gms.maps;

/**
 * Stand-in for Google Play services' UiSettings: the switches the app turns. The stand-in map
 * view has no map toolbar and no rotation, so both settings only record the wish.
 */
public final class UiSettings {
    private boolean mapToolbarEnabled = true;
    private boolean rotateGesturesEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }
}
