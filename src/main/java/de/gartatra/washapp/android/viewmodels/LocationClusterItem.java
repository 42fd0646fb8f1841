/*
 * Map clustering item holding a LatLng built from the given coordinates, plus a location id and a
 * marker type. All three are final and handed back unchanged through getters.
 */
package de.gartatra.washapp.android.viewmodels;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class LocationClusterItem implements ClusterItem {
    private final LatLng position;
    private final Long locationId;
    private final int markerType;

    public LocationClusterItem(double lat, double lng, Long locationId, int markerType) {
        position = new LatLng(lat, lng);
        this.locationId = locationId;
        this.markerType = markerType;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    public Long getLocationId() {
        return locationId;
    }

    public int getMarkerType() { return markerType; }
}
