package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for android-maps-utils' DefaultClusterRenderer: on each clustering it removes its
 * markers and adds one marker per cluster that {@link #shouldRenderAsCluster} accepts (to the
 * manager's cluster collection) or one per item of the others (to its marker collection), and
 * remembers which item or cluster each marker shows. A cluster marker carries the cluster's size
 * as its content description, which the stand-in map view shows as the label text.
 */
public class DefaultClusterRenderer<T extends ClusterItem> {
    private static final int MIN_CLUSTER_SIZE = 4;

    private final ClusterManager<T> clusterManager;
    private final Map<Marker, T> itemsByMarker = new HashMap<>();
    private final Map<Marker, Cluster<T>> clustersByMarker = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        // The context and map go unused here, whereas android-maps-utils uses them to draw cluster
        // icons and to place the markers.
        this.clusterManager = clusterManager;
    }

    /** Called by the ClusterManager with the new clusters. */
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        // Every clustering drops all markers and adds new ones, with no diff or animation as in
        // android-maps-utils.
        for (Marker marker : itemsByMarker.keySet()) {
            clusterManager.getMarkerCollection().remove(marker);
        }
        for (Marker marker : clustersByMarker.keySet()) {
            clusterManager.getClusterMarkerCollection().remove(marker);
        }
        itemsByMarker.clear();
        clustersByMarker.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                clustersByMarker.put(clusterManager.getClusterMarkerCollection().addMarker(options), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    itemsByMarker.put(clusterManager.getMarkerCollection().addMarker(options), item);
                }
            }
        }
    }

    /** Clusters of at least four items are drawn as one marker. */
    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() >= MIN_CLUSTER_SIZE;
    }

    /** Hook to style a single item's marker; the default leaves it plain. */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /** Hook to style a cluster's marker; the default labels it with the cluster's size. */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
        // This stub writes the exact size as the content description, whereas android-maps-utils
        // draws an icon showing the size, bucketed from 10 upward as 10+, 20+ and so on.
        markerOptions.contentDescription(String.valueOf(cluster.getSize()));
    }

    /** The item the marker shows, or null. */
    public T getClusterItem(Marker marker) {
        return itemsByMarker.get(marker);
    }

    /** The cluster the marker shows, or null. */
    public Cluster<T> getCluster(Marker marker) {
        return clustersByMarker.get(marker);
    }
}
