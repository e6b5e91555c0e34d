package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for android-maps-utils' ClusterItem: something with a place on the map that a
 * {@link ClusterManager} groups.
 */
public interface ClusterItem {
    LatLng getPosition();
}
