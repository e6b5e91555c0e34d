package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.collections.MarkerManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for android-maps-utils' ClusterManager. {@link #cluster()} groups the items lying
 * within 100 dp of each other at the map's zoom (the map's scale is 256 dp per 360 degrees at
 * zoom 0, doubling per level) and hands the groups to the renderer, which puts one marker per
 * cluster or per single item on the map. As the map's marker click listener it turns marker taps
 * into cluster or item clicks.
 */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnMarkerClickListener {
    private static final double MAX_DISTANCE_DP = 100;
    private static final double WORLD_SIZE_DP = 256;

    public interface OnClusterClickListener<T extends ClusterItem> {
        /** True consumes the click. */
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        /** True consumes the click. */
        boolean onClusterItemClick(T item);
    }

    private final GoogleMap map;
    private final MarkerManager markerManager;
    private final MarkerManager.Collection markers;
    private final MarkerManager.Collection clusterMarkers;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> clusterItemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        markerManager = new MarkerManager(map);
        markers = markerManager.newCollection();
        clusterMarkers = markerManager.newCollection();
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public MarkerManager getMarkerManager() {
        return markerManager;
    }

    /** The collection of the single items' markers. */
    public MarkerManager.Collection getMarkerCollection() {
        return markers;
    }

    /** The collection of the clusters' markers. */
    public MarkerManager.Collection getClusterMarkerCollection() {
        return clusterMarkers;
    }

    /** Replaces the renderer: the old one's markers go and the items are clustered again. */
    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer.onClustersChanged(Collections.<Cluster<T>>emptySet());
        this.renderer = renderer;
        cluster();
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        clusterItemClickListener = listener;
    }

    /** Takes effect on the next {@link #cluster()}. */
    public void addItem(T item) {
        items.add(item);
    }

    /** Takes effect on the next {@link #cluster()}. */
    public void clearItems() {
        items.clear();
    }

    /**
     * Groups the items: each item not yet taken starts a cluster with every other free item
     * within the distance of it, in both latitude and longitude.
     */
    public void cluster() {
        // This stub clusters at once on the calling thread, whereas android-maps-utils clusters on
        // a background task and renders afterwards.
        float zoom = map.getCameraPosition().zoom;
        // The span is in plain degrees, with no Mercator stretch of latitude as in
        // android-maps-utils; at zoom 0 it is 100 * 360 / 256, about 140.6 degrees, and it halves
        // per zoom level.
        double span = MAX_DISTANCE_DP * 360.0 / (WORLD_SIZE_DP * Math.pow(2, zoom));
        Set<Cluster<T>> clusters = new LinkedHashSet<>();
        List<T> free = new ArrayList<>(items);
        while (!free.isEmpty()) {
            T first = free.remove(0);
            List<T> members = new ArrayList<>();
            members.add(first);
            Iterator<T> it = free.iterator();
            while (it.hasNext()) {
                T other = it.next();
                // The first cluster that reaches an item keeps it here, while android-maps-utils
                // moves an item that lies in range of several clusters to the nearest one.
                if (near(first.getPosition(), other.getPosition(), span)) {
                    members.add(other);
                    it.remove();
                }
            }
            clusters.add(new ItemCluster<>(members));
        }
        renderer.onClustersChanged(clusters);
    }

    private static boolean near(LatLng a, LatLng b, double span) {
        double dLng = Math.abs(a.longitude - b.longitude);
        dLng = Math.min(dLng, 360.0 - dLng);
        return Math.abs(a.latitude - b.latitude) <= span && dLng <= span;
    }

    /** A tap on an item's marker goes to the item listener, on a cluster's to the cluster one. */
    @Override
    public boolean onMarkerClick(Marker marker) {
        T item = renderer.getClusterItem(marker);
        if (item != null) {
            return clusterItemClickListener != null && clusterItemClickListener.onClusterItemClick(item);
        }
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) {
            return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
        }
        return false;
    }

    /** A group made by {@link #cluster()}; its position is the mean of its items'. */
    private static class ItemCluster<T extends ClusterItem> implements Cluster<T> {
        private final List<T> items;
        private final LatLng position;

        ItemCluster(List<T> items) {
            this.items = Collections.unmodifiableList(items);
            double lat = 0;
            double lng = 0;
            LatLng origin = items.get(0).getPosition();
            for (T item : items) {
                lat += item.getPosition().latitude;
                // Offsets from the first item keep a group across the 180th meridian together.
                double d = item.getPosition().longitude - origin.longitude;
                lng += ((d + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
            }
            // This stub puts the cluster at the mean of its items, while android-maps-utils puts
            // it at the position of the item that started it.
            position = new LatLng(lat / items.size(), origin.longitude + lng / items.size());
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
