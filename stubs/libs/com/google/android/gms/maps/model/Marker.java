package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * Stand-in for Google Play services' Marker: a marker that {@link GoogleMap#addMarker} put on a
 * map. It can show its info window and be removed.
 */
public final class Marker {
    private final GoogleMap map;
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private final String contentDescription;

    /** Made by {@link GoogleMap#addMarker}. */
    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        // A marker with no position lands at (0, 0) in this stub, whereas Google Maps rejects
        // marker options that have no position.
        this.position = options.getPosition() != null ? options.getPosition() : new LatLng(0, 0);
        this.title = options.getTitle();
        this.icon = options.getIcon();
        this.contentDescription = options.getContentDescription();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    /** Stand-in accessor: the icon the map view draws, or null for the default look. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /** Opens (or redraws) this marker's info window; ignored once the marker is removed. */
    public void showInfoWindow() {
        map.showInfoWindow(this);
    }

    /** Takes the marker off its map, closing its info window if open. */
    public void remove() {
        map.removeMarker(this);
    }
}
