package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' MarkerOptions: position, title, icon and content description
 * of a marker to add.
 */
public final class MarkerOptions {
    /**
     * Only these four options exist here, whereas Google's MarkerOptions also takes anchor, alpha,
     * snippet, draggable and others.
     */
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    private String contentDescription;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions contentDescription(String contentDescription) {
        this.contentDescription = contentDescription;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public String getContentDescription() {
        return contentDescription;
    }
}
