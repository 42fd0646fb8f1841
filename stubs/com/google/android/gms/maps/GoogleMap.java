// Stand-in for Google Maps' GoogleMap (a renderer): keeps the camera position, the markers with
// their options and the listeners, and calls the listeners back as the map would; draws nothing.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(0, 0), 0);
    private boolean myLocationEnabled;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnCameraMoveListener cameraMoveListener;

    GoogleMap() {
    }

    /**
     * Moves the camera at once; the camera-move listener hears of it afterwards on the main thread.
     */
    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.applyTo(cameraPosition);
        mainHandler.post(() -> {
            if (cameraMoveListener != null) {
                cameraMoveListener.onCameraMove();
            }
        });
    }

    /**
     * Nothing is animated: the same as moveCamera.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stored; the real map throws SecurityException without location permission.
        myLocationEnabled = enabled;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    /**
     * Removes all markers.
     */
    public void clear() {
        markers.clear();
    }

    /**
     * Test-facing (not in the real API): the markers now on the map, in the order they were added.
     */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /**
     * Test-facing (not in the real API): a tap on the marker. It reaches the marker-click listener;
     * when that does not consume it, the camera centres on the marker, as the map does.
     */
    public boolean clickMarker(Marker marker) {
        boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        if (!consumed) {
            // The real map also shows the marker's info window.
            moveCamera(new CameraUpdate(marker.getPosition(), null));
        }
        return consumed;
    }

    /**
     * A tap on the map outside the markers (see MapView.performClick), at the camera target.
     */
    void click() {
        if (mapClickListener != null) {
            // Always the camera target, not the tapped point as on the real map.
            mapClickListener.onMapClick(cameraPosition.target);
        }
    }
}
