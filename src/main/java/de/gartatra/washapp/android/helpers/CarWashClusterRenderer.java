/*
 * Draws car wash locations on a Google map through the maps utility clustering renderer. Each
 * item's marker icon comes from the drawable resource id returned by the item's getMarkerType. A
 * cluster icon path is prepared as well: the constructor inflates a layout into an IconGenerator
 * and loads a background drawable, which onBeforeClusterRendered combines with the cluster size.
 * Because shouldRenderAsCluster returns false, the library draws every item as its own marker.
 */
package de.gartatra.washapp.android.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import de.gartatra.washapp.android.R;
import de.gartatra.washapp.android.viewmodels.LocationClusterItem;

/**
 * Typed to LocationClusterItem so the hooks receive items with their marker type.
 */
public class CarWashClusterRenderer extends DefaultClusterRenderer<LocationClusterItem> {

    /**
     * Context
     */
    private Context context;

    /**
     * Cluster icon generator
     */
    private final IconGenerator iconGenerator;
    /**
     * Loaded once in the constructor and reused as the background for every cluster icon.
     */
    final Drawable clusterBackground;

    private View clusterView;
    private LayoutInflater inflater;

    /**
     * @see com.google.maps.android.clustering.view.DefaultClusterRenderer#onBeforeClusterItemRendered(ClusterItem, MarkerOptions)
     */
    @Override
    protected void onBeforeClusterItemRendered(LocationClusterItem locationItem, MarkerOptions markerOptions) {
        configureItemMarker(locationItem, markerOptions);
    }

    /**
     * Constructor
     * @param context Context
     * @param map Google map
     * @param clusterManager Custer manager instance
     */
    public CarWashClusterRenderer(Context context, GoogleMap map, ClusterManager<LocationClusterItem> clusterManager) {

        super(context, map, clusterManager);

        this.context = context;

        // The generator is built on the application context and gets the inflated cluster layout
        // as its content view, so makeIcon draws the text into that layout.
        iconGenerator = new IconGenerator(this.context.getApplicationContext());
        clusterBackground = ResourcesCompat.getDrawable(context.getResources(), R.drawable.cluster_icon, null);

        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        clusterView = inflater.inflate(R.layout.clusteritem_view, null);
        iconGenerator.setContentView(clusterView);
    }

    /**
     * Configure marker icon
     * @param locationItem LocationClusterItem instance containing marker type settings
     * @param markerOptions MarkerOptions instance to be configured
     */
    protected void configureItemMarker(LocationClusterItem locationItem, MarkerOptions markerOptions) {
        // getMarkerType must return a drawable resource id; fromResource builds the marker bitmap
        // from it.
        markerOptions.icon(BitmapDescriptorFactory.fromResource(locationItem.getMarkerType()));
    }

    /**
     * @see com.google.maps.android.clustering.view.DefaultClusterRenderer#onBeforeClusterRendered(Cluster, MarkerOptions)
     */
    @Override
    protected void onBeforeClusterRendered(Cluster<LocationClusterItem> cluster, MarkerOptions markerOptions) {
        // Draw the cluster size on the cluster background
        iconGenerator.setBackground(clusterBackground);
        // The item count becomes the icon text; for example, a cluster of 12 washes shows 12 on
        // the background.
        Bitmap clusterIcon = iconGenerator.makeIcon(String.valueOf(cluster.getSize()));
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(clusterIcon));
    }

    /**
     * @see com.google.maps.android.clustering.view.DefaultClusterRenderer#shouldRenderAsCluster(Cluster)
     */
    @Override
    protected boolean shouldRenderAsCluster(Cluster cluster) {
        // Never render as cluster.
        return false;
    }
}
