// Stand-in for android-maps-utils' ClusterManager (on the stand-in GoogleMap): groups the items
// that share a position, has the renderer turn them into markers, and passes marker clicks on to
// the cluster and item click listeners.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnMarkerClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterItemClickListener<T> clusterItemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        clusterItemClickListener = listener;
    }

    public void clearItems() {
        items.clear();
    }

    public void addItem(T item) {
        items.add(item);
    }

    /**
     * Groups the items by position (one cluster per distinct position) and has the renderer
     * replace its markers with new ones for these clusters.
     */
    public void cluster() {
        // Only items at exactly equal positions share a cluster; the library groups nearby items
        // at the current zoom.
        Map<LatLng, ItemCluster<T>> clusters = new LinkedHashMap<>();
        for (T item : items) {
            ItemCluster<T> cluster = clusters.get(item.getPosition());
            if (cluster == null) {
                cluster = new ItemCluster<>(item.getPosition());
                clusters.put(item.getPosition(), cluster);
            }
            cluster.items.add(item);
        }
        // Renders at once on the calling thread; the library clusters in a background task.
        renderer.onClustersChanged(new LinkedHashSet<>(clusters.values()));
    }

    /**
     * The grouping does not depend on the camera, so there is nothing to redo.
     */
    public void onCameraChange(CameraPosition cameraPosition) {
    }

    /**
     * A click on an item marker reaches the item click listener with its item, a click on a
     * cluster marker the cluster click listener; true when the listener consumed it.
     */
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

    private static final class ItemCluster<T extends ClusterItem> implements Cluster<T> {

        private final LatLng position;
        private final List<T> items = new ArrayList<>();

        ItemCluster(LatLng position) {
            this.position = position;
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
