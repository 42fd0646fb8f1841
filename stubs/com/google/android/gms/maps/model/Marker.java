// Stand-in for Google Maps' Marker: a marker on the stand-in GoogleMap, keeping its options;
// nothing draws it.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final MarkerOptions options;
    private final Collection<Marker> markersOnMap;

    /**
     * For the stand-in GoogleMap only: markersOnMap is the map's marker list, which holds this one.
     */
    public Marker(MarkerOptions options, Collection<Marker> markersOnMap) {
        this.options = options;
        this.markersOnMap = markersOnMap;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public void remove() {
        markersOnMap.remove(this);
    }
}
