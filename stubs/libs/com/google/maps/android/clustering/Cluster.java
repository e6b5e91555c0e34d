package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

/**
 * Stand-in for android-maps-utils' Cluster: items that lie near each other at the current zoom.
 */
public interface Cluster<T extends ClusterItem> {
    /** The centre of the items. */
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
