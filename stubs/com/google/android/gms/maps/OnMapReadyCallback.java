// Stand-in for Google Maps' OnMapReadyCallback: receives the map that MapView.getMapAsync hands over.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
