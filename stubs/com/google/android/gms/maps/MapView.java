// Stand-in for Google Maps' MapView: a plain, empty FrameLayout that holds one stand-in GoogleMap
// and hands it over after getMapAsync; a click on the view is a tap on the map.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final GoogleMap map = new GoogleMap();
    private boolean destroyed;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    /**
     * Empty, like onResume, onPause and onLowMemory, unlike the real MapView's.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        destroyed = true;
    }

    public void onLowMemory() {
    }

    /**
     * Hands the map to the callback later on the main thread, unless the view is destroyed first.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(() -> {
            if (!destroyed) {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    public boolean performClick() {
        super.performClick();
        map.click();
        return true;
    }
}
