// Stand-in for android-maps-utils' DefaultClusterRenderer (on the stand-in GoogleMap): turns each
// cluster into one marker, or each of its items into a marker, through the overridable hooks.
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

public class DefaultClusterRenderer<T extends ClusterItem> {

    private final GoogleMap map;
    private final Map<Marker, T> itemsByMarker = new HashMap<>();
    private final Map<Marker, Cluster<T>> clustersByMarker = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    /**
     * Called before an item's marker is added; may change its options (e.g. the icon).
     */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /**
     * Called before a cluster's marker is added; may change its options (e.g. the icon).
     */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    /**
     * Here: a cluster of more than one item gets one marker.
     */
    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() > 1;
    }

    /**
     * Removes the markers this renderer added before and adds markers for the given clusters.
     */
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        // Every marker is replaced on each call; the library keeps unchanged markers and animates
        // the rest.
        for (Marker marker : itemsByMarker.keySet()) {
            marker.remove();
        }
        for (Marker marker : clustersByMarker.keySet()) {
            marker.remove();
        }
        itemsByMarker.clear();
        clustersByMarker.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                clustersByMarker.put(map.addMarker(options), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    itemsByMarker.put(map.addMarker(options), item);
                }
            }
        }
    }

    /**
     * The item whose marker this is, else null.
     */
    public T getClusterItem(Marker marker) {
        return itemsByMarker.get(marker);
    }

    /**
     * The cluster whose marker this is, else null.
     */
    public Cluster<T> getCluster(Marker marker) {
        return clustersByMarker.get(marker);
    }
}
